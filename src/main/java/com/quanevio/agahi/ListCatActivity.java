/*
 * Lets the user pick an item from a grid and hands its id and name back to the caller as the
 * activity result. The launching intent's status extra chooses the mode: 0 is a two-level category
 * pick through subcategories, while 2, 3 and 4 pick from a single list. ListCatAdapter reads
 * status and the shared DB from this activity, and onItemClick changes status and the adapter's
 * lists as the user moves between levels.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

public class ListCatActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private Context context;
	Typeface tf;
	public int member_id = 0;
	DBController DB = new DBController(this);
	int theid=0, memberid=0;
	String su="";
	/**
	 * Shared with ListCatAdapter: 0 means top-level categories, 1 subcategories, and 2, 3 and 4
	 * choose the single-level lists.
	 */
	int status = 0;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Status is read before setContentView because the adapter constructor below uses it to
		// choose which list to load.
		if(getIntent().getExtras() != null) {
			status = getIntent().getExtras().getInt("status");
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu);
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        tf = Farsi.GetFarsiFont(this);

		context = this;
		
		GridView gridView = (GridView)findViewById(R.id.menulist);
		ListCatAdapter mAdapter = new ListCatAdapter(this);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onItemClick(AdapterView<?> container, View view, int position,
			long id) {
		// The adapter stores each row's name in its content description, so the name comes from
		// the clicked view.
		String content = view.getContentDescription()+"";
		// At the first level the clicked category's id loads its subcategories into the same
		// adapter, and su keeps the category name for the final result.
		if(status==0) { 
			status = 1;
			theid = (int)id;
			GridView gridView = (GridView)findViewById(R.id.menulist);
			ListCatAdapter myListCatAdapter = (ListCatAdapter) gridView.getAdapter();
			myListCatAdapter.subcats = DB.getSubCats(theid);
			myListCatAdapter.notifyDataSetChanged();
			su = content;
		}
		else if(status==1 && id==0) {
			status = 0;
			theid = (int)id;
			GridView gridView = (GridView)findViewById(R.id.menulist);
			ListCatAdapter myListCatAdapter = (ListCatAdapter) gridView.getAdapter();
			myListCatAdapter.notifyDataSetChanged();
		}
		else if(status==1) {
			theid = (int)id;
			getIntent().putExtra("id", theid);
			// The name returned combines category and subcategory, such as "Cars - Sedans  ".
			getIntent().putExtra("name",su+" - "+content+"  ");
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
		else {
			theid = (int)id;
			getIntent().putExtra("id", theid);
			getIntent().putExtra("name",content+"  ");
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		// The DB was opened with this activity as its context, so it is closed when the activity
		// is destroyed.
		DB.close();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
}
