/*
 * Feeds the grid of ListCatActivity, showing one name per row from whichever list matches the
 * activity's current status. The constructor loads categories, valid values or locations from the
 * shared DB, while subcategories are filled in later by the activity once a category is clicked.
 * getView, getCount and getItemId each branch on the same status value, so they must agree on the
 * row layout: modes 1 and 4 add a leading row at position 0 and move the list index down by one.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

	public class ListCatAdapter extends BaseAdapter {
			private Context context;
			DBController DB;
			ArrayList<HashMap<String, String>> cats;
			ArrayList<HashMap<String, String>> locations;
			ArrayList<HashMap<String, String>> valids;
			/**
			 * Filled by ListCatActivity before it moves to status 1, because the constructor never
			 * loads it.
			 */
			ArrayList<HashMap<String, String>> subcats;
			Typeface tf;

			public ListCatAdapter(Context context) {
				this.context = context;
				DB = ((ListCatActivity)context).DB;
				// Only the list for the starting status is loaded, so lists for other modes stay
				// null unless set elsewhere.
				if(((ListCatActivity)context).status==0) {
					cats = DB.getCats();
				}
				if(((ListCatActivity)context).status==2) {
					valids = DB.getValids();
				}
				if(((ListCatActivity)context).status==3||((ListCatActivity)context).status==4) {
					locations = DB.getLocations();
				}
				tf = Farsi.GetFarsiFont(context);
			}

		    @SuppressLint("NewApi")
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        if (convertView == null) { 
		            LayoutInflater inflater = (LayoutInflater) context
		                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            convertView = inflater.inflate(R.layout.sample_menu_item, null);
		        }

		        ((TextView)convertView.findViewById(R.id.menutext1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		        if(((ListCatActivity)context).status==0) {
			  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
					 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert(""+cats.get(position).get("name")));
					 convertView.setContentDescription(""+cats.get(position).get("name"));
		        } else if(((ListCatActivity)context).status==1) {
			  		// Position 0 is the back row; it gets no description and its id is 0, which
			  		// the activity reads as a return to categories.
			  		if(position==0) {
				  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
						 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("--->"));
			  		} else {
				  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
						 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert(""+subcats.get(position-1).get("name")));
						 convertView.setContentDescription(""+subcats.get(position-1).get("name"));
			  		}
		        } else if(((ListCatActivity)context).status==2) {
			  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
					 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert(""+valids.get(position).get("name")));
					 convertView.setContentDescription(""+valids.get(position).get("name"));
		        } else if(((ListCatActivity)context).status==3) {
			  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
					 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert(""+locations.get(position).get("name")));
					 convertView.setContentDescription(""+locations.get(position).get("name"));
		        } else if(((ListCatActivity)context).status==4) {
			  		// Position 0 is the all-provinces row, and its id is 0, so each location row
			  		// reads locations.get(position - 1).
			  		if(position==0) {
				  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
				  		 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("همه استانها"));
			  		} else {
				  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
						 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert(""+locations.get(position-1).get("name")));
						 convertView.setContentDescription(""+locations.get(position-1).get("name"));
			  		}
		        }

		        return convertView;
		    }


			@Override
			public int getCount() {
				// Modes with a leading extra row count one more than their list: 5 subcategories
				// give 6 rows, and an unknown status gives 0.
				return ((ListCatActivity)context).status==0?cats.size(): 
					((ListCatActivity)context).status==1?subcats.size()+1: 
					((ListCatActivity)context).status==2?valids.size(): 
					((ListCatActivity)context).status==3?locations.size():
					((ListCatActivity)context).status==4?locations.size()+1:0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				// Row ids are the database "id" strings parsed as longs, so a non-numeric id
				// throws NumberFormatException; the extra rows at position 0 in modes 1 and 4
				// return 0.
				return ((ListCatActivity)context).status==0?Long.parseLong(cats.get(position).get("id")): 
				((ListCatActivity)context).status==1&&position>0?Long.parseLong(subcats.get(position-1).get("id")): 
				((ListCatActivity)context).status==2?Long.parseLong(valids.get(position).get("id")): 
				((ListCatActivity)context).status==3?Long.parseLong(locations.get(position).get("id")): 
				((ListCatActivity)context).status==4&&position>0?Long.parseLong(locations.get(position-1).get("id")):0;
			}

		}
