/*
 * Runs in the background and, every three minutes, checks for a logged-in member, posts that
 * member's credentials and device id to a sync endpoint, and passes a successful response to
 * DBController.syncAgahis. Each non-empty message that call returns becomes a notification with a
 * sound. The flow runs from onStartCommand, which schedules the timer once, to the timer thread,
 * which reads member_id and starts getListTask. The task's doInBackground calls dogetList, and its
 * onPostExecute calls dorefreshlist. Those two steps share the theMessages and member fields, so
 * dorefreshlist must run after dogetList finishes.
 */
package com.quanevio.agahi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class QuanevioService extends Service {

	/**
	 * 1000 * 60 * 3 = 180000 ms, or three minutes between sync attempts.
	 */
	private final int UPDATE_INTERVAL = 1000 * 60 *3;
	/**
	 * A single Timer thread runs every tick, and onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	private static final int NOTIFICATION_EX = 1;
	private NotificationManager notificationManager;
    String[] theMessages;
	DBController DB = new DBController(this);
    public int member_id=0;
    public util.Member member = new util.Member();
    /**
     * Stays empty until onCreate reads ANDROID_ID, and is then sent as "anid" with each request.
     */
    String android_id="";
    /**
     * Set on the first start so that later onStartCommand calls do not add another schedule.
     */
    boolean scheduled=false;

    public QuanevioService() {
		
	}
	
	 @Override
	    public void onCreate() {
	        android_id = Settings.Secure.getString(this.getContentResolver(),
	                Settings.Secure.ANDROID_ID); 
	    }

	    @Override
	    public void onDestroy() {
	        // Cancelling stops future ticks, but a getListTask already started still runs to
	        // completion.
	        if (timer != null) timer.cancel();
	    }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startid) {
			// The delay of 0 makes the first sync run at once, then every UPDATE_INTERVAL after
			// that.
			if (!scheduled) { scheduled=true; timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
                    // Re-read on every tick so a login or logout takes effect by the next tick,
                    // and 0 means nobody is logged in, so nothing is sent.
                    member_id=DB.getLoginedMemberid();
                    if(member_id!=0)
                    	new getListTask().execute();
				}
			}, 0, UPDATE_INTERVAL); }
	        
	        // START_STICKY asks the system to recreate the service after it is killed. The new
	        // instance starts with scheduled false and so schedules again.
	        return START_STICKY;
	    }

	    private void stopService() {
	        if (timer != null) timer.cancel();
	    }

	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, and the service only works when started.
		return null;
	}

    /**
     * The array index picks the target screen: index 0 opens UserAgahisActivity, index 1 opens
     * MessagesActivity, and any later index opens MainActivity. Empty strings are skipped.
     */
    public void  dorefreshlist(){

        if (theMessages!=null)
            for (int i=0;i<theMessages.length;i++){
                if (!theMessages[i].equals("")){

                    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    int icon = R.drawable.ic_launcher;
                    CharSequence tickerText = "ایفروش : "+theMessages[i];
                    // Adding i gives each notification in one batch a distinct timestamp.
                    long when = System.currentTimeMillis() + i;
                    Notification notification = new Notification(icon, tickerText, when);
                    Context context = getApplicationContext();
                    CharSequence contentTitle = "ایفروش";
                    CharSequence contentText = theMessages[i]+"\r\n"+"برای مشاهده کلیک نمایید.";
                    Intent notificationIntent;
                    if (i==0)
                        notificationIntent = new Intent(this, UserAgahisActivity.class);
                    else if (i==1)
                        notificationIntent = new Intent(this, MessagesActivity.class);
                    else
                        notificationIntent = new Intent(this, MainActivity.class);
                    // Request code i+1 keeps each index's PendingIntent separate from the others.
                    PendingIntent contentIntent = PendingIntent.getActivity( this, i+1, notificationIntent, i+1);
                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                    // Reusing id i+1 replaces that index's earlier notification instead of
                    // stacking a new one.
                    notificationManager.notify(i+1, notification);
                    // A failure to play the sound is only logged, and the notification is already
                    // posted.
                    try {
                        Uri notificationsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationsound);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

        }
    }

    /**
     * Does network I/O, so it must run off the main thread. Clearing theMessages first means a
     * failed sync produces no notifications.
     */
    public void dogetList()
    {
        JSONObject serviceResult;

        // The member record is reloaded each time so that the current credentials and ts are sent.
        member = DB.getMember(member_id);
        theMessages = null;

        // Only the email goes through util.encode, and the other values are concatenated as they
        // are.
        serviceResult=util.requestWebService("http://ads-sync.example/and/index.php",
                "ac=sync"
                        + "&anid=" + android_id
                        + "&em=" + util.encode(member.email)
                        + "&pa=" + member.password_md5
                        + "&ts=" + member.ts
                        + "&ve=" + DB.getSetting("version")
                        + "&");

        if (serviceResult == null) {
            Log.e("serviceResult","is null");
        } else {
            try {
                int status = serviceResult.getInt("status");
                // Only status 1 leads to syncAgahis, and any other status leaves theMessages null.
                if (status == 1) {
                    theMessages = DB.syncAgahis(serviceResult);
                }

            } catch (Exception e) {
                Log.e("WEB > getList", e.getMessage());
            }
        }
    }

    private class getListTask extends AsyncTask<Void, Void, Void> {

        public getListTask() {
        }

        protected void onPreExecute() {
        }

        /**
         * Catching Throwable keeps a failed sync from ending the task, so onPostExecute still
         * runs.
         */
        protected Void doInBackground(Void... voids) {
            try {
                dogetList();
            } catch (Throwable e) {
                Log.e("getListTask > doInBackground", " " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground, so it sees the theMessages that dogetList just set.
            dorefreshlist();
        }

    }

}
