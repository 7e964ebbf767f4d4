/*
 * Drives the feed screen in Robolectric tests the way a user would. The constructor launches the
 * app, waits for the splash to end, taps Feed and waits for a known row. row finds a dent's row by
 * title: position searches the adapter and shown scrolls to that position. select, tap and tagged
 * then drive selection, send touches and check the server's dents.
 */
package com.syvotia.android.client;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed as its user reaches it: launched, Feed tapped, rows scrolled to and tapped. */
public final class FeedScreen {
    public final PQFActivity activity;
    /**
     * The current view controller right after the Feed tap; it is cast, so the click must switch
     * to the feed at once.
     */
    public final FeedViewController feed;

    /** Launches the app (account and dents already at the stand-in) and opens the feed until the row shows. */
    public FeedScreen(String lastTitle) {
        activity = TestApp.launch();
        // Waits up to 60 s of run time for the splash to end, then up to 30 s for the given row.
        assertTrue(TestApp.runUntil(60000, () -> !PQFActivity.mSplash));
        activity.findViewById(R.id.main_menu_feed).performClick();
        feed = (FeedViewController) PQFActivity.getCurrentViewController();
        assertTrue(TestApp.runUntil(30000, () -> row(lastTitle) != null));
    }

    public static JSONObject dent(String category, String contentType, long age, String title) throws Exception {
        // Dates are in seconds, so an age of 3600 makes a dent one hour old.
        return new JSONObject().put("category", category).put("contentType", contentType)
                .put("date", System.currentTimeMillis() / 1000 - age).put("title", title);
    }

    /** The row of the dent with this title, scrolled into view; null while it is not in the list. */
    public View row(String title) {
        // A one-element array, so the lambda can record the row it found.
        View[] found = new View[1];
        // Stops early when the title leaves the adapter, in which case the result is null.
        TestApp.runUntil(3000, () -> (found[0] = shown(title)) != null || position(title) < 0);
        return found[0];
    }

    /**
     * Linear search over the adapter's DentEntry items; returns -1 when no title matches.
     */
    int position(String title) {
        for (int i = 0; i < feed.mAdapter.getItemCount(); i++) {
            Object item = feed.mAdapter.getItem(i);
            if (item instanceof DentEntry && title.equals(((DentEntry) item).getTitle())) return i;
        }
        return -1;
    }

    View shown(String title) {
        int i = position(title);
        if (i < 0) return null;
        feed.mRecyclerView.scrollToPosition(i);
        // The holder stays null until a layout pass follows the scroll, which is why row keeps
        // retrying.
        RecyclerView.ViewHolder holder = feed.mRecyclerView.findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    /** Selection mode from the toolbar, then a tap on each row. */
    public void select(String... titles) {
        shadowOf(activity).clickMenuItem(R.id.selection_mode);
        // Lets the selection-mode switch finish before the rows are clicked.
        TestApp.run(200);
        for (String title : titles) row(title).performClick();
    }

    /** A finger tap on the target, dispatched to the view that handles its touches. */
    public static void tap(View parent, View target) {
        Rect p = new Rect(), r = new Rect();
        parent.getGlobalVisibleRect(p);
        target.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        // Coordinates are relative to the parent. A target centred at (50, 300) in a parent whose
        // top left is at (0, 100) is tapped at (50, 200).
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX() - p.left, r.centerY() - p.top, 0));
        // The up event comes 50 ms after the down, at the same point, so it reads as a tap rather
        // than a long press.
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX() - p.left, r.centerY() - p.top, 0));
    }

    /** Whether the stand-in holds the dent with this title with a token of this value. */
    public static boolean tagged(stub.Account account, String title, String value) {
        // Reads the account's dents while holding the StubServer class lock.
        synchronized (StubServer.class) {
            for (JSONObject d : account.dents()) {
                if (!title.equals(d.optString("title"))) continue;
                JSONArray tokens = d.optJSONArray("searchTokens");
                for (int i = 0; i < tokens.length(); i++)
                    if (value.equals(tokens.optJSONObject(i).optString("value"))) return true;
            }
        }
        return false;
    }
}
