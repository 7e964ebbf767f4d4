/*
 * Launches the app against the stub server, optionally with an account already on the device, then
 * lets 15 seconds of looper time pass in 500 ms steps. It saves a numbered PNG of the activity in
 * front on every tenth step and whenever that activity changes, and prints the server log at the
 * end.
 */
package com.syvotia.android.client;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/**
 * The start: the stand-in server, then the launcher activity and each activity the app starts, as
 * Android would, with a PNG of each screen in target/screens/. Not part of the normal test run:
 * `mvn -q test -Dtest=Start` as a new user, add `-Dstart.account=true` for a user already signed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() {
        TestApp.server();
        if (Boolean.getBoolean("start.account")) TestApp.signedIn("demo@example.com", "free");
        Activity shown = TestApp.launch();
        int n = 0;
        // 30 steps of 500 ms each make 15 s; shots are taken on steps 0, 10 and 20, and whenever
        // top() is a different activity from the one last shot.
        for (int step = 0; step < 30; step++) {
            TestApp.run(500);
            if (step % 10 == 0 || TestApp.top() != shown) {
                shown = TestApp.top();
                // n orders the files by when they were taken, e.g. "0-PQFActivity", then
                // "1-ProviderSettingsActivity".
                TestApp.shot(shown, n++ + "-" + shown.getClass().getSimpleName());
            }
        }
        // The final shot reuses the current n without incrementing it, so its number follows the
        // last one taken in the loop.
        TestApp.shot(shown, n + "-" + shown.getClass().getSimpleName());
        System.out.println("Start: screens in target/screens/; server log: " + StubServer.log());
    }
}
