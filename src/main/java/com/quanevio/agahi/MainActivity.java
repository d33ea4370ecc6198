/*
 * MainActivity shows a paged grid of agahi listings fetched from a web service, filtered by the
 * category, subcategory, location, search text or favourites passed in its launch Intent, with a
 * right-side sliding menu for navigation. Loading always runs through getListTask: dogetList
 * builds the request on a background thread, parses the reply and queues the new items onto Agahis
 * on the UI thread, then dorefreshlist in onPostExecute refreshes the adapter and resets the
 * loading flags. The paging counters, mLoading, gRefresh and noAgahiRemained are shared between
 * the first load, infinite scroll, pull-to-refresh and location changes, so each of those paths
 * resets or checks them before starting a task. Search, favourites and subcategory views are not
 * filtered in place; each one opens a fresh MainActivity with new extras.
 */
package com.quanevio.agahi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The same instance is the click listener for both the sliding-menu grid and the listing grid, and
 * the scroll listener for the listing grid; the tab callbacks are required by
 * ActionBar.TabListener but do nothing here.
 */
public class MainActivity extends SherlockActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,ActionBar.TabListener {
    public int member_id = 0;
    /**
     * Count of listings loaded so far, sent as the "l" offset; zero means the next reply replaces
     * the list instead of appending to it.
     */
    int no_of_agahis = 0;
    /**
     * Ranked and free counts are kept apart and sent as "lr" and "lf", split by whether an item's
     * ra is above zero.
     */
    int no_of_agahis_ranked = 0;
    int no_of_agahis_free = 0;
    /**
     * True while a getListTask is in flight, so onScroll does not start a second page request.
     */
    boolean mLoading = false;
    boolean mLastPage = false;
    private ArrayList<util.Agahi> Agahis;
    /**
     * One DBController per activity instance, closed in onDestroy.
     */
    DBController DB = new DBController(this);
    Theme theme = new Theme();
    Context context;
    private Menu mMenu;
    Typeface tf;
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Screen density in dpi, filled by setMenuWidth; 160 is only the value before that first runs.
     */
    int DPI = 160;

    String title = "ایفروش";
    /**
     * 300 selects favourites mode, 1 to 99 shows the subcategory tab strip, and 0 is the
     * unfiltered list.
     */
    long catid = 0;
    String q = "";
    int subcatid = 0;
    int locationid = 0;
    String location = "";

    /**
     * Current step of the coach-mark walkthrough; onCoachMark resets it to 0 before showing the
     * dialog.
     */
    int coachmark_stage = 1;
    int lasttab = -1;
    public TwoWayGridView mTabGrid ;

    /**
     * Last tracked touch Y, used both to detect a downward pull and to decide whether the tab grid
     * is shown or hidden on release.
     */
    float gLastY = 0;
    /**
     * Pull distance accumulator: grows by 6 for each downward move event and triggers a refresh
     * once it reaches the refresh bar's max.
     */
    int gCount = 0;
    int connectionStatus = 0;
    /**
     * True from the moment a pull or location refresh starts until dorefreshlist runs, which
     * blocks further pull tracking.
     */
    boolean gRefresh = false;
    /**
     * Set by the sliding-menu listeners and also forced by where a touch goes down, so pulls that
     * start near the right edge or top do not count as refresh gestures.
     */
    boolean menu_is_open = false;

    /**
     * Set when a reply has no items or the request fails, which stops onScroll from asking for
     * more pages.
     */
    boolean noAgahiRemained = false;

