/*
 * Shows the logged-in member's util.Agahi items in a grid, filtered by a status that the user
 * picks from a horizontal tab grid. showAgahis attaches a UserAgahiAdapter to the shared Agahis
 * list and starts getListTask. That task runs dogetList on a background thread to sync the local
 * database with the web service, then calls dorefreshlist on the UI thread to refill Agahis from
 * DBController for the selected status. A pull-down gesture handled in dispatchTouchEvent, a
 * returning login or edit screen (request code 7) and the tab grid all lead back into this reload
 * path.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserAgahisActivity extends SherlockActivity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener, ActionBar.TabListener{
	/**
	 * Filled in place by DB.getAllAgahis and read by the adapter that showAgahis creates, so both
	 * work on this same list instance.
	 */
	private ArrayList<util.Agahi> Agahis;
	/**
	 * 0 means no member is logged in; login prompts, tab building and pull-to-refresh all branch
	 * on it.
	 */
	public int member_id = 0;
	public util.Member member = new util.Member();
	int no_of_agahis = 0;
	int items_per_reqest = 10;
	boolean mLoading = false;
	boolean mLastPage = false;
	DBController DB = new DBController(this);
	int screenWidth=0,screenHeight=0;
	String title = "\u0646\u0645\u0648\u0646\u0647";
	int lasttab = 0;
	/**
	 * Pull-to-refresh state: gLastY is the last touch Y that counted, gCount grows by 5 per
	 * downward move, and gRefresh blocks a second refresh until dorefreshlist clears it.
	 */
	float gLastY = 0;
	int gCount = 0;
	boolean gRefresh = false;
	/**
	 * True when the current gesture began near the right edge or top of the screen, which keeps it
	 * from starting a pull-to-refresh.
	 */
	boolean menu_is_open = false;
	 /**
	  * Status passed to DB.getAllAgahis; 4 is both the starting value and the fallback when a
	  * status has no items.
	  */
	 int selectedStatus = 4;
	 Theme theme =new Theme();
	    Context context;
	    Typeface tf;
	    GridView thegridView;
	    private TwoWayGridView mTabGrid;
	    
	    @Override
	    @SuppressLint("NewApi")
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate so that it is in place before any view is
			// inflated.
			setTheme(R.style.Theme_Sherlock_Light);
			
			// The title is read from the extras only on a fresh start; after recreation it keeps
			// the field's default.
			if(savedInstanceState == null){
				if( getIntent().getExtras() != null ){
					title = getIntent().getExtras().getString("title");
				}
			}
			
			super.onCreate(savedInstanceState);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR); }
			context = this;
			member_id = DB.getLoginedMemberid();
			member = DB.getMember(member_id);
			Agahis = new ArrayList<util.Agahi>();
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
			// Clears the notification with id 1 when this screen opens.
			mNotificationManager.cancel(1);
		        tf = Farsi.GetFarsiFont(this);
		        Drawable colorDrawable = new ColorDrawable(0xD6A);
				Drawable bottomDrawable = getResources().getDrawable(R.drawable.barbg);
				LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });
				getSupportActionBar().setBackgroundDrawable(ld);
		        setContentView(R.layout.activity_main);
		        
		        thegridView = (GridView)findViewById(android.R.id.list);
		        ((TextView)findViewById(R.id.refreshtext)).setTypeface(tf);
		        ((TextView)findViewById(R.id.refreshtext)).setText(Farsi.Convert("\u0628\u0631\u0627\u06cc \u0628\u0631\u0648\u0632 \u0631\u0633\u0627\u0646\u06cc  \u0644\u06cc\u0633\u062a \u0628\u06a9\u0634\u06cc\u062f..."));
		        ((TextView)findViewById(R.id.login)).setTypeface(tf);
		        ((TextView)findViewById(R.id.nologin)).setTypeface(tf);
			    
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setCustomView(R.layout.actionbar_custom_view);
				((TextView)findViewById(R.id.title)).setTypeface(tf);
				((TextView)findViewById(R.id.title)).setText(Farsi.Convert(title));
				
				buildTabs();
				
				// With no member, the login screen opens at once under request code 7, and
				// onActivityResult reloads when it returns OK.
				if(member_id == 0){
					 //Login
		  	       Intent intent = new Intent(context,LoginActivity.class);//must login
		  	       startActivityForResult(intent, 7);
					((TextView)findViewById(R.id.nologin)).setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.login)).setVisibility(View.VISIBLE);
				}else{
					((TextView)findViewById(R.id.nologin)).setVisibility(View.GONE);
					((Button) findViewById(R.id.login)).setVisibility(View.GONE);
				}
				
			((Button) findViewById(R.id.login)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//Login
			  	       Intent intent = new Intent(context,LoginActivity.class);//must login
			  	       startActivityForResult(intent, 7);
						
					}
				});
			
			// The grid's columns must be sized before showAgahis fills it.
			setMenuWidth();
			
			showAgahis();
						
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			 refreshTheme();
		}
	    
	    @SuppressWarnings("deprecation")
		public void refreshTheme(){
	    	// Throws NumberFormatException if the "theme" setting is not an integer string.
	    	theme.setTheme(Integer.parseInt(DB.getSetting("theme")));
	    	Drawable colorDrawable = new ColorDrawable(0xD6A);
			Drawable bottomDrawable = getResources().getDrawable(theme.barbg);
			LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });
			getSupportActionBar().setBackgroundDrawable(ld);
			((TextView)findViewById(R.id.title)).setTextColor(theme.titlecolor);
		    ((RelativeLayout) findViewById(R.id.body)).setBackgroundResource(theme.bodybg);    	
		}
		/**
		 * Logged-out members see only the login prompt. Logged-in members get the status tab grid,
		 * where tapping a tab reloads from the local database without any network call.
		 */
		public void buildTabs(){
			if(member_id == 0){
				((TextView)findViewById(R.id.nologin)).setTypeface(tf);
		        ((TextView)findViewById(R.id.nologin)).setText(Farsi.Convert(""+((TextView)findViewById(R.id.nologin)).getText()));
				((TextView)findViewById(R.id.nologin)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.login)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.login)).setTypeface(tf);
			}else{
				((TextView)findViewById(R.id.nologin)).setVisibility(View.GONE);
				((Button) findViewById(R.id.login)).setVisibility(View.GONE);
				//Show a tabs
				mTabGrid = (TwoWayGridView) findViewById(R.id.gridtab);
			    mTabGrid.setVisibility(View.VISIBLE);
			    
			    AgahiStatusAdapter myAgahiStatusAdapter = new AgahiStatusAdapter(this);
			    mTabGrid.setAdapter(myAgahiStatusAdapter);
			    
			    mTabGrid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
					public void onItemClick(TwoWayAdapterView parent, View v,
							int position, long id) {
				    	// The tab's adapter item id is used directly as the status value.
				    	selectedStatus = (int)id;
						dorefreshlist();
					}
				});
			}
		}
		
		/**
		 * Emulates pull-to-refresh. While the grid is scrolled to its very top, each ACTION_MOVE
		 * below the last counted Y adds 5 to gCount and widens the refreshL bar to
		 * gCount*screenWidth/250 px. For example, with gCount 50 on a 1080 px screen, the bar is
		 * 216 px wide. Once gCount reaches the refresh ProgressBar's max, a full sync starts.
		 * Every event is still passed to super.
		 */
		@Override
	    public boolean dispatchTouchEvent(MotionEvent ev){
			// Check for the various events like Touch began, Touch ended, Dragging etc.
			RelativeLayout.LayoutParams LP;
			boolean ret;
	        if (ev.getAction() == MotionEvent.ACTION_UP){
	    		gLastY = ev.getY();
	    		gCount = 0;
	    		((LinearLayout)findViewById(R.id.refreshL)).setVisibility(View.GONE);
	    		((TextView)findViewById(R.id.refreshtext)).setVisibility(View.GONE);
	        }
    		if (ev.getAction() == MotionEvent.ACTION_DOWN){
    			if(ev.getX() > screenWidth-100 || ev.getY() < 200){
    				menu_is_open = true;
    			}else{
    				menu_is_open = false;
    			}
	    		gLastY = ev.getY();
	    		gCount = 0;
	    	}
	    	View v = thegridView.getChildAt(0);
	    	// ACTION_DOWN (0), ACTION_UP (1) and ACTION_MOVE (2) pass the action test. The child
	    	// top check ensures the first row is not partly scrolled off.
	    	if(!gRefresh && v != null && v.getTop() >= 0  && ev.getAction() <= MotionEvent.ACTION_MOVE && thegridView.getFirstVisiblePosition() <=0){
		    	if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() > gLastY && !menu_is_open ){
		    		gCount += 5;
		    		gLastY = ev.getY();
		    		((LinearLayout)findViewById(R.id.refreshL)).setVisibility(View.VISIBLE);
		    		((TextView)findViewById(R.id.refreshtext)).setVisibility(View.VISIBLE);
		    		((ProgressBar) findViewById(R.id.refresh)).setProgress(250);
		    		LP = new RelativeLayout.LayoutParams((int) (gCount*screenWidth/250.0), 60);
		    		LP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		    		((LinearLayout)findViewById(R.id.refreshL)).setLayoutParams(LP);
		    		if(((ProgressBar) findViewById(R.id.refresh)).getMax() <= gCount ){
		    			gCount = 0;
		    			// A logged-out member gets the login screen instead of a sync.
		    			if(member_id == 0){
		    				Intent intent = new Intent(context,LoginActivity.class);//must login
		 	  	       		startActivityForResult(intent, 7);
		 	  	       		ret = super.dispatchTouchEvent( ev );
		 	  	       		return ret;
		    			}
		    			gRefresh = true;
		    			no_of_agahis = 0;
		    			((TextView)findViewById(R.id.refreshtext)).setText(Farsi.Convert("\u0644\u0637\u0641\u0627 \u0635\u0628\u0631 \u0646\u0645\u0627\u06cc\u06cc\u062f..."));
		    			((ProgressBar) findViewById(R.id.refresh)).setIndeterminate(true);
		    			// showAgahis replaces the adapter and starts a new getListTask; gRefresh
		    			// stays true until dorefreshlist runs.
		    			showAgahis();
		    		}
		    	}
		    	ret = super.dispatchTouchEvent( ev );
	    	}else{
	    		ret = super.dispatchTouchEvent( ev );
	    	}
	        return ret;
	    }
		
		@Override
		public void onBackPressed() {
			 // Call the superclass method first
			super.onBackPressed();
		}
		
		@Override
		public void onDestroy() {
			// The database is closed before the activity is torn down.
			DB.close();
			super.onDestroy();
		}
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			//if press menu do nothing ^^
			if(keyCode == KeyEvent.KEYCODE_MENU){
				// Consuming the menu key stops the options menu from opening with it.
				return true;
			}else{
				return super.onKeyUp(keyCode, event);
			}
		}
		
		// Change font of ActionMode
		public void setActionModeTitle(CharSequence title) {
	        String str = String.valueOf(title);
	        SpannableString s = new SpannableString(str);
	        MetricAffectingSpan span = new MetricAffectingSpan() {

	            public void updateMeasureState(TextPaint p) {
	                p.setTypeface(tf);
	            }

	            public void updateDrawState(TextPaint tp) {
	                tp.setTypeface(tf);
	            }
	        };
	        // The span covers the whole string, so both measuring and drawing use tf.
	        s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        getSupportActionBar().setTitle(s);
	    }
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
			
		}
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
			
		}
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
			
		}
		
		@Override
		  public boolean onOptionsItemSelected(MenuItem item) {
				// Ids 1 and 2 are the items added in onCreateOptionsMenu. The home/Up item has a
				// large positive resource id, so it lands in the last branch and finishes the
				// activity. Id 3 does nothing.
				int menuid = item.getItemId();
				if( menuid == 2){
					finish();
				}else if( menuid == 1){
					Intent intent = new Intent(this,EditActivity.class);
					startActivityForResult(intent, 7);
				}else if(menuid > 3){
					finish();
					Log.e("onOptionsItemSelected","ON "+menuid);
				}
				// Returning false leaves the event unconsumed even after it has been handled.
				return false;
		  }
		  
		  @Override
		  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
			  	menu.add(Menu.NONE, 1, Menu.NONE, Farsi.Convert("درج آگهی")).setIcon(R.drawable.newagahi)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			  	menu.add(Menu.NONE, 2, Menu.NONE, Farsi.Convert("بستن")).setIcon(R.drawable.cancel)
			  	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		  					
				return super.onCreateOptionsMenu(menu);
		  }

		  
		/**
		 * Sizes grid columns from the screen density. For example, DPI 320 on a 1080 px wide
		 * screen gives sizecol 320 and numcol 3. Then rem = 1080 - 338*3 = 66, which becomes 22
		 * per column, so each column ends up 342 px wide.
		 */
		public void setMenuWidth(){
			//Get device size
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			screenHeight = displaymetrics.heightPixels;
			screenWidth = displaymetrics.widthPixels;
			int DPI = displaymetrics.densityDpi;
			int sizecol = DPI * 160 / 160;
			int numcol = screenWidth / sizecol;
			// spread the leftover width (after an 18px gap per column) over the columns; a negative one narrows them
			int rem = screenWidth - ((sizecol + 18) * numcol);
			rem = rem/numcol;
			sizecol = sizecol + rem;
			Log.e("displaymetrics.densityDpi", "DPI: "+DPI+" SIZECOL= "+sizecol);
			
			GridView gridView = (GridView)findViewById(android.R.id.list);
			gridView.setNumColumns(numcol);
			gridView.setColumnWidth(sizecol);
			
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
		    super.onConfigurationChanged(newConfig);
		    // Rotation changes screenWidth, so the columns are recomputed.
		    setMenuWidth();
		}
		
		@Override
		protected void onRestart() {
			super.onRestart();
			
		}
		
		/**
		 * Builds a new adapter over the shared list and shows progressBar1, which dorefreshlist
		 * hides once the background sync ends.
		 */
		public void showAgahis(){
			mLoading = true;
			GridView gridView = (GridView)findViewById(android.R.id.list);
			UserAgahiAdapter adapter = new UserAgahiAdapter(this,Agahis);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			gridView.setOnScrollListener(this);
			((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
			new getListTask().execute();	
		}
		
		@Override
		public void onScroll(AbsListView gridView, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> container, View view, int position, long id) {
			// Only item views whose content description is "dashboard" and whose id is positive
			// open the editor. All clicks are logged.
			if(view.getContentDescription().equals("dashboard") && id > 0){
				Intent intent = new Intent(this,EditActivity.class);
				intent.putExtra("theid", (int)id);
				intent.putExtra("title", "\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0622\u06af\u0647\u06cc");
				startActivityForResult(intent, 7);
			}
			Log.e("onItemClick","ID: "+id+"  c:"+view.getContentDescription());
			
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Request code 7 is shared by login and edit launches, so either returning OK re-reads
		    // the logged-in member and syncs again.
		    if (resultCode == RESULT_OK && requestCode == 7) {
		        	member_id = DB.getLoginedMemberid();if(member_id == 0){
		        		((TextView)findViewById(R.id.nologin)).setVisibility(View.VISIBLE);
		        		((Button) findViewById(R.id.login)).setVisibility(View.VISIBLE);
		        	}else{
		        		((TextView)findViewById(R.id.nologin)).setVisibility(View.GONE);
		        		((Button) findViewById(R.id.login)).setVisibility(View.GONE);
		        	}
		        	
		        	showAgahis();
		    }
		}
		
		/**
		 * Must run on the UI thread because it touches views; getListTask calls it from
		 * onPostExecute. It refills Agahis from the local database, resets the refresh UI, and
		 * reloads the status counts into the tab adapter.
		 */
		public void dorefreshlist(){
			GridView gridView = (GridView)findViewById(android.R.id.list);
			UserAgahiAdapter myUserAgahiAdapter = (UserAgahiAdapter)gridView.getAdapter();
			DB.getAllAgahis(Agahis,member_id,selectedStatus);
		    myUserAgahiAdapter.notifyDataSetChanged();
			((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.refreshL)).setVisibility(View.GONE);
    		((TextView)findViewById(R.id.refreshtext)).setVisibility(View.GONE);
    		((TextView)findViewById(R.id.refreshtext)).setText(Farsi.Convert("\u0628\u0631\u0627\u06cc \u0628\u0631\u0648\u0632 \u0631\u0633\u0627\u0646\u06cc \u0628\u06a9\u0634\u06cc\u062f..."));
    		((ProgressBar) findViewById(R.id.refresh)).setIndeterminate(false);
			
    		if(member_id > 0){
	    		// A member who logged in after onCreate has no tab grid yet. Building it here
	    		// returns early, which skips clearing gRefresh and the fallback below.
	    		if(mTabGrid == null){
	    			buildTabs();
	    			return;
	    		}
	    		AgahiStatusAdapter mAgahiStatusAdapter = (AgahiStatusAdapter)mTabGrid.getAdapter();
	    		mAgahiStatusAdapter.statuss.clear();
	    		// clear() empties the old list, and then the field is replaced with the list
	    		// returned by DB.getStatuss.
	    		mAgahiStatusAdapter.statuss = DB.getStatuss(member_id);
	    		mAgahiStatusAdapter.notifyDataSetChanged();
    		}
		    gRefresh = false;
		    // nothing in the selected status: fall back to status 4
		    if(Agahis.size() == 0 && selectedStatus != 4){
		    	selectedStatus = 4;
		    	// The recursion runs at most once, because selectedStatus is 4 on the second call.
		    	dorefreshlist();
		    }
		}
		
		/**
		 * Runs off the UI thread. It re-reads the member so the request carries the current email,
		 * password hash and ts. The whole response goes to DB.syncAgahis only when its "status" is
		 * 1. A null response or a parse error is only logged, so the local data stays as it was.
		 */
		public void dogetList(){
			member = DB.getMember(member_id);
			JSONObject serviceResult = util.requestWebService("http://classifieds.example/and/index.php", "ac=sync&em="+util.encode(member.email)+"&pa="+member.password_md5+"&ts="+member.ts+"&");
			if (serviceResult == null) {
				Log.e("serviceResult", "is null" );
			}else{
				try {
					if (serviceResult.getInt("status") == 1) {
						DB.syncAgahis(serviceResult);
					}
				} catch (Exception e) {
					Log.e("WEB > getList", e.getMessage() );
				}
			}
		}
		
		
		private class getListTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... unused) {
				try {
					// Catching Throwable ensures onPostExecute still runs, so the list reloads
					// from the local database even when the sync fails.
					dogetList();
				} catch (Throwable t) {
					 Log.e("getListTask > doInBackground", " " + t.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				dorefreshlist();
			}
		}
	    
	    
}
