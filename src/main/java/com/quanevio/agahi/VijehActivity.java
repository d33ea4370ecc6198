/*
 * Shows a dialog-sized screen where the user picks a ra value (1, 2, 4, 6, 8 or 10) and a va
 * period (30 to 360 days), looks up the price for that pair in the local database and, on the
 * payment button, opens a payment page in an embedded WebView. The ra and va received as intent
 * extras are checked by initRadios and then read back from the buttons by calculatePrice, which
 * each radio click reruns. The WebView client inspects every finished URL. A paydoneNOTOK marker
 * closes the screen. A paydoneOK marker copies the price, ra, va and the URL's query pairs into
 * the launching intent and returns it as RESULT_OK.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;

public class VijehActivity extends Activity implements AdapterView.OnItemClickListener {
	public int member_id = 0;
	Typeface tf;
	private Context context;
	DBController DB = new DBController(this);
	/**
	 * ra defaults to 2 and va to 30 when no extras arrive; price holds the last looked-up price
	 * and is what the payment URL and result carry.
	 */
	int theid = 0, ra = 2, va = 30, price = 0;
	private util.Agahi agahi;
	util.Member member;
	WebView webview;
	int connectionStatus = 0;
	int touchoffset = 50, lastY = 0, y = 0;
	Theme theme = new Theme();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getInt returns 0 for a key that is absent from present extras.
		if (getIntent().getExtras() != null) {
			theid = getIntent().getExtras().getInt("theid");
			ra = getIntent().getExtras().getInt("ra");
			va = getIntent().getExtras().getInt("va");
		}
		// A missing ra falls back to 2. A zero va has no such fallback, so no period button gets
		// checked and calculatePrice reads it back as 30.
		if (ra == 0) ra = 2;
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vijeh);
		
		// setLayoutDirection exists only from API 17; forcing LTR keeps a right-to-left locale
		// from mirroring this layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		
		// tf must be loaded before the formatView calls below, which apply it.
		tf = Farsi.GetFarsiFont(this);
		setWindowWidth();
		member_id = DB.getLoginedMemberid();
		context = VijehActivity.this;
		agahi = new util.Agahi();
		formatView(R.id.va30);
		formatView(R.id.va60);
		formatView(R.id.va90);
		formatView(R.id.va180);
		formatView(R.id.va360);
		formatView(R.id.price);
		formatView(R.id.paymentButton);
		formatView(R.id.cat);
		((TextView) findViewById(R.id.vijehtext)).setText(Html.fromHtml(Farsi.Convert(DB.getSetting("vijehtext"))));
		((Button) findViewById(R.id.paymentButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The member is reloaded on each click so the current login's details go into the
				// URL.
				member = DB.getMember(member_id);
				// The query sends va as mo and price as pr, both as computed by the latest
				// calculatePrice run.
				String url = "https://classifieds.example/and?ac=pay&em=" + util.encode(member.email) + "&pa=" + member.password_md5 + "&mo=" + va + "&ra=" + ra + "&pr=" + price + "&theid=" + theid;
				webview = ((WebView) findViewById(R.id.webview));
				webview.loadUrl(url);
				webview.getSettings().setJavaScriptEnabled(true);
				webview.setWebViewClient(new WebViewClient() {
					// Once any load error sets this false it stays false, so this client never
					// shows the WebView again.
					boolean noerror = true;
					// Returning true after loading the link here keeps navigation inside this
					// WebView instead of handing it to another app.
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Log.e("WEB_VIEW  ReceivedError", "error code:" + errorCode);
						super.onReceivedError(view, errorCode, description, failingUrl);
						noerror = false;
						webview.setVisibility(View.GONE);
					}
					@Override
					public void onLoadResource(WebView view, String url) {
					}
					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						// Any certificate error cancels that load.
						handler.cancel();
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						Log.e("WEB_VIEW  url", "" + url);
						if (noerror) webview.setVisibility(View.VISIBLE);
						if (url.indexOf("ac=paydoneNOTOK") > 0) {
							finish();
						}
						if (url.indexOf("ac=paydoneOK") > 0) {
							// mablagh is a string of price times ten, e.g. price 5000 gives
							// "50000", while rank and va are stored as ints.
							getIntent().putExtra("mablagh", "" + (price * 10));
							getIntent().putExtra("rank", ra);
							getIntent().putExtra("va", va);
							String params[] = url.split("&");
							for (String param: params) {
								String pair[] = param.split("=", 2);
								if (pair.length == 2) getIntent().putExtra(pair[0], pair[1]);
							}
							// The result is the launching intent itself, so its original extras
							// such as theid return along with the added ones.
							setResult(Activity.RESULT_OK, getIntent());
							finish();
						}
					}
				});
			}
		});
		((Button) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// A click on a button tagged vaT clears radioGroupB and a vaB click clears radioGroupT, so
		// only one period row stays checked before the price is recomputed.
		View.OnClickListener VijehRadioClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				String tag = "" + v.getTag();
				Log.e("TAG", tag);
				if (tag.equals("vaT")) ((RadioGroup) findViewById(R.id.radioGroupB)).clearCheck();
				if (tag.equals("vaB")) ((RadioGroup) findViewById(R.id.radioGroupT)).clearCheck();
				calculatePrice();
			}
		};
		((RadioButton) findViewById(R.id.radio1)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.radio2)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.radio4)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.radio6)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.radio8)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.radio10)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.va30)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.va60)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.va90)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.va180)).setOnClickListener(VijehRadioClickListener);
		((RadioButton) findViewById(R.id.va360)).setOnClickListener(VijehRadioClickListener);
		// initRadios must run before calculatePrice, which reads the checked buttons; otherwise ra
		// and va would reset to 1 and 30.
		initRadios();
		calculatePrice();
		refreshTheme();
	}

	public void refreshTheme() {
		// The theme setting is stored as text; a non-numeric value throws NumberFormatException
		// here.
		theme.setTheme(Integer.parseInt(DB.getSetting("theme")));
		((TextView) findViewById(R.id.cat)).setTextColor(theme.titlecolor);
		((RelativeLayout) findViewById(R.id.body)).setBackgroundResource(theme.bodybg);
		((TableRow) findViewById(R.id.headertable)).setBackgroundResource(theme.barbg);
	}
	
	/**
	 * All three groups are cleared first; a ra or va outside the listed values leaves its row
	 * unchecked.
	 */
	public void initRadios() {
		((RadioGroup) findViewById(R.id.radioGroup1)).clearCheck();
		((RadioGroup) findViewById(R.id.radioGroupB)).clearCheck();
		((RadioGroup) findViewById(R.id.radioGroupT)).clearCheck();
		
		if(ra == 1) ((RadioButton) findViewById(R.id.radio1)).setChecked(true);
		if(ra == 2) ((RadioButton) findViewById(R.id.radio2)).setChecked(true);
		if(ra == 4) ((RadioButton) findViewById(R.id.radio4)).setChecked(true);
		if(ra == 6) ((RadioButton) findViewById(R.id.radio6)).setChecked(true);
		if(ra == 8) ((RadioButton) findViewById(R.id.radio8)).setChecked(true);
		if(ra == 10) ((RadioButton) findViewById(R.id.radio10)).setChecked(true);

		if(va == 30) ((RadioButton) findViewById(R.id.va30)).setChecked(true);
		if(va == 60) ((RadioButton) findViewById(R.id.va60)).setChecked(true);
		if(va == 90) ((RadioButton) findViewById(R.id.va90)).setChecked(true);
		if(va == 180) ((RadioButton) findViewById(R.id.va180)).setChecked(true);
		if(va == 360) ((RadioButton) findViewById(R.id.va360)).setChecked(true);
	}

	public void calculatePrice() {
		// These are the results when no later button matches, which is why radio1 and va30 are
		// never tested.
		ra = 1; int month = 1; va = 30;
		NumberFormat nf = NumberFormat.getInstance();

		if(((RadioButton) findViewById(R.id.radio2)).isChecked()) ra = 2;
		if(((RadioButton) findViewById(R.id.radio4)).isChecked()) ra = 4;
		if(((RadioButton) findViewById(R.id.radio6)).isChecked()) ra = 6;
		if(((RadioButton) findViewById(R.id.radio8)).isChecked()) ra = 8;
		if(((RadioButton) findViewById(R.id.radio10)).isChecked()) ra = 10;
		if(((RadioButton) findViewById(R.id.va60)).isChecked()) {month = 2; va = 60;}
		if(((RadioButton) findViewById(R.id.va90)).isChecked()) {month = 3; va = 90;}
		if(((RadioButton) findViewById(R.id.va180)).isChecked()) {month = 6; va = 180;}
		if(((RadioButton) findViewById(R.id.va360)).isChecked()) {month = 12; va = 360;}
		// For example va180 with radio4 checked looks up getPriceVijeh(6, 4).
		price = DB.getPriceVijeh(month, ra);
		((TextView) findViewById(R.id.price)).setText(nf.format(price) + " تومان");
	}
		
	@Override 
	protected void onRestart() {
	    super.onRestart();
	}
	
	/**
	 * The current text is read back, converted and written again, so a second call on the same
	 * view converts already-converted text.
	 */
	protected void formatView(int id) {
		((TextView) findViewById(id)).setText(Farsi.Convert("" + ((TextView) findViewById(id)).getText()));
		((TextView) findViewById(id)).setTypeface(tf);
	}
	
	@Override
	public void onItemClick(AdapterView<?> container, View view, int position, long id) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Display metrics change on rotation, so the window size is recomputed.
		setWindowWidth();
	}

	public void setWindowWidth() {
		Log.e("setWindowWidth", "setWindowWidth ok");
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		// Each side loses 5%, e.g. 1080 x 1920 pixels gives a 1026 x 1824 window.
		getWindow().setLayout(width - (int) (width * 0.05), height - (int) (height * 0.05));
	}
	
	public void doShowAgahi() {	}
	
	/**
	 * The main image takes img's background, and img's background becomes the drawable the main
	 * image showed.
	 */
	public void swapImage(ImageView img) {
		Drawable toback = ((ImageView) findViewById(R.id.agahiimage)).getDrawable();
		((ImageView) findViewById(R.id.agahiimage)).setImageDrawable(img.getBackground());
		img.setBackgroundDrawable(toback);
	}
	
	public void dogetAgahi() { }

	/**
	 * Runs dogetAgahi off the UI thread and then doShowAgahi on it; any Throwable is logged and
	 * swallowed so onPostExecute still runs.
	 */
	private class getAgahiTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
		}
		protected Void doInBackground(Void... args) {
			try {
				dogetAgahi();
			} catch (Throwable error) {
				Log.e("doInBackground", " " + error.getMessage());
			}
			return null;
		}
		protected void onPostExecute(Void arg) {
			doShowAgahi();
		}
	}

}
