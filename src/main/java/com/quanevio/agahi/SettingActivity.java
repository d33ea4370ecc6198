/*
 * Runs the settings screen. It shows the logged-in email with a confirmed logout, the size of the
 * app's private files with a button to clear them, and radio choices for column count and colour
 * theme. Each radio click saves its setting at once through DBController and reapplies the theme.
 * onCreate must load optional intent extras and set the layout before any view lookup. It finishes
 * with populateForm to tick the stored choices and refreshTheme to colour the screen. The database
 * helper lives as long as the activity and is closed in onDestroy.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SettingActivity extends SherlockActivity implements AdapterView.OnItemSelectedListener {
	private Context context;
	private Menu mMenu;
	util.Member member;

	Typeface tf;
	public int member_id = 0 ;
	
	public int status=0;
	public String LOG = "";

	/**
	 * Created during field initialisation, before onCreate runs. The same instance is shared by
	 * every listener below and closed in onDestroy.
	 */
	DBController DB = new DBController(this);
	int subcatid=0;
	int validid=30;
	int locationid=0;

	int temp_id = 0;
	int idd = 0;
	int id = 0;
	
	String title="تنظیمات";
	util.Agahi agahi = new util.Agahi();
	String [] im={"","","","",""};
	String vijehRequest="";
	Theme theme=new Theme();

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window being created.
		setTheme( R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws, so
		// this call stays above the layout call.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Extras are optional. When they are present, "theid" selects a record to load; a missing
		// int reads as 0, which later keeps the delete button hidden.
		if(getIntent().getExtras()!=null){
			title=getIntent().getExtras().getString("title");
			idd=getIntent().getExtras().getInt("theid");
			agahi=DB.getAgahi(idd);
			id=agahi.id;
		}
		setContentView(R.layout.activity_setting);
		// The layout direction is forced to left-to-right only on API 17 and above, where the call
		// exists; older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		// context is read by calculateSpace and by the dialog builder, so it must be assigned
		// before either one runs.
		context = this;

		tf = Farsi.GetFarsiFont(SettingActivity.this);


        
        // Only a positive member id shows the login text and the logout button. Otherwise both
        // keep whatever visibility the layout gives them.
        member_id = DB.getLoginedMemberid();
        if (member_id > 0) {
            member = DB.getMember(member_id);
            // formatView below converts it for display
            ((TextView) findViewById(R.id.setting_login)).setText(
                    "شما با ایمیل "+member.email+" وارد سیستم هستید.\n"+
                            "برای تغییر مشخصات و ایمیل به وب سایت مراجعه نمایید"+
                            "http://www.classifieds.example"
                    );
            ((Button) findViewById(R.id.setting_logout)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.setting_login)).setVisibility(View.VISIBLE);
        }


        findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // One listener serves both dialog buttons. Only the positive button hides the
                // login views and calls DB.logout; the negative button just lets the dialog close.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ((Button) findViewById(R.id.setting_logout)).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.setting_login)).setVisibility(View.GONE);

                                DB.logout();


                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(Farsi.Convert("مطمئن هستید؟")).setPositiveButton(Farsi.Convert("بله"), dialogClickListener)
                        .setNegativeButton(Farsi.Convert("خیر"), dialogClickListener).show();

                return;
            }
        });



		
		tf = Farsi.GetFarsiFont(SettingActivity.this);
		// A colour layer is placed beneath the bar image. refreshTheme at the end of onCreate
		// replaces this background with the current theme's bar.
		Drawable colorDrawable = new ColorDrawable(3434);
		Drawable bottomDrawable = getResources().getDrawable(R.drawable.barbg);
		 LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable});
			getSupportActionBar().setBackgroundDrawable(ld); 

			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setCustomView(R.layout.actionbar_custom_view);
			((TextView)findViewById(R.id.title)).setTypeface(tf);
			((TextView)findViewById(R.id.title)).setText(Farsi.Convert(title));
			// The delete button appears only when a record id above 0 came in the extras and that
			// record's ra field is 0.
			if(idd>0 && agahi.ra==0)((Button)findViewById(R.id.delete)).setVisibility(View.VISIBLE);

			
			// formatView converts a view's current text once. It therefore has to run after the
			// login text is set, and on each view only once, or the text would be converted twice.
			formatView(R.id.setting_colsT);
			formatView(R.id.setting_agahicols0);
			formatView(R.id.setting_agahicols1);
			formatView(R.id.setting_agahicols2);
			
			formatView(R.id.setting_themesT);
			formatView(R.id.setting_theme1);
			formatView(R.id.setting_theme2);
			formatView(R.id.setting_theme3);
			formatView(R.id.setting_theme4);
			formatView(R.id.setting_theme5);
			formatView(R.id.setting_theme6);

            formatView(R.id.setting_login);
            formatView(R.id.setting_logout);
			
			formatView(R.id.setting_spaceT);
			formatView(R.id.setting_clean);
			// Shows the size as soon as the screen opens. The clean button calls this again so the
			// label matches the emptied directory.
			calculateSpace();
			
			findViewById(R.id.setting_clean).setOnClickListener(new View.OnClickListener()
		       {
		           public void onClick(View v)
		           {
		        	   util.cleanDir(context.getFilesDir());
		        	   calculateSpace();
		           }
		        });
			
			View.OnClickListener setting_agahiClickListener = new View.OnClickListener()
	       	    {
	           	public void onClick(View v)
	           	{
	           		// Tags are compared as strings. A null tag becomes "null" and saves nothing,
	           		// but refreshTheme still runs.
	           		String tag = v.getTag() + "";
	           		if(tag.equals("0"))DB.saveSetting("agahicols", "0");
					else if(tag.equals("1"))DB.saveSetting("agahicols", "1");
					else if(tag.equals("2"))DB.saveSetting("agahicols", "2");
	           		// refreshTheme reads only the theme setting, so a column change is saved here
	           		// and the theme is simply reapplied.
	           		refreshTheme();
	           	}
	       	    };
	       	    ((RadioButton)findViewById(R.id.setting_agahicols0)).setOnClickListener(setting_agahiClickListener);
	       	    ((RadioButton)findViewById(R.id.setting_agahicols1)).setOnClickListener(setting_agahiClickListener);
	       	    ((RadioButton)findViewById(R.id.setting_agahicols2)).setOnClickListener(setting_agahiClickListener);
	       	    
	       	    
	       	    // Tags "1" to "6" map directly to the stored theme value. For example, tag "4"
	       	    // saves "4", and Theme.setTheme(4) then picks Theme4.
	       	    View.OnClickListener setting_themeClickListener = new View.OnClickListener()
	       	    	       	    {
				    	       	    	public void onClick(View v)
				    	       	    	{
				    	       	    		String tag = v.getTag() + "";
				    	       	    		if(tag.equals("1"))DB.saveSetting("theme", "1");
				    	       	    		else if(tag.equals("2"))DB.saveSetting("theme", "2");
				    	       	    		else if(tag.equals("3"))DB.saveSetting("theme", "3");
				    	       	    		else if(tag.equals("4"))DB.saveSetting("theme", "4");
				    	       	    		else if(tag.equals("5"))DB.saveSetting("theme", "5");
				    	       	    		else if(tag.equals("6"))DB.saveSetting("theme", "6");
				    	       	    		refreshTheme();
				    	       	    	}
	       	    	       	    	};
	       	    ((RadioButton)findViewById(R.id.setting_theme1)).setOnClickListener(setting_themeClickListener);
	       	    ((RadioButton)findViewById(R.id.setting_theme2)).setOnClickListener(setting_themeClickListener);
	       	    ((RadioButton)findViewById(R.id.setting_theme3)).setOnClickListener(setting_themeClickListener);
	       	    ((RadioButton)findViewById(R.id.setting_theme4)).setOnClickListener(setting_themeClickListener);
	       	    ((RadioButton)findViewById(R.id.setting_theme5)).setOnClickListener(setting_themeClickListener);
	       	    ((RadioButton)findViewById(R.id.setting_theme6)).setOnClickListener(setting_themeClickListener);
	       	    
	       	// The radio buttons are ticked from storage first, then refreshTheme applies the
	       	// stored theme to the action bar, the scroll background and the title colour.
	       	populateForm();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			refreshTheme();
		
	}
	/**
	 * Both groups are cleared first, so a stored value outside the known choices leaves its group
	 * with nothing ticked.
	 */
	public void populateForm(){
		String agahicols=DB.getSetting("agahicols");
		String theme=DB.getSetting("theme");
		((RadioGroup)findViewById(R.id.setting_cols)).clearCheck();
		((RadioGroup)findViewById(R.id.setting_themes)).clearCheck();
		if(agahicols.equals("0"))((RadioButton)findViewById(R.id.setting_agahicols0)).setChecked(true);
		else if(agahicols.equals("1"))((RadioButton)findViewById(R.id.setting_agahicols1)).setChecked(true);
		else if(agahicols.equals("2"))((RadioButton)findViewById(R.id.setting_agahicols2)).setChecked(true);
		
		if(theme.equals("1"))((RadioButton)findViewById(R.id.setting_theme1)).setChecked(true);
		else if(theme.equals("2"))((RadioButton)findViewById(R.id.setting_theme2)).setChecked(true);
		else if(theme.equals("3"))((RadioButton)findViewById(R.id.setting_theme3)).setChecked(true);
		else if(theme.equals("4"))((RadioButton)findViewById(R.id.setting_theme4)).setChecked(true);
		else if(theme.equals("5"))((RadioButton)findViewById(R.id.setting_theme5)).setChecked(true);
		else if(theme.equals("6"))((RadioButton)findViewById(R.id.setting_theme6)).setChecked(true);

	}
	/**
	 * util.getDirSize's string is placed in the label with a KB suffix, and the sentence is
	 * converted to Farsi.
	 */
	public void calculateSpace(){
		String allspace=util.getDirSize(context.getFilesDir());
	  	((TextView)findViewById(R.id.setting_spaceT)).setText(Farsi.Convert("برنامه افروش  "+allspace+"KB از حافظه استفاده کرده است."));   
	}
	/**
	 * The stored theme must be a numeric string, because Integer.parseInt throws otherwise. The
	 * menu is invalidated at the end so it is rebuilt after the bar changes.
	 */
	public void refreshTheme(){
		theme.setTheme(Integer.parseInt(DB.getSetting("theme")));
		Drawable colorDrawable = new ColorDrawable(3434);
		Drawable bottomDrawable = getResources().getDrawable(theme.barbg);
		 LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable});
		 getSupportActionBar().setBackgroundDrawable(ld);
		((ScrollView)findViewById(R.id.scroll)).setBackgroundResource(theme.bodybg);
		((TextView)findViewById(R.id.title)).setTextColor(theme.titlecolor);
		
		
		supportInvalidateOptionsMenu();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		// The cancel item has id 3. onOptionsItemSelected finishes the activity for any id above
		// 2, and that includes this one.
		menu.add(Menu.NONE, 3, Menu.NONE, Farsi.Convert("لغو")).setIcon(R.drawable.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
    }
	@Override
	public void onDestroy() {
		DB.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() > 2)
			{
				finish();
			}
		
		// false is returned even after finish has been called.
		return false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	}
	 /**
	  * The view's current text is read, run through Farsi.Convert, written back, and given the
	  * Farsi font. tf must already be loaded when this runs.
	  */
	 protected  void formatView(int id){
		 ((TextView)findViewById(id)).setText(Farsi.Convert(((TextView)findViewById(id)).getText()+""));
		 ((TextView)findViewById(id)).setTypeface(tf);
	 }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	 /**
	  * Returns the intent that started this screen, with RESULT_OK, to the caller.
	  */
	 public void closeEdit(){
	     setResult(RESULT_OK, getIntent());
	     finish();
	 }
    

}
