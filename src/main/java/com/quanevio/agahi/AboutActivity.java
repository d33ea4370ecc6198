/*
 * Shows an About screen as a window sized to 95% of the display, with a text view filled from the
 * stored "abouttext" setting, run through Farsi.Convert and rendered as HTML with tappable links.
 * The steps in onCreate must stay in order: the window feature comes before setContentView, and
 * the font loads before formatView. refreshTheme then colors the title and backgrounds from the
 * stored "theme" setting. A close button finishes the activity, and a configuration change resizes
 * the window again.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class AboutActivity extends Activity implements AdapterView.OnItemClickListener {


	public int member_id = 0;
	DBController DB = new DBController(this);

	int theid = 0;


    int ra = 2;//rowadge
    int va = 30;//verticaladge
    int price = 0;
    int connectionStatus = 0;
    int touchoffset = 50;
    int lastY  = 0;
	int y = 0;
	
	
    WebView webview;

	private Context context;
	util.Member member;

	private util.Agahi agahi;



	Typeface tf;


	Theme theme = new Theme();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		// keep left-to-right layout regardless of device locale
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		// formatView applies tf, so the font must be loaded before those calls.
		tf = Farsi.GetFarsiFont(this);

		setWindowWidth();

		member_id  = DB.getLoginedMemberid ();
		context = this;

		agahi = new util.Agahi ();



		formatView(R.id.abouttext);
		formatView(R.id.cat);

		TextView aboutTV = (TextView) findViewById(R.id.abouttext);
		aboutTV.setText(Html.fromHtml(Farsi.Convert(DB.getSetting("abouttext"))));
		aboutTV.setClickable(true);
		// Without LinkMovementMethod, anchors in the HTML are drawn but do not respond to taps.
		aboutTV.setMovementMethod(LinkMovementMethod.getInstance());






		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish ();
			}
		});



		refreshTheme();
	}


	public void refreshTheme(){
		// Integer.parseInt throws NumberFormatException if the stored theme setting is not a
		// numeric string.
		theme.setTheme(Integer.parseInt(DB.getSetting("theme")));

		TextView catTextView = (TextView)findViewById(R.id.cat);
		catTextView.setTextColor(theme.titlecolor);

		RelativeLayout body = (RelativeLayout)findViewById(R.id.body);
		body.setBackgroundResource(theme.bodybg);


		TableRow tableRow = (TableRow) findViewById(R.id.headertable);
		tableRow.setBackgroundResource(theme.barbg);


	}

	@Override
	protected void onRestart() {

		super.onRestart();

	}

	protected void formatView(int viewid) {
		TextView tv;

		tv = (TextView) this.findViewById(viewid);
		// The "" + concatenation turns the layout's CharSequence into the String that
		// Farsi.Convert takes.
		tv.setText(Farsi.Convert("" + tv.getText()));
		tv.setTypeface(tf);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// The display's width and height swap on rotation, so the window size is recomputed from
		// the new metrics.
		setWindowWidth();


	}
    public void setWindowWidth(){
    	
		DisplayMetrics  displaymetrics  =   new DisplayMetrics();
        getWindowManager( ).getDefaultDisplay().getMetrics(displaymetrics);
        
        int height  =   displaymetrics.heightPixels;
        int width =   displaymetrics.widthPixels;  
          
        // Each dimension loses 5%, truncated to an int; a 1080x1920 display gives 1026x1824.
        getWindow().setLayout(width - (int) (width * 0.05), height - (int) (height * 0.05));
        

    }
}
