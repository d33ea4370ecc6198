package com.quanevio.agahi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
