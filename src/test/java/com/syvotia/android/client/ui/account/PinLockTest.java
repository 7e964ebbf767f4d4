/*
 * Exercises the PIN lock and the account log-in screens through real activities talking to the
 * stub server. The long test sets a PIN and fakes idleness by backdating the account's
 * lastActivity user data, then unlocks. It forces a log out with five wrong entries, logs in again
 * after a password reset, and finally turns the PIN off. Methods run in name order, so the log in
 * without the main screen comes before any test creates one. That test clears Presley.mInstance
 * and expires sessions so later tests sign in afresh. The private helpers type digits on the
 * keypad, fake idleness and find drawer rows by their title.
 */
package com.syvotia.android.client.ui.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.syvotia.android.client.ui.onboarding.AccountView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 24 (PIN lock: set, idle lock, wrong / right PIN, forgot, five wrong, disable) and, after the forced log out, job 2's password reset and log in; job 2's log in on the account page alone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the log in without the main screen runs before a test makes one
public class PinLockTest {

    @Test
    public void pinSetLocksAfterIdleUnlocksAndFiveWrongLogOut() {
        stub.Account account = TestApp.signedIn("pin@example.com", "free");
        TestApp.launch();
        // A current view controller is the sign that the main screen has finished starting and its
        // drawer can be used.
        assertTrue(TestApp.runUntil(10000, () -> PQFActivity.getCurrentViewController() != null));

        // drawer -> Account -> PIN switch on -> new PIN twice (a mismatch first)
        drawerItem(TestApp.top(), "Account").performClick();
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof ProviderSettingsActivity));
        Activity page = TestApp.top();
        page.findViewById(R.id.pin_switch).performClick();
        // The first entry proposes the PIN and the second must repeat it. Entering 123456 then
        // 654321 shows the mismatch notice, so two further entries of 123456 are needed to set it.
        enter(page, "123456");
        assertTrue(page.findViewById(R.id.pin_reenter_new).isShown());
        enter(page, "654321");
        assertTrue(page.findViewById(R.id.pin_didnt_match).isShown());
        enter(page, "123456");
        enter(page, "123456");
        // The stub account only gets the PIN once a matching pair is saved, so polling it shows
        // the save reached the server.
        assertTrue(TestApp.runUntil(10000, () -> "123456".equals(account.pin)));
        assertTrue(TestApp.runUntil(10000, () -> page.findViewById(R.id.pin_switch) != null
                && ((SwitchCompat) page.findViewById(R.id.pin_switch)).isChecked()));
        // Back from the account page must land on the main activity, which is where idle() and the
        // lock check act next.
        page.onBackPressed();
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof PQFActivity));

        // idle for more than five minutes: locked; a wrong PIN says so, the right one unlocks
        idle();
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof ProviderSettingsActivity));
        Activity lock = TestApp.top();
        enter(lock, "111111");
        assertTrue(TestApp.runUntil(10000, () -> lock.findViewById(R.id.pin_try_again).isShown()));
        enter(lock, "123456");
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof PQFActivity));
        // isLocked is a static on PinScreen, so it can be read here after the lock page has gone.
        assertFalse(PinScreen.isLocked);

        // locked again: five wrong PINs force the log out dialog; its "log out" detaches the device
        idle();
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof ProviderSettingsActivity));
        Activity lock2 = TestApp.top();
        // "forgot" offers the log out; "no" keeps the lock
        lock2.findViewById(R.id.pin_forgot).performClick();
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(forgot.findViewById(R.id.no_click));
        // The "no" answer must close the forgot dialog while the lock stays on; the short run lets
        // the dismissal finish.
        forgot.findViewById(R.id.no_click).performClick();
        TestApp.run(300);
        assertFalse(forgot.isShowing());
        assertTrue(PinScreen.isLocked);
        // enter waits for the keypad to show again before typing, so each of the five wrong PINs
        // is answered before the next begins.
        for (int i = 0; i < 5; i++)
            enter(lock2, "222222");
        // Compared against the forgot dialog because getLatestAlertDialog keeps returning it until
        // a newer dialog is built.
        assertTrue(TestApp.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != forgot));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The forced dialog has no "no" button, so after five wrong PINs the user cannot stay on
        // the lock screen.
        assertNull(dialog.findViewById(R.id.no_click));
        dialog.findViewById(R.id.yes_click).performClick();
        // The Android account disappearing is what shows the device was detached.
        assertTrue(TestApp.runUntil(10000, () -> AccountCommon.getAccount(lock2) == null));

        // the main screen asks for a log in: reset the password, then log in again
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof ProviderSettingsActivity
                && TestApp.top().findViewById(R.id.accountview) != null));
        Activity login = TestApp.top();
        AccountView form = (AccountView) login.findViewById(R.id.accountview);
        // The mail address is still filled in after the forced log out, so only the password has
        // to be typed.
        assertEquals("pin@example.com", form.mEditText_mailAddress.getText().toString());
        login.findViewById(R.id.forgot_password).performClick();
        form.mResetPasswordButton.performClick();
        // The toast is compared with the string resource, so the check follows whatever language
        // the resources give.
        assertTrue(TestApp.runUntil(10000, () -> login.getString(R.string.ob_reset_password_sent).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(account.events.toString().contains("resetpassword"));
        // A wrong password must show the error toast and leave no account behind before the right
        // password is tried.
        form.mEditText_password.setText("wrong");
        form.mLogin2.performClick();
        assertTrue(TestApp.runUntil(10000, () -> "wrong mail or password".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(AccountCommon.getAccount(login));
        form.mEditText_password.setText("secret");
        form.mLogin2.performClick();
        assertTrue(TestApp.runUntil(10000, () -> AccountCommon.getAccount(login) != null && TestApp.top() instanceof PQFActivity));

        // disable the PIN from the account page
        drawerItem(TestApp.top(), "Account").performClick();
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof ProviderSettingsActivity));
        SwitchCompat pin = (SwitchCompat) TestApp.top().findViewById(R.id.pin_switch);
        // Waits for the switch to show the enabled PIN, because a click on an unchecked switch
        // would turn the PIN on instead of off.
        assertTrue(TestApp.runUntil(10000, pin::isChecked));
        pin.performClick();
        // Both sides must agree: the server's PIN is cleared and the account manager's pinEnabled
        // user data reads false.
        assertTrue(TestApp.runUntil(10000, () -> account.pin == null
                && "false".equals(AccountManager.get(login).getUserData(AccountCommon.getAccount(login), "pinEnabled"))));
        assertFalse(pin.isChecked());
    }

    /** The account page alone, as Android brings it back before the main screen is made: a log in sets the account up. */
    @Test
    public void logInWithoutTheMainScreen() {
        // Starts only the stub server, with no signed-in account, so the page has to create the
        // account itself.
        TestApp.server();
        StubServer.addAccount("back@example.com", "secret", null, "free");
        // Paused frame callbacks keep drawing work from running while this activity is set up
        // alone.
        ShadowChoreographer.setPaused(true);
        // The mode is static and is set before the activity is built, so the new page shows the
        // account form.
        ProviderSettingsActivity.setMode(ProviderSettingsActivity.Mode.ACCOUNT_ACTIVITY);
        ActivityController<ProviderSettingsActivity> page = Robolectric.buildActivity(ProviderSettingsActivity.class).setup();
        Activity login = page.get();
        AccountView form = (AccountView) login.findViewById(R.id.accountview);
        form.mEditText_mailAddress.setText("back@example.com");
        form.mEditText_password.setText("secret");
        form.mLogin2.performClick();
        assertTrue(TestApp.runUntil(10000, () -> "back@example.com".equals(ZynappActivity.getPrefs().getString("mail", null))));
        // After a successful log in the page finishes itself; the mail in the shared preferences
        // shows the account was set up without the main screen.
        assertTrue(login.isFinishing());
        // The rest of the lifecycle runs so this activity is torn down before the next test.
        page.pause().stop().destroy();
        // the next test's app signs in anew, not on this test's account manager and session
        Presley.mInstance = null;
        StubServer.expireSessions();
    }

    /** Android makes the next activity before it attaches it; meanwhile a request's URL is read through the attached one. */
    @Test
    public void requestUrlWhileTheNextActivityIsMade() {
        // buildActivity creates an activity without attaching it, and a second instance is made by
        // hand. The request prefix read in that gap must still be the stub server's.
        TestApp.signedIn("made@example.com", "free");
        Robolectric.buildActivity(ProviderSettingsActivity.class);
        new ProviderSettingsActivity();
        assertEquals(TestApp.DARCY, Presley.getPrefix());
    }

    /** The keypad and the PIN dots made again with other symbols and length. */
    @Test
    public void dialAndDotsMadeAgain() {
        Context c = RuntimeEnvironment.getApplication();
        PinDial dial = new PinDial(c);
        // Two columns and four symbols give one cell per symbol, each found by its symbol as tag;
        // enter() presses keys the same way.
        dial.init(c, 2, new String[]{"a", "b", "c", "d"});
        assertEquals(4, dial.mCells.size());
        assertNotNull(dial.findViewWithTag("d"));
        PinEllipses dots = new PinEllipses(c);
        dots.init(c, 4);
        // The drawable is kept so identity, not content, shows that setCount replaced the
        // background of child 6.
        Drawable empty = dots.getChildAt(6).getBackground();
        dots.setCount(4);
        assertNotSame(empty, dots.getChildAt(6).getBackground());
    }

    /** As if the user had left the app alone for more than five minutes. */
    private static void idle() {
        Activity a = TestApp.top();
        // lastActivity is stored in seconds as a string. With the clock at 1,000,000 s the value
        // is 999,699, one second beyond five minutes.
        AccountManager.get(a).setUserData(AccountCommon.getAccount(a), "lastActivity", "" + (System.currentTimeMillis() / 1000 - 301));
    }

    private static void enter(Activity a, String pin) {
        View dial = a.findViewById(R.id.pin_dial);
        assertTrue(TestApp.runUntil(10000, dial::isShown));   // the answer to the previous entry is in
        for (char c : pin.toCharArray())
            dial.findViewWithTag(String.valueOf(c)).performClick();
        // The short run after the last digit lets the entry be checked before the caller inspects
        // the screen.
        TestApp.run(300);
    }

    /**
     * Matches on the visible title of each drawer row and skips rows without a title view. No
     * match fails the test at once rather than returning null.
     */
    private static View drawerItem(Activity a, String text) {
        ViewGroup items = (ViewGroup) a.findViewById(R.id.menu_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.drawer_item_text);
            if (title != null && text.equals(title.getText().toString())) return row;
        }
        throw new AssertionError("no drawer item " + text);
    }
}
