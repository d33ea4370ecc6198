package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithTitleMenuAndCoachMark() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("ایفروش", ((TextView) main.findViewById(R.id.title)).getText().toString());

        GridView menu = (GridView) main.findViewById(R.id.menulist);
        MenuItemAdapter items = (MenuItemAdapter) menu.getAdapter();
        assertEquals(main.DB.getCats().size() + 9, items.getCount());
        assertEquals(1, items.getItemId(4));

        Dialog coach = ShadowDialog.getLatestDialog();
        assertTrue(coach.isShowing());
        assertTrue(shadowOf(main).getNextStartedService().getComponent().getClassName().endsWith("QuanevioService"));
    }
}
