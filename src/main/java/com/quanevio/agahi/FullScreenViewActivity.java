/*
 * Shows up to five images in a swipeable full-screen pager, taking their paths from intent extras
 * and opening at a given page.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

public class FullScreenViewActivity extends SherlockActivity {

	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On API 17 and later the window is forced to left-to-right layout regardless of locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		setContentView(R.layout.activity_fullscreen_view);

		viewPager = (ViewPager) findViewById(R.id.pager);

		getSupportActionBar().hide();
		Intent i = getIntent();
		// Page index to open, defaulting to 0; it counts only the non-empty paths collected below.
		int position = i.getIntExtra("position", 0);

		ArrayList<String> ImagePaths = new ArrayList<String>();
		if(getIntent().getExtras()!=null){
		// Empty paths are skipped and the rest keep their order, so when "im" is empty, "im1"
		// becomes page 0; each of the five keys is expected to be present.
		if (!getIntent().getExtras().getString("im").equals("")){
			ImagePaths.add(getIntent().getExtras().getString("im"));
		}
		if (!getIntent().getExtras().getString("im1").equals("")){
			ImagePaths.add(getIntent().getExtras().getString("im1"));
		}
		if (!getIntent().getExtras().getString("im2").equals("")){
			ImagePaths.add(getIntent().getExtras().getString("im2"));
		}
		if (!getIntent().getExtras().getString("im3").equals("")){
			ImagePaths.add(getIntent().getExtras().getString("im3"));
		}
		if (!getIntent().getExtras().getString("im4").equals("")){
			ImagePaths.add(getIntent().getExtras().getString("im4"));
		}
		}
		adapter = new FullScreenImageAdapter(FullScreenViewActivity.this, ImagePaths);
		viewPager.setAdapter(adapter);

		viewPager.setCurrentItem(position);

	}
}
