/*
 * Builds the rows of a side menu list: four fixed rows, then one row per category loaded from
 * DBController, then a blank spacer and four more fixed rows. getView and getItemId share the same
 * position layout, and both are keyed off the size of the category list captured in the
 * constructor, so a click handler can tell rows apart by id. Each row's background comes from the
 * theme stored in settings, which is re-read on every getView call.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuItemAdapter extends BaseAdapter
{
	private Context context;
	DBController DB;
	ImageView noimage;
	Typeface tf;
	/**
	 * Category rows as maps holding at least "name" and "id". They are read once in the
	 * constructor, so later database changes do not show until a new adapter is created.
	 */
	ArrayList<HashMap<String, String>> cats;
	Theme theme = new Theme();

	
	/**
	 * The context must be a MainActivity, because its DB field is read through a cast; any other
	 * context fails with ClassCastException.
	 */
	public MenuItemAdapter(Context c)
	{
		context = c;
		DB = ((MainActivity)context).DB;
		noimage = new ImageView(c);
		tf = Farsi.GetFarsiFont(c);
		cats = DB.getCats();
	}
	

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sample_menu_item, null);
		}
		
		try
		{
			// If the setting is missing or not numeric, the exception is printed and the theme
			// keeps whatever it held from the previous call.
			theme.setTheme( Integer.parseInt(DB.getSetting("theme")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Text colour and icon width are reset on every call because a recycled view may come from
		// the header row, which turns the text orange and shrinks the icon to 10.
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.layout1);
		ll.setBackgroundDrawable(context.getResources().getDrawable(theme.menubg));
		((TextView)convertView.findViewById(R.id.menutext1)).setTypeface(tf);
		((TextView)convertView.findViewById(R.id.menutext1)).setTextColor(Color.parseColor("#000000"));
		((ImageView)convertView.findViewById(R.id.icon1)).getLayoutParams().width = 60;

		if (position == 0)
		{
			((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("صفحه اول"));
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.homeicon));
		}
		
		else if (position == 1)
		{
			((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("ویرایش آگهی ها"));
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.editicon));
		}
		
		else if (position == 2)
		{
			((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("لیست علاقه مندی"));
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.fav));
		}
		
		else if (position == 3)
		{
			((TextView)convertView.findViewById(R.id.menutext1)).setTextColor(Color.parseColor("#f68002"));
			((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("موضوعات:"));
			((ImageView)convertView.findViewById(R.id.icon1)).getLayoutParams().width = 10;
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.blank));
		}

		else if (position < cats.size()+4)
		{
			
			// Positions 4 through cats.size()+3 map to categories by subtracting the four leading
			// rows; with three categories, position 5 shows cats.get(1).
			HashMap<String, String> mycat = cats.get(position -4);
			
			((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert(mycat.get("name")));
			Drawable dr = context.getResources().getDrawable(R.drawable.icon1);
			// Category ids 2 and 4 through 10 pick their own icon, and any other id, such as 1 or
			// 3, keeps icon1. A non-numeric id throws NumberFormatException.
			switch (Integer.parseInt(mycat.get("id")))
			{
				case 2:
					 dr = context.getResources().getDrawable(R.drawable.icon2);
					break;
				case 4:
					 dr = context.getResources().getDrawable(R.drawable.icon4);
					break;
				case 5:
					 dr = context.getResources().getDrawable(R.drawable.icon5);
					break;
				case 6:
					 dr = context.getResources().getDrawable(R.drawable.icon6);
					break;
				case 7:
					 dr = context.getResources().getDrawable(R.drawable.icon7);
					break;
				case 8:
					 dr = context.getResources().getDrawable(R.drawable.icon8);
					break;
				case 9:
					 dr = context.getResources().getDrawable(R.drawable.icon9);
					break;
				case 10:
					 dr = context.getResources().getDrawable(R.drawable.icon10);
					break;
			}
			
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(dr);
		}
		else if (position == cats.size()+4)
		{
			((TextView)convertView.findViewById(R.id.menutext1)).setText("");
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.blank));
		}
		
		else if (position == cats.size()+5)
		{
			((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("پیغامها"));
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.mes));
		}
		
		else if (position == cats.size()+6)
		{
			// The label prefix depends on whether MainActivity's locationid is 0, and both forms
			// append its location text.
			if (((MainActivity)context).locationid == 0)
				((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("استانها" + ((MainActivity)context).location));	
			else
				((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("منطقه : " + ((MainActivity)context).location));	
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.ostan));
		}
		
		else if (position == cats.size()+7)
		{
			((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("تنظیمات"));
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.setting));
		}
		
		else if (position == cats.size()+8)
		{
			((TextView)convertView.findViewById(R.id.menutext1)).setText(Farsi.Convert("درباره بازارک"));
			((ImageView)convertView.findViewById(R.id.icon1)).setImageDrawable(context.getResources().getDrawable(R.drawable.info));
		}
		
		return convertView;
	}
	
	public int getCount()
	{
		// Four leading rows, the categories, the spacer and four trailing rows. Three categories
		// give 12 rows, and the last one sits at index 11, which is cats.size()+8.
		return 4+cats.size()+5;
	}
	
	public Object getItem(int position)
	{
		// Rows carry no data object, so callers identify a row through getItemId.
		return null;
	}
	public long getItemId(int position)
	{
		// r starts at 0, so the header row and the spacer at cats.size()+4, which no branch
		// handles, both report id 0.
		long r = 0;
		
		// Fixed rows use ids in the hundreds, while category rows use the category's own id. For
		// example, position 1 gives 200, and with three categories position 8 gives 400.
		if (position == 0) r = 100;
		else if (position == 1) r = 200;
		else if (position == 2) r = 300;
		else if (position == 3) r = 0;
		else if (position < cats.size()+4)
		{
			r = Integer.parseInt(cats.get((position-4)).get("id")); // Cat_ID
		}
		else if (position == cats.size()+5) r = 400; // Messages
		else if (position == cats.size()+6) r = 500; // Regions
		else if (position == cats.size()+7) r = 600; // Setting
		else if (position == cats.size()+8) r = 700; // Info
		
		return r;
	}

}
