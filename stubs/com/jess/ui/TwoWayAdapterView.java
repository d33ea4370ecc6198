// Stand-in for the TwoWayGridView library's com.jess.ui.TwoWayAdapterView, written from how this
// app calls it (MainActivity, UserAgahisActivity): the base of TwoWayGridView that holds the
// adapter and reports item clicks to an OnItemClickListener.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public abstract class TwoWayAdapterView extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;

    public TwoWayAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract ListAdapter getAdapter();

    public abstract void setAdapter(ListAdapter adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) return false;
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}
