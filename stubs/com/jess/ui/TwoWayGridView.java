// Stand-in for the TwoWayGridView library's com.jess.ui.TwoWayGridView, written from how this app
// calls it (the sub-category / status tabs of MainActivity and UserAgahisActivity): built from a
// layout, it shows its adapter's views in one horizontally scrolling row, rebuilds the row when the
// adapter's data changes, and reports a click on an item with its position and the adapter's id.
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAdapterView {

    private final LinearLayout mStrip;
    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override public void onChanged() { fillStrip(); }
        @Override public void onInvalidated() { fillStrip(); }
    };

    public TwoWayGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        fillStrip();
    }

    private void fillStrip() {
        mStrip.removeAllViews();
        if (mAdapter == null) return;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            // Every view is built anew with a null convertView and all are kept, unlike the
            // library's grid, which recycles views.
            View child = mAdapter.getView(i, null, mStrip);
            child.setOnClickListener(v -> performItemClick(v, position, mAdapter.getItemId(position)));
            mStrip.addView(child);
        }
    }
}
