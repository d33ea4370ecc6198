/*
 * Walks a first start of the main screen: the title, and the background service Intent it starts.
 * Then the six coach marks, revealed one per tap and dismissed by a seventh, with the coachmark
 * setting stored as "1" so a later start shows none. Last, the sliding menu, toggled by the menu
 * key, back and the action bar item, and the activity each menu entry opens.
 */
package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartCoachMarksThenSlidingMenuOpensClosesAndWalksEntries() {
        MainActivity main = startMain(new Intent());
        assertEquals("ایفروش", ((TextView) main.findViewById(R.id.title)).getText().toString());
        // getNextStartedService returns the Intent that MainActivity passed to startService.
        assertTrue(shadowOf(main).getNextStartedService().getComponent().getClassName().endsWith("QuanevioService"));

        Dialog coach = ShadowDialog.getLatestDialog();
        View tap = coach.findViewById(R.id.coach_mark_master_view);
        for (int mark : new int[]{R.id.coachmark1, R.id.coachmark2, R.id.coachmark3, R.id.coachmark4, R.id.coachmark5, R.id.coachmark6}) {
            tap.performClick();
            assertEquals(View.VISIBLE, coach.findViewById(mark).getVisibility());
        }
        tap.performClick();
        assertFalse(coach.isShowing());
        assertEquals("1", main.DB.getSetting("coachmark"));
        startMain(new Intent());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.coach_mark_master_view));   // no coach marks again

        View menu = main.findViewById(R.id.menulist);
        assertFalse(menu.isShown());
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(menu.isShown());
        // Back with the menu open only closes the menu; the activity does not finish.
        main.onBackPressed();
        assertFalse(menu.isShown());
        assertFalse(main.isFinishing());
        View menuItem = main.getWindow().getDecorView().findViewById(3);   // the action bar's menu item
        menuItem.performClick();
        assertTrue(menu.isShown());
        menuItem.performClick();
        assertFalse(menu.isShown());

        // The entry ids pair by index with the activity class each is expected to start, so
        // entries 100 and 300 both open another MainActivity.
        int[] entries = {100, 200, 300, 400, 500, 600, 700};
        Class<?>[] screens = {MainActivity.class, UserAgahisActivity.class, MainActivity.class, MessagesActivity.class,
                ListCatActivity.class, SettingActivity.class, AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i].getName(), tapMenu(main, entries[i]).getComponent().getClassName());
        }
    }
}
