/*
 * Drives the timeline under Robolectric against a stub server. A signed-in account gets dents at
 * chosen times, the activity opens the timeline, and the test reads TimelineV3View.mDrawClusters,
 * the static cluster list the view fills while drawing. bubbles() and bubble() both read that
 * list, so every check after a tab switch or a tap needs the view to have drawn first. Each zoom
 * tab is checked against the bubbles it shows and the period path in the stub server's request
 * log. Taps then show that only a hit on a bubble drills down, into a feed filtered by category
 * and time range.
 */
package com.syvotia.android.client.ui.timeline;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.data.TimelineData;
import com.syvotia.android.client.ui.Browse;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.TreeSet;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /** period: category:count of each bubble of the last frame (others are shrinking away). */
    static String bubbles() {
        // A TreeSet sorts and removes duplicates, so the summary does not depend on draw order;
        // two clusters give e.g. "[MONTH media:2, MONTH message:2]".
        TreeSet<String> out = new TreeSet<>();
        long last = 0;
        // The first pass finds the newest frame's mTouch. Clusters with a lower value belong to
        // earlier frames and are shrinking away, so the second pass keeps only those equal to it.
        for (TimelineData.Block.Cluster c : TimelineV3View.mDrawClusters) last = Math.max(last, c.mTouch);
        for (TimelineData.Block.Cluster c : TimelineV3View.mDrawClusters)
            if (c.mTouch == last) out.add(c.getPeriod() + " " + c.mCategory + ":" + c.getCount(c.mGranularity));
        return out.toString();
    }

    static TimelineData.Block.Cluster bubble(String category) {
        for (TimelineData.Block.Cluster c : TimelineV3View.mDrawClusters)
            if (c.mCategory.name().equals(category)) return c;
        // The failure message carries the current summary, showing which categories were drawn
        // instead.
        throw new AssertionError(category + " not in " + bubbles());
    }

    /** Time clusters per zoom (years, months, days, hours); a tap drills down to that period and category. */
    @Test
    public void timelineZoomsAndDrillDown() throws Exception {
        stub.Account a = TestApp.signedIn("time@example.com", "premium");
        // today is now rounded down to a multiple of 86400 seconds; e.g. now = 1000000 gives 11 ×
        // 86400 = 950400.
        long now = System.currentTimeMillis() / 1000, today = now / 86400 * 86400;
        Browse.dent(a, "message", today + 60, "early");
        Browse.dent(a, "message", today + 120, "late");
        Browse.dent(a, "media", now - 86400 * 3, "photo 1");
        Browse.dent(a, "media", now - 86400 * 3 - 1, "photo 2");
        Browse.dent(a, "event", now - 86400 * 400, "party");
        Browse.dent(a, "place", today + 180, "a category this client does not know: no bubble");
        PQFActivity activity = Browse.start();
        Browse.menu(activity, R.id.main_menu_timeline);
        Browse.menu(activity, R.id.main_menu_timeline);   // again: back to now
        TimelineV3View view = Browse.shown(activity.getWindow().getDecorView(), TimelineV3View.class).get(0);

        // Days (the default), Years, Months, Hours: blocks of months, decades, years, days
        assertEquals("[MONTH media:2, MONTH message:2]", bubbles());
        // Tab t is checked against zooms[t] and periods[t]. The event 400 days back shows only in
        // the decade block.
        String[] zooms = {"[DECADE event:1, DECADE media:2, DECADE message:2]", "[YEAR media:2, YEAR message:2]",
                "[MONTH media:2, MONTH message:2]", "[DAY media:2]"};
        String[] periods = {"decade", "year", "month", "day"};
        for (int t = 0; t < 4; t++) {
            Browse.tab(activity, t);
            assertEquals(zooms[t], bubbles());
            // The log is URL-decoded so the raw JSON of the empty and-filter can be matched after
            // each zoom's period path.
            assertTrue(URLDecoder.decode(StubServer.log().toString(), "UTF-8")
                    .contains("/" + periods[t] + "/{\"operation\":\"and\",\"conjuncts\":[]}"));
        }
        // Tab 2 returns to month zoom, the default, so the taps below use the month bubbles.
        Browse.tab(activity, 2);

        // a tap far from every bubble does nothing
        float x = 2, y = view.getHeight() - 2;
        // The tap point must lie more than 80 px beyond every bubble's radius, so the tap really
        // misses. Cluster y is shifted by the top padding, as in the tap below.
        for (TimelineData.Block.Cluster c : TimelineV3View.mDrawClusters)
            assertTrue(Math.hypot(c.x - x, c.y - y + activity.mMainViewTopPadding) > c.r + 80);
        Browse.tap(view, x, y);
        assertTrue(PQFActivity.getCurrentViewController() instanceof TimelineV3ViewController);

        // a tap on the message bubble: the feed of the messages of that period
        TimelineData.Block.Cluster c = bubble("message");
        // Cluster coordinates sit below mMainViewTopPadding, so the padding is added to hit the
        // bubble in view coordinates.
        Browse.tap(view, c.x, c.y + activity.mMainViewTopPadding);
        // 1500 ms of frames let the drill-down transition finish before the controller is checked.
        Browse.frames(1500);
        assertTrue(PQFActivity.getCurrentViewController() instanceof FeedViewController);
        // Newest first: late (today + 120) before early (today + 60).
        assertEquals("[late, early]", Browse.feed().toString());
        String filter = com.syvotia.android.client.ui.PQFViewController.filterHandler.queryFilter().toString();
        assertTrue(filter, filter.contains("{\"operation\":\"inCategories\",\"categories\":[\"message\"]}"));
        // Pulls the time range out of the filter JSON; from and to are seconds.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"from\":(\\d+),\"to\":(\\d+)").matcher(filter);
        assertTrue(filter, m.find());
        long from = Long.parseLong(m.group(1)), to = Long.parseLong(m.group(2));
        // The range is inclusive, so to - from + 1 = 172800 is exactly two days. It must cover
        // both messages, at today + 60 and today + 120.
        assertTrue(filter, from <= today && to >= today + 120 && to - from + 1 == 2 * 86400);   // two days at this zoom
    }
}
