package com.syvotia.android.client.ui.apps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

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

    @Test
    public void phoneProvidersAndCloudAccounts() throws Exception {
        stub.Account a = TestApp.signedIn("apps@example.com", "free");
        PQFActivity main = TestApp.launch();
        assertTrue(TestApp.runUntil(10000, () -> !PQFActivity.mSplash));
        TestApp.run(1000);
        shadowOf(main).clickMenuItem(android.R.id.home);
        ((ViewGroup) main.findViewById(R.id.menu_items)).getChildAt(2).performClick();
        assertTrue(TestApp.runUntil(5000, () -> TestApp.top() instanceof ProviderSettingsActivity));
        ProviderSettingsActivity p = (ProviderSettingsActivity) TestApp.top();
        TestApp.run(3000);

        // images: on, asks its permission, registers at the stand-in
        row(p, R.id.display_name, p.getString(R.string.image_provider)).performClick();
        TestApp.run(2000);
        System.out.println("CREDS " + a.credentials + " PROVIDERS " + a.providers);
        System.out.println("PERM " + java.util.Arrays.toString(shadowOf(p).getLastRequestedPermission().requestedPermissions));
        String[] perms = shadowOf(p).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        int[] granted = new int[perms.length];
        p.onRequestPermissionsResult(0, perms, granted);
        TestApp.run(500);
        assertTrue(ZynappActivity.getPrefs().getBoolean("image", false));
        System.out.println("SYNC " + org.robolectric.shadows.ShadowContentResolver.getStatus(com.syvotia.android.client.ui.account.AccountCommon.getAccount(), "com.syvotia.android.client.production").syncRequests);

        // off: removed at the stand-in
        row(p, R.id.display_name, p.getString(R.string.image_provider)).performClick();
        TestApp.run(2000);
        System.out.println("PROVIDERS AFTER OFF " + a.providers);
        assertFalse(ZynappActivity.getPrefs().getBoolean("image", true));

        // cloud: Spotify add
        View spotify = row(p, R.id.display_name, "Spotify");
        System.out.println("STAR dropbox " + row(p, R.id.display_name, "Dropbox").findViewById(R.id.premium_star).getVisibility());
        spotify.findViewById(R.id.edit_providers).performClick();
        TestApp.run(500);
        View add = row(p, R.id.user_name, "Add new account");
        ExpandableListView l = list(p);
        l.performItemClick(add, l.getPositionForView(add), -1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("dj");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(2000);
        System.out.println("PROVIDERS AFTER ADD " + a.providers);
        View acc = row(p, R.id.user_name, "dj");
        assertNotNull(acc);
        l = list(p);
        l.performItemClick(acc, l.getPositionForView(acc), 1);
        d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(2000);
        System.out.println("PROVIDERS AFTER REMOVE " + a.providers);

        // contacts are starred for a free user and open the premium screen
        View contacts = row(p, R.id.display_name, p.getString(R.string.contacts_provider));
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.premium_star).getVisibility());
        contacts.performClick();
        assertTrue(TestApp.runUntil(3000, () -> TestApp.top() instanceof PremiumActivity));
    }
}
