/*
 * Robolectric tests of the settings screen, which is reached from the main menu. Each test opens
 * the screen by tapping a menu entry, works its controls, and then checks the effect on the main
 * list, on the stored member, ads and messages, and on files in the app's private storage.
 * openSettings and barDrawable are shared by all three tests. The first test pauses the main
 * activity before settings opens and resumes it after settings finishes, and expects the new
 * choices to show after the resume.
 */
package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

public class SettingActivityTest extends AppTestBase {

    /**
     * Taps main-menu entry 600 and checks that the resulting intent targets SettingActivity. It
     * then builds a new, fully set-up SettingActivity from that same intent, so every call gives a
     * fresh settings screen.
     */
    static SettingActivity openSettings(MainActivity main) {
        Intent open = tapMenu(main, 600);
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, open).setup().get();
    }

    static int barDrawable(Activity a) {
        // The action bar container has no app id, so it is looked up by its framework resource
        // name. Its private mBackground layer list is read by reflection, and the method returns
        // the resource that the second layer (index 1) was created from.
        int id = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        LayerDrawable bar = ReflectionHelpers.getField(a.findViewById(id), "mBackground");
        return shadowOf(bar.getDrawable(1)).getCreatedFromResId();
    }

    @Test
    public void columnsAndThemeChangeTheListScreen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        idle();
        GridView grid = (GridView) main.findViewById(android.R.id.list);
        assertEquals(2, grid.getNumColumns());   // automatic: 320 px wide, 160 px columns
        assertEquals(142, grid.getRequestedColumnWidth());   // narrowed so that they and their 18 px gaps fit

        // Pausing here and resuming below act like leaving the main screen and coming back to it.
        c.pause();
        SettingActivity settings = openSettings(main);
        // Chooses one column and theme 3. The settings screen itself must repaint at once, with
        // white title text, gradient3 behind its scroll area and barbg3 in the action bar.
        settings.findViewById(R.id.setting_agahicols1).performClick();
        settings.findViewById(R.id.setting_theme3).performClick();
        assertEquals(0xffffffff, ((TextView) settings.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(R.drawable.gradient3, shadowOf(settings.findViewById(R.id.scroll).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.barbg3, barDrawable(settings));
        settings.finish();

        c.resume();
        idle();
        // With one column the width becomes 302 px, which is 320 px less one 18 px gap, in line
        // with the two-column case where 2 x (142 + 18) = 320.
        assertEquals(1, grid.getNumColumns());
        assertEquals(302, grid.getRequestedColumnWidth());
        assertEquals(0xffffffff, ((TextView) main.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(R.drawable.gradient3, shadowOf(main.findViewById(R.id.body).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.barbg3, barDrawable(main));
    }

    @Test
    public void logOutForgetsTheMemberTheirAdsAndMessages() {
        MainActivity main = startMain(new Intent());
        SettingActivity guest = openSettings(main);
        // As a guest, both the member line and the logout button are hidden.
        assertEquals(View.GONE, guest.findViewById(R.id.setting_login).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.setting_logout).getVisibility());

        // Logs in through LoginActivity with a known account. Its finishing is taken as success,
        // and the member's ads and messages are then expected in the database.
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "ali@example.com", "secret1");
        assertTrue(login.isFinishing());

        int sdk = Build.VERSION.SDK_INT;
        // The forced level applies only while one settings screen is built. The finally block
        // restores the real level so that later code and tests do not run under it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);   // Farsi.Convert shapes text
        try {
            String line = text(openSettings(main), R.id.setting_login);
            // Exactly one trailing newline shows that the member line went through conversion a
            // single time, not twice.
            assertTrue(line.endsWith("\n") && !line.endsWith("\n\n"));   // converted once
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        SettingActivity settings = openSettings(main);
        assertTrue(text(settings, R.id.setting_login).contains("ali@example.com"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_logout).getVisibility());
        assertTrue(DatabaseUtils.queryNumEntries(main.DB.getReadableDatabase(), "ag") > 0);
        assertTrue(DatabaseUtils.queryNumEntries(main.DB.getReadableDatabase(), "message") > 0);

        // Logout asks for confirmation. Only the positive answer is expected to reset the member
        // id to 0, empty the ag and message tables, and hide both controls on this same screen.
        settings.findViewById(R.id.setting_logout).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, settings.findViewById(R.id.setting_logout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_login).getVisibility());
        assertEquals(0, main.DB.getLoginedMemberid());
        assertEquals(0, DatabaseUtils.queryNumEntries(main.DB.getReadableDatabase(), "ag"));
        assertEquals(0, DatabaseUtils.queryNumEntries(main.DB.getReadableDatabase(), "message"));
    }

    @Test
    public void spaceLineShowsFilesSizeAndCleanEmptiesThem() throws Exception {
        MainActivity main = startMain(new Intent());   // keeps the shown ads' thumbnails
        File dir = main.getFilesDir();
        FileOutputStream picture = main.openFileOutput("photo.jpg", Context.MODE_PRIVATE);
        picture.write(new byte[3 * 1024]);   // with the thumbnails (under 1 KB) 3 KB in all
        picture.close();
        SettingActivity settings = openSettings(main);
        // The spaces around the number keep a wrong total such as 13KB from passing the check.
        assertTrue(text(settings, R.id.setting_spaceT).contains(" 3KB "));

        // Clean must remove every file in the private files directory, including the thumbnails,
        // and the space line must update to 0KB on the same screen.
        settings.findViewById(R.id.setting_clean).performClick();
        assertEquals(0, dir.list().length);
        assertTrue(text(settings, R.id.setting_spaceT).contains(" 0KB "));
    }
}
