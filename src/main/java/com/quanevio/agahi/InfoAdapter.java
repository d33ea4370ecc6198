/*
 * Builds the contact menu for one listing shown by InfoActivity, reading the email, phone list,
 * site flag and ids from that activity's fields once in the constructor. Rows come in a fixed
 * order: email, a message-or-delete row, one call row per phone, one SMS row per mobile, then an
 * optional website row. getView puts each row's payload in the view's content description,
 * getCount sizes the list from the same arrays, and getItemId gives each row kind its own numeric
 * id range.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

	public class InfoAdapter extends BaseAdapter {
			private Context context;
			DBController DB;
			ImageView noimage;
			String tels[], mobs[];
			Typeface tf;
			boolean hasURL;
			
			public InfoAdapter(Context context) {
				this.context = context;
				// The context must be an InfoActivity, since every field is read through this
				// cast; any other context throws ClassCastException.
				this.DB = ((InfoActivity)context).DB;
				noimage = new ImageView(context);

				tf = Farsi.GetFarsiFont(context);
				
				tels = ((InfoActivity)context).tel.split(",");
				
				// Splitting an empty string yields one empty element, so an empty phone field
				// would otherwise produce a call row with no number.
				if (((InfoActivity)context).tel.equals(""))
					tels = new String[]{} ;

				// numbers starting with "09" are mobiles and also get an SMS entry
				int nummob = 0;
				// Two passes size mobs exactly: for "09111,0211", nummob is 1 and mobs becomes
				// {"09111"}.
				for(int i=0; i<tels.length; i++) {
					if(tels[i].indexOf("09")==0)
						nummob++;
				}
				mobs = new String[nummob];
				int m = 0;
				for(int i=0; i<tels.length; i++) {
					if(tels[i].indexOf("09")==0) {
						mobs[m] = tels[i]; m++;
					}
				}
				
				// When there is no URL, getCount leaves out the last row, so the website branch of
				// getView is never reached.
				if (((InfoActivity)context).ur.equals(""))
					hasURL = false;
				else
					hasURL = true;
			}

		    @Override
		    @SuppressLint("NewApi")
			public View getView(int position, View convertView, ViewGroup parent) {
		        // Every branch below sets text, typeface, icon and description, so a recycled row
		        // never keeps another row's values.
		        if (convertView == null) { 
		            LayoutInflater inflater = (LayoutInflater) context
		                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            convertView = inflater.inflate(R.layout.sample_menu_item, null);
		        }

		        if (position==0) {
			  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
					 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("ایمیل به "+((InfoActivity)context).email));
			  	     ((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.email));
			  	     convertView.setContentDescription(((InfoActivity)context).email);
		        } else if (position==1) {
			  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
			  		 
			  		 // A positive theid gives a send-message row whose description is a listing
			  		 // URL built from cae and theid; otherwise the row deletes and carries su.
			  		 if(((InfoActivity)context).theid>0) {
						 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("ارسال پیام از طریق ایفروش"));
				  	     ((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.sms));
				  	     convertView.setContentDescription("http://classifieds.example/"+((InfoActivity)context).cae+"/all/"+((InfoActivity)context).theid + "?m=1#cont");
			  		 } else {
						 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("حذف پیغام"));
				  	     ((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.del));
				  	     convertView.setContentDescription(((InfoActivity)context).su);
			  		 }
		        } else if (position>1 && position < tels.length+2) {
			  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
					 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("تماس با "+tels[position-2]));
			  	     ((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.tel));
			  	     convertView.setContentDescription(tels[position-2]);
		        } else if (position < tels.length+2+mobs.length && position >= tels.length+2) {
			  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
					 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("پیامک به "+mobs[position-2-tels.length]));
			  	     ((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.sms));
			  	     convertView.setContentDescription(mobs[position-2-tels.length]);
		        } else {
			  		 ((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
					 ((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("مشاهده وب سایت این آگهی"));
			  	     ((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.web));
			  	     convertView.setContentDescription("http://classifieds.example/url/"+((InfoActivity)context).theid);
		        }

		        return convertView;
		    }


			/**
			 * Example with 2 phones and 1 mobile: 2 + 2 + 1 = 5 rows, or 6 with a URL.
			 */
			@Override
			public int getCount() {
				if(hasURL==true)
					return tels.length+3+mobs.length;
				else
					return tels.length+2+mobs.length;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				// Ids by position with 2 phones and 1 mobile: 0 gives 0, 1 gives 1 (or 3 when
				// theid is 0), 2 and 3 give 102 and 103, 4 gives 204, and the website row at 5
				// gives 2.
				return position==0?position:
					position==1&&((InfoActivity)context).theid>0?position:
					position==1&&((InfoActivity)context).theid==0?3:
					position>1&&position<tels.length+2?100+position:position<tels.length+2+mobs.length&&position>=tels.length+2?200+position:2;
			}

		}
