package com.quanevio.agahi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. It does the host's part: starts the server stand-in
 * with stubs/server/demo-data.json, launches MainActivity as Android does, lets the list load,
 * prints what the first screen shows, then stops both.
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // The finally block stops the server even if launching or printing throws.
        StubServer server = StubServer.start("stubs/server/demo-data.json");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Polls for at most 100 × 100 ms = 10 s. The sleep lets the background load finish,
            // and idle then runs what it posted to the main looper.
            for (int i = 0; i < 100 && main.mLoading; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + ((TextView) main.findViewById(R.id.title)).getText());
            GridView grid = (GridView) main.findViewById(android.R.id.list);
            for (util.Agahi a : ((UserAgahiAdapter) grid.getAdapter()).userAgahis) {
                System.out.println("ad " + a.id + ": " + a.ti + " | " + a.da + " | " + a.cv + " views | rank " + a.ra);
            }
            ListAdapter menu = ((GridView) main.findViewById(R.id.menulist)).getAdapter();
            for (int i = 0; i < menu.getCount(); i++) {
                GridView parent = (GridView) main.findViewById(R.id.menulist);
                System.out.println("menu: " + ((TextView) menu.getView(i, null, parent).findViewById(R.id.menutext1)).getText());
            }
        } finally {
            server.stop();
        }
    }
}
