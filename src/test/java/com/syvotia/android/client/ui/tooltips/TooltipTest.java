/*
 * Checks the hint overlay's one-time rules. A hint appears only after enough usage time since the
 * first drill-down, each type shows once and records a stored flag, and a tap or Back hides it.
 * The test fakes elapsed time by moving PQFActivity.mFirstInteraction back instead of waiting, and
 * shadows WebView so the hint text gets a size under Robolectric. All steps run in order on one
 * activity, so each later check relies on the flags and drill-down stack left by the earlier ones.
 */
package com.syvotia.android.client.ui.tooltips;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.FilterTest;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 27: after the usage times, each hint shows once; a tap (or Back) hides it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TooltipTest.LaidOutWebView.class)
public class TooltipTest {

    /** The hint text is a WebView: as on a device, it takes the width offered and a line's height. */
    @Implements(WebView.class)
    public static class LaidOutWebView extends ShadowWebView {
        /**
         * The real WebView behind this shadow, needed to set its measured size.
         */
        @RealObject WebView web;

        /**
         * Replaces WebView's measuring. The width is whatever the width spec offers and the height
         * a fixed 60 px, so the hint layout gets a non-zero size.
         */
        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // setMeasuredDimension is protected on View, so it is reached by reflection on the
            // real object.
            ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)), ClassParameter.from(int.class, 60));
        }
    }

    static ToolTipContainerView hints(PQFActivity act) {
        return (ToolTipContainerView) act.findViewById(R.id.tooltip_container);
    }

    static boolean shownFully(ToolTipContainerView hints) {
        // A hint counts as fully shown only once its fade-in has brought alpha to exactly 1; a
        // null mToolTip means no hint view exists yet.
        return hints.mToolTip != null && hints.mToolTip.getAlpha() == 1;
    }

    /** Usage time passes: the first drill-down lies that much further back. */
    static void used(long millis) {
        // Moving the first-interaction time back makes the app see that much more usage without
        // the clock moving. Calls add up.
        PQFActivity.mFirstInteraction -= millis;
    }

    @Test
    public void eachHintShowsOnceAfterItsUsageTimeAndATapHidesIt() throws Exception {
        FilterTest.account("free");
        PQFActivity act = FilterTest.start();
        ToolTipContainerView hints = hints(act);

        // the first drill-down starts the usage time: no hint yet
        FilterTest.touch(FilterTest.bubble("holiday"), 0);
        assertEquals(View.GONE, hints.getVisibility());
        assertTrue(ZynappActivity.getToolTipSettingBoolean("shownFeedWithFilter"));

        // after 3 minutes the next view shows the long press hint
        used(200000);
        act.findViewById(R.id.main_menu_timeline).performClick();
        // 200 ms let the view switch finish and the hint start before its visibility is read.
        TestApp.run(200);
        assertEquals(View.VISIBLE, hints.getVisibility());
        assertEquals(ToolTipContainerView.Type.LONG_PRESS, hints.mType);
        assertTrue(ZynappActivity.getToolTipSettingBoolean("shownLongPressTooltip"));
        // a tap while it fades in does nothing
        hints.performClick();
        TestApp.run(100);
        // The state is still SHOWING 100 ms after the tap, so the tap during fade-in was ignored.
        assertEquals(ToolTipContainerView.State.SHOWING, hints.mState);
        // runUntil returns false if the condition still fails after 20000 ms, which fails the
        // assert.
        assertTrue(TestApp.runUntil(20000, () -> shownFully(hints)));
        hints.performClick();
        assertTrue(TestApp.runUntil(20000, () -> hints.getVisibility() == View.GONE));

        // the second feed with a filter shows the filter bar hint; Back hides it and stays
        act.findViewById(R.id.main_menu_feed).performClick();
        TestApp.run(200);
        assertEquals(ToolTipContainerView.Type.FILTER_BAR, hints.mType);
        assertTrue(TestApp.runUntil(20000, () -> shownFully(hints)));
        act.onBackPressed();
        assertTrue(TestApp.runUntil(20000, () -> hints.getVisibility() == View.GONE));
        // Back only closed the hint: the single drill-down entry is still on the stack.
        assertEquals(1, act.mDrillDownStack.size());

        // shown hints do not come again; after 4 minutes the timeline has its range button hint
        act.findViewById(R.id.main_menu_timeline).performClick();
        TestApp.run(500);
        // The range button hint's time has not come yet, so nothing shows and its flag stays
        // unset.
        assertEquals(View.GONE, hints.getVisibility());
        assertFalse(ZynappActivity.getToolTipSettingBoolean("shownRangeButtonTooltip"));
        // Together with the earlier 200000 ms this adds 260000 ms, past four minutes.
        used(60000);
        // The round trip through the feed brings the timeline to the front again, so its hint can
        // be offered.
        act.findViewById(R.id.main_menu_feed).performClick();
        TestApp.run(500);
        act.findViewById(R.id.main_menu_timeline).performClick();
        TestApp.run(200);
        assertEquals(View.VISIBLE, hints.getVisibility());
        assertEquals(ToolTipContainerView.Type.RANGE_BUTTON, hints.mType);

        // taken off the screen while it shows, the hint is no longer run every frame; put back
        // (the next main activity reuses the views), it goes on and a tap hides it
        assertTrue(TestApp.runUntil(20000, () -> shownFully(hints)));
        ViewGroup parent = (ViewGroup) hints.getParent();
        int at = parent.indexOfChild(hints);
        // Once detached, the hint must not be animated: the alpha set to 0.5 must survive 200 ms
        // of run time unchanged.
        parent.removeView(hints);
        hints.mToolTip.setAlpha(0.5f);
        TestApp.run(200);
        assertEquals(0.5f, hints.mToolTip.getAlpha(), 0);
        // Re-added at its old index, the hint goes on fading from 0.5 up to full.
        parent.addView(hints, at);
        assertTrue(TestApp.runUntil(20000, () -> shownFully(hints)));
        hints.performClick();
        assertTrue(TestApp.runUntil(20000, () -> hints.getVisibility() == View.GONE));
    }
}
