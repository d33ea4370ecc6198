/*
 * Shows a tab list of the subcategories of the category chosen in MainActivity, with an "all
 * topics" tab at position 0 ahead of one tab per subcategory row. The constructor takes the
 * activity's DBController and loads the subcategories for its catid once. getView highlights the
 * tab whose id equals the activity's subcatid. getItemId reports those ids, with 0 for the "all
 * topics" tab.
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

public class CatItemAdapter extends BaseAdapter {
    DBController DB;
	private Context context;
    ArrayList<HashMap<String, String>> subcats;
    ImageView noimage;
    Typeface tf;

	/**
	 * The context must be a MainActivity or the casts throw. The list is fixed at construction, so
	 * a new catid needs a new adapter.
	 */
	public CatItemAdapter(Context c) {
		context = c;
        DB = ((MainActivity)context).DB;
        noimage=new ImageView(context);
        tf = Farsi.GetFarsiFont(context);
        subcats=DB.getSubCats((int) ((MainActivity)context).catid);	
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sample_cat_item, null);
			
		}
		
		// Resetting to the plain drawable on every call stops a recycled view from carrying a
		// stale highlight.
		Drawable dr = context.getResources().getDrawable(R.drawable.tab);
		
		if(position==0){
			((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
            ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("همه موضوعات"));

            // A subcatid of 0 selects "all topics", matching the 0 that getItemId returns for
            // position 0.
            if (((MainActivity)context).subcatid==0)
			  dr = context.getResources().getDrawable(R.drawable.tabselect);
        }
		else {
			// Position 0 is the synthetic tab, so data rows start at index position-1.
			final HashMap<String, String> mycat = subcats.get(position -1);
			
			((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
			((TextView)convertView.findViewById(R.id.menutext1)).setText(
                    Farsi.Convert( mycat.get("name") ));
            // Unlike the label, the content description holds the bare name.
            convertView.setContentDescription(
                    Farsi.Convert( mycat.get("name") ));
            // parseInt throws if the row's "id" is absent or not a number.
            if (((MainActivity)context).subcatid==Integer.parseInt( mycat.get("id") ) )
				dr = context.getResources().getDrawable(R.drawable.tabselect);
        }	
		
		((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(dr);
		
		return convertView;
	}

	 @Override
	    public int getCount() {
	        // The extra one is the "all topics" tab.
	        return subcats.size()+1;
	    }
	 @Override
	    public Object getItem(int position) {
	        return null;
	    }
	 @Override
	    public long getItemId(int position) {
		    // Position 0 maps to 0, and other positions map to the parsed id of row position-1.
		    return (position >0 )? Integer.parseInt(subcats.get(position-1).get("id")):0;
	    }



}
