/*
 * Tests the settings screen in two ways: end to end through the drawer, and directly on
 * DynamicSettingsFragment's Setting objects. The first test finds rows by their visible labels in
 * the account list (dynamic_container) and the device list (static_container), edits them and
 * saves. It then checks what reached the server account and the shared preferences. It also covers
 * a rotation while loading, a save that fails with the server stopped, the mobile-data warning row
 * and the back-confirmation dialog. The second test checks how changes turn into the JSON array
 * that is sent.
 */
package com.syvotia.android.client.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Drawer;
import com.syvotia.android.client.ui.PQFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The value view (switch, choice text, field) of the row whose label reads the text; a warning row itself. */
    static View row(DynamicSettingsActivity s, int container, String label) {
        // Row labels are the first child of row_content and the value view, if any, is the second.
        ViewGroup parent = s.findViewById(container).findViewById(R.id.preference_parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            ViewGroup content = parent.getChildAt(i).findViewById(R.id.row_content);
            if (content != null && ((TextView) content.getChildAt(0)).getText().toString().equals(label))
                return content.getChildCount() > 1 ? content.getChildAt(1) : ((ViewGroup) parent.getChildAt(i)).getChildAt(0);
        }
        // Null means no row has that label yet, which the runUntil polls below use to wait for the
        // list to load.
        return null;
    }

    static void choose(View choice, int item) {
        // Opens the choice's dialog, picks the list item by position and confirms; the latest
        // dialog is taken to be the one this click opened.
        choice.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Account settings from the stand-in by type, saved there and mirrored; device settings local;
     * Back asks; the mobile-upload badge shows once wifi is lost. Turned while a save is under way,
     * the screen keeps one copy of each list and drops the answer meant for the old one; a save that
     * fails says so and the next one sends its changes.
     */
    @Test
    public void accountAndDeviceSettings() {
        stub.Account a = TestApp.signedIn("set@example.com", "premium");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts on connected wifi, so the badge's hidden state can be checked before the loss.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DynamicSettingsActivity first = Drawer.show(R.string.drawer_settings, DynamicSettingsActivity.class);
        TestApp.run(2000);
        // on wifi the drawer's mobile-upload badge is hidden; once wifi is lost it shows
        View badge = PQFActivity.getInstance().findViewById(R.id.drawer_pref_badge);
        assertEquals(View.GONE, badge.getVisibility());
        // Clearing the active network and calling onLost on every registered callback mimic a
        // dropped wifi; the badge is checked right after.
        shadowOf(network).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks())
            callback.onLost(ShadowNetwork.newInstance(1));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // dyn holds the account settings loaded from the server, dev the settings kept on the
        // device.
        int dyn = R.id.dynamic_container, dev = R.id.static_container;
        assertTrue(TestApp.runUntil(10000, () -> row(first, dyn, "Thumbnails") != null));
        // Save is tapped and the activity turned before the answer is in, so the new instance must
        // cope with a reply meant for the old one.
        first.findViewById(R.id.save).performClick();
        DynamicSettingsActivity s = (DynamicSettingsActivity) TestApp.turn();
        assertTrue(TestApp.runUntil(10000, () -> row(s, dyn, "Thumbnails") != null));
        // Two fragments, one per list: the turn must not leave a duplicate of either.
        assertEquals(2, s.getSupportFragmentManager().getFragments().size());

        assertTrue(((SwitchCompat) row(s, dyn, "Thumbnails")).isChecked());
        assertEquals("set@example.com", ((EditText) row(s, dyn, "E-mail")).getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) row(s, dyn, "E-mail")).getInputType());
        assertEquals("Unspecified", ((TextView) row(s, dyn, "Gender")).getText().toString());
        assertEquals(null, row(s, dyn, "Upload on mobile data"));   // not listed with the account's

        ((SwitchCompat) row(s, dyn, "Thumbnails")).setChecked(false);
        ((EditText) row(s, dyn, "E-mail")).setText("new@example.com");
        // Item 1 of each choice: for Gender it reads Female and is sent as F, for Start view it is
        // stored as feed, as the checks after the save show.
        choose(row(s, dyn, "Gender"), 1);
        choose(row(s, dyn, "Start view"), 1);
        assertEquals("Female", ((TextView) row(s, dyn, "Gender")).getText().toString());
        ((SwitchCompat) row(s, dev, "Mobile network upload")).setChecked(true);

        // Back with unsaved changes asks; No stays
        s.onBackPressed();
        // The latest dialog after Back is the unsaved-changes question.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A short run lets the dismissal go through before isShowing is read.
        TestApp.run(100);
        assertFalse(ask.isShowing());
        assertFalse(s.isFinishing());

        s.findViewById(R.id.save).performClick();
        TestApp.run(2000);
        // Gender and start view arrive as codes, F and feed, while the screen shows Female.
        assertTrue(TestApp.runUntil(10000, () -> "F".equals(a.setting("gender")) && "feed".equals(a.setting("startview"))));
        assertEquals("new@example.com", a.setting("email"));
        assertEquals("false", a.setting("thumbnail"));
        // The device setting only goes to local preferences, never to the account.
        assertNull(a.prefs.get("mobiledata"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Account settings are mirrored into the default preferences too, as thumbnail false and
        // startview feed show.
        assertFalse(prefs.getBoolean("thumbnail", true));
        assertEquals("feed", prefs.getString("startview", null));
        assertTrue(prefs.getBoolean("mobiledata", false));
        // reloaded from the stand-in
        assertEquals("Female", ((TextView) row(s, dyn, "Gender")).getText().toString());

        // the stand-in out of reach: the save says so, and the next one sends what it could not
        StubServer.stop();
        // Item 2 of Start view, which the later check expects on the server as people.
        choose(row(s, dyn, "Start view"), 2);
        s.findViewById(R.id.save).performClick();
        assertTrue(TestApp.runUntil(10000, () -> ShadowToast.showedToast("Could not save the settings")));
        // Brings the server back; the next save must carry the people choice that the failed save
        // could not deliver.
        TestApp.server();
        s.findViewById(R.id.save).performClick();
        assertTrue(TestApp.runUntil(10000, () -> "people".equals(a.setting("startview"))));

        // the warning row takes effect on a tap and hides
        View warning = row(s, dev, s.getString(R.string.mobile_network_warning));
        warning.performClick();
        // The tap stores mobiledata_warning as true and hides the row.
        assertTrue(prefs.getBoolean("mobiledata_warning", false));
        assertEquals(View.GONE, warning.getVisibility());

        // the tapped warning waits for the next send: Back asks again; Yes leaves
        s.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog, not the one dismissed earlier.
        assertTrue(again != ask && again.isShowing());
        // Yes finishes the activity.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(100);
        assertTrue(s.isFinishing());
    }

    /** A choice is shown by its item and sent by its code; only values that differ (ignoring case) or were saved locally are sent, once. */
    @Test
    public void changesAreSentByCode() throws Exception {
        // Setting is an inner class, so it needs a fragment. Labels and codes are parallel arrays:
        // Male goes with M and Female with F.
        DynamicSettingsFragment f = new DynamicSettingsFragment();
        SettingsFragment.Setting gender = f.new Setting(false, new org.json.JSONObject().put("name", "gender").put("type", "gender").put("value", "F"),
                new String[]{"Male", "Female"}, new String[]{"M", "F"});
        SettingsFragment.Setting mail = f.new Setting(false, new org.json.JSONObject().put("name", "email").put("type", "email").put("value", "a@b.c"), null, null);
        // The stored code F maps to the label at the same index, Female.
        assertEquals("Female", gender.mValueSelected);
        // Nothing is pending before any change.
        assertEquals(0, f.getChanges().length());
        // Differs from the stored value only in case, so it adds no change.
        mail.setSelected("A@B.C");
        gender.setSelected("Male");
        org.json.JSONArray changes = f.getChanges();
        // Only the gender change counts.
        assertEquals(1, changes.length());
        // Sent by code: Male becomes M.
        assertEquals("M", changes.getJSONObject(0).getString("value"));
        gender.saveInPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        assertEquals("M", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("gender", null));
        assertEquals(1, f.getChanges().length());   // saved locally: sent once more
        // getChanges uses up the pending entry: the next call returns nothing, so each change goes
        // out once.
        assertEquals(0, f.getChanges().length());
    }
}
