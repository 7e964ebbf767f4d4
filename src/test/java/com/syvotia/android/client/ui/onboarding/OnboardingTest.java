/*
 * Robolectric tests of onboarding on a fresh install. The main test goes from the welcome page
 * through the account form, with its server ping, show-password control and validation toasts. It
 * then creates the account on the stub server, continues through three provider pages and the
 * loading screen, and ends on the main activity. Each step waits with TestApp.runUntil for a
 * visible effect before the next step acts, so the order of steps matters. waitForContinue finds
 * whichever continue control a page shows; find and dump search and print view trees for
 * assertions and failure messages.
 */
package com.syvotia.android.client.ui.onboarding;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.drawable.GradientDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest {

    /** welcome -> Continue -> account form -> create -> provider pages -> loading -> main screen */
    @Test
    public void newUserCreatesAnAccountAndEndsOnTheMainScreen() {
        TestApp.launch();
        // With no account yet, launch ends in ProviderSettingsActivity, which hosts the onboarding
        // pages.
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof ProviderSettingsActivity));
        Activity onboarding = TestApp.top();
        OnboardingView welcome = (OnboardingView) onboarding.findViewById(R.id.onboardingview);
        welcome.mContinue.performClick();
        AccountView form = (AccountView) onboarding.findViewById(R.id.accountview);
        assertNotNull(form);
        assertEquals(View.VISIBLE, form.mCreateLayout.getVisibility());

        // the server field is pinged: a server that does not answer leaves its icon dim
        View icon = onboarding.findViewById(R.id.server_icon);
        // The default server answers, so full alpha is the starting state.
        assertTrue(TestApp.runUntil(10000, () -> icon.getAlpha() == 1f));
        // The .invalid top-level domain never resolves, so this ping fails and the icon dims to
        // 0.25 within the second that follows.
        form.mEditText_server.setText("https://nowhere.invalid/Darcy");
        TestApp.run(1000);
        assertEquals(0.25f, icon.getAlpha(), 0.001f);
        form.mEditText_server.setText(TestApp.DARCY);
        assertTrue(TestApp.runUntil(10000, () -> icon.getAlpha() == 1f));

        // mistakes: terms not accepted, then an empty mail
        form.mEditText_mailAddress.setText("new@example.com");
        form.mEditText_password.setText("pw1");

        // the show-password control: one colour while hidden, another once a tap shows the password
        ImageView toggle = onboarding.findViewById(R.id.password_show_toggle);
        // getCurrent picks the state drawable shown now, and its fill colour is compared before
        // and after the tap.
        int hidden = ((GradientDrawable) toggle.getDrawable().getCurrent()).getColor().getDefaultColor();
        toggle.performClick();
        // A null transformation method means the password shows as plain text.
        assertNull(form.mEditText_password.getTransformationMethod());
        assertNotEquals(hidden, ((GradientDrawable) toggle.getDrawable().getCurrent()).getColor().getDefaultColor());
        toggle.performClick();
        // The second tap masks the password again before the form is submitted.
        assertTrue(form.mEditText_password.getTransformationMethod() instanceof PasswordTransformationMethod);
        form.mCreateAccount1Button.performClick();
        TestApp.run(1000);
        // The first create attempt fails only on the unchecked terms, even though the mail and
        // password are filled in.
        assertEquals(onboarding.getString(R.string.ob_accept_terms), ShadowToast.getTextOfLatestToast());
        form.mPrivacyPolicyAndTermsAndConditionsCheckBox.performClick();
        form.mEditText_mailAddress.setText("");
        form.mCreateAccount1Button.performClick();
        assertTrue(TestApp.runUntil(10000, () -> "invalid mail address".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(AccountCommon.getAccount(onboarding));
        // A failed check leaves neither a local account nor a server account.
        assertEquals(0, StubServer.accounts().size());

        form.mEditText_mailAddress.setText("new@example.com");
        form.mCreateAccount1Button.performClick();
        assertTrue(TestApp.runUntil(10000, () -> AccountCommon.getAccount(onboarding) != null));
        stub.Account created = StubServer.account("new@example.com");
        // The stub server stored the password exactly as typed.
        assertEquals("pw1", created.password);
        Account account = AccountCommon.getAccount(onboarding);
        AccountManager am = AccountManager.get(onboarding);
        // The mldid user data leads back to the same server account, and darcy_url keeps the
        // server the form pinged.
        assertEquals(created, StubServer.account(am.getUserData(account, "mldid")));
        assertEquals(TestApp.DARCY, am.getUserData(account, "darcy_url"));
        // Creation also turns on automatic sync for the app's authority.
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.syvotia.android.client.production"));

        // page 1/3 with upload over mobile network already on: images on, then that switched off shows why
        ZynappActivity.getPrefs().edit().putBoolean("mobiledata", true).apply();
        assertTrue(TestApp.runUntil(10000, () -> onboarding.findViewById(R.id.check_box) != null));
        // Turning the first provider option on makes its child option appear; clicking the child
        // then shows the mobile-network hint, since mobile upload was already on.
        onboarding.findViewById(R.id.check_box).performClick();
        assertTrue(TestApp.runUntil(10000, () -> onboarding.findViewById(R.id.childpref_check_box) != null));
        onboarding.findViewById(R.id.childpref_check_box).performClick();
        TextView hint = onboarding.findViewById(R.id.childpref_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(onboarding.getString(R.string.mobile_network_upload_hint), hint.getText().toString());

        // provider pages 1/3 .. 3/3, then the loading screen
        for (int page = 0; page < 3; page++) {
            View next = waitForContinue(onboarding);
            // On failure, the message carries the stub server log and a dump of the provider
            // container, so a stuck page shows its views.
            assertNotNull("continue on provider page " + (page + 1) + StubServer.log() + dump(onboarding.findViewById(R.id.provider_settings_container), ""), next);
            next.performClick();
        }
        TestApp.run(500);
        // After the third page, the container holds the loading view, found by type because it has
        // no id here.
        LoadingView loading = (LoadingView) find(onboarding.findViewById(R.id.provider_settings_container), LoadingView.class, null);
        assertNotNull(loading);
        find(loading, TextView.class, "Skip").performClick();
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof PQFActivity));
        // The onboarding flag in the account's user data is cleared once the main screen is
        // reached.
        assertNull(AccountCommon.getUserData(TestApp.top(), "onboarding"));
        TestApp.run(2000);
        // Two more seconds on the main screen show nothing sends the user back to onboarding.
        assertTrue(TestApp.top() instanceof PQFActivity);
        assertEquals(PQFActivity.FreePremiumState.FREE, PQFActivity.getFreeOrPremiumState());

        // the loading screen left with its activity: its bar and its tour no longer work each frame
        LoadingPagerView pager = loading.mLoadingPagerView;
        ToolTipView tip = ((LoadingPagerView.PageViewGroup) pager.findViewById(pager.mViewPager.getCurrentItem())).mToolTipView;
        // The frame counters are taken once the activity has gone; if they are unchanged after 500
        // ms, neither the bar nor the tour runs any more.
        long barFrame = loading.mStartTime;
        int tipFrames = tip.mFramesVisible;
        TestApp.run(500);
        assertEquals(barFrame, loading.mStartTime);
        assertEquals(tipFrames, tip.mFramesVisible);
    }

    /** A description left out of an account info shows as empty text. */
    @Test
    public void accountInfoWithoutDescription() {
        // A null description gives an empty text, not the word "null".
        assertEquals("", new AccountInfo(RuntimeEnvironment.getApplication(), null).mRichTextView.getText().toString());
    }

    private static View waitForContinue(Activity a) {
        // The one-slot array lets the lambda hand out the view it found.
        final View[] found = new View[1];
        TestApp.runUntil(10000, () -> {
            View floating = a.findViewById(R.id.floating_continue_button);
            // The floating button is used whenever it is visible; otherwise the list's own last
            // row is tried.
            if (floating != null && floating.getVisibility() == View.VISIBLE) {
                found[0] = floating;
            } else {
                // the in-list continue button is the last row: scroll down to it
                android.widget.ExpandableListView list = (android.widget.ExpandableListView) a.findViewById(R.id.passive_provider_list);
                // Selecting the last row scrolls the list so that row gets laid out and becomes
                // findable.
                list.setSelection(list.getCount() - 1);
                found[0] = a.findViewById(R.id.continue_button);
            }
            // isShown also requires every ancestor to be visible, so a button scrolled into view
            // but hidden does not count.
            return found[0] != null && found[0].isShown();
        });
        View v = found[0];
        // let the page settle so the next one is a new screen
        TestApp.run(300);
        return v;
    }

    static String dump(View v, String ind) {
        // Each view takes one line: its class, visibility code, size and, for text views, its
        // text, indented two spaces per level.
        StringBuilder b = new StringBuilder("\n" + ind + v.getClass().getSimpleName() + " " + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i), ind + "  "));
        return b.toString();
    }

    static View find(View root, Class<?> type, String text) {
        // Depth-first search in child order that returns the first match; a non-null text needs a
        // TextView type, or the cast fails.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type, text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
