/*
 * Checks the drawer's storage panel against the /storage figures for an account holding two
 * 1024-byte dents. It then lowers the free limit below that usage and checks the limit text, the
 * badge, and the premium dialog that leads to PremiumActivity. The second test builds Storage
 * directly from JSON to pin down its arithmetic and formatting.
 */
package com.syvotia.android.client.premium;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Reads the text of a view in main; throws ClassCastException if the id is not a TextView.
     */
    static String text(PQFActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The drawer's storage panel shows used and limit from /storage; at the limit the dialog offers premium. */
    @Test
    public void drawerPanelAndTheDialogAtTheLimit() throws Exception {
        stub.Account a = TestApp.signedIn("full@example.com", "free");
        // Two 1024-byte dents make 2048 bytes used, shown as "2 KB" with a non-breaking space.
        a.addDent(new JSONObject().put("category", "message").put("contentType", "text/plain").put("date", 1500000000L), new byte[1024]);
        a.addDent(new JSONObject().put("category", "message").put("contentType", "text/plain"), new byte[1024]);
        PQFActivity main = Drawer.launchAndOpen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.storage_container).getVisibility());
        assertEquals("2\u00a0KB", text(main, R.id.storage_used));
        // With the default limit, the advice text gives 512 MB.
        assertEquals("On the free plan, only 512\u00a0MB of your personal data is stored.", text(main, R.id.storage_advise));
        assertEquals(View.GONE, main.findViewById(R.id.drawer_storage_badge).getVisibility());

        // the stand-in's limit drops below what is stored: the panel shows the limit reached
        PQFActivity.mDrawerLayout.closeDrawer(Gravity.START, false);
        // 1500 bytes is below the 2048 used; 1500 / 1024 ≈ 1.46, shown as "1.5 KB".
        a.freeLimit = 1500;
        Drawer.open(main);
        assertEquals("You have reached your 1.5\u00a0KB storage limit.", text(main, R.id.storage_advise));
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_storage_badge).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.storage_progress_removed).getVisibility());

        main.findViewById(R.id.premium_switch_2).performClick();
        // 300 ms lets the dialog opened by the click appear.
        TestApp.run(300);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.ok_click).performClick();
        assertTrue(TestApp.runUntil(5000, () -> TestApp.top() instanceof PremiumActivity));
    }

    /** Sizes step by 1024; usage above the limit leaves nothing; no limit shows only what is used. */
    @Test
    public void storageFigures() throws Exception {
        // Used is 3072 against a limit of 2048: left stops at 0, and the fraction 3072 / 2048 =
        // 1.5 goes past 1; a cutoff_date of 0 gives no date string.
        Storage over = new Storage(new JSONObject().put("limit", 2048).put("used", 3072).put("cutoff_date", 0));
        assertEquals(0, over.getLeft());
        assertEquals(1.5f, over.getUsedFraction(), 0.001);
        assertEquals("*3\u00a0KB of 2\u00a0KB used*", over.getStatsString());
        assertNull(over.getDateString());
        // With no limit key, 5 × 1024³ bytes is shown as "5 GB used" with no limit part, and the
        // fraction is 0.5.
        Storage none = new Storage(new JSONObject().put("used", 5L * 1024 * 1024 * 1024));
        assertEquals("*5\u00a0GB used*", none.getStatsString());
        assertEquals(0.5f, none.getUsedFraction(), 0.001);
        // A null JSON object gives zero bytes used.
        assertEquals("*0\u00a0B used*", new Storage(null).getStatsString());
    }
}
