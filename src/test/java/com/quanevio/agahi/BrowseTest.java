/*
 * Exercises the ad list screen under Robolectric against the stub server held in the inherited
 * server field: paging on scroll, pull-down reload, category tabs, search limited to a region,
 * region choice from the sliding menu, update offers and SQL sent by the server, and the
 * no-connection dialog. The static helpers read ad ids and menu labels straight from adapters, and
 * drive the region picker, the search field and raw touch events. Ad ids are compared as an
 * ArrayList's toString, so an expected value such as "[4, 1, 5]" fixes both which ads show and
 * their order. Tests that stop the server start it again on the same field, so later steps reach
 * it through that field.
 */
package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

public class BrowseTest extends AppTestBase {

    /**
     * Walks the userAgahis field of the UserAgahiAdapter behind the main grid in display order, so
     * ads 4, 1 and 5 come out as "[4, 1, 5]" and an empty list as "[]".
     */
    static String ids(MainActivity main) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (util.Agahi a : ((UserAgahiAdapter) ((GridView) main.findViewById(android.R.id.list)).getAdapter()).userAgahis) ids.add(a.id);
        return ids.toString();
    }

    /**
     * Builds the row afresh with a null convertView and reads its menutext1 label, so it sees what
     * the adapter would draw now rather than a recycled view.
     */
    static String menuText(MainActivity main, int position) {
        GridView menu = (GridView) main.findViewById(R.id.menulist);
        return ((TextView) menu.getAdapter().getView(position, null, menu).findViewById(R.id.menutext1)).getText().toString();
    }

    /** Menu's region entry -> ListCatActivity (mode 4) -> its row at position; its result goes back to main. */
    static void pickRegion(MainActivity main, int position) {
        Intent open = tapMenu(main, 500);
        assertEquals(4, open.getIntExtra("status", 0));
        // The picker is built from the very Intent that main started, so it gets the same status
        // extra that was just checked.
        ListCatActivity regions = Robolectric.buildActivity(ListCatActivity.class, open).setup().get();
        GridView list = (GridView) regions.findViewById(R.id.menulist);
        // performItemClick with the row's view, position and id stands in for a user tap, so the
        // picker's item click listener runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // Hands the picker's own result code and Intent back to main as if Android delivered
        // onActivityResult.
        shadowOf(main).receiveResult(open, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
    }

    /** Types text in the action bar's search field and taps its button; returns the list it opens. */
    static MainActivity search(MainActivity main, String q) {
        ((EditText) main.findViewById(R.id.q)).setText(q);
        main.findViewById(R.id.dosearch).performClick();
        // The search button is expected to start a new MainActivity; that screen is built from the
        // started Intent and returned, while main stays as it was.
        return startMain(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Sends a single-pointer event at x 100 and the given y through the activity's
     * dispatchTouchEvent, so the activity sees it before any child view; the down time and event
     * time are both now.
     */
    static void touch(Activity a, int action, float y) {
        a.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    @Test
    public void listShowsPagesMoreOnScrollAndReloadsOnPullDown() {
        MainActivity main = startMain(new Intent());
        GridView grid = (GridView) main.findViewById(android.R.id.list);
        assertTrue(ids(main).startsWith("[4, 1, 5"));   // page size 3: ranked first, then the newest free ones
        // A null convertView makes the adapter inflate a fresh row for the first ad, whose title,
        // date and view count are then checked.
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("آپارتمان ۸۰ متری در مرکز شهر", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("۱۴۰۲/۰۸/۱۸", ((TextView) first.findViewById(R.id.agahidate)).getText().toString());
        assertEquals("300\nبازدید", ((TextView) first.findViewById(R.id.count)).getText().toString());
        assertTrue(main.getFileStreamPath("sapt.jpg").exists());   // the thumbnail came from /pics/

        for (int i = 0; i < 3; i++) {   // scrolled to the end, as the grid reports it, until none remain
            int n = grid.getAdapter().getCount();
            // Passing firstVisible 0 and a visible count equal to the total count reports the last
            // row as visible, which asks for the next page; idle lets the reply land. Five ads at
            // three per page need one more page, and the extra rounds must leave the list
            // unchanged.
            main.onScroll(grid, 0, n, n);
            idle();
        }
        assertEquals("[4, 1, 5, 3, 2]", ids(main));
        // Once nothing more is loading, the progress bar is gone.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());

        // A press at y 300 followed by moves in 10-pixel steps up to 990 drags about 690 pixels
        // downward, and that pull is expected to drop the loaded pages.
        touch(main, MotionEvent.ACTION_DOWN, 300);
        for (int y = 310; y < 1000; y += 10) touch(main, MotionEvent.ACTION_MOVE, y);
        assertEquals("[4, 1, 5]", ids(main));   // reloaded from the first page
    }

    @Test
    public void categoryFromMenuShowsItsAdsAndSubCategoryTabs() {
        MainActivity main = startMain(new Intent());
        MainActivity vehicles = startMain(tapMenu(main, 2));   // vehicles
        assertEquals("وسایل نقلیه", text(vehicles, R.id.title));
        assertEquals("[1, 3, 2]", ids(vehicles));

        // The sub-category strip is a TwoWayGridView with three entries; tapping the one at
        // position 2 starts a new MainActivity for that sub-category, whose list holds only ad 3.
        TwoWayGridView tabs = (TwoWayGridView) vehicles.findViewById(R.id.gridtab);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        CatItemAdapter subcats = (CatItemAdapter) tabs.getAdapter();
        assertEquals(3, subcats.getCount());
        tabs.performItemClick(subcats.getView(2, null, tabs), 2, subcats.getItemId(2));
        MainActivity bikes = startMain(shadowOf(vehicles).getNextStartedActivity());
        assertEquals("موتورسیکلت", text(bikes, R.id.title));
        assertEquals("[3]", ids(bikes));
    }

    @Test
    public void searchFieldOpensListForTextLimitedToRegion() {
        MainActivity main = startMain(new Intent());
        pickRegion(main, 1);   // تهران
        main.getWindow().getDecorView().findViewById(2).performClick();   // the action bar's search item
        // With the search item tapped, the title hides and the query field takes its place.
        assertEquals(View.GONE, main.findViewById(R.id.title).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.q).getVisibility());

        MainActivity found = search(main, "تمیز");
        assertEquals("تمیز", text(found, R.id.title));
        // Only ad 1 matches the text within the chosen region, and a toast names that region.
        assertEquals("[1]", ids(found));
        assertEquals("جستجو فقط در تهران   انجام می شود", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void regionFromMenuLimitsTheListUntilAllRegions() {
        MainActivity main = startMain(new Intent());
        // The region entry is third from the end of the menu, so its index is taken from the
        // adapter count rather than fixed.
        int entry = ((GridView) main.findViewById(R.id.menulist)).getAdapter().getCount() - 3;
        pickRegion(main, 2);   // اصفهان
        // idle lets the region-filtered reload arrive before the ids are read.
        idle();
        assertEquals("[5, 2]", ids(main));
        // The menu label names the chosen region; picking all regions restores the default label.
        assertEquals("منطقه : اصفهان  ", menuText(main, entry));

        pickRegion(main, 0);   // all regions
        assertEquals("[4, 1, 5]", ids(main));   // the first page, before the grid asks for more
        assertEquals("استانها", menuText(main, entry));
    }

    @Test
    public void serverUpdateOfferAndSqlReachTheNextStart() throws Exception {
        startMain(new Intent());   // server version 2 > app version 1: the list's reply brings an offer and SQL
        MainActivity next = startMain(new Intent());
        assertEquals("خدمات", menuText(next, 4 + 4));   // the category the server's SQL added

        // The latest AlertDialog is the update offer, and its message names the server's version.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("نسخه ۲ برنامه آماده است."));
        // Accepting opens the download address in a new Intent, after which the stored offer reads
        // id 0.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://classifieds.example/app.apk", shadowOf(next).getNextStartedActivity().getDataString());
        assertEquals(0, next.DB.getUp().id);

        // A later start brings the offer again; declining it leaves id 0 as well.
        startMain(new Intent());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, next.DB.getUp().id);

        server.stop();
        File data = File.createTempFile("mandatory", ".json");
        // The resource is read as UTF-8 and the match is on the exact text "\"mand\": 0", spacing
        // included; the server then restarts on this temp copy, so its offer is mandatory.
        Files.writeString(data.toPath(), new String(getClass().getResourceAsStream("/server-data.json").readAllBytes(), "UTF-8").replace("\"mand\": 0", "\"mand\": 1"));
        server = StubServer.start(data.getPath());
        startMain(new Intent());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining a mandatory offer leaves it stored with mand 1.
        assertEquals(1, next.DB.getUp().mand);   // a mandatory offer stays
    }

    @Test
    public void noConnectionDialogRetriesAndEmptyResultShowsNoAgahi() throws Exception {
        server.stop();   // no server
        // Binding port 0 and closing it yields a free port with no listener; pointing
        // http.proxyHost and http.proxyPort at it makes proxied requests get a refused connection
        // instead of timing out.
        ServerSocket closed = new ServerSocket(0);   // a port nothing listens on: requests fail at once
        closed.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        MainActivity main = startMain(new Intent());
        AlertDialog noConnection = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("اتصال اینترنت برقرار نیست.", shadowOf(noConnection).getMessage().toString());
        // noagahi is the empty-list placeholder, shown while no ads have loaded.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noagahi).getVisibility());

        server = StubServer.start("server-data.json");
        // With the server back, the dialog's positive button retries the load; idle lets it
        // finish, and the placeholder hides.
        noConnection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ids(main).startsWith("[4, 1, 5"));
        assertEquals(View.GONE, main.findViewById(R.id.noagahi).getVisibility());

        // A query that matches nothing gives an empty list, and the new screen shows the
        // placeholder.
        MainActivity none = search(main, "هیچ");
        assertEquals("[]", ids(none));
        assertEquals(View.VISIBLE, none.findViewById(R.id.noagahi).getVisibility());
    }
}
