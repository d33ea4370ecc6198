/*
 * Edits one listing record in a form, loaded from the local database by the "theid" extra or
 * started blank, and can store it locally, send it to the web service, or delete it. onCreate
 * fills the form through fillAgahiForm and wires the buttons. Picker, camera, login and
 * VijehActivity screens report back through onActivityResult, keyed by request code. dosave writes
 * the form into the local table. SendAgahiTask then posts it, and only when the reply's status is
 * 1 does UploadImagesTask upload the pictures under the temp_id from that reply and close the
 * screen. Pictures live in five name slots in im; getBitmapFromCameraData fills them and
 * DownloadImage displays them.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class EditActivity extends SherlockActivity implements AdapterView.OnItemSelectedListener  {

	private Context context;
	Typeface tf;
	public int member_id = 0;
	public int status = 0;
	public String LOG = "";
	util.Member member;
	/**
	 * Built at field initialisation with this activity as its argument and closed in onDestroy, so
	 * it is shared by every method and background task here.
	 */
	DBController DB = new DBController(this);
	/**
	 * Zero means no sub-category was chosen; ValidateForm rejects the form while it is 0. The
	 * picker with request code 1 sets it.
	 */
	int  subcatid=0;
	/**
	 * Overwritten by fillAgahiForm, which onCreate always calls, and later by the validity picker
	 * or VijehActivity.
	 */
	int  validid=30;
	/**
	 * Zero means no location was chosen; ValidateForm rejects 0.
	 */
	int  locationid=0;
	/**
	 * Filled from the "temp_id" field of the send reply in SendAgahi and then placed in the upload
	 * URL. It must therefore be set before UploadImagesTask runs.
	 */
	int  temp_id=0;
	/**
	 * Local row id of the record. Zero until dosave inserts the row and stores the id it gets
	 * back, so later saves update that row instead of inserting again.
	 */
	int  idd=0;
	/**
	 * Copied from agahi.id and sent as "id" to the web service. The delete button calls the
	 * service only when it is above 0.
	 */
	int  id=0;
	String title="درج آگهی";
	util.Agahi agahi=new util.Agahi();
	
	
	/**
	 * Five picture slots where "" marks a free slot. A filled slot holds the base JPEG name; the
	 * "s" and "t" prefixed variants share it.
	 */
	String im[]={"","","","",""};
	/**
	 * Extra query text that SendAgahi adds to the post. It stays "" until VijehActivity returns
	 * with request code 10.
	 */
	String vijehRequest="";
	Theme theme=new Theme();
	
	/**
	 * Order matters here: the window feature is requested before setContentView, the record is
	 * loaded before the button visibility checks read agahi.ra and agahi.st, and formatView runs
	 * before fillAgahiForm.
	 */
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Extras mean an existing record is being edited; without them agahi stays a fresh object
		// and idd stays 0.
		if (getIntent().getExtras() != null) {
			title=getIntent().getExtras().getString("title");
			idd=getIntent().getExtras().getInt("theid");
			agahi=DB.getAgahi(idd);
			id=agahi.id;
		}
		// Forces left-to-right layout on API 17 and above; older versions have no layout direction
		// to set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){ getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR); }
		
		context=this;
		tf = Farsi.GetFarsiFont(this);
		member_id=DB.getLoginedMemberid();
		
		tf = Farsi.GetFarsiFont(this);
		// Provisional action bar background; refreshTheme at the end of onCreate replaces it with
		// the theme's barbg drawable.
		Drawable colorDrawable = new ColorDrawable( 3434 );
		Drawable bottomDrawable = getResources().getDrawable(R.drawable.barbg);
		LayerDrawable ld = new LayerDrawable(new Drawable[]{ colorDrawable, bottomDrawable });
		getSupportActionBar().setBackgroundDrawable( ld );
		setContentView(R.layout.activity_edit);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.actionbar_custom_view);
		((TextView) findViewById(R.id.title)).setTypeface(tf);
		((TextView) findViewById(R.id.title)).setText(Farsi.Convert(title));
		
		// Delete is offered only for a locally stored record (idd > 0) whose ra is 0; renew is
		// offered for stored records with st 1.
		if (idd>0  && agahi.ra==0 ) { ((Button) findViewById(R.id.delete)).setVisibility(View.VISIBLE); }
		if (idd>0  && agahi.st==1 ) { ((Button) findViewById(R.id.renew)).setVisibility(View.VISIBLE); }
		// ra values 1, 2, 4, 6, 8 and 10 map to their own icons. Any other positive ra shows the
		// icon with whatever image the layout gives it.
		if (agahi.ra>0) { ((ImageView) findViewById(R.id.rankicon)).setVisibility(View.VISIBLE); }
		if (agahi.ra==1) ((ImageView) findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra05));
		if (agahi.ra==2) ((ImageView) findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra1));
		if (agahi.ra==4) ((ImageView) findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra2));
		if (agahi.ra==6) ((ImageView) findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra3));
		if (agahi.ra==8) ((ImageView) findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra4));
		if (agahi.ra==10) ((ImageView) findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra5));

		if (agahi.ra>0 && agahi.st==2) { ((Button) findViewById(R.id.free)).setVisibility(View.VISIBLE); }
		
		// formatView converts the text already in the layout. fillAgahiForm must run after it,
		// otherwise the record's text, which it converts itself, would be converted a second time.
		formatView(R.id.ti);formatView(R.id.tiT);
		formatView(R.id.bo);formatView(R.id.boT);
		formatView(R.id.ca);formatView(R.id.caT);
		formatView(R.id.na);formatView(R.id.naT);formatView(R.id.va);formatView(R.id.vaT);
		formatView(R.id.im);formatView(R.id.imT);
		formatView(R.id.imf);
		
		formatView(R.id.pr);formatView(R.id.prT);
		formatView(R.id.lo);formatView(R.id.loT);
		formatView(R.id.te);formatView(R.id.teT);
		formatView(R.id.ad);formatView(R.id.adT);
		formatView(R.id.ur);formatView(R.id.urT);
		formatView(R.id.kw);formatView(R.id.kwT);
		formatView(R.id.msgText);
		
		formatView(R.id.delete);
		formatView(R.id.renew);
		formatView(R.id.vijeh);
		formatView(R.id.free);
		
		fillAgahiForm();
		
		// After confirmation, builds a web URL from the version setting and the member's email and
		// password_md5 read from the database, and hands it to another app with ACTION_VIEW.
		findViewById(R.id.renew).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE: 
					member=DB.getMember(member_id);
	            	Intent i = new Intent(Intent.ACTION_VIEW); i.setData(Uri.parse("http://classifieds.example/and/index.php?ac=renew&ve="+DB.getSetting("version")+"&em="+util.encode(member.email)+"&pa="+member.password_md5+"&")); startActivity(i);
					 break;
				case DialogInterface.BUTTON_NEGATIVE:
					 break;
				case DialogInterface.BUTTON_NEUTRAL:
					break;
           }
       }};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(Farsi.Convert("برای بروزرسانی باید از طریق وب سایت اقدام نمایید.\nپس از ورود روی تمدید همه آگهی ها کلیک نمایید "))
       .setPositiveButton(Farsi.Convert("ورود به سایت"), dialogClickListener)
       .setNegativeButton(Farsi.Convert("لغو"), dialogClickListener)
       .show();
		}});
		
		// The local row is deleted first. With id > 0, DeleteAgahiTask also asks the service and
		// closes the screen when done; otherwise the screen closes right away with RESULT_OK.
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					DB.deleteAgahi(idd);
					if (id>0) {
						new DeleteAgahiTask().execute();
					}else{
						setResult( Activity.RESULT_OK,getIntent());finish();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
           }
       }};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(Farsi.Convert("آگهی شما حذف می شود.\nمطمئن هستید؟"))
            .setPositiveButton(Farsi.Convert("بله"), dialogClickListener)
            .setNegativeButton(Farsi.Convert("خیر"), dialogClickListener)
            .show();
		}});
		
		// Request codes used with onActivityResult: 1 category, 2 validity, 3 location, 4 gallery,
		// 5 camera, 7 login before send, 10 VijehActivity, 70 login before startVijeh.
		// ListCatActivity gets the list kind through "status".
		findViewById(R.id.ca).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent intent = new Intent(context,ListCatActivity.class);
			intent.putExtra("status", 0);
			startActivityForResult(intent, 1);
		}});
		
		findViewById(R.id.free).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			agahi.ra=0;
			((ImageView) findViewById(R.id.rankicon)).setVisibility(View.GONE);
			((Button) findViewById(R.id.free)).setVisibility(View.GONE);
		}});
		// Requires a logged-in member. When there is none, login runs under request code 70, whose
		// result calls startVijeh.
		findViewById(R.id.vijeh).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if (member_id==0) {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivityForResult(intent, 70);
			}else{
				startVijeh();
			}
		}});
		findViewById(R.id.va).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent intent = new Intent(context,ListCatActivity.class);
			intent.putExtra("status", 2);
			startActivityForResult(intent, 2);
		}});
		findViewById(R.id.lo).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent intent = new Intent(context,ListCatActivity.class);
			intent.putExtra("status", 3);
			startActivityForResult(intent, 3);
		}});
		// Gallery (code 4) and camera (code 5) both end in getBitmapFromCameraData and then fill
		// the first free slot.
		findViewById(R.id.imf).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 4);
		}});
		findViewById(R.id.im).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, 5);
		}});
		
		// showImages only shows filled slots and never hides one, so the cleared slot's layout has
		// to be hidden here explicitly.
		findViewById(R.id.im1b).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			im[0]="";showImages();((RelativeLayout) findViewById(R.id.im1L)).setVisibility(View.GONE);
		}});
		findViewById(R.id.im2b).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			im[1]="";showImages();((RelativeLayout) findViewById(R.id.im2L)).setVisibility(View.GONE);
		}});
		findViewById(R.id.im3b).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			im[2]="";showImages();((RelativeLayout) findViewById(R.id.im3L)).setVisibility(View.GONE);
		}});
		findViewById(R.id.im4b).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			im[3]="";showImages();((RelativeLayout) findViewById(R.id.im4L)).setVisibility(View.GONE);
		}});
		findViewById(R.id.im5b).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			im[4]="";showImages();((RelativeLayout) findViewById(R.id.im5L)).setVisibility(View.GONE);
		}});
		
		 // Runs after setContentView because it looks up title and scroll views that must already
		 // exist.
		 refreshTheme();
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	public void refreshTheme(){
		
		// The "theme" setting must be an integer string; anything else makes parseInt throw
		// NumberFormatException.
		theme.setTheme(Integer.parseInt(DB.getSetting("theme")));
		Drawable colorDrawable = new ColorDrawable( 3434 );
		Drawable bottomDrawable = getResources().getDrawable(theme.barbg);
		LayerDrawable ld = new LayerDrawable(new Drawable[]{ colorDrawable, bottomDrawable });
		getSupportActionBar().setBackgroundDrawable( ld );
		
		((TextView) findViewById(R.id.title)).setTextColor(theme.titlecolor);
		((ScrollView) findViewById(R.id.scroll)).setBackgroundResource(theme.bodybg);
		
	}
	/**
	 * Validates first so VijehActivity only opens for a complete form. Its result (code 10) saves
	 * and sends the record.
	 */
	public void startVijeh() {

		if (ValidateForm()){
			Intent intent = new Intent(context, VijehActivity.class);
			intent.putExtra("ra", agahi.ra);
			intent.putExtra("va", validid);
			intent.putExtra("theid", agahi.id);
			startActivityForResult(intent, 10);
		}
	
	}
	
	/**
	 * su, va and lo are parsed with parseInt, so an empty or non-numeric value throws here.
	 * msgText receives agahi.me without conversion.
	 */
	public void fillAgahiForm(){
		((EditText) findViewById(R.id.ti)).setText(Farsi.Convert(agahi.ti));
		subcatid=Integer.parseInt(agahi.su);
		validid=Integer.parseInt(agahi.va);
		locationid=Integer.parseInt(agahi.lo);
		
		((EditText) findViewById(R.id.bo)).setText(Farsi.Convert(agahi.bo));
		((EditText) findViewById(R.id.na)).setText(Farsi.Convert(agahi.na));
		((TextView) findViewById(R.id.ca)).setText(Farsi.Convert(agahi.ca));
		((TextView) findViewById(R.id.va)).setText(Farsi.Convert(agahi.vaT));
		((TextView) findViewById(R.id.lo)).setText(Farsi.Convert(agahi.loT));
		((TextView) findViewById(R.id.msgText)).setText(agahi.me);
		
		((EditText) findViewById(R.id.pr)).setText(Farsi.Convert(agahi.pr));
		((EditText) findViewById(R.id.te)).setText(Farsi.Convert(agahi.te));
		((EditText) findViewById(R.id.ad)).setText(Farsi.Convert(agahi.ad));
		((EditText) findViewById(R.id.ur)).setText(Farsi.Convert(agahi.ur));
		((EditText) findViewById(R.id.kw)).setText(Farsi.Convert(agahi.kw));

		// Copies the record's five picture names into the slots, then showImages loads them.
		im[0]=agahi.im;
		im[1]=agahi.im1;
		im[2]=agahi.im2;
		im[3]=agahi.im3;
		im[4]=agahi.im4;
		
		showImages();
		
	}

	/**
	 * Item ids are 1 send, 2 save and 3 cancel; onOptionsItemSelected dispatches on these ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, Farsi.Convert("ارسال")).setIcon(R.drawable.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 2, Menu.NONE, Farsi.Convert("ذخیره")).setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 3, Menu.NONE, Farsi.Convert("لغو")).setIcon(R.drawable.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	public void onDestroy() {
		DB.close();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Save (2) stores and then asks whether to send. Send (1) validates, then either logs in
		// first (code 7) or saves silently and starts SendAgahiTask. Any id above 2 closes without
		// saving.
		int menuid=item.getItemId();
		if (menuid==2) {dosave(true);}
		else if (menuid==1) {
			if (ValidateForm()){
				if (member_id==0) {Intent intent = new Intent(context, LoginActivity.class);startActivityForResult(intent, 7);}
				else {
					dosave(false);
					new SendAgahiTask().execute();
				}
			}
			}
		else if (menuid>2) {	finish(); }
		
		return false;
		}


	/**
	 * Only RESULT_OK is handled; a cancelled picker, camera or login leaves all fields unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				subcatid=data.getExtras().getInt("id");
				((TextView) findViewById(R.id.ca)).setText(Farsi.Convert(""+data.getExtras().getString("name")));
			}else if (requestCode == 2) {
				validid=data.getExtras().getInt("id");
				((TextView) findViewById(R.id.va)).setText(Farsi.Convert(""+data.getExtras().getString("name")));
			}else if (requestCode == 3) {
				locationid=data.getExtras().getInt("id");
				((TextView) findViewById(R.id.lo)).setText(Farsi.Convert(""+data.getExtras().getString("name")));
			}
			else if(requestCode == 4 || requestCode == 5){
				try{
					String imageName = getBitmapFromCameraData(data, context);
					// Puts the name into the first free slot, and i = 9 ends the loop. When all
					// five slots are taken the name is not stored, although its files were already
					// written.
					for (int i=0;i<5;i++)if(im[i].equals("")){im[i]=imageName;i=9;}
						showImages();
				}catch (Exception ex) {Log.e("IMAGE ERROR",  ex.toString());ex.printStackTrace();}
			}
			else if(requestCode == 7){
				// Validation already passed before login started, so this only reloads the member
				// id, saves and sends.
				member_id=DB.getLoginedMemberid();
				dosave(false);
				new SendAgahiTask().execute();
			}
			else if(requestCode == 10){
				// Rank and validity come back from VijehActivity; the order_id, mablagh and msgp
				// extras become the vijehRequest query that SendAgahi appends.
				agahi.ra=data.getExtras().getInt("rank");
				validid=data.getExtras().getInt("va");
				vijehRequest="&isonlinepay=2&order_id="+data.getExtras().getString("order_id")+"&mablagh="+data.getExtras().getString("mablagh")+"&fish=Online "+data.getExtras().getString("msgp")+"&rank="+agahi.ra+"&hesab=0000 0000 0000 0000";
				member_id=DB.getLoginedMemberid();
				dosave(false);
				new SendAgahiTask().execute();
			}
			else if(requestCode == 70){
				// Continues to startVijeh only when the login actually produced a member.
				member_id=DB.getLoginedMemberid();
				if (member_id>0) startVijeh();
			}
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a single dialog whose
	 * custom title carries the message. The phone must be non-empty and at least 11 characters
	 * after trim, so "0912345678" (10 characters) fails.
	 */
	public boolean ValidateForm(){
		boolean res=true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false)
       	.setPositiveButton("قبول",new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {}});
       	TextView tv=new TextView(context);
       	tv.setTextAppearance(context, R.style.dialog);
       	tv.setTypeface(tf);
       	builder.setCustomTitle(tv);
       	AlertDialog alert = builder.create();

		if (("" + ((TextView) findViewById(R.id.ti)).getText()).trim().equals("")) {
			((TextView) findViewById(R.id.ti)).requestFocus();
			tv.setText(Farsi.Convert("عنوان آگهی را وارد نمایید"));alert.show();res=false;
		}else if (subcatid == 0) {
			((ScrollView) findViewById(R.id.scroll)).scrollTo(0,0);
			tv.setText(Farsi.Convert("شاخه مرتبط را انتخاب نمایید"));alert.show();res=false;
		}else if (("" + ((TextView) findViewById(R.id.bo)).getText()).trim().equals("")) {
			((TextView) findViewById(R.id.bo)).requestFocus();
			tv.setText(Farsi.Convert("متن آگهی را وارد نمایید"));alert.show();res=false;
		}else if (locationid== 0) {
			((ScrollView) findViewById(R.id.scroll)).scrollTo(0,700);
			tv.setText(Farsi.Convert("محل را انتخاب نمایید"));alert.show();res=false;
		}else if (("" + ((TextView) findViewById(R.id.te)).getText()).trim().equals("")) {
			((TextView) findViewById(R.id.te)).requestFocus();
			tv.setText(Farsi.Convert("شماره موبایل را وارد نمایید"));alert.show();res=false;
		}else if (("" + ((TextView) findViewById(R.id.te)).getText()).trim().length()<11) {
			((TextView) findViewById(R.id.te)).requestFocus();
			tv.setText(Farsi.Convert("شماره موبایل را صحیح وارد نمایید"));alert.show();res=false;
		}
		return res;
	}
	
	/**
	 * Collects the form into a key-value map for the local table. A blank row (idd 0) is inserted
	 * and idd takes the returned id; otherwise the row with key "idd" is updated. With the prompt,
	 * "yes" validates and sends without saving again, and "no" closes with RESULT_OK.
	 */
	public void dosave(boolean WithPromptForSend){
		HashMap<String, String> queryValues = new HashMap<String, String>();
		
		queryValues.put("member_id", ""+member_id);
		queryValues.put("ti", formatSQL(R.id.ti));
		queryValues.put("bo", formatSQL(R.id.bo));
		queryValues.put("su", ""+subcatid);
		queryValues.put("na", formatSQL(R.id.na));
		queryValues.put("va", ""+validid);
		queryValues.put("pr", formatSQL(R.id.pr));
		queryValues.put("lo", ""+locationid);
		queryValues.put("te", formatSQL(R.id.te));
		queryValues.put("ad", formatSQL(R.id.ad));
		queryValues.put("ur", formatSQL(R.id.ur));
		queryValues.put("kw", formatSQL(R.id.kw));
		// Keys im0 to im4 keep slot positions, with "" for free slots. SendAgahi instead packs the
		// filled slots together.
		for (int i=0;i<5;i++) {queryValues.put("im"+i, im[i]);}
		queryValues.put("id", "" + agahi.id);
		
		queryValues.put("sb", "");
		queryValues.put("st", "" + agahi.st);
		queryValues.put("me", "" + member_id);
		queryValues.put("ra", "" + agahi.ra);
		queryValues.put("so", "");
		queryValues.put("ma", "");
		queryValues.put("fi", "");
		queryValues.put("ak", "");
		queryValues.put("op", "");
		queryValues.put("oi", "");
		queryValues.put("dai", "");
		queryValues.put("cv", ""+agahi.cv);
		queryValues.put("de", ""+agahi.de);
		queryValues.put("idd", ""+idd);
		// idd must be set before SendAgahiTask starts, because SendAgahi sends idd and passes it
		// to setAgahiID.
		if (idd==0) {
			idd=DB.insertAgahi(queryValues);
		}else{
			DB.updateAgahi(queryValues);
		}
		if (WithPromptForSend){

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {
		           switch (which){
		           case DialogInterface.BUTTON_POSITIVE:
		        	   if (ValidateForm()){
		        		   if (member_id==0) {Intent intent = new Intent(context, LoginActivity.class);startActivityForResult(intent, 7);}
		        		   else {
		        			   new SendAgahiTask().execute();
		        		   }
		        	   }
		               break;

		           case DialogInterface.BUTTON_NEGATIVE:
		        	   setResult( Activity.RESULT_OK,getIntent());finish();
		               break;

		           case DialogInterface.BUTTON_NEUTRAL:
		               break;

		           }
		       }
		   };

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(Farsi.Convert("آگهی ذخیره شد.\nآیا برای ایفروش ارسال گردد ؟"))
		       .setPositiveButton(Farsi.Convert("بله"), dialogClickListener)
		       .setNegativeButton(Farsi.Convert("خیر"), dialogClickListener)
		       .show();

		}
	}

	
	/**
	 * Both add buttons are hidden first and shown again when any slot is free, so they are visible
	 * only while a picture can be added. Each filled slot gets "s" plus its name as content
	 * description, which DownloadImage uses as the thumbnail file name. Every call starts a fresh
	 * load task for each filled slot.
	 */
	public void showImages(){
		((Button) findViewById(R.id.im)).setVisibility(View.GONE);
		((Button) findViewById(R.id.imf)).setVisibility(View.GONE);
		try{
		for (int i=0;i<5;i++) {
			if (!im[i].equals("")) {
				if (i==0) {
					((ImageView) findViewById(R.id.im1)).setContentDescription("s" + im[i]);
					new DownloadImage().execute((ImageView) findViewById(R.id.im1));
					((RelativeLayout) findViewById(R.id.im1L)).setVisibility(View.VISIBLE);
				}
				else if (i==1) {
					((ImageView) findViewById(R.id.im2)).setContentDescription("s" + im[i]);
					new DownloadImage().execute((ImageView) findViewById(R.id.im2));
					((RelativeLayout) findViewById(R.id.im2L)).setVisibility(View.VISIBLE);
				}
				else if (i==2) {
					((ImageView) findViewById(R.id.im3)).setContentDescription("s" + im[i]);
					new DownloadImage().execute((ImageView) findViewById(R.id.im3));
					((RelativeLayout) findViewById(R.id.im3L)).setVisibility(View.VISIBLE);
				}
				else if (i==3) {
					((ImageView) findViewById(R.id.im4)).setContentDescription("s" + im[i]);
					new DownloadImage().execute((ImageView) findViewById(R.id.im4));
					((RelativeLayout) findViewById(R.id.im4L)).setVisibility(View.VISIBLE);
				}
				else if (i==4) {
					((ImageView) findViewById(R.id.im5)).setContentDescription("s" + im[i]);
					new DownloadImage().execute((ImageView) findViewById(R.id.im5));
					((RelativeLayout) findViewById(R.id.im5L)).setVisibility(View.VISIBLE);
				}
			}else{
				((Button) findViewById(R.id.im)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.imf)).setVisibility(View.VISIBLE);
			}
		}}catch (Exception ex){
			Log.e("IM File Not found  : ",""+ ex);
			((Button) findViewById(R.id.im)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.imf)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Loads the file named by the view's content description from app-private storage. If opening
	 * or reading it throws, it falls back to util.downloadImage with the same name under the pics
	 * URL.
	 */
	public class DownloadImage extends AsyncTask<ImageView, Integer, Bitmap> {
		protected ImageView myimageview;
		@Override
		protected Bitmap doInBackground(ImageView... arg0) {
			// Kept in a field because onPostExecute, which runs on the UI thread, needs the same
			// view.
			myimageview=arg0[0];
			Bitmap bitmap;
			String myurl="http://classifieds.example/pics/"+myimageview.getContentDescription();
			try {
				FileInputStream inStream = context.openFileInput(""+myimageview.getContentDescription());
				bitmap = BitmapFactory.decodeStream(inStream);
				inStream.close();
			}catch (Exception e) {
				bitmap=util.downloadImage(myurl,""+myimageview.getContentDescription(),context);
			}
			return bitmap;
			}
		@Override
		protected void onPostExecute(Bitmap image) {
			myimageview.setImageBitmap(image);
			}
	}
	
	// Stores the picked image as a 400px crop, a 120x90 thumbnail ("s" prefix) and a 66x50 icon ("t" prefix); returns the base file name.
	public String getBitmapFromCameraData(Intent data, Context context)  throws IOException {
		Uri selectedImage = data.getData();
		if (selectedImage == null) { // the camera, given no file to write, hands back only a small bitmap
			// Written to one fixed cache file, so each capture without a URI replaces the last
			// one.
			File shot = new File(context.getCacheDir(), "camera.jpg");
			FileOutputStream shotstream = new FileOutputStream(shot);
			((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, shotstream);
			shotstream.close();
			selectedImage = Uri.fromFile(shot);
		}
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		// Asks the content resolver for the MediaStore DATA column. When the query returns null,
		// the URI's own path is used as the file path.
		Cursor cursor = context.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
		String picturePath =  selectedImage.getPath();
		if(cursor != null){
			
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picturePath = cursor.getString(columnIndex);
			cursor.close();
		}

		// The orientation is read from the source file because the decoded Bitmap carries no EXIF
		// data.
		ExifInterface exif = new ExifInterface(picturePath); String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

		// The first pass only reads the dimensions, so the sample size can be chosen before any
		// pixels are decoded.
		BitmapFactory.Options options = new BitmapFactory.Options();    options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);                  
		    
		// Example: a 3000x4000 source samples at 4 and decodes to 750x1000.
		options.inSampleSize = calculateInSampleSize(options, 400);

		options.inJustDecodeBounds = false;   
		
		Bitmap origImage = BitmapFactory.decodeFile(picturePath,options);
		
		float  rotate = 0;
		// EXIF orientation 6 rotates by 90, 8 by 270 and 3 by 180; any other or missing value
		// leaves the image as decoded.
		if ("6".equalsIgnoreCase(exifOrientation)){ rotate = 90;}else if ("8".equalsIgnoreCase(exifOrientation)) {rotate = 270;
		}else if ("3".equalsIgnoreCase(exifOrientation)){ rotate = 180;}else if ("0".equalsIgnoreCase(exifOrientation)) {rotate = 0;}
		if (rotate != 0) {
		    Matrix matrix = new Matrix();
		    matrix.postRotate(rotate);
		    origImage= Bitmap.createBitmap(origImage, 0, 0, origImage.getWidth(), origImage.getHeight(), matrix, true);
		}
		
		int w=origImage.getWidth();
		int h=origImage.getHeight();
		
		// One millisecond-time base name is shared by all three variants: plain, "s" and "t".
		String filename=new Date().getTime()+".jpg";
		FileOutputStream ostream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		
		Bitmap bm=origImage;
		// When the shorter side is at least 400, the image is scaled so that side becomes 400 and
		// the longer side is center-cropped to 400. Example: 750x1000 scales to 400x533, y = 66,
		// and a 400x400 square is saved. A smaller image is saved as decoded.
		if (w<=h && w>=400) {
			w=400;
			h= (int) (h * ((float)w / origImage.getWidth()));
			bm=Bitmap.createScaledBitmap(origImage, w, h, true);
			int y=(h-400) / 2;
			h=400;
			
			bm = Bitmap.createBitmap(bm, 0, y, w, h);
		}else if (w>h && h>=400) {
			h=400;
			w= (int) (w * ((float)h / origImage.getHeight()));
			bm=Bitmap.createScaledBitmap(origImage, w, h, true);
			int x=(w-400) / 2;				
			w=400;
			bm = Bitmap.createBitmap(bm, x, 0, w, h);
		}
		bm.compress(Bitmap.CompressFormat.JPEG,90,ostream);
		ostream.close();
		
		// Starts again from the rotated decode, not the 400px crop. Cross-multiplying compares the
		// aspect ratio with 4:3 without division. Example: 750x1000 gives 67500 <= 120000, so it
		// scales to 120x160 and crops from y = 35 to 120x90. A wider image is scaled to height 90
		// and cropped in width.
		w=origImage.getWidth();
		h=origImage.getHeight();
		bm=origImage;
		if (w*90<=h*120) {
			w=120;
			h= (int) (h * ((float)w / origImage.getWidth()));
			bm=Bitmap.createScaledBitmap(origImage, w, h, true);
			int y=(h-90) / 2;
			h=90;
			
			bm = Bitmap.createBitmap(bm, 0, y, w, h);
		}else {
			h=90;
			w= (int) (w * ((float)h / origImage.getHeight()));
			bm=Bitmap.createScaledBitmap(origImage, w, h, true);
			int x=(w-120) / 2;				
			w=120;
			bm = Bitmap.createBitmap(bm, x, 0, w, h);
		}

		ostream = context.openFileOutput("s"+filename, Context.MODE_PRIVATE);
		bm.compress(Bitmap.CompressFormat.JPEG,90,ostream);
		ostream.close();
		
		w=origImage.getWidth();
		h=origImage.getHeight();
		Bitmap bms=origImage;
		// The same aspect test and center crop as the thumbnail, this time to a 66x50 icon stored
		// with the "t" prefix.
		if (w*50<=h*66) {
			w=66;
			h= (int) (h * ((float)w / origImage.getWidth()));
			bms=Bitmap.createScaledBitmap(origImage, w, h, true);
			int y=(h-50) / 2;
			h=50;
			
			bms = Bitmap.createBitmap(bms, 0, y, w, h);
		}else {
			h=50;
			w= (int) (w * ((float)h / origImage.getHeight()));
			bms=Bitmap.createScaledBitmap(origImage, w, h, true);
			int x=(w-66) / 2;				
			w=66;
			bms = Bitmap.createBitmap(bms, x, 0, w, h);
		}
		ostream = context.openFileOutput("t"+filename, Context.MODE_PRIVATE);
		bms.compress(Bitmap.CompressFormat.JPEG,90,ostream);
		ostream.close();
		
		
		return filename;
		
	}

	
	// Largest power of two that keeps the shorter side at or above reqWidth.
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
		// s is the shorter side of the bounds measured in the first decode pass.
		int s = options.outWidth;
		if (options.outWidth>options.outHeight) {s = options.outHeight;}
		int inSampleSize = 1;int pn=0;
			
		// Doubles until the sampled side is no longer above reqWidth. Example: 3000 tries 1, 2, 4
		// and 8 (375), so pn = 3.
		while ((s/inSampleSize)>reqWidth) {inSampleSize = inSampleSize * 2;pn++;}
		// Steps back one doubling so the side stays at or above reqWidth (3000 gives 4, that is
		// 750). A side of reqWidth or less returns 1.
		if (pn>0) {inSampleSize = (inSampleSize/2);}
		return inSampleSize;
	}
	
	/**
	 * Casting to TextView also covers the Buttons and EditTexts passed in, since both are TextView
	 * subclasses.
	 */
	protected void formatView(int id){
		((TextView) findViewById(id)).setText(Farsi.Convert(""+((TextView) findViewById(id)).getText()));
		((TextView) findViewById(id)).setTypeface(tf);
	}

 	/**
 	 * Shows a non-cancelable progress dialog, runs SendAgahi on a worker thread, and chains to
 	 * UploadImagesTask only when the shared status field is 1. Any other status shows a retry
 	 * message and the screen stays open.
 	 */
 	private class SendAgahiTask extends AsyncTask<Void, Void, Void>{
    	
		private ProgressDialog dialog = new ProgressDialog(EditActivity.this);
		
		public SendAgahiTask() {
		    
		}
		protected void onPreExecute() {
			((TextView) findViewById(R.id.msgText)).setText(Farsi.Convert(""));
			TextView tv=new TextView(context);
	    	tv.setTextAppearance(context, R.style.dialog);
	    	tv.setTypeface(tf);
			tv.setText(Farsi.Convert(" ارسال آگهی... "));
			dialog.setCustomTitle(tv);
			dialog.setCancelable(false);dialog.setCanceledOnTouchOutside(false);
			dialog.show();	}
		protected Void doInBackground(Void... unused) {
			try{
				SendAgahi();
			}catch (Throwable ee){
				// Any Throwable from SendAgahi counts as status 0, so onPostExecute reports
				// failure.
				status=0;
				dialog.dismiss();
				Log.e("SaveAgahiTask doInBackground ", ee.getMessage());
		}
			return null;	}
		protected void onPostExecute(Void unused) { 
			dialog.dismiss();
			if (status!=1) {
				((TextView) findViewById(R.id.msgText)).setText(Farsi.Convert("مشکلی پیش آمده لطفا دوباره تلاش نمایید"));
				return;
			}
			new UploadImagesTask().execute();
		}

	
	}

 	/**
 	 * Uploads the pictures, then closes the screen with RESULT_OK whether or not the upload threw.
 	 */
 	private class UploadImagesTask extends AsyncTask<Void, Void, Void>{
    	
		private ProgressDialog dialog = new ProgressDialog(EditActivity.this);
		
		public UploadImagesTask() {
		    
		}
		protected void onPreExecute() {
			((TextView) findViewById(R.id.msgText)).setText(Farsi.Convert(""));
			TextView tv=new TextView(context);
	    	tv.setTextAppearance(context, R.style.dialog);
	    	tv.setTypeface(tf);
			tv.setText(Farsi.Convert("آپلود تصاویر..."));
			dialog.setCustomTitle(tv);
			dialog.setCancelable(false);dialog.setCanceledOnTouchOutside(false);
			dialog.show();	}
		protected Void doInBackground(Void... unused) {
            try{
            	UploadImages();
                
            }catch(Exception ee){
                    dialog.dismiss();
                    Log.e("CheckLoginTask doInBackground ", "Error: "+ee);
            }
            return null;	}
		protected void onPostExecute(Void unused) { 
			dialog.dismiss();
			closeEdit();
		}

	
	}

 	/**
 	 * Returns the launching intent with RESULT_OK so the caller can refresh.
 	 */
 	public void closeEdit() {
		setResult( Activity.RESULT_OK,getIntent());
		finish();
  }

    /**
     * Sends all five slots, including free ones, with the temp_id that SendAgahi stored.
     */
    public void UploadImages() {
		util.requestWebServiceUpload(context, "http://classifieds.example/and/index.php?ve="+DB.getSetting("version")+"&temp_id="+temp_id,member_id,im);
    }

    /**
     * URL-encodes the field as UTF-8 and falls back to the one-argument encode if that encoding is
     * reported unsupported.
     */
    public String formatURL(int id){
    	String s="";
    		try {
    			s = URLEncoder.encode(((EditText) findViewById(id)).getText().toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				s = URLEncoder.encode(((EditText) findViewById(id)).getText().toString());
			}
    	return s;
    }
    
    /**
     * Returns the raw field text for the local table, with no encoding.
     */
    public String formatSQL(int id){return ((EditText) findViewById(id)).getText().toString();}
    
	/**
	 * Runs on the DeleteAgahiTask worker. On status 1 the local records are synced from the reply;
	 * a null reply or a parse error is only logged.
	 */
	public void DeleteAgahi() {
		member=DB.getMember(member_id);
		String command="ac=delete&ve="+DB.getSetting("version")+"&id=" + id + "&em=" + util.encode(member.email)+ "&pa=" + member.password_md5+ "&ts=" + member.ts+ "&";
		JSONObject serviceResult = util.requestWebService("http://classifieds.example/and/index.php",command);
        if (serviceResult==null) {
        	Log.e("serviceResult","is null");
        }else{
                try{
                	if (serviceResult.getInt("status")==1) {
	            		DB.syncAgahis(serviceResult);
                	}
                	
                }catch(Exception e){
            		Log.e("DeleteAgahi error",e.getMessage());
                }
        }
	}


	/**
	 * Posts the form URL-encoded along with member credentials, idd, id and vijehRequest; an empty
	 * vijehRequest leaves an empty "&&" pair.
	 */
	public void SendAgahi() {
		member=DB.getMember(member_id);
    	String postdata="ac=addorupdate&idd="+idd+"&id="+id+"&ti=" + formatURL(R.id.ti) + "&bo=" + formatURL(R.id.bo) + "&ca=" + subcatid+ "&na=" + formatURL(R.id.na)
    					+ "&va=" + validid + "&pr=" + formatURL(R.id.pr) + "&lo=" + locationid+ "&te=" + formatURL(R.id.te) + "&ad=" + formatURL(R.id.ad)
    					+ "&ur=" + formatURL(R.id.ur) + "&kw=" + formatURL(R.id.kw) + "&mi=" + member_id + "&em=" + util.encode(member.email)+ "&pa=" + member.password_md5
    					+ "&ve="+DB.getSetting("version")+"&"+vijehRequest+ "&";
		// Filled slots are renumbered from zero: slots a, "", b, "", "" are sent as im0=a&im1=b.
		int count=0;
    	for (int i=0;i<5;i++) {
	    	if (!im[i].equals("")) {
	    		postdata=postdata+"im"+count+"="+im[i]+"&";
	    		count++;
	    	}
    	}
		JSONObject serviceResult = util.requestWebService("http://classifieds.example/and/index.php",postdata);
        // A null reply sets status -1. Otherwise status and temp_id are read and setAgahiID links
        // local row idd to temp_id. An exception, such as a missing temp_id, resets status to 0.
        if (serviceResult==null) {status=-1; }else{
                try{
                	status=serviceResult.getInt("status");
                	temp_id=serviceResult.getInt("temp_id");
                	DB.setAgahiID(idd, temp_id);
                	if (status!=1) {
                		Log.e("SendAgahi Error", ""+status);
                	}
                	
                }catch(Exception e){
                	status=0;
               		Log.e("UploadAgahi",e.getMessage());
                }
        }
	}

	/**
	 * Required by OnItemSelectedListener; both callbacks do nothing.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
 	/**
 	 * The local row is already gone by the time this runs. onPostExecute closes the screen with
 	 * RESULT_OK even after a failure message was set.
 	 */
 	private class DeleteAgahiTask extends AsyncTask<Void, Void, Void>{
    	
		private ProgressDialog dialog = new ProgressDialog(EditActivity.this);
		
		public DeleteAgahiTask() {
		    
		}
		protected void onPreExecute() {
			((TextView) findViewById(R.id.msgText)).setText(Farsi.Convert(""));
			TextView tv=new TextView(context);
	    	tv.setTextAppearance(context, R.style.dialog);
	    	tv.setTypeface(tf);
			tv.setText(Farsi.Convert("حذف آگهی از سایت ایفروش.... "));
			dialog.setCustomTitle(tv);
			dialog.setCancelable(false);dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			}
		protected Void doInBackground(Void... unused) {
			try{
				DeleteAgahi();
			}catch (Throwable ee){
				runOnUiThread(new Runnable() { public void run() {
					((TextView) findViewById(R.id.msgText)).setText(Farsi.Convert("مشکلی پیش آمده لطفا دوباره تلاش نمایید"));
				}});
				dialog.dismiss();
				Log.e("ERROR DeleteAgahiTask doInBackground ", ee.getMessage());
			}
			return null;		}
		protected void onPostExecute(Void unused) { 			
			dialog.dismiss();
			setResult( Activity.RESULT_OK,getIntent());finish();
		}
	}




}
