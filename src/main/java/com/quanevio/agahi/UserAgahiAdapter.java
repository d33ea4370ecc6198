/*
 * Adapts a caller-supplied list of ads into dashboard rows. Each row shows a title, a date, a view
 * count with a badge chosen by range, a rank icon and a thumbnail. The thumbnail lives on each
 * item's imv field. It is created with a placeholder the first time the row is shown, and a
 * background DownloadImage task fills it from the local file or the server. That task then calls
 * notifyDataSetChanged, so visible rows rebind and copy the new drawable into their icon.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class UserAgahiAdapter extends BaseAdapter  {
	private Context context;
    ImageView noimage  ;
    Typeface tf;
    public ArrayList<util.Agahi> userAgahis ;
    public UserAgahiAdapter(Context c,ArrayList<util.Agahi> agahis) {
        context = c;
        // The caller's list is kept by reference, so changes the caller makes appear after
        // notifyDataSetChanged.
        userAgahis=agahis;

            noimage=new ImageView(context);
        tf=Farsi.GetFarsiFont(context);
    }

    public int getCount() {
        return userAgahis.size();
    }
    public Object getItem(int position) {
        return null;
    }
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) 
        { 
          LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = vi.inflate(R.layout.sample_dashboard_item, null); 
             }

        // imv stays non-null once created, so each item starts at most one image load, whether or
        // not it succeeds. An empty im field keeps the placeholder without any load.
        if( userAgahis.get(position).imv==null){
            userAgahis.get(position).imv=new ImageView(context);
            userAgahis.get(position).imv.setImageDrawable(context.getResources().getDrawable(R.drawable.noimage));
            if(!userAgahis.get(position).im.equals("")){
            // On API 11 and above, loads go to the thread pool so several thumbnails fetch in
            // parallel. Older versions fall back to execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {new DownloadImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userAgahis.get(position));}
        	else {new DownloadImage().execute(userAgahis.get(position));}}
        }


        ((TextView)convertView.findViewById(android.R.id.text1)).setTypeface(tf);
        ((TextView)convertView.findViewById(R.id.count)).setTypeface(tf);
        ((TextView)convertView.findViewById(R.id.agahidate)).setTypeface(tf);

        ((TextView)convertView.findViewById(R.id.agahidate)).setText(Farsi.Convert(userAgahis.get(position).da));
        ((TextView)convertView.findViewById(android.R.id.text1)).setText(Farsi.Convert(userAgahis.get(position).ti));

        ((TextView)convertView.findViewById(R.id.count)).setText(userAgahis.get(position).cv +"\n"+ Farsi.Convert("بازدید"));
        // The view-count ranges do not overlap, so exactly one badge is set on every bind. For
        // example, 350 views falls in the 201 to 1000 range and gets co3.
        if (userAgahis.get(position).cv <= 50) {
            ((TextView)convertView.findViewById(R.id.count)).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.co5));
        }

        if ((userAgahis.get(position).cv > 50) && (userAgahis.get(position).cv<=200)) {
            ((TextView)convertView.findViewById(R.id.count)).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.co4));
        }

        if ((userAgahis.get(position).cv > 200) && (userAgahis.get(position).cv <=1000)) {
            ((TextView)convertView.findViewById(R.id.count)).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.co3));
        }

        if ((userAgahis.get(position).cv >1000) && (userAgahis.get(position).cv <=4000)) {
            ((TextView)convertView.findViewById(R.id.count)).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.co2));
        }

        if (userAgahis.get(position).cv >4000) {
            ((TextView)convertView.findViewById(R.id.count)).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.co1));
        }


        // ra values 1, 2, 4, 6, 8 and 10 have their own icon; any other value shows ra0.
        ((ImageView)convertView.findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra0));
        if(userAgahis.get(position).ra==1)
    	  ((ImageView)convertView.findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra05));
        if(userAgahis.get(position).ra==2)
      	  ((ImageView)convertView.findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra1));
        if(userAgahis.get(position).ra==4)
      	  ((ImageView)convertView.findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra2));
        if(userAgahis.get(position).ra==6)
      	  ((ImageView)convertView.findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra3));
        if(userAgahis.get(position).ra==8)
      	  ((ImageView)convertView.findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra4));
        if(userAgahis.get(position).ra==10)
     	  ((ImageView)convertView.findViewById(R.id.rankicon)).setImageDrawable(context.getResources().getDrawable(R.drawable.ra5));

   ((ImageView)convertView.findViewById(android.R.id.icon1)).setImageDrawable(userAgahis.get(position).imv.getDrawable());

          return convertView;
   }

    public long getItemId(int position) {
    	// An empty list gives 0. Otherwise idd is used when it is nonzero and id when it is not;
    	// for example, idd 0 and id 17 give 17.
    	return userAgahis.size()==0? 0:(userAgahis.get(position).idd==0 ? userAgahis.get(position).id:userAgahis.get(position).idd);
    }
   	/**
   	 * Loads one item's thumbnail off the UI thread and hands it to that item's imv.
   	 */
   	public class DownloadImage extends AsyncTask<util.Agahi, Integer, Bitmap> {
        protected util.Agahi myagahi;
   		@Override
   		protected Bitmap doInBackground(util.Agahi... params) {
            // The item is kept so that onPostExecute updates the same object's imv.
            myagahi=params[0];
            // The im value serves both as the last part of the server URL and as the local file
            // name for the cached copy.
            String myurl = "http://classifieds.example/pics/"+myagahi.im ;
               Bitmap r;
               try {
                   FileInputStream inStream;
                   // A cached copy in the app's private files is tried first, before any network
                   // request.
                   inStream = context.openFileInput(myagahi.im);
                   r = BitmapFactory.decodeStream(inStream);
                   inStream.close();
                   if (r == null) r=util.downloadImage(myurl,myagahi.im ,context);   // a broken cached file
        		}catch (FileNotFoundException e1){
                   // not cached yet: fetch from the server
                   r=util.downloadImage(myurl,myagahi.im ,context);
        		}catch (Exception e){
                    // Any other read error is logged and the image is downloaded again instead.
                    Log.e("error  ",e.toString());
                    r=util.downloadImage(myurl,myagahi.im ,context);
                }
               return r;
   		}

   		@Override
   		protected void onPostExecute(Bitmap image) {
        // A null bitmap leaves the placeholder in place. The list is refreshed either way so that
        // rows copy imv's current drawable.
        if(image!= null) myagahi.imv.setImageBitmap(image);
        notifyDataSetChanged();
   		}
   	}

}
