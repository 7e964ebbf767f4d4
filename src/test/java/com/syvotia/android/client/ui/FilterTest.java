/*
 * Checks drilling into the dents through topic bubbles, the category overlay and the timeline's
 * explicit filter, and how back and home undo those levels. account() puts four dents into a stub
 * account, hintsSeen() marks every tooltip as already shown, and start() launches and waits until
 * the topics screen shows a bubble. The helpers tap views, advance the scheduler, and read the
 * main activity's static controller, drill-down stack, filter bar rows and dent counts. The test's
 * steps build on each other: each level adds one entry to the stack and narrows the counts that
 * the next step checks.
 */
package com.syvotia.android.client.ui;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the category overlay, drill-downs from a view, the explicit filter button, back and home. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /** Four dents, two tagged holiday and two work, one of each a message and an image; three have a place. */
    public static stub.Account account(String tier) throws Exception {
        stub.Account a = TestApp.signedIn(tier + "@example.com", tier);
        // Dates step back from now by 40 days each, e.g. i = 3 is 3 * 86400 * 40 = 10368000 s
        // earlier.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 4; i++) {
            // Even i are holiday and odd i work, while i < 2 are messages and the rest media, so
            // each tag has one dent of each category.
            String tag = i % 2 == 0 ? "holiday" : "work";
            JSONObject d = new JSONObject().put("category", i < 2 ? "message" : "media").put("contentType", "text/plain")
                    .put("title", "note " + i).put("date", now - i * 86400 * 40)
                    .put("searchTokens", new JSONArray().put(new JSONObject().put("name", "tag").put("value", tag).put("displayValue", tag).put("category", 1)));
            if (i < 3) {
                // Only the first three dents get a place, at latitudes 59.30, 59.31 and 59.32; the
                // holiday ones sit at 59.30 and 59.32.
                d.put("location", new JSONObject().put("latitude", 59.30 + i * 0.01).put("longitude", 18.0).put("displayName", "Stockholm"));
            }
            a.addDent(d);
        }
        return a;
    }

    /** Every hint already seen, as an earlier run leaves the preferences. */
    public static void hintsSeen() {
        // apply() updates the in-memory preferences at once, so a launch straight after already
        // sees every hint as shown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("tooltipprogress",
                "{\"shownLongPressTooltip\":true,\"shownRangeButtonTooltip\":true,\"shownCategoryFilterTooltip\":true,"
                        + "\"shownTimelineTooltip\":true,\"shownFilterBarTooltip\":true,\"shownFilterBarTooltip2\":true}").apply();
    }

    public static PQFActivity start() {
        PQFActivity act = TestApp.launch();
        // Waits for the splash to end and the work bubble to exist, then gives the screen 3 s
        // more.
        assertTrue(TestApp.runUntil(15000, () -> !PQFActivity.mSplash && bubble("work") != null));
        TestApp.run(3000);
        return act;
    }

    static void all(View v, List<View> out) {
        out.add(v);
        // Collects the view and every descendant depth-first, visible or not.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
    }

    /** The topic bubble of that name on the Topics screen, or null. */
    public static View bubble(String name) {
        if (PQFActivity.getCurrentViewController() == null) return null;
        List<View> views = new ArrayList<>();
        all(PQFActivity.getCurrentViewController().getRootView(), views);
        for (View v : views) {
            // Matched by simple class name, then cast to WheelViewV2.Content to read its label.
            if (v.getClass().getSimpleName().equals("TopicBubbleView") && name.equals(((WheelViewV2.Content) v).getContentDisplayValue())) return v;
        }
        return null;
    }

    /** A finger on the bubble, held for hold ms (a long press when long enough), then lifted. */
    public static void touch(View bubble, long hold) {
        ViewGroup container = (ViewGroup) bubble.getParent();
        Rect r = new Rect();
        bubble.getHitRect(r);
        long t = SystemClock.uptimeMillis();
        // The events go to the container at the bubble's centre; a hold of 0 gives a plain tap,
        // while a long enough hold lets the long press fire before the up.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        TestApp.run(hold);
        container.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        TestApp.run(3000);
    }

    /** The texts of the filter bar's rows. */
    public static List<String> bar(PQFActivity act) {
        ViewGroup rows = (ViewGroup) act.findViewById(R.id.expanded_filter_linear_layout);
        List<String> texts = new ArrayList<>();
        // Rows are read in child order, and each must hold a filter_text TextView.
        for (int i = 0; i < rows.getChildCount(); i++) texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.filter_text)).getText().toString());
        return texts;
    }

    static CategoryFilterView.CategoryButton button(ZynappStyle.Category category) {
        for (CategoryFilterView.CategoryButton b : PQFActivity.mCategoryFilterView.mCategoryButtons) if (b.mCategory == category) return b;
        return null;
    }

    /** A tap on the category overlay's main button (pops the categories out or in). */
    public static void overlay() {
        PQFActivity.mCategoryFilterView.mMainButton.performClick();
        TestApp.run(1000);
    }

    /** A tap on a category of the popped-out overlay; whether it is locked and whether it is now selected. */
    public static boolean[] tapCategory(ZynappStyle.Category category) {
        CategoryFilterView.CategoryButton b = button(category);
        b.performClick();
        // Both flags are read right after the click, before any time runs.
        return new boolean[] { b.mOnlyAvailableOnPremium, b.isSelected() };
    }

    /** The kind of view in front. */
    public static PQFActivity.ViewControllerType view() {
        return PQFActivity.getCurrentViewController().getType();
    }

    static String query() {
        // The filter's query as text, searched for terms such as inPeriod.
        return PQFViewController.filterHandler.queryFilter().toString();
    }

    @Test
    public void drillDownsNarrowTheFilterAndBackAndHomeRestoreIt() throws Exception {
        account("premium");
        hintsSeen();
        PQFActivity act = start();
        // All four dents are counted before any filter.
        assertEquals(4, PQFViewController.mDentCount);

        // a tap on the holiday topic: the feed of that tag, with its counts, area and time from the stand-in
        touch(bubble("holiday"), 0);
        assertEquals(PQFActivity.ViewControllerType.FEED, PQFActivity.getCurrentViewController().getType());
        // The bubble tap adds one level to the drill-down stack.
        assertEquals(1, act.mDrillDownStack.size());
        assertEquals(List.of("holiday"), bar(act));
        assertEquals(2, PQFViewController.mDentCount);
        // The holiday dents are i = 0 (a message) and i = 2 (media), so one of each and no events.
        assertEquals(1, PQFViewController.mDentCountPerCategory[ZynappStyle.Category.message.ordinal()]);
        assertEquals(1, PQFViewController.mDentCountPerCategory[ZynappStyle.Category.media.ordinal()]);
        assertEquals(0, PQFViewController.mDentCountPerCategory[ZynappStyle.Category.event.ordinal()]);
        // The area spans the two holiday places, from 59.30 to 59.32.
        assertEquals(59.30, PQFViewController.mArea.southwest.latitude, 1e-9);
        assertEquals(59.32, PQFViewController.mArea.northeast.latitude, 1e-9);
        assertTrue(PQFViewController.isAreaValid() && PQFViewController.isTimeValid());

        // the category overlay: opened and closed without a change adds no level
        CategoryFilterView overlay = PQFActivity.mCategoryFilterView;
        overlay.mMainButton.performClick();
        TestApp.run(500);
        overlay.mMainButton.performClick();
        TestApp.run(1000);
        assertEquals(1, act.mDrillDownStack.size());
        // images only: a new level whose feed holds the holiday image
        overlay.mMainButton.performClick();
        TestApp.run(500);
        assertEquals(6, overlay.mCategoryButtons.size());
        // left open until its frames stop, then for a while (frames take the wall clock): on a tap
        // the others shrink to 0.8 of their size, and the first frame runs one frame's spring
        // steps, not one per millisecond of the while, so they are not there at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Thread.sleep(2000);
        // Fetched before the media tap, so its scale can be read right after that tap.
        CategoryFilterView.CategoryButton music = button(ZynappStyle.Category.music);
        button(ZynappStyle.Category.media).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Only 20 ms after the tap, music's scale is still more than 0.01 away from 0.8 times its
        // default.
        assertTrue(Math.abs(music.getScaleX() - music.getDefaultScale() * 0.8f) > 0.01f);
        // Closing the overlay with media selected adds the second level.
        overlay.mMainButton.performClick();
        TestApp.run(3000);
        assertEquals(2, act.mDrillDownStack.size());
        assertEquals(List.of("holiday", "Images"), bar(act));
        assertEquals(1, PQFViewController.mDentCount);
        // Only the holiday media dent, i = 2, is left, so the area collapses to its latitude of
        // 59.32.
        assertEquals(59.32, PQFViewController.mArea.southwest.latitude, 1e-9);

        // the timeline's explicit filter button adds the visible time span
        act.findViewById(R.id.main_menu_timeline).performClick();
        TestApp.run(2000);
        // The explicit filter button is visible on the timeline.
        assertEquals(View.VISIBLE, act.mExplicitFilterButton.getVisibility());
        act.mExplicitFilterButton.performClick();
        TestApp.run(3000);
        assertEquals(PQFActivity.ViewControllerType.FEED, PQFActivity.getCurrentViewController().getType());
        // The time span is the third level, and the bar's second row shows it as text containing "
        // to ".
        assertEquals(3, act.mDrillDownStack.size());
        assertTrue(query().contains("inPeriod"));
        assertEquals(3, bar(act).size());
        assertTrue(bar(act).get(1).contains(" to "));

        // back pops one level and restores the filter before it
        act.onBackPressed();
        TestApp.run(3000);
        assertEquals(2, act.mDrillDownStack.size());
        // Back returns to the timeline, where the span was added, not to the feed.
        assertEquals(PQFActivity.ViewControllerType.TIMELINE, PQFActivity.getCurrentViewController().getType());
        assertFalse(query().contains("inPeriod"));
        assertEquals(List.of("holiday", "Images"), bar(act));
        assertEquals(1, PQFViewController.mDentCount);

        // home returns to the top with no filter
        act.mHomeButton.performClick();
        TestApp.run(3000);
        assertEquals(0, act.mDrillDownStack.size());
        assertEquals(PQFActivity.ViewControllerType.TOPICS, PQFActivity.getCurrentViewController().getType());
        assertTrue(PQFViewController.filterHandler.isEmpty());
        assertEquals(List.of(), bar(act));
        // With no filter, all four dents are counted again.
        assertEquals(4, PQFViewController.mDentCount);
    }
}
