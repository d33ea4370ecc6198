/*
 * Shows the logged-in member's messages in a one-column grid and lets the user delete one.
 * onCreate loads the member from DBController and either sends the user to LoginActivity (request
 * 7) or fills the grid with MessagesItemAdapter through showMessages. Tapping a message opens
 * InfoActivity (request 3). When that returns RESULT_OK with an id, a confirm dialog starts
 * DeleteMessageTask, which runs DeleteMessage off the main thread, then removes the message
 * locally and rebuilds the grid. member_id, theid and deleted carry state between these steps.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessagesActivity extends SherlockActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
 ActionBar.TabListener
{

	/**
	 * 0 means no member is logged in; showMessages and the login views check for this value.
	 */
	public int member_id = 0;
	public util.Member member = new util.Member();
	DBController DB = new DBController(this);
	GridView thegridView;
	int screenWidth = 0;
	int screenHeight = 0;
	/**
	 * Default action bar title, replaced by the "title" extra on a fresh start.
	 */
	Typeface tf; String title = "پیغامها";
	Context context;
	private ArrayList<util.Agahi> Agahis;
	int lasttab = 0;
	/**
	 * Id of the message chosen for deletion. It is set from InfoActivity's result and read by
	 * DeleteMessage and onPostExecute.
	 */
	int theid = 0;
	/**
	 * Written by DeleteMessage on the worker thread and read in onPostExecute to decide whether to
	 * delete the message locally.
	 */
	boolean deleted = false;
	Theme theme = new Theme();
	

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so the window is created with the Sherlock
		// styling.
		setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light);
		// When the activity is recreated from saved state, the extra is not read again, so title
		// falls back to the field default.
		if (savedInstanceState == null)
		{
			if (getIntent().getExtras() != null)
			{
				title = getIntent().getExtras().getString("title");
			}
		}

		super.onCreate(savedInstanceState);
		
		// Forces left-to-right layout on API 17 and up, where setLayoutDirection exists; older
		// versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
		    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
				
		context = this;
		member_id = DB.getLoginedMemberid();
		member = DB.getMember(member_id);
		Agahis = new ArrayList<util.Agahi>();
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification id 2 when this screen opens.
		notificationManager.cancel(2);

		tf = Farsi.GetFarsiFont(this);
		// This bar background is replaced by refreshTheme at the end of onCreate with the theme's
		// own bar image.
		Drawable c = new ColorDrawable(0X0d6a);
		Drawable d = getResources().getDrawable(R.drawable.barbg);
		LayerDrawable ld = new LayerDrawable(new Drawable[] { c , d }); 
		getSupportActionBar().setBackgroundDrawable(ld);
		
		setContentView(R.layout.activity_main);
		thegridView = (GridView) findViewById(android.R.id.list);
		((TextView)findViewById(R.id.refreshtext)).setTypeface(tf);
		((TextView)findViewById(R.id.refreshtext)).setText(Farsi.Convert("برای بروز رسانی  لیست بکشید..."));
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.actionbar_custom_view);
		((TextView)findViewById(R.id.title)).setTypeface(tf);
		((TextView)findViewById(R.id.title)).setText(Farsi.Convert(title));
		
		
		// LOGIN 
		((TextView)findViewById(R.id.login)).setTypeface(tf);
		((TextView)findViewById(R.id.nologin)).setTypeface(tf);
		((TextView)findViewById(R.id.nologin)).setText(Farsi.Convert("برای مشاهده پیغامها لازم است تا به سیستم بازارک وارد شوید"));
		// With no logged-in member, login is launched at once, and the prompt and button stay
		// visible in case the user comes back without logging in.
		if (member_id ==0)
		{
			Intent i = new Intent(context, LoginActivity.class);
        	startActivityForResult(i, 7);
			((TextView)findViewById(R.id.nologin)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.login)).setVisibility(View.VISIBLE);

		}
		else
		{
			((TextView)findViewById(R.id.nologin)).setVisibility(View.GONE);
			((Button)findViewById(R.id.login)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.nologin)).setText(Farsi.Convert("شما پیغامی ندارید."));
		}
			
		// Lets the user retry the same login request; the result is handled in onActivityResult
		// under request code 7.
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener()
    	{  
		public void onClick(View v) 
	    	{  
    			Intent i = new Intent(context, LoginActivity.class);
    	    	startActivityForResult(i, 7);  
	    	}  
    	}); 
		
		setMenuWidth();
		showMessages();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		refreshTheme();
	}

	/**
	 * Reads the theme setting and applies its bar image, title colour and body background. A
	 * missing or non-numeric setting throws NumberFormatException here, since nothing catches it.
	 */
	public void refreshTheme()
	{
		theme.setTheme( Integer.parseInt(DB.getSetting("theme")));
		Drawable c = new ColorDrawable(0X0d6a);
		Drawable d = getResources().getDrawable(theme.barbg);
		LayerDrawable ld = new LayerDrawable(new Drawable[] { c , d }); 
		getSupportActionBar().setBackgroundDrawable(ld);
		((TextView)findViewById(R.id.title)).setTextColor(theme.titlecolor);
		((RelativeLayout)findViewById(R.id.body)).setBackgroundResource(theme.bodybg);
		
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// Closes the database helper this activity created before the activity is torn down.
		DB.close();
		super.onDestroy();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Consumes the hardware menu key so it does nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return (true);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Wraps the title in a span covering the whole string that applies tf both when measuring and
	 * when drawing.
	 */
	public void setActionModeTitle(CharSequence title)
    {
        String s_title2 = String.valueOf(title);
        SpannableString ss2 = new SpannableString(s_title2);

        MetricAffectingSpan ma2 = new MetricAffectingSpan()
    	{
    		@Override
    		public void updateMeasureState(TextPaint p)
    		{
    			p.setTypeface(tf);
    		}

			@Override
			public void updateDrawState(TextPaint tp)
			{
				tp.setTypeface(tf);
			}
    	};
    	ss2.setSpan(ma2, 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    	getSupportActionBar().setTitle (ss2);
    }
	 
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuid = item.getItemId() ;
		
		// Id 2 is the close item added in onCreateOptionsMenu, and 1 opens EditActivity. Any id
		// above 3, which includes the Up button's framework id, finishes the activity.
		if (menuid == 2) finish();
		else if (menuid == 1)
		{
			Intent i = new Intent(this, EditActivity.class);
			startActivityForResult(i, 7);
		}
		else if (menuid > 3)
		{
			finish();
			Log.e("onOptionsItemSelected", "ON " +menuid);
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Always shown in the action bar as an icon.
		menu.add(Menu.NONE, 2, Menu.NONE, Farsi.Convert("بستن")).setIcon(R.drawable.cancel)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Uses a single column as wide as the screen, so the grid behaves like a list. It runs again
	 * from onConfigurationChanged after a rotation.
	 */
	public void setMenuWidth()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;

		GridView gridView = (GridView) findViewById(android.R.id.list);
		gridView.setNumColumns(1);
		gridView.setColumnWidth(screenWidth);
	}

	/**
	 * Called when the device configuration changes; recomputes the grid
	 * column width for the new screen size.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setMenuWidth();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	public void showMessages()
	{
	    // Without a login, the grid gets no adapter and stays empty.
	    if (member_id!=0)
	    {	 
	    	GridView gridView = (GridView) findViewById(android.R.id.list);
	    	// Each call builds a new adapter, so calling this after login or after a deletion
	    	// reloads the list.
	    	gridView.setAdapter(new MessagesItemAdapter( this, member_id));
	    	gridView.setOnItemClickListener(this);
	    	gridView.setOnScrollListener(this);
	    }
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onItemClick(AdapterView<?> container, View view, int position, long id)
	{
		// Only rows with a positive id open details. The row's content description must hold the
		// email and phone joined by the literal "EmailAndTelSeparator".
		if (id > 0)
		{
			String em = "" + view.getContentDescription();
			String[] emAndte = em.split("EmailAndTelSeparator");
	 		Intent i = new Intent(context, InfoActivity.class);
			i.putExtra("theid", 0);
	 		i.putExtra("memberid", member_id);
	 		i.putExtra("email", emAndte[0]);
	 		i.putExtra("tel", emAndte[1]);
	 		i.putExtra("ur", "");
	 		i.putExtra("cae", "");
	 		// The message id is passed as a string under "su".
	 		i.putExtra("su", "" + id);
	 		startActivityForResult(i, 3);
		}
		
		Log.e("onItemClick", "ID: "+id + "  c:"+view.getContentDescription());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (resultCode == RESULT_OK)
		{
        	if (requestCode == 3) // Message
        	{
        		// InfoActivity must return the message id as a string extra named "id".
        		theid = Integer.parseInt(data.getExtras().getString("id"));
        		
        		// Yes starts the delete task, while No only closes the dialog.
        		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        		{
        		    @Override
        		    public void onClick(DialogInterface dialog, int which)
        		    {
        		        switch (which){
        		        case DialogInterface.BUTTON_POSITIVE:
        		           //Yes button clicked
        		    		new DeleteMessageTask().execute();
        		    		
        		            break;

        		        case DialogInterface.BUTTON_NEGATIVE:
        		            //No button clicked
        		            break;
        		        }
        		    }
        		};

        		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        		builder.setMessage(Farsi.Convert("پیام مورد نظر حذف می شود.\nآیا مطمئن هستید ؟")).setPositiveButton(Farsi.Convert("بله"), dialogClickListener)
        		    .setNegativeButton(Farsi.Convert("خیر"), dialogClickListener).show(); 
            }
        	
            if (requestCode == 7) // Login
            {
    			// Re-reads the login, so a successful login swaps the prompt for the grid. A
    			// cancelled login returns no RESULT_OK and changes nothing.
    			member_id = DB.getLoginedMemberid();
    			if (member_id ==0)
    			{
    				((TextView)findViewById(R.id.nologin)).setVisibility(View.VISIBLE);
    				((Button)findViewById(R.id.login)).setVisibility(View.VISIBLE);

    			}
    			else
    			{
    				((TextView)findViewById(R.id.nologin)).setVisibility(View.GONE);
    				((Button)findViewById(R.id.login)).setVisibility(View.GONE);
    				((TextView)findViewById(R.id.nologin)).setText(Farsi.Convert("شما پیغامی ندارید."));
    			}
            	showMessages();
            }
		}
	}

	/**
	 * Posts a form-encoded deletemessage request with the app version, the message id and the
	 * member's credentials, reloading the member first so those values are current. deleted
	 * becomes true only when the reply's status is 1, after DB.syncAgahis has merged the reply. A
	 * null reply, any other status or a parse error leaves it false.
	 */
	public void DeleteMessage()
	{
		JSONObject serviceResult;
		member = DB.getMember(member_id);
		// Only the email is URL-encoded; the other values are appended as stored.
		String postData = "ac=deletemessage&ve="+DB.getSetting("version")+"&id="+theid+"&em=" + util.encode(member.email) + "&pa=" + member.password_md5 + "&ts=" + member.ts + "&";
		String theurl = "http://classifieds.example/and/index.php";

		deleted = false;
		serviceResult = util.requestWebService(theurl, postData);
		if (serviceResult == null)
		{
			Log.e("serviceResult", "is null");
		}
		else
		{
			try
			{
				int status = serviceResult.getInt("status");
				if (status == 1)
				{
					DB.syncAgahis(serviceResult);
					deleted = true;
				}
			}
			catch (Exception e)
			{
				Log.e("DeleteMessage error", e.getMessage());
			}
		}

	}


	private class DeleteMessageTask extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Created when the task object is constructed on the UI thread, using the activity as its
		 * context.
		 */
		private ProgressDialog dialog = new ProgressDialog(MessagesActivity.this);

		protected void onPreExecute()
		{
			TextView tv = new TextView(context);
			tv.setTextAppearance(context, R.style.dialog);
			
			
			tv.setTypeface(tf);
			tv.setText(Farsi.Convert("حذف پیام  .... "));
			dialog.setCustomTitle(tv);

			// The dialog cannot be cancelled, so the user waits for the request to finish.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			
		}

		protected Void doInBackground(Void... unused)
		{
			try
			{
				DeleteMessage();
			}
			catch (Throwable e)
			{
				// Any throwable counts as a failure, so onPostExecute shows the retry message.
				deleted = false;

				dialog.dismiss();
				Log.e("ERROR DeleteAgahiTask doInBackground ", e.getMessage());

			}
			return null;
		}

		protected void onPostExecute(Void unused)
		{
			dialog.dismiss();
			// On failure, the local message and the list are left untouched.
			if (!deleted)
			{
				((TextView) findViewById(R.id.msgText)).setText(Farsi.Convert("مشکلی پیش آمده لطفا دوباره تلاش نمایید"));
				return;
			}
			// The message is removed locally only after the server has confirmed, and then the
			// grid is rebuilt.
			DB.deleteMessage(theid);
			showMessages();
		}
	}



}
