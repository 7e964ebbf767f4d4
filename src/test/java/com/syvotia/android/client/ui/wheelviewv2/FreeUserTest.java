/*
 * Runs a free account through the places where categories are gated: the feed's category overlay
 * and a topic's wheel. A gated category must open PremiumActivity instead of being applied, and
 * coming back must leave the filter and drill-down stack as they were. The test then filters to an
 * open category with no matches and checks that the wheel of that empty result still leads to a
 * feed. It borrows the wheel helpers from WheelTest and the account, start and touch helpers from
 * FilterTest.
 */
package com.syvotia.android.client.ui.wheelviewv2;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.ui.FilterTest;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.syvotia.android.client.ui.wheelviewv2.WheelTest.icon;
import static com.syvotia.android.client.ui.wheelviewv2.WheelTest.overview;
import static com.syvotia.android.client.ui.wheelviewv2.WheelTest.query;
import static com.syvotia.android.client.ui.wheelviewv2.WheelTest.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 9 and 15 for a free user: locked categories in the overlay and the wheel; the wheel of an empty result. */
@RunWith(RobolectricTestRunner.class)
public class FreeUserTest {

    @Test
    public void lockedCategoriesOpenThePremiumScreenAndAnEmptyResultStillOpensTheFeed() throws Exception {
        FilterTest.account("free");
        FilterTest.hintsSeen();
        PQFActivity act = FilterTest.start();

        // the feed's category overlay: a locked category opens the premium screen and stays unselected
        act.findViewById(R.id.main_menu_feed).performClick();
        TestApp.run(2000);
        FilterTest.overlay();
        assertFalse(FilterTest.tapCategory(Category.media)[0]);
        FilterTest.tapCategory(Category.media);
        boolean[] message = FilterTest.tapCategory(Category.message);
        assertTrue(message[0] && !message[1]);
        // Polls for up to 3000 ms until the premium screen is in front.
        assertTrue(TestApp.runUntil(3000, () -> TestApp.top() instanceof PremiumActivity));
        // Finishing it must bring back the same activity instance.
        TestApp.top().finish();
        assertTrue(TestApp.runUntil(3000, () -> TestApp.top() == act));
        FilterTest.overlay();
        // The gated taps added neither a drill-down entry nor a filter term.
        assertEquals(0, act.mDrillDownStack.size());
        assertTrue(PQFViewController.filterHandler.isEmpty());

        // the wheel of a topic: a gated category opens the premium screen too
        act.findViewById(R.id.main_menu_topics).performClick();
        TestApp.run(3000);
        // An 800 ms touch opens the topic's wheel and pushes one drill-down entry.
        FilterTest.touch(FilterTest.bubble("holiday"), 800);
        overview(act);
        // The gated event icon uses a different resource for free users.
        assertNotEquals(icon(Category.event).mResId, icon(Category.event).mResIdFree);
        icon(Category.event).performClick();
        assertTrue(TestApp.runUntil(3000, () -> TestApp.top() instanceof PremiumActivity));
        // The gated tap pushed nothing: only the wheel's entry is on the stack.
        assertEquals(1, act.mDrillDownStack.size());
        TestApp.top().finish();
        assertTrue(TestApp.runUntil(3000, () -> TestApp.top() == act));

        // music is open to everyone; holiday has none, so the feed is empty
        icon(Category.music).performClick();
        TestApp.run(3000);
        // The feed has no dents: holiday has no music.
        assertEquals(0, PQFViewController.mDentCount);
        // a long press on the filter bar: the wheel of the empty result, its centre not spinning
        act.findViewById(R.id.filter_complete_layout).performLongClick();
        TestApp.run(3000);
        assertEquals(PQFActivity.ViewControllerType.WHEEL, FilterTest.view());
        // Three entries: the wheel, the music feed, and this wheel of the empty result.
        assertEquals(3, act.mDrillDownStack.size());
        assertTrue(wheel().mWheelIcon.isClickable());
        // The empty count text marks the empty result, yet the centre can still be clicked.
        assertEquals("", wheel().mWheelIcon.mDentCount.getText().toString());
        wheel().mWheelIcon.performClick();
        TestApp.run(3000);
        assertEquals(PQFActivity.ViewControllerType.FEED, FilterTest.view());
        // A fourth entry: the feed of the empty result.
        assertEquals(4, act.mDrillDownStack.size());
        // The filter kept music and never took the gated event category.
        assertTrue(query().contains("music") && !query().contains("event"));
    }
}
