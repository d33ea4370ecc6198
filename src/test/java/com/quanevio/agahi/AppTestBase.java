package com.quanevio.agahi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs each test with the server stand-in on loopback; AsyncTasks run in order on the test's thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start("server-data.json");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Lets the main looper run what is posted to it, such as AsyncTasks' onPostExecute. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the sliding menu's entry with this id and returns the screen it starts. */
    static Intent tapMenu(MainActivity main, long id) {
        GridView menu = (GridView) main.findViewById(R.id.menulist);
        int p = 0;
        while (menu.getAdapter().getItemId(p) != id) p++;
        menu.performItemClick(menu.getAdapter().getView(p, null, menu), p, id);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps a button of the dialog shown last. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static LoginActivity logIn(LoginActivity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        return login;
    }

    /** The asker has just started LoginActivity for a result: log in there and hand its result back. */
    static void logInFor(Activity asker, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(asker).getNextStartedActivityForResult().intent).setup().get();
        handBack(asker, logIn(login, email, password));
    }

    /** Gives the asker the result the screen it started has finished with. */
    static void handBack(Activity asker, Activity done) {
        shadowOf(asker).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }
}
