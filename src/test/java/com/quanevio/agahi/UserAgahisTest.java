/*
 * Robolectric tests of the member's own ads screen, opened from main-menu entry 200. The tests log
 * in, check the status tabs and the list, open an ad in EditActivity, and check what saving,
 * renewing, deleting and freeing do. The static helpers build the screen, read texts from any
 * adapter, reach the list's backing data and open one ad. Two of the tests go back to the list
 * through handBack before checking it.
 */
package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class UserAgahisTest extends AppTestBase {

    /** My ads from the main menu (entry id 200); with an email, logged in there as that member. */
    static UserAgahisActivity myAds(String email, String password) {
        // Builds the activity fully from the intent that the main-menu tap produces.
        UserAgahisActivity mine = Robolectric.buildActivity(UserAgahisActivity.class,
                tapMenu(startMain(new Intent()), 200)).setup().get();
        idle();
        // Logs in only when email is non-null, so myAds(null, null) leaves the screen logged out.
        if (email != null) logInFor(mine, email, password);
        return mine;
    }

    /**
     * Builds each adapter view with no recycled view and collects the text of the child with the
     * given id, giving a string such as "[a, b]". A row without that child, or with a child that
     * is not a TextView, throws.
     */
    static String texts(ListAdapter items, ViewGroup parent, int id) {
        ArrayList<String> t = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++)
            t.add(((TextView) items.getView(i, null, parent).findViewById(id)).getText().toString());
        return t.toString();
    }

    static ArrayList<util.Agahi> shown(UserAgahisActivity mine) {
        // Reads the adapter's userAgahis list directly, so the result is what the adapter holds
        // rather than what is drawn.
        return ((UserAgahiAdapter) ((GridView) mine.findViewById(android.R.id.list)).getAdapter()).userAgahis;
    }

    /** Taps my ad at position and opens the EditActivity it starts. */
    static EditActivity openMine(UserAgahisActivity mine, int position) {
        GridView grid = (GridView) mine.findViewById(android.R.id.list);
        // Builds the row view at the position and clicks it with the adapter's own id for that
        // position. The click must start an activity for result, and that intent is used to build
        // the EditActivity.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
        return Robolectric.buildActivity(EditActivity.class, shadowOf(mine).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void myAdsAskLoginThenListByStatusAndSaveEdits() {
        UserAgahisActivity mine = myAds(null, null);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.nologin).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.login).getVisibility());

        logInFor(mine, "ali@example.com", "secret1");
        assertEquals(View.GONE, mine.findViewById(R.id.login).getVisibility());
        // Seven ads in all: the tab counts below add up to 1 waiting, 5 accepted and 1 not
        // accepted.
        assertEquals(7, shown(mine).size());
        assertEquals(142, ((GridView) mine.findViewById(android.R.id.list)).getRequestedColumnWidth());   // 2 x (142 + 18) = 320 px
        TwoWayGridView tabs = (TwoWayGridView) mine.findViewById(R.id.gridtab);
        assertEquals("[همه, منتظر تایید(1), تایید شده(5), تایید نشده(1)]", texts(tabs.getAdapter(), tabs, R.id.menutext1));
        // Position 3 is the last tab, the not-accepted status, and it holds a single ad.
        tabs.performItemClick(null, 3, tabs.getAdapter().getItemId(3));
        assertEquals(1, shown(mine).size());
        assertEquals("زانتیا مشکی", shown(mine).get(0).ti);

        EditActivity edit = openMine(mine, 0);
        ((EditText) edit.findViewById(R.id.ti)).setText("زانتیا مشکی مدل ۸۸");
        shadowOf(edit).clickMenuItem(2);   // save, then "send it?" -> no
        answer(DialogInterface.BUTTON_NEGATIVE);
        handBack(mine, edit);
        assertEquals("زانتیا مشکی مدل ۸۸", shown(mine).get(0).ti);
    }

    @Test
    public void renewOpensTheSiteAndDeleteRemovesTheAdOnTheServer() {
        UserAgahisActivity mine = myAds("ali@example.com", "secret1");
        EditActivity edit = openMine(mine, 2);   // rank 0, accepted: "اجاره واحد دو خوابه", id 5
        assertEquals(5, edit.id);

        edit.findViewById(R.id.renew).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent site = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The renew link carries the stored version, the email URL-encoded (so @ becomes %40) and
        // the md5 of the password, with each parameter ending in &.
        assertEquals("http://classifieds.example/and/index.php?ac=renew&ve=" + edit.DB.getSetting("version")
                + "&em=ali%40example.com&pa=" + util.md5("secret1") + "&", site.getDataString());

        edit.findViewById(R.id.delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, util.requestWebService("http://classifieds.example/and/index.php", "ac=agahi&id=5&").optInt("status"));
        handBack(mine, edit);
        // The list drops from seven ads to six once the delete is handed back.
        assertEquals(6, shown(mine).size());
    }

    @Test
    public void freeDropsTheRank() {
        UserAgahisActivity mine = myAds("maryam+ads@example.com", "secret2");
        EditActivity edit = openMine(mine, 0);   // rank 2, not accepted
        // Free must hide the rank icon and the free button at once. Saving and then declining to
        // send must store rank 0 for the ad under edit.idd.
        edit.findViewById(R.id.free).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.rankicon).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.free).getVisibility());
        shadowOf(edit).clickMenuItem(2);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, edit.DB.getAgahi(edit.idd).ra);
    }
}
