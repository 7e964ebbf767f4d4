/*
 * Opens the main screen's side drawer and finds its entries by title text, for tests that start
 * from the drawer. launchAndOpen() waits for the splash to end before opening the drawer, show()
 * uses it and then taps an entry and waits for the screen it starts, and item() searches the
 * drawer's menu_items children.
 */
package com.syvotia.android.client.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side drawer as its user works it (for the drawer jobs' tests). */
public final class Drawer {

    private Drawer() { }

    /** Starts the main screen and, once its splash is gone, opens the drawer. */
    public static PQFActivity launchAndOpen() {
        PQFActivity main = TestApp.launch();
        // Fails the test if the splash is still up after 10 s.
        assertTrue(TestApp.runUntil(10000, () -> !PQFActivity.mSplash));
        TestApp.run(1000);
        open(main);
        return main;
    }

    /** Starts the main screen and taps the drawer entry with the given title; returns the screen it opens. */
    public static <T extends Activity> T show(int titleId, Class<T> screen) {
        PQFActivity main = launchAndOpen();
        item(main, titleId).performClick();
        assertTrue(TestApp.runUntil(5000, () -> screen.isInstance(TestApp.top())));
        return screen.cast(TestApp.top());
    }

    /** Taps the drawer button; Robolectric draws no frames, so the slide is completed at once. */
    public static void open(PQFActivity main) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Opening without animation leaves the drawer fully open at once.
        PQFActivity.mDrawerLayout.openDrawer(Gravity.START, false);
        TestApp.run(1500);
    }

    /** The drawer entry with the given title, or null. */
    public static View item(PQFActivity main, int titleId) {
        ViewGroup items = main.findViewById(R.id.menu_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView title = items.getChildAt(i).findViewById(R.id.drawer_item_text);
            // Compared with the resolved string, so an entry matches only by its exact title text.
            if (title.getText().toString().equals(main.getString(titleId))) return items.getChildAt(i);
        }
        return null;
    }
}
