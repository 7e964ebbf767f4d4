/*
 * Selects a whole day of eleven plain-text dents through its date header and opens the share
 * sheet, which resolves at most ten of them. The final two-second run shows the count stays at
 * 10/11 rather than catching up.
 */
package com.syvotia.android.client.ui.share;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syvotia.android.client.BlurShadows;
import com.syvotia.android.client.FeedScreen;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.feed.DateHeaderEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BlurShadows.RS.class, BlurShadows.Alloc.class, BlurShadows.Elem.class, BlurShadows.Blur.class })
public class ShareLimitTest {

    /** A whole day of 11 notes selected by its date header: share resolves the first 10 only. */
    @Test
    public void shareResolvesAtMostTenDents() throws Exception {
        stub.Account a = TestApp.signedIn("ann@example.com", "premium");
        // yesterday around noon, so that the 11 notes fall on one day whatever the time now
        long noon = java.time.LocalTime.now().toSecondOfDay() + 12 * 3600;
        // Dates one minute apart, from noon+60 to noon+660, so all eleven fall within eleven
        // minutes.
        for (int i = 1; i <= 11; i++) a.addDent(FeedScreen.dent("document", "text/plain", noon + 60 * i, "Note " + i), ("note " + i).getBytes());
        FeedScreen s = new FeedScreen("Note 1");
        s.select();
        // Position 0 must be the day's header; clicking it selects every dent under it.
        assertTrue(s.feed.mAdapter.getItem(0) instanceof DateHeaderEntry);
        RecyclerView.ViewHolder header = s.feed.mRecyclerView.findViewHolderForAdapterPosition(0);
        header.itemView.performClick();
        assertEquals(11, s.feed.mAdapter.getSelectedCount());
        s.activity.findViewById(R.id.feed_select_share_icon).performClick();
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof ShareActivity));
        ShareActivity share = (ShareActivity) TestApp.top();
        TextView count = share.findViewById(R.id.dent_count);
        // Ten resolved out of eleven selected.
        assertTrue(TestApp.runUntil(30000, () -> count.getText().toString().equals("- 10/11 items")));
        // Two more seconds without change show the eleventh is never resolved.
        TestApp.run(2000);
        assertEquals("- 10/11 items", count.getText().toString());
    }
}
