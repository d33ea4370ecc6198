package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One ad as the server holds it: its texts, its pictures, contact, full-screen pictures and
 * favourite.
 */
public class AgahiActivity extends Activity {
    Typeface tf;
    private Context context;
    DBController DB = new DBController(this);
    int theid = 0;
    private util.Agahi agahi;
    util.Member member;
    int connectionStatus = 0;
    String email = "", cae = "";
    String ims[] = new String[5];
    Bitmap pics[] = new Bitmap[5];
    int smallids[] = {R.id.agahiimage1, R.id.agahiimage2, R.id.agahiimage3, R.id.agahiimage4};
    Theme theme = new Theme();

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getExtras() != null) {
            theid = getIntent().getExtras().getInt("theid");
        }
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_agahi);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        tf = Farsi.GetFarsiFont(this);
        setWindowWidth();
        context = AgahiActivity.this;
        agahi = new util.Agahi();
        formatView(R.id.cat);
        formatView(R.id.contact);
        formatView(R.id.close);
        showFav();

        ((Button) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ((Button) findViewById(R.id.favorite)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isFav()) DB.deleteFav(theid); else DB.addFav(theid);
                showFav();
            }
        });
        ((Button) findViewById(R.id.contact)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, InfoActivity.class);
                intent.putExtra("theid", theid);
                intent.putExtra("memberid", agahi.mi);
                intent.putExtra("email", email);
                intent.putExtra("tel", agahi.te);
                intent.putExtra("ur", agahi.ur);
                intent.putExtra("cae", cae);
                intent.putExtra("su", agahi.su);
                startActivity(intent);
            }
        });
        ((ImageView) findViewById(R.id.agahiimage)).setTag(0);
        ((ImageView) findViewById(R.id.agahiimage)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, FullScreenViewActivity.class);
                intent.putExtra("im", agahi.im);
                intent.putExtra("im1", agahi.im1);
                intent.putExtra("im2", agahi.im2);
                intent.putExtra("im3", agahi.im3);
                intent.putExtra("im4", agahi.im4);
                intent.putExtra("position", (Integer) v.getTag());
                startActivity(intent);
            }
        });
        View.OnClickListener smallClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                swapImage((ImageView) v);
            }
        };
        for (int id : smallids) ((ImageView) findViewById(id)).setOnClickListener(smallClickListener);
        refreshTheme();
        new getAgahiTask().execute();
    }

    public void refreshTheme() {
        theme.setTheme(Integer.parseInt(DB.getSetting("theme")));
        ((TextView) findViewById(R.id.cat)).setTextColor(theme.titlecolor);
        ((RelativeLayout) findViewById(R.id.body)).setBackgroundResource(theme.bodybg);
        ((TableRow) findViewById(R.id.headertable)).setBackgroundResource(theme.barbg);
    }

    public boolean isFav() {
        return ("," + DB.getFav() + ",").indexOf("," + theid + ",") >= 0;
    }

    public void showFav() {
        Button fav = (Button) findViewById(R.id.favorite);
        fav.setTypeface(tf);
        fav.setText(Farsi.Convert(isFav() ? "حذف از علاقه مندی" : "افزودن به علاقه مندی"));
        fav.setCompoundDrawablesWithIntrinsicBounds(isFav() ? R.drawable.fav : R.drawable.blank, 0, 0, 0);
    }

    protected void formatView(int id) {
        ((TextView) findViewById(id)).setText(Farsi.Convert("" + ((TextView) findViewById(id)).getText()));
        ((TextView) findViewById(id)).setTypeface(tf);
    }

    protected void showText(int id, String text) {
        ((TextView) findViewById(id)).setText(Farsi.Convert(text));
        ((TextView) findViewById(id)).setTypeface(tf);
    }

    public void setWindowWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        getWindow().setLayout(width - (int) (width * 0.05), height - (int) (height * 0.05));
    }

    public void doShowAgahi() {
        if (connectionStatus <= 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) new getAgahiTask().execute();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(Farsi.Convert("اتصال اینترنت برقرار نیست.")).setPositiveButton(Farsi.Convert("تلاش دوباره"), dialogClickListener)
                    .setNegativeButton(Farsi.Convert("لغو"), dialogClickListener).show();
            return;
        }
        showText(R.id.cat, agahi.ca);
        showText(R.id.agahititle, agahi.ti);
        showText(R.id.agahibody, agahi.bo);
        showText(R.id.agahiprice, "قیمت: " + agahi.pr);
        showText(R.id.agahiregion, "منطقه: " + agahi.loT);
        showText(R.id.agahidate, "تاریخ: " + agahi.da);
        showText(R.id.agahiviews, "بازدید: " + agahi.cv);
        showText(R.id.agahitel, "تلفن: " + agahi.te);
        if (pics[0] != null) ((ImageView) findViewById(R.id.agahiimage)).setImageBitmap(pics[0]);
        int small = 0;
        for (int i = 1; i < ims.length; i++) {
            if (ims[i].equals("")) continue;
            ImageView img = (ImageView) findViewById(smallids[small]);
            if (pics[i] != null) img.setBackgroundDrawable(new BitmapDrawable(getResources(), pics[i]));
            img.setTag(small + 1);
            img.setVisibility(View.VISIBLE);
            small++;
        }
    }

    /** The tapped small picture and the big one trade places; the tag keeps each one's position. */
    public void swapImage(ImageView img) {
        Drawable toback = ((ImageView) findViewById(R.id.agahiimage)).getDrawable();
        Object tag = ((ImageView) findViewById(R.id.agahiimage)).getTag();
        ((ImageView) findViewById(R.id.agahiimage)).setImageDrawable(img.getBackground());
        ((ImageView) findViewById(R.id.agahiimage)).setTag(img.getTag());
        img.setBackgroundDrawable(toback);
        img.setTag(tag);
    }

    public void dogetAgahi() {
        connectionStatus = 0;
        JSONObject jsonobject = util.requestWebService("http://classifieds.example/and/index.php", "ac=agahi&id=" + theid + "&ve=" + DB.getSetting("version") + "&");
        if (jsonobject == null) { connectionStatus = -1; return; }
        try {
            connectionStatus = jsonobject.getInt("status");
            if (connectionStatus != 1) return;
            JSONObject ag = jsonobject.getJSONObject("ag");
            agahi.id = theid;
            agahi.ti = ag.getString("ti");
            agahi.bo = util.replaceBR(ag.getString("bo"));
            agahi.pr = ag.getString("pr");
            agahi.te = ag.getString("te");
            agahi.ur = ag.getString("ur");
            agahi.loT = ag.getString("lo");
            agahi.ca = ag.getString("ca");
            agahi.da = ag.getString("da");
            agahi.cv = ag.getInt("cv");
            agahi.ra = ag.getInt("ra");
            agahi.mi = ag.getInt("mi");
            agahi.su = ag.getString("su");
            agahi.im = ag.getString("im");
            agahi.im1 = ag.getString("im1");
            agahi.im2 = ag.getString("im2");
            agahi.im3 = ag.getString("im3");
            agahi.im4 = ag.getString("im4");
            email = ag.getString("em");
            cae = ag.getString("cae");
            ims = new String[]{agahi.im, agahi.im1, agahi.im2, agahi.im3, agahi.im4};
            for (int i = 0; i < ims.length; i++) {
                if (!ims[i].equals("")) pics[i] = FullScreenImageAdapter.loadBitmap(context, ims[i]);
            }
        } catch (Exception e) { connectionStatus = 0; Log.e("WEB > getAgahi", "" + e.getMessage()); }
    }

    private class getAgahiTask extends AsyncTask<Void, Void, Void> {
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
