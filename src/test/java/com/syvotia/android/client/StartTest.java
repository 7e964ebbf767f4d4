/*
 * Checks that a first launch with no account leaves the splash for ProviderSettingsActivity within
 * 10 seconds. It then checks that the free tier and the full free onboarding mode are what the app
 * chose from the server's /info answer.
 */
package com.syvotia.android.client;

import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A new user: the splash ends once /info answers, and onboarding opens at its start. */
    @Test
    public void withoutAccountTheSplashEndsInOnboarding() {
        TestApp.launch();
        // runUntil advances the looper and pushes the activities the app starts, so top() only
        // becomes the onboarding screen once PQFActivity has actually started it.
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof ProviderSettingsActivity));
        assertFalse(PQFActivity.mSplash);
        // the default profile that /info gives
        assertEquals(PQFActivity.FreePremiumState.FREE, PQFActivity.getFreeOrPremiumState());
        assertEquals(ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING, ProviderSettingsActivity.mMode);
    }
}
