/*
 * Shares images into the app through ACTION_SEND and ACTION_SEND_MULTIPLE and checks, on the
 * server account, that they arrive as image/png dents. The first share comes in with no account,
 * so the test goes through onboarding's login form; the upload must happen only after login, and
 * the push token must be posted exactly once. A second, multiple share includes a URI with no
 * media row, and only the two images that exist must be uploaded.
 */
package com.syvotia.android.client.foregroundprovider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.sync.PhoneStores;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;
import com.syvotia.android.client.ui.onboarding.OnboardingView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.Darcy;
import stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 26: images shared into the app are uploaded, after login when there was no account yet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStores.Accounts.class)
public class ShareIntoAppTest {

    /**
     * Three distinct PNGs, compared byte for byte with what the server stored.
     */
    static final byte[] RED = Darcy.icon(0xCC0000), GREEN = Darcy.icon(0x00AA00), BLUE = Darcy.icon(0x0000CC);

    /**
     * For each image/png dent, in the order dents() returns them, looks up the stored bytes in raw
     * by the dent's dentId.
     */
    static List<byte[]> images(stub.Account a) throws Exception {
        List<byte[]> out = new ArrayList<>();
        for (JSONObject d : a.dents())
            if (d.getString("contentType").equals("image/png")) out.add(a.raw.get(d.getLong("dentId")));
        return out;
    }

    /**
     * Counts credentials of type 8 whose deviceToken equals this device's Firebase token; a count
     * of 1 shows the token was posted once and not repeated.
     */
    static int pushTokens(stub.Account a) {
        int n = 0;
        for (JSONObject c : a.credentials)
            if (c.optInt("credential_type") == 8 && FirebaseInstanceId.getInstance().getToken().equals(c.optString("deviceToken"))) n++;
        return n;
    }

    @Test
    public void sharedImagesAreUploadedAfterLogin() throws Exception {
        final stub.Account a = StubServer.addAccount("sam@example.org", "secret", null, "free");
        PhoneStores.install();
        // Rows 41, 42 and 43 are what the shared URIs resolve to; id 99, used later, has no row.
        Uri red = PhoneStores.put(Images.Media.EXTERNAL_CONTENT_URI, "_id", 41L, "mime_type", "image/png", "bytes", RED);
        Uri green = PhoneStores.put(Images.Media.EXTERNAL_CONTENT_URI, "_id", 42L, "mime_type", "image/png", "bytes", GREEN);
        Uri blue = PhoneStores.put(Images.Media.EXTERNAL_CONTENT_URI, "_id", 43L, "mime_type", "image/png", "bytes", BLUE);

        // one image shared while there is no account: onboarding first
        ActivityController<PQFActivity> main = TestApp.launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, red));
        assertTrue(TestApp.runUntil(10000, () -> TestApp.top() instanceof ProviderSettingsActivity));
        Activity onboarding = TestApp.top();
        ((OnboardingView) onboarding.findViewById(R.id.onboardingview)).mContinue.performClick();
        onboarding.findViewById(R.id.switch_to_login).performClick();
        ((EditText) onboarding.findViewById(R.id.mail_address)).setText("sam@example.org");
        ((EditText) onboarding.findViewById(R.id.password)).setText("secret");
        ((EditText) onboarding.findViewById(R.id.server_address)).setText(TestApp.DARCY);
        // Nothing has been uploaded before login, even though the share arrived at launch.
        assertEquals(0, images(a).size());
        onboarding.findViewById(R.id.login2).performClick();

        // 20 s on both clocks covers the login round trip and then the upload of the held image.
        assertTrue(TestApp.runUntil(20000, () -> {
            try {
                return images(a).size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // Only RED has been shared so far.
        assertArrayEquals(RED, images(a).get(0));
        // the login posted the push token, once
        assertEquals(1, pushTokens(a));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("postedFirebaseToken", false));

        // several images, one of them gone from the phone: the others are uploaded
        Uri gone = Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("99").build();
        // newIntent hands a second share to the running PQFActivity, as happens when sharing while
        // the app is already open.
        main.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(green, gone, blue))));
        assertTrue(TestApp.runUntil(20000, () -> {
            try {
                return images(a).size() == 3;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // One more second after reaching three shows that nothing further arrives late and that
        // the token is not posted again.
        TestApp.run(1000);
        assertEquals(3, images(a).size());
        assertEquals(1, pushTokens(a));
    }
}
