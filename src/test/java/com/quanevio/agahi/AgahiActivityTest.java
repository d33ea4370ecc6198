package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class AgahiActivityTest extends AppTestBase {

    /** Taps the grid's ad at position, as a person does, and returns the screen it starts. */
    static Intent tapAd(MainActivity main, int position) {
        GridView grid = (GridView) main.findViewById(android.R.id.list);
        View item = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(item, position, grid.getAdapter().getItemId(position));
        return shadowOf(main).getNextStartedActivity();
    }

    static AgahiActivity openAd(Intent intent) {
        AgahiActivity details = Robolectric.buildActivity(AgahiActivity.class, intent).setup().get();
        idle();
        return details;
    }

    @Test
    public void tappedAdShowsWithContactAndPictures() {
        MainActivity main = startMain(new Intent());
        Intent open = tapAd(main, 0);   // ranked ads come first: the apartment, rank 4
        assertEquals(AgahiActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(4, open.getIntExtra("theid", 0));

        AgahiActivity details = openAd(open);
        assertEquals("آپارتمان ۸۰ متری در مرکز شهر", text(details, R.id.agahititle));
        assertTrue(text(details, R.id.agahiprice).contains("۵ میلیارد"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.agahiimage2).getVisibility());

        details.findViewById(R.id.contact).performClick();
        Intent contact = shadowOf(details).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("ali@example.com", contact.getStringExtra("email"));
        assertEquals("09120000001", contact.getStringExtra("tel"));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, contact).setup().get();
        GridView entries = (GridView) info.findViewById(R.id.menulist);
        String[] started = {Intent.ACTION_CHOOSER, "http://classifieds.example/estate/all/4?m=1#cont", "tel:09120000001", "vnd.android-dir/mms-sms"};
        for (int i = 0; i < started.length; i++) {   // email, message through the site, call, SMS
            entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, entries.getAdapter().getItemId(i));
            Intent action = shadowOf(info).getNextStartedActivity();
            assertTrue(started[i], started[i].equals(action.getAction()) || started[i].equals(action.getDataString()) || started[i].equals(action.getType()));
        }

        details.findViewById(R.id.agahiimage).performClick();
        Intent pictures = shadowOf(details).getNextStartedActivity();
        assertEquals("apt.jpg", pictures.getStringExtra("im"));
        FullScreenViewActivity pager = Robolectric.buildActivity(FullScreenViewActivity.class, pictures).setup().get();
        assertEquals(3, ((android.support.v4.view.ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void favouritesListHoldsExactlyTheMarkedAds() {
        for (int id : new int[]{2, 3, 1}) {
            AgahiActivity details = openAd(new Intent().putExtra("theid", id));
            details.findViewById(R.id.favorite).performClick();
        }
        AgahiActivity unmark = openAd(new Intent().putExtra("theid", 3));
        unmark.findViewById(R.id.favorite).performClick();

        MainActivity main = startMain(new Intent());
        GridView menu = (GridView) main.findViewById(R.id.menulist);
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, menu.getAdapter().getItemId(2));
        MainActivity favourites = startMain(shadowOf(main).getNextStartedActivity());

        ArrayList<util.Agahi> shown = ((UserAgahiAdapter) ((GridView) favourites.findViewById(android.R.id.list)).getAdapter()).userAgahis;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (util.Agahi a : shown) ids.add(a.id);
        assertEquals("[1, 2]", ids.toString());
    }
}
