/*
 * Tests the background service's periodic sync, its Timer swapped for HandTimer, which keeps the
 * scheduled task so each tick is a direct task.run followed by idle. With no member logged in, a
 * tick posts nothing. After login, changed ads and new messages become notifications 1 and 2,
 * which open the member's ads and the message box, and opening the box clears notification 2. When
 * every request fails, nothing is posted, yet the member's ads still list from the phone.
 */
package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

public class QuanevioServiceTest extends AppTestBase {

    /** In place of the service's Timer: keeps its task; the test runs each tick. */
    static class HandTimer extends Timer {
        TimerTask task;

        /**
         * Delay and period are ignored; only the task is kept, and the assertNull fails the test
         * if the service schedules a second time.
         */
        @Override public void scheduleAtFixedRate(TimerTask t, long delay, long period) {
            assertNull("scheduled once", task);
            task = t;
        }
    }

    /** Creates and starts the service MainActivity started, its timer driven by hand. */
    static HandTimer startService(MainActivity main) {
        // The created service's own Timer is taken from its timer field by reflection and
        // cancelled, so no real thread ticks. HandTimer takes its place before startCommand, where
        // the scheduling is expected to happen.
        ServiceController<QuanevioService> service =
                Robolectric.buildService(QuanevioService.class, shadowOf(main).getNextStartedService()).create();
        ((Timer) ReflectionHelpers.getField(service.get(), "timer")).cancel();
        HandTimer timer = new HandTimer();
        ReflectionHelpers.setField(service.get(), "timer", timer);
        service.startCommand(0, 1);
        // The second startCommand also checks that a repeated start does not schedule the task
        // again.
        service.startCommand(0, 2);   // started again, as each new MainActivity does
        return timer;
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String opens(Notification n) {
        // Gives the class of the activity that a notification's content PendingIntent would start.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void timerSyncsTheMembersNewsIntoNotifications() {
        HandTimer timer = startService(startMain(new Intent()));
        timer.task.run();
        idle();
        assertEquals(0, notifications().size());   // no member: nothing asked, nothing told

        UserAgahisTest.myAds("maryam+ads@example.com", "secret2");   // her ad and message carry a later ts
        timer.task.run();
        idle();
        Notification ads = notifications().getNotification(1), messages = notifications().getNotification(2);
        assertTrue(ads.tickerText.toString().contains("وضعیت 1 آگهی شما تغییر کرده است"));
        assertEquals(UserAgahisActivity.class.getName(), opens(ads));
        assertTrue(messages.tickerText.toString().contains("1 پیغام جدید دارید"));
        assertEquals(MessagesActivity.class.getName(), opens(messages));

        MessagesActivity box = Robolectric.buildActivity(MessagesActivity.class,
                shadowOf(messages.contentIntent).getSavedIntent()).setup().get();
        assertEquals(1, ((GridView) box.findViewById(android.R.id.list)).getAdapter().getCount());
        // Opening the message box from the notification cancels notification 2.
        assertNull(notifications().getNotification(2));

        System.setProperty("http.proxyPort", "1");   // a failed sync tells nothing again
        timer.task.run();
        idle();
        assertNull(notifications().getNotification(2));
    }

    @Test
    public void withTheServerDownMyAdsListFromThePhoneAndNothingIsNotified() {
        UserAgahisTest.myAds("ali@example.com", "secret1");
        System.setProperty("http.proxyPort", "1");   // nothing listens there: every request fails
        MainActivity main = startMain(new Intent());
        HandTimer timer = startService(main);
        timer.task.run();
        idle();
        assertEquals(0, notifications().size());

        UserAgahisActivity mine = Robolectric.buildActivity(UserAgahisActivity.class, tapMenu(main, 200)).setup().get();
        idle();
        // Seven ads stored on the phone by the earlier login still list, although the server
        // cannot be reached.
        assertEquals(7, UserAgahisTest.shown(mine).size());
    }
}
