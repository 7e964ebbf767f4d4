/*
 * Drives the browsing screens in tests by advancing the scheduler, drawing frames, tapping and
 * reading views, and builds dents in a stub account. Most actions end in frames(), which moves
 * time in 500 ms steps and after each step draws the top window into one shared bitmap, so work
 * that happens only during drawing still runs. ordered() and shown() walk the view tree for
 * visible views of a type, and feed() reads the titles from the current feed's adapter.
 * answeredLast() reorders server replies by invalidating the session and holding back the watchdog
 * tick until its second action has run.
 */
package com.syvotia.android.client.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.data.Presley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Test helpers for the browsing screens: the user's taps, and the frames that the display would draw. */
public final class Browse {

    private Browse() { }

    /** A search token of a dent. */
    public static JSONObject token(String name, String value) throws Exception {
        // Every token made here has category 1 and a displayValue equal to its value.
        return new JSONObject().put("name", name).put("value", value).put("displayValue", value).put("category", 1);
    }

    /** A dent of the category at the given time (seconds) with the given tokens. */
    public static JSONObject dent(stub.Account a, String category, long date, String title, JSONObject... tokens) throws Exception {
        JSONArray t = new JSONArray();
        for (JSONObject o : tokens) t.put(o);
        // Every dent is text/plain; only its category, title, date and tokens vary.
        return a.addDent(new JSONObject().put("category", category).put("contentType", "text/plain")
                .put("title", title).put("date", date).put("searchTokens", t));
    }

    /** Signs in, launches and waits for the main screen. */
    public static PQFActivity start() {
        PQFActivity activity = TestApp.launch();
        // Waits up to 15 s for the splash flag to clear.
        TestApp.runUntil(15000, () -> !PQFActivity.mSplash);
        return activity;
    }

    /**
     * Created once, sized from the first window drawn; later windows draw into this same bitmap
     * whatever their size.
     */
    private static Canvas sCanvas;

    /** Lets time pass, drawing a frame of the window every 500 ms as the display does. */
    public static void frames(long millis) {
        // Time moves in whole 500 ms steps, so a request for 1200 ms runs three steps, 1500 ms in
        // all.
        for (long t = 0; t < millis; t += 500) {
            TestApp.run(500);
            View root = TestApp.top().getWindow().getDecorView();
            // A window that is not laid out yet has zero size and is skipped, since a bitmap
            // cannot have zero size.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (sCanvas == null) sCanvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
                root.draw(sCanvas);
            }
        }
    }

    /** Taps the main menu item and lets the screen load. */
    public static void menu(Activity activity, int id) {
        activity.findViewById(id).performClick();
        frames(2000);
    }

    /** Taps tab i of the submenu. */
    public static void tab(Activity activity, int i) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.submenu_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        frames(1500);
    }

    /** The shown views of the type under root, in reading order (top to bottom, left to right). */
    public static <T extends View> List<T> ordered(View root, Class<T> type) {
        List<T> out = shown(root, type);
        java.util.Collections.sort(out, new java.util.Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                // Compares tops including translation first, then lefts, so an animated view sorts
                // where it is drawn and views on one row go left to right.
                int c = Float.compare(a.getTop() + a.getTranslationY(), b.getTop() + b.getTranslationY());
                return c != 0 ? c : Float.compare(a.getLeft() + a.getTranslationX(), b.getLeft() + b.getTranslationX());
            }
        });
        return out;
    }

    /** The titles of the dents that the feed shows. */
    public static List<String> feed() {
        com.syvotia.android.client.ui.feed.FeedAdapter adapter =
                ((com.syvotia.android.client.ui.feed.FeedViewController) PQFActivity.getCurrentViewController()).mAdapter;
        List<String> out = new ArrayList<>();
        // Only dent entries are counted; the second check leaves out date headers.
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i) instanceof com.syvotia.android.client.ui.feed.DentEntry
                    && !(adapter.getItem(i) instanceof com.syvotia.android.client.ui.feed.DateHeaderEntry))
                out.add(((com.syvotia.android.client.ui.feed.DentEntry) adapter.getItem(i)).getTitle());
        return out;
    }

    /** Every shown view of the type under root. */
    public static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so its children are not searched.
        if (root.getVisibility() != View.VISIBLE) return out;
        // Depth-first, with each parent listed before its children.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(shown(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /**
     * Runs action and then later, so that the requests the action sends are answered after those
     * that later sends: a new sign-in is made due, so those requests wait in Presley for it; the
     * watchdog, whose tick would send them once signed in, is held until later has run (meanwhile
     * this signs in, as the watchdog would).
     */
    public static void answeredLast(Runnable action, Runnable later) throws Exception {
        Handler watchdog = ZynappActivity.getHandler();
        // Removing the pending tick stops the watchdog from sending the held requests before later
        // has run.
        watchdog.removeCallbacks(ZynappActivity.mWatchdogRunnable);
        String session = Presley.getSessionToken();
        // Invalidating the current session makes the requests that action sends wait for a new
        // sign-in.
        Presley.sessionIsInvalid(session);
        action.run();
        // Pumps events until the session token changes, so the sign-in happens here; the test
        // fails if that takes more than 10 s.
        assertTrue(TestApp.runUntil(10000, () -> {
            if (!Presley.getSessionToken().equals(session)) return true;
            Presley.handleEvents();
            return false;
        }));
        later.run();
        // Reposting the tick resumes the watchdog, which then sends the requests held since
        // action.
        watchdog.post(ZynappActivity.mWatchdogRunnable);
    }

    /** A finger tap on the child, delivered to its parent as the touch screen does. */
    public static void tap(View parent, View child) {
        Rect r = new Rect();
        // getHitRect gives the child's bounds in its parent's coordinates, which is what
        // dispatching to the parent needs.
        child.getHitRect(r);
        tap(parent, r.exactCenterX(), r.exactCenterY());
    }

    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, well inside the long-press timeout, so the
        // pair reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(1000);
    }
}