    @SuppressLint("NewApi") @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Extras are read only on a fresh start and only when a "q" extra is present; every
        // navigation Intent built in this class sets "q", while the plain home Intent carries none
        // and so leaves all filters at their defaults.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null){
                if (getIntent().getExtras().getString("q") != null) {
                    this.title      = getIntent().getExtras().getString("title");
                    this.catid      = getIntent().getExtras().getLong("catid");
                    this.q          = getIntent().getExtras().getString("q");
                    this.subcatid   = getIntent().getExtras().getInt("subcatid");
                    this.locationid = getIntent().getExtras().getInt("locationid");
                    this.location   = getIntent().getExtras().getString("location");
                    this.fav = getIntent().getExtras().getString("fav");
                }
            }
        }

        // Favourites mode takes the favourites string from the database, overriding any "fav"
        // extra, and adds an up arrow.
        if (this.catid == 300) {
            this.fav = DB.getFav();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context = this;
        // The device id is later sent as the "anid" parameter of every list request.
        android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The stored theme setting must be numeric; a non-numeric value makes Integer.parseInt
        // throw and onCreate fails.
        theme.setTheme( Integer.parseInt(DB.getSetting("theme")) );
        tf = Farsi.GetFarsiFont(this);

        Drawable colorDrawable = new ColorDrawable(3434);
        Drawable bottomDrawable = getResources().getDrawable(theme.barbg);
        // The themed bar background is layered over a plain color drawable and used as the action
        // bar background; refreshTheme repeats the same steps.
        LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });
        getSupportActionBar().setBackgroundDrawable(ld);

        Intent quanevio = new Intent(MainActivity.this,QuanevioService.class);
        startService(quanevio);

        // On API 17 and later the window layout direction is forced to left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Cached for dispatchTouchEvent, which checks the first child's top to know whether the
        // list is scrolled to the start.
        this.thegridView = (GridView) findViewById(android.R.id.list);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.body);
        // onResume runs refreshTheme after this, which replaces this background with theme.bodybg.
        relativeLayout.setBackgroundResource(theme.barbg);

        ((TextView) findViewById(R.id.refreshtext)).setTypeface(tf);
        ((TextView) findViewById(R.id.refreshtext)).setText(Farsi.Convert("برای بروز رسانی  لیست بکشید..."));

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom_view);
        ((TextView) findViewById(R.id.title)).setTypeface(tf);
        ((TextView) findViewById(R.id.title)).setText(Farsi.Convert(this.title));
        ((TextView) findViewById(R.id.title)).setTextColor(theme.titlecolor);

        ((EditText) findViewById(R.id.q)).setTypeface(tf);
        TextView.OnEditorActionListener myEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,KeyEvent event) {
                // A hardware Enter arrives as IME_NULL for both key down and key up, so only the
                // down event submits; other IME actions submit straight away.
                if (actionId == EditorInfo.IME_NULL) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                }
                // Submitting from the custom EditText uses the same path as the SearchView
                // listener, opening a new filtered MainActivity.
                onQueryTextSubmit("" + textView.getText());
                return true;
            }
        };
        ((EditText) findViewById(R.id.q)).setOnEditorActionListener(myEditorActionListener);

        // The sliding menu opens from the right and can be dragged only from the screen margin,
        // with the content fading as it slides.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowDrawable(theme.shadow );
        menu.setFadeDegree(0.35f);
        menu.setFadeEnabled(true);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT, false);
        menu.setMenu(R.layout.activity_menu);

        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            public void onOpen() {
                Log.d("menu","onOpen");
                menu_is_open = true;
            }
        });

        menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            public void onOpened() {
                Log.d("menu", "onOpened");
                menu_is_open = true;
            }
        });

        menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            public void onClose() {
                Log.d("menu","onclose");
                menu_is_open = false;
            }
        });

        // setMenuWidth must run after the SlidingMenu exists because it sets the menu's behind
        // offset, and it also sizes the listing grid before the first load.
        setMenuWidth();
        fillMenu();

        // Starts the first page load; showUpdate may then raise a pending update dialog on top.
        showAgahis();
        showUpdate();

        try {
            findViewById(R.id.dosearch).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onQueryTextSubmit("" + ((EditText) findViewById(R.id.q)).getText());
                }
            });

            getSupportActionBar().setDisplayUseLogoEnabled(false);
            // A non-empty query means this screen is a search result, so an up arrow is shown.
            if (!this.q.equals("")) {  getSupportActionBar().setDisplayHomeAsUpEnabled(true);  }

        } catch (Exception e) {
            Log.e("catched ERROR in MainActivity.java", "" + e.getMessage());
            e.printStackTrace();
       }

       // Only ordinary categories, ids 1 to 99, get the horizontal subcategory strip.
       if (catid > 0 && catid < 100) {
           mTabGrid = (TwoWayGridView) findViewById(R.id.gridtab);

           mTabGrid.setVisibility(View.VISIBLE);
           mTabGrid.setAdapter(new CatItemAdapter(this));

           if (subcatid>0) {
               CatItemAdapter cim  = (CatItemAdapter) mTabGrid.getAdapter();
               for(int i=0; i<cim.subcats.size(); i++) {
                   Integer.parseInt(cim.subcats.get(i).get("id"));
               }
           }

           mTabGrid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(TwoWayAdapterView parent, View v,int position, long id) {
                   // The adapter's item id is the subcategory id; id 0 is ignored, and any other
                   // id opens a new screen with the same category and location plus that
                   // subcategory.
                   int mysubcat = (int) id;
                   if (mysubcat != 0) {
                       Intent intent = new Intent(context, MainActivity.class);
                       intent.putExtra("title", v.getContentDescription());
                       intent.putExtra("catid", MainActivity.this.catid);
                       intent.putExtra("locationid", MainActivity.this.locationid);
                       intent.putExtra("location", MainActivity.this.location);
                       intent.putExtra("subcatid", mysubcat);
                       intent.putExtra("q", "");
                       startActivity(intent);
                   }
               }
           });

           getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       }

        // The walkthrough is shown only while the stored setting is "0"; the last tap of the
        // walkthrough stores "1".
        if (DB.getSetting("coachmark").equals("0")) { onCoachMark(); }
    }

    public void onCoachMark() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.coach_mark);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Converts dp-like values to pixels from the density set by setMenuWidth; for example at
        // 320 dpi scale is 2.0, so the right margin becomes 300 px and the top margin 90 px.
        final double scale = DPI/160.0;
        dialog.setCanceledOnTouchOutside(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = (int) (150*scale) ;
        params.topMargin =  (int) (45*scale);
        ((ImageView)dialog.findViewById(R.id.coachmark1)).setLayoutParams(params);
        ((ImageView)dialog.findViewById(R.id.coachmark2)).setLayoutParams(params);
        ((ImageView)dialog.findViewById(R.id.coachmark3)).setLayoutParams(params);

        View view = dialog.findViewById(R.id.coach_mark_master_view);
        coachmark_stage = 0;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on the full-screen view hides the current image and shows the next,
                // moving coachmark_stage from 0 to 6; the tap after stage 6 saves the setting and
                // closes the dialog.
                if (coachmark_stage == 0) {
                    ((ImageView)dialog.findViewById(R.id.coachmark0)).setVisibility(View.GONE);
                    ((ImageView)dialog.findViewById(R.id.coachmark1)).setVisibility(View.VISIBLE);
                    coachmark_stage++;
                } else if (coachmark_stage == 1) {
                    ((ImageView)dialog.findViewById(R.id.coachmark1)).setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((ImageView)dialog.findViewById(R.id.coachmark2)).getLayoutParams();
                    // Moves the second hint to 80 units from the right, for example 160 px at 320
                    // dpi.
                    params.rightMargin = (int)(80 * scale);
                    ((ImageView)dialog.findViewById(R.id.coachmark2)).setVisibility(View.VISIBLE);
                    coachmark_stage++;
                } else if (coachmark_stage == 2) {
                    ((ImageView)dialog.findViewById(R.id.coachmark2)).setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((ImageView)dialog.findViewById(R.id.coachmark3)).getLayoutParams();
                    params.rightMargin = (int)(20 * scale);
                    ((ImageView)dialog.findViewById(R.id.coachmark3)).setVisibility(View.VISIBLE);
                    coachmark_stage++;
                } else if (coachmark_stage == 3) {
                    ((ImageView)dialog.findViewById(R.id.coachmark3)).setVisibility(View.GONE);
                    ((ImageView)dialog.findViewById(R.id.coachmark4)).setVisibility(View.VISIBLE);
                    // Stage 3 opens the sliding menu so its hint sits over it, and stage 4 toggles
                    // it shut again.
                    menu.toggle();
                    coachmark_stage++;
                } else if (coachmark_stage == 4) {
                    ((ImageView)dialog.findViewById(R.id.coachmark4)).setVisibility(View.GONE);
                    ((ImageView)dialog.findViewById(R.id.coachmark5)).setVisibility(View.VISIBLE);
                    menu.toggle();
                    coachmark_stage++;
                } else if (coachmark_stage == 5) {
                    ((ImageView)dialog.findViewById(R.id.coachmark5)).setVisibility(View.GONE);
                    ((ImageView)dialog.findViewById(R.id.coachmark6)).setVisibility(View.VISIBLE);
                    coachmark_stage++;
                } else {
                    DB.saveSetting("coachmark", "1");
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Reapplies the stored theme to the action bar, title, body, menu shadow, option icons and
     * menu rows; it runs on every onResume, so a theme changed on another screen shows up on
     * return.
     */
    public void refreshTheme() {
        theme.setTheme( Integer.parseInt(DB.getSetting("theme")) );

        Drawable colorDrawable = new ColorDrawable(3434);
        Drawable bottomDrawable = getResources().getDrawable(theme.barbg);
        LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });
        getSupportActionBar().setBackgroundDrawable(ld);
        ((TextView) findViewById(R.id.title)).setTextColor(theme.titlecolor);

        ((RelativeLayout) findViewById(R.id.body)).setBackgroundResource(theme.bodybg);
        menu.setShadowDrawable(theme.shadow );
        // mMenu is null until onCreateOptionsMenu has run; in favourites mode only item 0 exists,
        // and the exception from the other lookups is swallowed, leaving item 0's icon already
        // set.
        if (mMenu != null) {
            try {
                mMenu.getItem(0).setIcon(theme.newagahi);
                mMenu.getItem(1).setIcon(theme.search);
                mMenu.getItem(2).setIcon(theme.menu);
            } catch (Exception e) {}
        }
        GridView gridView = (GridView) findViewById(R.id.menulist);
        MenuItemAdapter myMenuItemAdapter = (MenuItemAdapter) gridView.getAdapter();
        // Redrawing the menu rows lets MenuItemAdapter pick up the new theme.
        myMenuItemAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // When the finger lifts below y=200 and the tab strip exists, lifting lower than the last
        // tracked Y shows the strip and lifting higher hides it.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (this.mTabGrid != null && ev.getY() > 200) {
                if (gLastY < ev.getY()) {
                    util.showORhide(mTabGrid, "show");
                }
                if (gLastY > ev.getY()) {
                    util.showORhide(mTabGrid, "hide");
                }
            }
        }

        // A release that is not during a refresh resets the pull state and hides the pull
        // indicator.
        if (ev.getAction() == MotionEvent.ACTION_UP &&  !gRefresh) { gLastY = ev.getY(); gCount = 0;
            ((LinearLayout) findViewById(R.id.refreshL)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.refreshtext)).setVisibility(View.GONE);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Touches that start within 100 px of the right edge or in the top 200 px are treated
            // as menu touches so they cannot start a pull refresh.
            if (ev.getX() > screenWidth-100 || ev.getY() < 200) { menu_is_open = true; } else { menu_is_open = false; }

            gLastY = ev.getY();
            gCount = 0;
        }

        View v = thegridView.getChildAt(0);

        // Pull tracking applies only to DOWN, UP and MOVE (action codes 0 to 2), when no refresh
        // is running and the list is at its very top.
        if (!gRefresh && v != null && v.getTop() >= 0 && ev.getAction() <= MotionEvent.ACTION_MOVE && thegridView.getFirstVisiblePosition() <= 0) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() > gLastY && !menu_is_open ) { gCount +=6;  gLastY = ev.getY();
                ((LinearLayout) findViewById(R.id.refreshL)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.refreshtext)).setVisibility(View.VISIBLE);
                ((ProgressBar) findViewById(R.id.refresh)).setProgress(250);
                // The indicator width grows with the pull; for example after 10 downward moves
                // gCount is 60, and on a 720 px screen the width is 60*720/250, which is 172 px.
                RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams((int)(gCount * screenWidth / 250.0) ,60);
                LP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                ((LinearLayout) findViewById(R.id.refreshL)).setLayoutParams(LP);
                // Once gCount reaches the bar's max the pull counts as a refresh, and the counters
                // are cleared so the reply replaces the list.
                if (((ProgressBar) findViewById(R.id.refresh)).getMax() <= gCount) {
                    gCount=0;
                    gRefresh=true;
                    no_of_agahis = 0;
                    no_of_agahis_ranked = 0;
                    no_of_agahis_free = 0;
                    ((TextView) findViewById(R.id.refreshtext)).setText(Farsi.Convert("لطفا صبر نمایید..."));
                    ((ProgressBar) findViewById(R.id.refresh)).setIndeterminate(true);

                    new getListTask().execute();
                }
            }
            // Both branches hand the event on unchanged, so pull tracking never consumes touches.
            return super.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the sliding menu, then leaves search mode, and only then leaves the
        // activity.
        if (menu.isMenuShowing()) {
            menu.toggle(true);
        } else {
            if (((EditText) findViewById(R.id.q)).getVisibility() == View.VISIBLE) {
                searchMode();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;
        // The hardware menu key toggles the sliding menu instead of opening the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menu.toggle(true);
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        DB.close();
        super.onDestroy();
    }

    /**
     * Wraps the whole title in a span that draws and measures it with the Farsi typeface tf.
     */
    public void setActionModeTitle(CharSequence title) {
        String str = String.valueOf(title);
        SpannableString s = new SpannableString(str);
        MetricAffectingSpan span = new MetricAffectingSpan() {
            @Override
            public void updateMeasureState(TextPaint paint) { paint.setTypeface(tf); }
            @Override
            public void updateDrawState(TextPaint tp) { tp.setTypeface(tf); }
        };
        s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle( s);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 to 3 are the items added in onCreateOptionsMenu: 3 toggles the sliding menu, 2
        // toggles search mode and 1 opens EditActivity.
        int menuid = item.getItemId();

        if (menuid == 3) { menu.toggle(true); } else

        if (menuid == 2) { searchMode(); } else

        if (menuid == 1) {
            Intent intent = new Intent(context, EditActivity.class);
            intent.putExtra("title", "درج آگهی");
            startActivity(intent);
        } else

        if (menuid == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (menuid > 3) { finish(); }
        return false;
    }

    /**
     * The visibility of option item 2 is the flag for which mode is active: when visible, the
     * title and option items are hidden and the search box and keyboard shown; otherwise the
     * reverse.
     */
    public void searchMode() {
        EditText myEditText = (EditText) findViewById(R.id.q);
        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);

        if (mMenu.getItem(2).isVisible() ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((TextView) findViewById(R.id.title)).setVisibility(View.GONE);
            ((Button)   findViewById(R.id.dosearch)).setVisibility(View.VISIBLE);
            myEditText.setVisibility(View.VISIBLE);
            myEditText.requestFocus();
            imm.showSoftInput(myEditText, InputMethodManager.SHOW_IMPLICIT);

            mMenu.getItem(0).setVisible(false);
            mMenu.getItem(1).setVisible(false);
            mMenu.getItem(2).setVisible(false);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((TextView) findViewById(R.id.title)).setVisibility(View.VISIBLE);
            ((Button)   findViewById(R.id.dosearch)).setVisibility(View.GONE);
            mMenu.getItem(0).setVisible(true);
            mMenu.getItem(1).setVisible(true);
            mMenu.getItem(2).setVisible(true);

            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
            myEditText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so searchMode and refreshTheme can reach the items later by index, which relies on
        // the add order below.
        mMenu = menu;
        MenuItem item;

        item = menu.add(Menu.NONE, 1, Menu.NONE, Farsi.Convert("درج آگهی"));
        item.setIcon(theme.newagahi);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // In favourites mode only the new-listing item is added.
        if (this.catid != 300) {
            item = menu.add(Menu.NONE, 2, Menu.NONE, Farsi.Convert("جستجو"));
            item.setIcon(theme.search);
            // The two show-as-action flags are separate bits, so adding them combines them.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS + MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            item = menu.add(Menu.NONE, 3, Menu.NONE, Farsi.Convert("منو"));
            item.setIcon(theme.menu);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts a new MainActivity for the query, keeping the current category, subcategory and
     * location, instead of reloading this one.
     */
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent (this, MainActivity.class);
        intent.putExtra("title", query);
        intent.putExtra("catid", this.catid);
        intent.putExtra("subcatid", this.subcatid);
        intent.putExtra("locationid", this.locationid);
        intent.putExtra("location", this.location);
        intent.putExtra("q", query);
        startActivity(intent );
        return false;
    }

    public boolean onQueryTextChange(String newText) { return false; }
    public boolean onSuggestionSelect(int position) {  return false; }
    public boolean onSuggestionClick(int position) { Toast.makeText(this, "Suggestion clicked: ", Toast.LENGTH_LONG).show(); return true; }

    /**
     * Created in onCreate; setMenuWidth, onBackPressed and the click handlers all use it, so they
     * must not run before onCreate builds it.
     */
    SlidingMenu menu;

    public void fillMenu() {
        GridView gridView = (GridView) findViewById(R.id.menulist);
        gridView.setAdapter(new MenuItemAdapter(this));
        gridView.setOnItemClickListener(this);
    }

    /**
     * Reads the display metrics, sets the sliding menu offset and sizes the listing grid columns;
     * it runs again on configuration changes and on every resume.
     */
    public void setMenuWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        DPI = displaymetrics.densityDpi;

        // The base column width equals the dpi value; at 720 px wide and 320 dpi this gives 2
        // columns of 320 px and a menu offset of 720-320-80, which is 320 px.
        int sizecol = DPI * 160 / 160;
        int numcol = screenWidth / sizecol;
        int w = screenWidth-sizecol-(4 * 20);

        menu.setBehindOffset(w);

        // The "agahicols" setting can force one or two columns, overriding the count derived from
        // density.
        if (DB.getSetting("agahicols").equals("1")) { numcol = 1; sizecol = screenWidth; } //force one column
        if (DB.getSetting("agahicols").equals("2")) { numcol = 2; sizecol = screenWidth/2; } //force two column

        // Leftover width after 18 px per column is shared out evenly; for 2 columns of 320 on 720
        // px, rem is 720-676=44, so each column becomes 342 px. When one column is forced, rem is
        // -18 and the column shrinks to 702 px.
        int rem = screenWidth - ((sizecol + 18) * (numcol));
        if (rem != 0) {
            rem = rem / (numcol);
            sizecol = sizecol + rem;
        }

        GridView gridView = (GridView) findViewById(android.R.id.list);
        gridView.setNumColumns(numcol);
        gridView.setColumnWidth(sizecol);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMenuWidth();
    }

    /**
     * Theme and grid sizes are reapplied before super.onResume each time the screen returns.
     */
    @Override protected void onResume() {
        refreshTheme();
        setMenuWidth();
        super.onResume();
    }

    @Override protected void onRestart() {
        super.onRestart();
    }

    /**
     * Starts a first page with a new empty list and adapter; a search limited to a location shows
     * a toast on this first load only.
     */
    public void showAgahis() {
        if (locationid>0 && !q.equals("") && no_of_agahis == 0) {
            Toast.makeText(getApplicationContext(), Farsi.Convert("جستجو فقط در " + location + " انجام می شود"), Toast.LENGTH_SHORT).show();
        }
        mLoading = true;
        Agahis = new ArrayList<util.Agahi>();
        GridView gridView = (GridView) findViewById(android.R.id.list);
        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
        gridView.setAdapter(new UserAgahiAdapter(this, Agahis));
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);
        new getListTask().execute();
    }

    GridView thegridView;

    /**
     * Requests the next page when the last item becomes visible and no load is running; for
     * example with 20 items, 6 visible and the first at 14, 20-(6+14) is 0, which is below 1, so a
     * task starts.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount)
    {
        if (!mLastPage && !mLoading) {
            if (visibleItemCount>0) {
                if (!noAgahiRemained && (totalItemCount - (visibleItemCount + firstVisibleItem) < 1)) {
                    new getListTask().execute();
                    // mLoading is set right after the task starts so later scroll callbacks skip
                    // until dorefreshlist clears it.
                    mLoading = true;
                    ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Menu rows carry the content description "menu" with fixed ids from 100 to 700 for fixed
     * screens; other positive menu ids are categories, and "dashboard" rows are listings whose id
     * is the listing id.
     */
    public void onItemClick(AdapterView<?> container, View view, int position, long id) {
        if (view.getContentDescription().equals("menu") && id==100) { //home
           // The home entry starts MainActivity with no extras, which gives the unfiltered default
           // list.
           Intent intent = new Intent(context, MainActivity.class);
           menu.toggle(true);
           startActivity(intent);
       } else
        if (view.getContentDescription().equals("menu") && id==200) { //my agahis
           Intent intent = new Intent(context, UserAgahisActivity.class);
           intent.putExtra("title", "ویرایش آگهی ها");
           intent.putExtra("catid", 0);
           intent.putExtra("subcatid", 0);
           intent.putExtra("locationid", 0);
           intent.putExtra("location", this.location);
           intent.putExtra("q", "");
           startActivity(intent);
           menu.toggle(true);
       } else
        if (view.getContentDescription().equals("menu") && id==300) { //my favorites
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("title", "لیست علاقه مندی");
            // The menu id 300 is passed as catid, which switches the new screen into favourites
            // mode.
            intent.putExtra("catid", id);
            intent.putExtra("subcatid", 0);
            intent.putExtra("locationid", 0);
            intent.putExtra("location", this.location);
            intent.putExtra("q", "");
            intent.putExtra("fav", "");
            startActivity(intent);
            menu.toggle(true);
        } else
        if (view.getContentDescription().equals("menu") && id==400) { //messages
            Intent intent = new Intent(context, MessagesActivity.class);
            intent.putExtra("title", "پیغامها");
            startActivity(intent);
            menu.toggle(true);
        } else
       if (view.getContentDescription().equals("menu") && id==500) { //location
           Intent intent = new Intent(context,ListCatActivity.class);
           intent.putExtra("status", 4); //4: location mode
           // Request code 4 is the only code onActivityResult reacts to.
           startActivityForResult(intent,4);
           menu.toggle(true);
       } else
       if (view.getContentDescription().equals("menu") && id==600) { //settings
           Intent intent = new Intent(context, SettingActivity.class);
           intent.putExtra("title", "تنظیمات");
           startActivity(intent);
           menu.toggle(true);
       } else
       if (view.getContentDescription().equals("menu") && id==700) { //about
           Intent intent = new Intent(context, AboutActivity.class);
           intent.putExtra("title", "درباره ایفروش");
           startActivity(intent);
           menu.toggle(true);
       } else
       if (view.getContentDescription().equals("menu") && id >0) {  //any menu item other than navigation, setting and about
           Intent intent = new Intent(context, MainActivity.class);
           intent.putExtra("title",      ((TextView) view.findViewById(R.id.menutext1)).getText());
           intent.putExtra("catid",      id);
           intent.putExtra("subcatid",   0);
           intent.putExtra("locationid", this.locationid);
           intent.putExtra("location",   this.location);
           intent.putExtra("q",          "");
           startActivity(intent);
           menu.toggle(true);
       } else {
           if (view.getContentDescription().equals("dashboard") && id>0) {  //details page
                Intent intent = new Intent(context, AgahiActivity.class);
                intent.putExtra("theid", (int) id);
                startActivity(intent);
           }
       }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A chosen location reloads this screen in place rather than opening a new one, resetting
        // the counters so the reply replaces the list.
        if (resultCode == RESULT_OK && requestCode == 4) {
            this.locationid = data.getExtras().getInt("id");
            this.location = data.getExtras().getString("name");

            // Location id 0 clears the location name.
            if (locationid == 0) { location = ""; }

            gCount=0;
            gRefresh = true;
            no_of_agahis = 0;
            no_of_agahis_ranked = 0;
            no_of_agahis_free = 0;
            ((TextView) findViewById(R.id.refreshtext)).setText(Farsi.Convert("لطفا صبر نمایید..."));
            ((ProgressBar) findViewById(R.id.refresh)).setIndeterminate(true);

            new getListTask().execute();
        }
    }

    /**
     * DB.getUp returns the pending update notice; an id above zero means one is waiting to be
     * shown.
     */
    public void showUpdate() {
        final util.Up myUp = DB.getUp();

        if (myUp.id > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Accepting opens the notice's URL in a viewer and removes the notice.
                        i.setData(Uri.parse(myUp.url));
                        startActivity(i);
                        DB.deleteUp();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        if (myUp.mand == 0 ) { DB.deleteUp(); }
                        break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(Farsi.Convert(myUp.title + "\n" + myUp.body)).setPositiveButton(Farsi.Convert(myUp.yes), dialogClickListener)
            .setNegativeButton(Farsi.Convert(myUp.no), dialogClickListener).show();
        }
    }

    /**
     * Runs on the UI thread after each getListTask and applies the result: a retry prompt on
     * failure, adapter refresh, the empty-list label and reset of all loading and pull indicators.
     */
    public void dorefreshlist() {

        // Status -1 (no reply) and 0 (parse error or status 0 in the reply) both raise the retry
        // prompt; the rest of the method still runs, so the current list stays on screen.
        if (connectionStatus <= 0 ) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE: //Yes button clicked
                            // Retrying starts a new task, which ends in this method again.
                            new getListTask().execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(Farsi.Convert("اتصال اینترنت برقرار نیست.")).setPositiveButton(Farsi.Convert("تلاش دوباره"), dialogClickListener)
                    .setNegativeButton(Farsi.Convert("لغو"), dialogClickListener).show();
        }

        GridView gridView = (GridView) findViewById(android.R.id.list);
        UserAgahiAdapter myUserAgahiAdapter = (UserAgahiAdapter) gridView.getAdapter();
        myUserAgahiAdapter.notifyDataSetChanged();

        ((TextView) findViewById(R.id.noagahi)).setVisibility(View.GONE);
        // The empty label is shown whenever the list holds nothing, including after a failed first
        // load.
        if (Agahis.size() == 0 ) {
            ((TextView) findViewById(R.id.noagahi)).setVisibility(View.VISIBLE);
        }

        ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.refreshL)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.refreshtext)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.refreshtext)).setText(Farsi.Convert("برای بروز رسانی بکشید..."));
        ((ProgressBar) findViewById(R.id.refresh)).setIndeterminate(false);

        // Clearing both flags re-enables infinite scroll and pull-to-refresh.
        mLoading = false;
        gRefresh = false;
    }

    String fav = "";
    String android_id = "";
    /**
     * Runs on the getListTask background thread: it sends one list request, updates the paging
     * counters and connectionStatus, and hands the parsed items to the UI thread.
     */
    public void dogetList() {
        MCrypt mcrypt = new MCrypt();
        String encrypted="";
        // Device brand, model, screen size and util.getTelNum output go through MCrypt.encrypt and
        // are sent as "eid"; if encrypt throws, "eid" is sent empty.
        String Notencrypted = "br=" + util.getDeviceBrand() + "&mod=" + util.getDeviceModel() + "&w=" + screenWidth + "&h=" + screenHeight +"&" + util.getTelNum(context);
        try { encrypted = mcrypt.encrypt(Notencrypted);
        } catch (Exception e) { 		e.printStackTrace(); }

        // Reset before the request so a stale status from an earlier call cannot survive this one.
        connectionStatus = 0;
        // The three counters let the server continue from where the previous page ended; a null
        // fav is sent as empty.
        JSONObject jsonobject = util.requestWebService("http://classifieds.example/and/index.php", "ac=list&anid=" + android_id + "&eid=" + encrypted + "&ve=" + DB.getSetting("version") + "&l=" + no_of_agahis + "&lr=" + no_of_agahis_ranked +  "&lf=" + no_of_agahis_free  + "&cid=" + this.catid + "&sid=" + this.subcatid + "&loid=" + this.locationid + "&q=" + util.encode(this.q) + "&fav=" + (this.fav == null ? "" : this.fav) );
        // No reply marks the connection as failed and also stops further paging until a refresh
        // clears the flag.
        if (jsonobject == null) { connectionStatus = -1; noAgahiRemained = true; } else {
            try {
                // Only status 1 is parsed; any other status leaves the list untouched.
                connectionStatus = jsonobject.getInt("status");
                if (connectionStatus == 1) {  //1 : no error in response

                    final boolean refresh = no_of_agahis == 0; //no_of_agahis = 0 : pull down refresh
                    final ArrayList<util.Agahi> loaded = new ArrayList<util.Agahi>();
                    JSONArray jarray = jsonobject.getJSONArray("ags"); //ags : agahis

                    // The whole response goes to DB.syncUpAndSQL before the listings are parsed.
                    DB.syncUpAndSQL(jsonobject);

                    noAgahiRemained = false;
                    // An empty "ags" array marks the end of the results, so onScroll stops
                    // requesting pages.
                    if (jarray.length() == 0) { noAgahiRemained = true; }
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject item = jarray.getJSONObject(i);
                        util.Agahi agahi = new util.Agahi();
                        agahi.id = item.getInt("id");
                        agahi.ti = item.getString("ti");
                        agahi.sb = item.getString("sb");
                        // The image name is stored with an "s" prefix added to the server value.
                        agahi.im = "s" + item.getString("im");
                        agahi.ra = item.getInt("ra");
                        agahi.cv = item.getInt("cv");
                        agahi.da = item.getString("da");
                        loaded.add(agahi);

                        // For example, a page with 3 items where one has ra 2 moves the counters
                        // from 0/0/0 to 3 total, 1 ranked and 2 free.
                        no_of_agahis++;
                        if (agahi.ra > 0) { no_of_agahis_ranked++; } else {  no_of_agahis_free++; }
                    }
                    // The runnable is queued before onPostExecute, so the list already holds the
                    // new items when dorefreshlist notifies the adapter.
                    runOnUiThread(new Runnable() { public void run() {   // the grid reads Agahis on the UI thread
                        if (refresh) { Agahis.clear(); }
                        Agahis.addAll(loaded);
                    }});
                }
            } catch (Exception e) { connectionStatus = 0; Log.e("WEB > getList", e.getMessage()); e.printStackTrace(); }
        }
    }

    /**
     * Every load path runs through this task so the network call stays off the UI thread and
     * dorefreshlist always follows it.
     */
    private class getListTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() { }
        protected Void doInBackground(Void... unused) {
            // Catching Throwable means any failure is only logged and onPostExecute still runs, so
            // the loading indicators are reset.
            try {   dogetList();
            } catch (Throwable e) {   Log.e("doInBackground", " " + e.getMessage()); }
            return null;
        }
        protected void onPostExecute(Void unused) { dorefreshlist(); }
    }
}
