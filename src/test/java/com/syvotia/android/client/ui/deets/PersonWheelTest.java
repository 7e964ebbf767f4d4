/*
 * Checks that a long press on a person opens the wheel, and that the wheel offers call and SMS
 * only when that person has a phone number. The test seeds one person with a number and one
 * without, then opens the alphabetic people list and long-presses each in turn. item finds a row
 * by its shown name, and longPress sends that row a down and an up touch. The back press between
 * the two long presses returns to the people screen, so the second press starts from the list
 * again.
 */
package com.syvotia.android.client.ui.deets;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Browse;
import com.syvotia.android.client.ui.FilterTest;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.wheelviewv2.WheelTest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Job 15: a long press on a person opens the wheel with call and SMS when the person has a number. */
@RunWith(RobolectricTestRunner.class)
public class PersonWheelTest {

    /**
     * Returns the first shown item whose display name equals name; a name that is not shown fails
     * the test with that name as the message.
     */
    static DeetView.ItemView item(DeetView view, String name) {
        for (DeetView.ItemView v : Browse.shown(view, DeetView.ItemView.class))
            if (name.equals(v.mDisplayName.getText().toString())) return v;
        throw new AssertionError(name);
    }

    static void longPress(DeetView view, DeetView.ItemView item) {
        Rect r = new Rect();
        item.getHitRect(r);
        // Both events share this down time t, so the view treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        // The 800 ms between down and up let the press count as long before the finger lifts.
        TestApp.run(800);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        Browse.frames(2000);
    }

    @Test
    public void aPersonsWheelOffersCallAndSmsOnlyWithANumber() throws Exception {
        stub.Account a = TestApp.signedIn("wheel@example.com", "premium");
        FilterTest.hintsSeen();
        long now = System.currentTimeMillis() / 1000;
        // Seeds two SMS dents for Anna, one second apart, both carrying her number in phones.
        for (int i = 0; i < 2; i++) {
            Browse.dent(a, "message", now - 100 - i, "sms " + i, Browse.token("person", "Anna Berg").put("phones", new JSONArray().put("+15551234567")));
        }
        // Carl's token has no phones, so his wheel must hide call and SMS.
        Browse.dent(a, "message", now - 300, "note", Browse.token("person", "Carl Dahl"));
        PQFActivity activity = Browse.start();
        Browse.menu(activity, R.id.main_menu_people);
        // Tab 2 is the alphabetic order, the view that the next line reads from mViews.
        Browse.tab(activity, 2);
        DeetView all = ((PeopleViewController) PQFActivity.getCurrentViewController()).mViews.get("alphabetic");

        DeetView.ItemView anna = item(all, "Anna Berg");
        longPress(all, anna);
        assertEquals(PQFActivity.ViewControllerType.WHEEL, FilterTest.view());
        assertSame(anna, PQFViewController.mWheelViewContent);
        // The wheel's centre takes the colour of the pressed item.
        assertEquals(anna.getContentColor(), WheelTest.centreColour());
        assertEquals(View.VISIBLE, WheelTest.action(R.drawable.wheel_view_action_call));
        assertEquals(View.VISIBLE, WheelTest.action(R.drawable.wheel_view_action_sms));

        activity.onBackPressed();
        Browse.frames(2000);
        assertEquals(PQFActivity.ViewControllerType.PEOPLE, FilterTest.view());
        longPress(all, item(all, "Carl Dahl"));
        assertEquals(PQFActivity.ViewControllerType.WHEEL, FilterTest.view());
        assertEquals(View.GONE, WheelTest.action(R.drawable.wheel_view_action_call));
        assertEquals(View.GONE, WheelTest.action(R.drawable.wheel_view_action_sms));
    }
}
