/*
 * Drives one launch of a signed-in premium account against the stub server. The sign-in reply asks
 * for a client upgrade, and the test dismisses that prompt. It checks that early requests were
 * queued behind the sign-in, then expires the session to see a 404 followed by a fresh sign-in and
 * a single successful preferences fetch. Last it confirms the start view and cycles the server's
 * tier through three values. Darcy.minimumBuild is static and so shared with every other test,
 * which is why tearDown puts it back to zero. Each step waits with TestApp.runUntil, so later
 * assertions rely on the earlier screens having settled.
 */
package com.syvotia.android.client.ui;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.feed.FeedViewController;
import com.syvotia.android.client.upgrade.UpgradeActivity;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stub.Darcy;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1 (start with an account), 3 (session and tier) and 28 (upgrade prompt), on one launch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so a raised minimum build on this static field
        // cannot make later tests see an upgrade prompt.
        Darcy.minimumBuild = 0;
    }

    @Test
    public void signedInStartShowsStartViewTierUpgradeOnceAndSurvivesAnExpiredSession() {
        stub.Account account = TestApp.signedIn("old@example.com", "premium");
        // the start view chosen in the settings, mirrored on the device by the earlier sign-in
        account.prefs.put("startview", "FEED");
        // Written straight into the default SharedPreferences because no real earlier sign-in ran
        // here; apply() updates the in-memory map at once, so the launch below already reads the
        // value.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("startview", "FEED").apply();
        // Must be set before launch, since the upgrade answer arrives with the very first sign-in.
        Darcy.minimumBuild = 103305;
        TestApp.launch();

        // the sign-in reply says "upgrade-client": UpgradeActivity opens once, after the splash
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof UpgradeActivity));
        // By the time the upgrade screen is on top the splash flag is already cleared and the tier
        // from that same sign-in reply is in place.
        assertFalse(PQFActivity.mSplash);
        assertEquals(PQFActivity.FreePremiumState.PREMIUM, PQFActivity.getFreeOrPremiumState());
        assertTrue(PQFActivity.getPremium());
        // The "later" button must lead back to the main activity; the checks near the end show the
        // prompt does not come back.
        TestApp.top().findViewById(R.id.upgrade_later_button).performClick();
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof PQFActivity));

        // requests made before the sign-in waited for it
        List<String> log = new ArrayList<>(StubServer.log());
        // indexOf gives -1 when nothing matches, so the >= 0 check is needed: without it a missing
        // sign-in would pass, because -1 is below any preferences index. If the preferences
        // request is missing, its -1 fails the comparison as well.
        int signin = indexOf(log, "/signin/", 0);
        assertTrue(signin >= 0 && signin < indexOf(log, "/getpreferences/", 0));

        // an expired session: the next requests get 404, sign in again and are sent once more
        StubServer.expireSessions();
        // Log entries before this count belong to the first launch, so the searches below start
        // here and see only traffic caused by the expired session.
        int before = StubServer.log().size();
        PQFActivity.getInstance().checkUserPrefs();
        // (whichever request meets the expired session first gets the 404 and is sent again)
        assertTrue(TestApp.runUntil(10000, () -> new ArrayList<>(StubServer.log()).subList(before, StubServer.log().size()).stream()
                .filter(l -> l.contains("/getpreferences/") && l.endsWith("200")).count() == 1));
        List<String> after = new ArrayList<>(StubServer.log()).subList(before, StubServer.log().size());
        // The 404 proves some request met the expired session, and a sign-in found only from the
        // saved count proves the session was renewed.
        assertTrue(after.stream().anyMatch(l -> l.endsWith("404")));
        assertTrue(indexOf(new ArrayList<>(StubServer.log()), "/signin/", before) >= 0);

        // the start view the account's preferences give; no second upgrade prompt
        TestApp.run(2000);
        // The short run gives any second upgrade prompt time to open; the main activity still on
        // top shows none did.
        assertTrue(TestApp.top() instanceof PQFActivity);
        assertTrue(PQFActivity.getCurrentViewController() instanceof FeedViewController);
        assertEquals("FEED", ZynappActivity.getPrefs().getString("startview", null));
        assertEquals(TestApp.top().getString(R.string.title_feed), ((TextView) TestApp.top().findViewById(R.id.view_title)).getText().toString());

        // the tier the server gives on each sign-in
        Darcy.minimumBuild = 0;
        // Each row holds the server's tier string, the expected FreePremiumState name and the
        // expected getPremium value; for example legacy maps to LEGACY and still counts as
        // premium.
        String[][] tiers = {{"free", "FREE", "false"}, {"legacy", "LEGACY", "true"}, {"premium", "PREMIUM", "true"}};
        for (String[] t : tiers) {
            account.tier = t[0];
            PQFActivity.checkFreeOrPremium();
            // The tier string is the assertion message, so a timeout names the row that failed.
            assertTrue(t[0], TestApp.runUntil(10000, () -> PQFActivity.getFreeOrPremiumState().name().equals(t[1])));
            assertEquals(Boolean.parseBoolean(t[2]), PQFActivity.getPremium());
        }
    }

    /**
     * Linear search for the first entry at or after from that contains part; it returns -1 when
     * none matches, including when from is already past the end.
     */
    private static int indexOf(List<String> log, String part, int from) {
        for (int i = from; i < log.size(); i++)
            if (log.get(i).contains(part)) return i;
        return -1;
    }
}
