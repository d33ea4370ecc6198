/*
 * Shows a tab list of ad statuses for one member, with an extra "all" tab at position 0 ahead of
 * one tab per status row read from the database. The constructor borrows the DBController and
 * member_id from the hosting UserAgahisActivity and loads the rows once. getView highlights the
 * tab whose id equals the activity's selectedStatus. getItemId reports those same ids, with 4
 * standing for the "all" tab.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AgahiStatusAdapter extends BaseAdapter {
    DBController DB;
	private Context context;
    ArrayList<HashMap<String, String>> statuss;
    ImageView noimage;
    Typeface tf;
    public int member_id=0;

	/**
	 * The context must be a UserAgahisActivity or the casts throw ClassCastException. Rows are
	 * read only here, so later database changes need a new adapter.
	 */
	public AgahiStatusAdapter(Context c) {
		context = c;
        DB = ((UserAgahisActivity)context).DB;
        member_id = ((UserAgahisActivity)context).member_id;

        noimage=new ImageView(context);
        tf = Farsi.GetFarsiFont(context);
        statuss=DB.getStatuss(member_id);	
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sample_cat_item, null);
			
		}
		
		// Each call starts from the plain tab drawable, so a recycled view never keeps an earlier
		// highlight.
		Drawable dr = context.getResources().getDrawable(R.drawable.tab);
		
		if(position==0){
			((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
            ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("همه"));

            // A selectedStatus of 4 marks the "all" tab, the same value getItemId returns for
            // position 0.
            if (((UserAgahisActivity)context).selectedStatus==4)
                dr = context.getResources().getDrawable(R.drawable.tabselect);
        }

        else {
            // Rows are shifted by one because position 0 is the "all" tab, so position 3 reads row
            // 2.
            final HashMap<String, String> mycat = statuss.get(position -1);

            ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
            ((TextView)convertView.findViewById(R.id.menutext1)).setText(
                    Farsi.Convert(mycat.get("name")+"("+mycat.get("c")+")")
            );
            convertView.setContentDescription(Farsi.Convert( mycat.get("name") ));

            // parseInt throws NumberFormatException if the row's id is missing or not numeric.
            if (((UserAgahisActivity)context).selectedStatus==Integer.parseInt( mycat.get("id") ) )
                dr = context.getResources().getDrawable(R.drawable.tabselect);
        }	
		
		((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(dr);
		
		return convertView;
	}

	 @Override
	    public int getCount() {
	        // Adds one for the "all" tab.
	        return statuss.size()+1;
	    }
	 @Override
	    public Object getItem(int position) {
	        // No item object is exposed; getItemId is the only per-row value.
	        return null;
	    }
	 @Override
	    public long getItemId(int position) {
		    // Position 0 gives 4, and any other position gives the parsed id of row position-1.
		    return (position >0 )? Integer.parseInt(statuss.get(position-1).get("id")):4;
	    }



}
