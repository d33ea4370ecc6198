package com.quanevio.agahi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * One page per picture name; the picture comes from the files-dir cache or is downloaded.
 */
public class FullScreenImageAdapter extends PagerAdapter {

    private Activity activity;
    private ArrayList<String> imagePaths;

    public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
        this.activity = activity;
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View page = inflater.inflate(R.layout.fullscreen_image, container, false);
        ImageView imgDisplay = (ImageView) page.findViewById(R.id.imgDisplay);
        new LoadImage(imgDisplay).execute(imagePaths.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** The cached file when there is one, else the server's picture (kept in the cache by util). */
    public static Bitmap loadBitmap(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        Bitmap r = null;
        if (file.exists()) r = BitmapFactory.decodeFile(file.getPath());
        if (r == null) r = util.downloadImage("http://classifieds.example/pics/" + name, name, context);
        return r;
    }

    private class LoadImage extends AsyncTask<String, Void, Bitmap> {
        ImageView imv;
        LoadImage(ImageView imv) {
            this.imv = imv;
        }
        protected Bitmap doInBackground(String... names) {
            return loadBitmap(activity, names[0]);
        }
        protected void onPostExecute(Bitmap image) {
            if (image != null) imv.setImageBitmap(image);
        }
    }
}
