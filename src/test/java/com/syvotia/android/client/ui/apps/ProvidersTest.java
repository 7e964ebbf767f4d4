/*
 * Tests the provider settings page opened from the drawer. Each phone data source must be listed
 * once, and images are turned on and off against the stub server. A named cloud account is added
 * and removed, and premium stars are checked for a free user. The static helpers force a full
 * measure and layout before every lookup, so each list row has a view to search; row and tapChild
 * find rows by their text. Server state is read from the stub account's credentials and providers
 * lists, and device state from the default preferences and Robolectric's content resolver and
 * permission shadows.
 */
package com.syvotia.android.client.ui.apps;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.ui.Drawer;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the providers' icons are decoded as on a device
public class ProvidersTest {

    /**
     * Provider type identifier the images credential is expected to carry.
     */
    static final String PHOTOS = "9c41c06f-4cc0-5267-a7c1-ff8a73791212";

    /**
     * ExpandableListView only creates child views for rows that fit, so a 1080 by 8000 pixel
     * layout gives every row a child that row() can scan. It is redone on each call because the
     * list changes between steps.
     */
    static ExpandableListView list(ProviderSettingsActivity p) {
        View root = p.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        return p.findViewById(R.id.passive_provider_list);
    }

    /** The list row whose name (or account user name) reads the text. */
    static View row(ProviderSettingsActivity p, int id, String text) {
        ExpandableListView l = list(p);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return l.getChildAt(i);
        }
        return null;
    }

    static void tapChild(ProviderSettingsActivity p, String userName) {
        View child = row(p, R.id.user_name, userName);
        ExpandableListView l = list(p);
        // performItemClick needs the flat position of the child, taken from the same freshly
        // laid-out list.
        l.performItemClick(child, l.getPositionForView(child), 0);
    }

    /** Phone providers on (permission, type 17, sync) and off (removed), a cloud account added and removed, stars for free. */
    @Test
    public void phoneProvidersAndCloudAccounts() throws Exception {
        stub.Account a = TestApp.signedIn("apps@example.com", "free");
        // A fixed ANDROID_ID lets the test check the deviceUuid the page sends.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ProviderSettingsActivity p = Drawer.show(R.string.drawer_apps, ProviderSettingsActivity.class);
        TestApp.run(3000);
        assertTrue(TestApp.runUntil(10000, () -> row(p, R.id.display_name, p.getString(R.string.image_provider)) != null));

        // the phone providers show once, in their own group, not again among the cloud services
        assertTrue(TestApp.runUntil(10000, () -> row(p, R.id.display_name, "Spotify") != null));
        List<String> names = new ArrayList<>();
        // Names are gathered from every laid-out row, so a source shown in two groups would be
        // counted twice.
        for (int i = 0; i < list(p).getChildCount(); i++) {
            TextView t = list(p).getChildAt(i).findViewById(R.id.display_name);
            if (t != null) names.add(t.getText().toString());
        }
        for (int name : new int[] {R.string.image_provider, R.string.contacts_provider, R.string.sms_provider, R.string.calendar_provider, R.string.location_provider})
            assertEquals(names.toString(), 1, Collections.frequency(names, p.getString(name)));

        // images on: credentials type 17 sent, its permission asked; granted, the pref is set and a sync asked
        row(p, R.id.display_name, p.getString(R.string.image_provider)).performClick();
        TestApp.run(2000);
        // Waits for both the credentials upload and the permission request, because either may
        // come first.
        assertTrue(TestApp.runUntil(10000, () -> !a.credentials.isEmpty() && shadowOf(p).getLastRequestedPermission() != null));
        JSONObject credentials = a.credentials.get(0);
        assertEquals(17, credentials.getInt("credential_type"));
        assertEquals(PHOTOS, credentials.getString("providerTypeUuid"));
        assertEquals("a1b2c3d4", a.providers.get(0).getString("deviceUuid"));
        String[] perms = shadowOf(p).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, perms);
        // The sync count is read before the grant, so the later comparison proves the grant caused
        // a new sync.
        int syncs = ShadowContentResolver.getStatus(AccountCommon.getAccount(), "com.syvotia.android.client.production").syncRequests;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // The result is delivered by hand; 0 is PackageManager.PERMISSION_GRANTED.
        p.onRequestPermissionsResult(0, perms, new int[]{0});
        TestApp.run(500);
        assertTrue(ZynappActivity.getPrefs().getBoolean("image", false));
        assertTrue(ShadowContentResolver.getStatus(AccountCommon.getAccount(), "com.syvotia.android.client.production").syncRequests > syncs);

        // images off: removed at the stand-in
        row(p, R.id.display_name, p.getString(R.string.image_provider)).performClick();
        TestApp.run(2000);
        assertTrue(TestApp.runUntil(10000, () -> a.providers.isEmpty()));
        // The default of true makes the check fail unless the pref was actually stored as false.
        assertFalse(ZynappActivity.getPrefs().getBoolean("image", true));

        // a cloud account: added under the typed name, then removed after the confirmation
        assertEquals(View.VISIBLE, row(p, R.id.display_name, "Dropbox").findViewById(R.id.premium_star).getVisibility());
        assertEquals(View.GONE, row(p, R.id.display_name, "Spotify").findViewById(R.id.premium_star).getVisibility());
        row(p, R.id.display_name, "Spotify").findViewById(R.id.edit_providers).performClick();
        TestApp.run(500);
        // The add row opens a dialog whose view is a text field. The typed name becomes the
        // account's user name, and the display name sent is the service prefix, a colon and that
        // name.
        tapChild(p, "Add new account");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("dj");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(2000);
        assertTrue(TestApp.runUntil(10000, () -> a.providers.size() == 1 && row(p, R.id.user_name, "dj") != null));
        assertEquals("SPOTIFY:dj", a.providers.get(0).getString("displayName"));
        // Tapping the account asks for confirmation; the positive button removes it at the server
        // and from the list.
        tapChild(p, "dj");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(2000);
        assertTrue(TestApp.runUntil(10000, () -> a.providers.isEmpty() && row(p, R.id.user_name, "dj") == null));

        // contacts are starred for a free user and open the premium screen
        View contacts = row(p, R.id.display_name, p.getString(R.string.contacts_provider));
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.premium_star).getVisibility());
        // A starred provider opens the premium screen instead of turning on, so the contacts pref
        // stays false.
        contacts.performClick();
        assertTrue(TestApp.runUntil(3000, () -> TestApp.top() instanceof PremiumActivity));
        assertFalse(ZynappActivity.getPrefs().getBoolean("contacts", false));
    }
}
