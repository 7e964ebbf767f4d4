/*
 * Seeds three message dents of two provider types and different ages, then opens the drawer. It
 * checks that the premium plan hides the storage panel, the badge and the storage-full dialog. It
 * then opens statistics and lays the window out at 1080 by 1920, so the list's rows exist. Rows
 * are found by provider name rather than by position.
 */
package com.syvotia.android.client.ui.statistics;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Drawer;
import com.syvotia.android.client.ui.PQFActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes the icons as Android does
public class StatisticsTest {

    static JSONObject dent(int providerType, long ageSeconds) throws Exception {
        // The age is subtracted from the current epoch second, so 60 is a minute old and 30 *
        // 86400 is thirty days old.
        return new JSONObject().put("category", "message").put("contentType", "text/plain")
                .put("providerType", providerType).put("date", System.currentTimeMillis() / 1000 - ageSeconds);
    }

    /** Statistics from the drawer: one row per provider with its name, counts and icon; the storage bar. */
    @Test
    public void statisticsListEachProviderWithItsIcon() throws Exception {
        stub.Account a = TestApp.signedIn("stats@example.com", "premium");
        // The only dent given content: 1536 bytes, and 1536 / 1024 = 1.5, which matches the 1.5 KB
        // used checked at the end.
        a.addDent(dent(3, 60), new byte[1536]);
        a.addDent(dent(3, 3 * 86400));
        a.addDent(dent(5, 30 * 86400));
        PQFActivity main = Drawer.launchAndOpen();
        // premium has no storage limit: no free plan's storage panel or badge, no "storage full" dialog on the feed
        assertTrue(TestApp.runUntil(10000, () -> main.mStorage != null));
        assertEquals(View.GONE, main.findViewById(R.id.storage_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.drawer_storage_badge).getVisibility());
        PQFActivity.mDrawerLayout.closeDrawer(Gravity.START, false);
        main.findViewById(R.id.main_menu_feed).performClick();
        TestApp.run(1500);
        // No shown dialog may hold ok_click, the button the storage-full dialog is recognised by
        // here.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertNull(d.findViewById(R.id.ok_click));
        Drawer.open(main);
        Drawer.item(main, R.string.drawer_statistics).performClick();
        assertTrue(TestApp.runUntil(5000, () -> TestApp.top() instanceof StatisticsActivity));
        StatisticsActivity s = (StatisticsActivity) TestApp.top();
        TestApp.run(3000);
        RecyclerView list = s.findViewById(R.id.statistics_list);
        // Two rows, one per provider type seeded (3 and 5).
        assertTrue(TestApp.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2));
        View root = s.getWindow().getDecorView();
        // Measuring and laying out the decor view gives the list real size, so getChildCount below
        // sees its rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        assertEquals(2, list.getChildCount());
        View sms = null, contacts = null;
        for (int i = 0; i < 2; i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.provider_name)).getText().toString();
            if (name.equals("Messages")) sms = list.getChildAt(i);
            if (name.equals("Contacts")) contacts = list.getChildAt(i);
        }
        // Messages counts 1, 2, 2 and Contacts 0 then 1. This fits one provider having dents a
        // minute and three days old and the other one dent thirty days old, if the totals cover
        // ever longer periods.
        assertEquals("1 items", ((TextView) sms.findViewById(R.id.total1b)).getText().toString());
        assertEquals("2 items", ((TextView) sms.findViewById(R.id.total2b)).getText().toString());
        assertEquals("2 items", ((TextView) sms.findViewById(R.id.total3b)).getText().toString());
        assertEquals("0 items", ((TextView) contacts.findViewById(R.id.total2b)).getText().toString());
        assertEquals("1 items", ((TextView) contacts.findViewById(R.id.total3b)).getText().toString());
        // The icon is set as the view's background, not as an image source.
        assertTrue(sms.findViewById(R.id.provider_image).getBackground() instanceof BitmapDrawable);
        // premium: no limit, the bar shows what is used
        assertEquals(View.VISIBLE, s.findViewById(R.id.storage).getVisibility());
        assertEquals("1.5\u00a0KB used", ((TextView) s.findViewById(R.id.storage_used)).getText().toString());
    }
}
