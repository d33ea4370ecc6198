/*
 * Holds both the login and the registration forms in one layout and talks to the classifieds web
 * service for each. A button swaps the visible form; the login and register buttons each start an
 * AsyncTask whose background step posts the form fields, and on success writes the member to the
 * local DB with islogin set to 1. The shared status field carries the outcome from the background
 * step to onPostExecute, which shows a message or finishes the activity with RESULT_OK.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends Activity {
	Typeface tf;
	/**
	 * Login sets 1 for success, 0 for wrong credentials and -1 for no response or a bad reply;
	 * registration uses 1 and 0, with the reason in msg.
	 */
	public int status=0;
	public String LOG="";
	DBController DB = new DBController(this);
	String msg="";

	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        tf = Farsi.GetFarsiFont(this);

        // Each view's layout text passes through Farsi.Convert once here, with the Farsi typeface
        // applied.
        formatView(R.id.email);
        formatView(R.id.emailT);
        formatView(R.id.password);
        formatView(R.id.btnLogin);
        formatView(R.id.btnShowRegister);
        formatView(R.id.reg_name);
        formatView(R.id.reg_nameT);
        formatView(R.id.reg_mobile);
        formatView(R.id.reg_mobileT);
        formatView(R.id.reg_email);
        formatView(R.id.reg_emailT);
        formatView(R.id.reg_password1);
        formatView(R.id.reg_password1T);
        formatView(R.id.reg_password2);
        formatView(R.id.reg_password2T);
        formatView(R.id.btnRegister);
        formatView(R.id.infoT);
        formatView(R.id.msgText);
        formatView(R.id.infoT);
        
        // Registration takes the login form's place rather than appearing in a new screen.
        findViewById(R.id.btnShowRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		         ((LinearLayout)LoginActivity.this.findViewById(R.id.register)).setVisibility(View.VISIBLE);
		         ((LinearLayout)LoginActivity.this.findViewById(R.id.login)).setVisibility(View.GONE);
			}
        });
        
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CheckLoginTask().execute();
			}
        });

        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RegisterTask().execute();
			}
        });
        
	}

	protected void formatView(int id) {

		((TextView)findViewById(id)).setText(Farsi.Convert(""+((TextView)findViewById(id)).getText()));
		((TextView)findViewById(id)).setTypeface(tf);
	}
	
	public void doRegister() {
		
		// Field values are escaped with util.encode and joined into a form-style body that carries
		// the stored app version.
		JSONObject jsonObject = util.requestWebService("http://classifieds.example/and/index.php", "ac=register&ve="+DB.getSetting("version")+
				"&email="+util.encode(((EditText)findViewById(R.id.reg_email)).getText().toString())+
				"&mobile="+util.encode(((EditText)findViewById(R.id.reg_mobile)).getText().toString())+"&thename="+util.encode(((EditText)findViewById(R.id.reg_name)).getText().toString())+
				"&password1="+util.encode(((EditText)findViewById(R.id.reg_password1)).getText().toString())+
				"&password2="+util.encode(((EditText)findViewById(R.id.reg_password2)).getText().toString())+
				"&");

		// A missing reply becomes status 0 with a connection message, so RegisterTask shows that
		// text like a server error.
		if(jsonObject==null) {
			status = 0;
			msg = Farsi.Convert("ارتباط با سرور مشکل دارد");
		} else {

			try {
				status = jsonObject.getInt("status");
				if(status==0) {
					msg = jsonObject.getString("msg");
				}
				// On success the member is saved locally with the typed name, email and password
				// and the member_id from the reply.
				if(status==1) {
					HashMap<String, String> queryValues = new HashMap<String, String>();
					queryValues.put("name", ((EditText)findViewById(R.id.reg_name)).getText().toString());
					queryValues.put("email", ((EditText)findViewById(R.id.reg_email)).getText().toString().trim());
					queryValues.put("password", ((EditText)findViewById(R.id.reg_password1)).getText().toString());
					queryValues.put("id", jsonObject.getString("member_id"));
					queryValues.put("islogin", "1");
					DB.insertmember(queryValues);
				}

			} catch (Exception e) {
				status = 0;
				msg = Farsi.Convert("مشکلی پیش آمده لطفا دوباره تلاش نمایید");
				// Any JSON or storage failure turns into status 0 with a retry message, so
				// onPostExecute always has text to show.
				Log.e("LoginActivity > findAllItems", e.getMessage());
			}
		}
		
	}
	
	public void closeLogin() {
		// Returns the launching intent with RESULT_OK so the caller knows a member is now logged
		// in.
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	public void doLogin() {
		JSONObject jsonObject = util.requestWebService("http://classifieds.example/and/index.php", "ac=login&ve="+DB.getSetting("version")+
				"&em="+util.encode(((EditText)findViewById(R.id.email)).getText().toString())+"&pa="+util.md5(((EditText)findViewById(R.id.password)).getText().toString())+"&");

		if(jsonObject==null) {
			status = -1;
		} else {

			try {
				status = jsonObject.getInt("status");
				if(status==1) {
					HashMap<String, String> queryValues = new HashMap<String, String>();
					queryValues.put("name", jsonObject.getString("name"));
					queryValues.put("email", ((EditText)findViewById(R.id.email)).getText().toString().trim());
					queryValues.put("password", ((EditText)findViewById(R.id.password)).getText().toString());
					queryValues.put("id", jsonObject.getString("member_id"));
					// The server's ts and the listings in the same reply are saved right after the
					// member row, all from this one response.
					queryValues.put("ts", jsonObject.getString("ts"));
					queryValues.put("islogin", "1");
					DB.insertmember(queryValues);
					DB.syncAgahis(jsonObject);
				}

			} catch (Exception e) {
				// Parse or storage errors are treated like a missing reply, so the user sees the
				// connection message.
				status = -1;
				e.printStackTrace();
			}
		}
		
	}
	
	private class CheckLoginTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
 
 
		@Override
        protected void onPreExecute() {

			dialog.setMessage(Farsi.Convert("لطفا صبر کنید..."));
			// The dialog cannot be dismissed and the button is disabled, so a second login cannot
			// start while one is running.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			((Button)LoginActivity.this.findViewById(R.id.btnLogin)).setEnabled(false);
			((TextView)LoginActivity.this.findViewById(R.id.msgText)).setText("");
			dialog.show();
            
        }
 
        @Override
        protected Void doInBackground(Void... unused) {
        	try {
				// doLogin runs off the UI thread here, and its status value is read in
				// onPostExecute, which runs on the UI thread once this method returns.
				doLogin();
			} catch (Throwable e) {
				Log.e("CheckLoginTask doInBackground error ", e+"");
				e.printStackTrace();
				dialog.dismiss();
			}
            
            return(null);
        }
        
		@Override
        protected void onPostExecute(Void unused) {
            
			((Button)LoginActivity.this.findViewById(R.id.btnLogin)).setEnabled(true);

    		// Status 1 closes the activity at once, so the welcome text is set just before
    		// finishing; any status other than 1, 0 or -1 shows no message.
    		if(status==1) {
    			((TextView)LoginActivity.this.findViewById(R.id.msgText)).setText(Farsi.Convert("خوش آمدید..."));
    			
    			closeLogin();
    		} else if(status==0) {
    			((TextView)LoginActivity.this.findViewById(R.id.msgText)).setText(Farsi.Convert("ایمیل یا کلمه عبور صحیح نیست"));
    		} else if(status==-1) {
    			((TextView)LoginActivity.this.findViewById(R.id.msgText)).setText(Farsi.Convert("ارتباط با سرور مشکل دارد"));
    		}
			// The dialog is dismissed only if it is still showing, since the error path in
			// doInBackground may already have dismissed it.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
    }
	
	private class RegisterTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
 
 
		@Override
        protected void onPreExecute() {

			dialog.setMessage(Farsi.Convert("لطفا صبر کنید..."));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			((Button)LoginActivity.this.findViewById(R.id.btnRegister)).setEnabled(false);
			((TextView)LoginActivity.this.findViewById(R.id.msgText)).setText("");
			dialog.show();
            
        }
 
        @Override
        protected Void doInBackground(Void... unused) {
        	try {
				doRegister();
			} catch (Throwable e) {
				// Errors that escape doRegister are mapped to the same status 0 and retry message
				// it uses for its own failures.
				status = 0;
				msg = Farsi.Convert("مشکلی پیش آمده لطفا دوباره تلاش نمایید");
				dialog.dismiss();
			}
            
            return(null);
        }
        
		@Override
        protected void onPostExecute(Void unused) {
            
			((Button)LoginActivity.this.findViewById(R.id.btnRegister)).setEnabled(true);

    		// On failure the message comes from msg, which holds the server's text or a local
    		// fallback, and the form scrolls back to the top.
    		if(status==1) {
    			((TextView)LoginActivity.this.findViewById(R.id.msgText)).setText(Farsi.Convert("ثبت نام تکمیل شد "));
    			
    			closeLogin();
    		} else if(status==0) {
    			((TextView)LoginActivity.this.findViewById(R.id.msgText)).setText(msg);
    			((ScrollView)LoginActivity.this.findViewById(R.id.scroll)).scrollTo(0, 0);
    		}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
    }
	
}
