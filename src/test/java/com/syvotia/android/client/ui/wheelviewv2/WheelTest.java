/*
 * Helpers and a test for the wheel that a long press on a topic bubble opens. The helpers reach
 * WheelViewV2 through the WHEEL view controller and read its centre, category and action icons;
 * FreeUserTest reuses them. The test checks the counts and actions shown for the "work" topic. It
 * then checks that a category icon and the centre each open a feed filtered by the topic's filter,
 * with and without that category, and how each step changes the drill-down stack.
 */
package com.syvotia.android.client.ui.wheelviewv2;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.FilterTest;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 15: a long press opens the wheel of the item's filter; a category or the centre shows its feed. */
@RunWith(RobolectricTestRunner.class)
public class WheelTest {

    /**
     * The WheelViewV2 held by the activity's WHEEL view controller.
     */
    public static WheelViewV2 wheel() {
        return ((WheelViewController) PQFActivity.getViewController(PQFActivity.ViewControllerType.WHEEL)).mWheelView;
    }

    static WheelViewV2.CategoryIcon icon(Category category) {
        // Null when the wheel has no icon for that category.
        for (WheelViewV2.CategoryIcon icon : wheel().mCategoryIcons) if (icon.mCategory == category) return icon;
        return null;
    }

    /** The visibility of the wheel's action of that icon. */
    public static int action(int drawable) {
        // Each action icon is tagged with its drawable id. -1 means no icon carries that tag, and
        // no View visibility constant has that value.
        for (WheelViewV2.ActionIcon icon : wheel().mActionIcons) if ((Integer) icon.getTag() == drawable) return icon.getVisibility();
        return -1;
    }

    /** The colour of the wheel's centre. */
    public static int centreColour() {
        return wheel().mWheelIcon.mColor;
    }

    /** The wheel is in front; the user picks its Overview tab. */
    static void overview(PQFActivity act) {
        // Makes sure the long press really brought up the wheel before a tab is picked.
        assertEquals(PQFActivity.ViewControllerType.WHEEL, FilterTest.view());
        ((TabLayout) act.findViewById(R.id.submenu_tabs)).getTabAt(1).select();
        // 1000 ms let the tab change settle into the OVERVIEW state.
        TestApp.run(1000);
        assertEquals(WheelViewV2.State.OVERVIEW, wheel().mState);
    }

    static String query() {
        return PQFViewController.filterHandler.queryFilter().toString();
    }

    @Test
    public void longPressOnATopicShowsItsCountsAndActionsAndTapsOpenTheFeed() throws Exception {
        FilterTest.account("premium");
        FilterTest.hintsSeen();
        PQFActivity act = FilterTest.start();
        View work = FilterTest.bubble("work");
        // An 800 ms hold is a long press, unlike the 0 ms touch that drills down.
        FilterTest.touch(work, 800);
        overview(act);
        // The wheel keeps the pressed bubble itself as its content, and its centre takes that
        // content's colour.
        assertSame(work, PQFViewController.mWheelViewContent);
        assertEquals(((WheelViewV2.Content) work).getContentColor(), wheel().mWheelIcon.mColor);
        assertEquals(1, act.mDrillDownStack.size());
        assertEquals("work", wheel().mFilterDescription.getText().toString());
        // The centre shows the topic's total and the icons its split: 1 message + 1 media = 2, and
        // 0 events.
        assertEquals("2", wheel().mWheelIcon.mDentCount.getText().toString());
        assertEquals("1", icon(Category.message).mDentCount.getText().toString());
        assertEquals("1", icon(Category.media).mDentCount.getText().toString());
        assertEquals("0", icon(Category.event).mDentCount.getText().toString());
        // the actions that fit: images to view and send, no music to play, no number to call
        assertEquals(View.VISIBLE, action(R.drawable.wheel_view_action_plus_button));
        assertEquals(View.VISIBLE, action(R.drawable.wheel_view_action_view_button));
        assertEquals(View.GONE, action(R.drawable.wheel_view_action_play_button));
        assertEquals(View.GONE, action(R.drawable.wheel_view_action_call));

        // a category: the feed of the item's filter and that category
        icon(Category.media).performClick();
        TestApp.run(3000);
        assertEquals(PQFActivity.ViewControllerType.FEED, FilterTest.view());
        // The category tap pushes a second entry on top of the wheel's.
        assertEquals(2, act.mDrillDownStack.size());
        // The filter holds both the topic's "work" term and the media category, leaving one dent.
        assertTrue(query().contains("\"work\"") && query().contains("media"));
        assertEquals(1, PQFViewController.mDentCount);

        // back to the wheel, then the centre: the feed of the item's filter
        act.onBackPressed();
        TestApp.run(3000);
        // Back pops the feed and returns to the wheel.
        assertEquals(PQFActivity.ViewControllerType.WHEEL, FilterTest.view());
        wheel().mWheelIcon.performClick();
        TestApp.run(3000);
        assertEquals(PQFActivity.ViewControllerType.FEED, FilterTest.view());
        // The stack is at 2 again: the centre's feed takes the place the category feed had.
        assertEquals(2, act.mDrillDownStack.size());
        // Without the category, the filter matches both dents.
        assertTrue(query().contains("\"work\"") && !query().contains("media"));
        assertEquals(2, PQFViewController.mDentCount);
    }
}
