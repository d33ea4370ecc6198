/*
 * Shows a grid built by InfoAdapter and turns a tap into an email, a link view, a dial, an SMS or
 * a result returned to the caller. Details arrive as intent extras, and each cell's content
 * description carries the address, link or number the action uses.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

public class InfoActivity extends Activity implements AdapterView.OnItemClickListener {

	public int member_id = 0;

	/**
	 * Created with this activity as context when the instance is built, and closed in onDestroy.
	 */
	DBController DB = new DBController(this);
	int theid = 0, memberid = 0;
	String email = "", tel = "", ur = "", cae = "", su = "";
	util.Agahi agahi;

	private Context context;
	Typeface tf;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Extras are read before super.onCreate; absent int keys give 0 and absent string keys
		// give null.
		if (getIntent().getExtras() != null) {
			theid = getIntent().getExtras().getInt("theid");
			memberid = getIntent().getExtras().getInt("memberid");
			tel = getIntent().getExtras().getString("tel");
			email = getIntent().getExtras().getString("email");
			ur = getIntent().getExtras().getString("ur");
			cae = getIntent().getExtras().getString("cae");
			su = getIntent().getExtras().getString("su");
		}
		super.onCreate(savedInstanceState);
		// Title removal has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		// Uses the typeface cached by Farsi, so only the first caller loads it.
		tf=Farsi.GetFarsiFont(this);
		context=this;

		agahi = new util.Agahi();

		GridView grid = (GridView) findViewById(R.id.menulist);
		grid.setAdapter(new InfoAdapter(this));
		grid.setOnItemClickListener(this);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private boolean isTelephonyEnabled(){
		// True only when a SIM reports ready; without one, dial and SMS taps are ignored.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			if(tm.getSimState() == TelephonyManager.SIM_STATE_READY)
				return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked cell's content description is every action's target; concatenating with ""
		// turns a missing one into the text "null".
		String s=view.getContentDescription()+"";
		// Dispatches on the item id: 0 email, 1 and 2 link view, 3 result, 101 to 199 dial, above
		// 200 SMS; ids 4 to 100 and exactly 200 do nothing.
		if (id == 0) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{s});
			i.putExtra(Intent.EXTRA_SUBJECT, "\u062a\u0645\u0627\u0633 \u0627\u0632 \u0637\u0631\u06cc\u0642 \u0627\u06cc\u0641\u0631\u0648\u0634");
			i.putExtra(Intent.EXTRA_TEXT, "\u0628\u0627 \u0633\u0644\u0627\u0645");
			startActivity(Intent.createChooser(i, "Send email..."));
			
		} else if (id == 1 || id == 2) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(s));
			startActivity(i);
			
		} else if (id == 3) {
			// Returns su as the "id" extra on the launching intent with RESULT_OK, then closes.
			getIntent().putExtra("id", su);
			setResult(RESULT_OK, getIntent());
			finish();
		} else if (id > 100 && id < 200 && isTelephonyEnabled()) {
			Intent i = new Intent(Intent.ACTION_DIAL);
			i.setData(Uri.parse("tel:" + s));
			startActivity(i);
			
		} else if (id > 200 && isTelephonyEnabled()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("vnd.android-dir/mms-sms");
			intent.putExtra("address", s);
			intent.putExtra("sms_body", "\u0628\u0627 \u0633\u0644\u0627\u0645");
			startActivity(intent);
			
		}
	}

	@Override
	public void onDestroy() {
		DB.close();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void setWindowWidth() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int height = dm.heightPixels;
		int width = dm.widthPixels;

		// Shrinks the window to 70 percent of each screen side: on 1080 by 1920 pixels, w is 324
		// and h is 576, giving 756 by 1344.
		int w = (int) (width * .3);
		int h = (int) (height * .3);
		getWindow().setLayout(width - w, height - h);
	}
}
