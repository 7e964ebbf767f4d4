/*
 * Builds one credential record as JSON when constructed and posts it to the server's credentials
 * endpoint when send is called. The constructor gathers the stored user id, the device's Android
 * id, the credential type and the provider's type and names. send builds the URL from the
 * activity's server address and hands the JSON text to a PostWorker. Failures are only logged, so
 * the caller never learns whether the record was stored.
 */
package com.syvotia.android.client.providerauthenticators;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers one of this phone's own providers (images, contacts, ...) for the account, so the
 * server lists it for this device. Posted to <darcy>/credentials like the other credential types.
 */
public class LocalProviderCredentials {
    /**
     * Filled once by the constructor and only read afterwards by send, so one instance can be sent
     * more than once with the same content.
     */
    private final JSONObject mCredentials = new JSONObject();

    public LocalProviderCredentials(ProviderSettingsActivity activity, String name, String displayName, int credentialType, String providerTypeUuid) {
        try {
            // A missing user_id preference leaves uuid as an empty string rather than failing.
            mCredentials.put("uuid", ZynappActivity.getPrefs().getString("user_id", ""));
            mCredentials.put("credential_type", credentialType);
            mCredentials.put("deviceUUID", DarcyUtils.getAndroidId(activity));
            mCredentials.put("providerTypeUuid", providerTypeUuid);
            mCredentials.put("name", name);
            mCredentials.put("displayName", displayName);
        } catch (JSONException e) {
            // A failed put is only printed; send still posts whatever fields were set before it.
            e.printStackTrace();
        }
    }

    public void send(Activity activity) {
        // appendPath adds credentials as a single segment under the configured server URL.
        String path = Uri.parse(AccountCommon.getDarcyUrl(activity)).buildUpon().appendPath("credentials").build().toString();
        new PostWorker(path, new AbstractSimpleHttpWorker.HttpCallback() {
            @Override
            public void onResponse(AbstractSimpleHttpWorker worker, String result, int code) {
                // Any status other than 200 is only logged together with the worker's result;
                // nothing is retried.
                if (code != 200)
                    Log.d("LocalProviderCredentials", "credentials not stored: " + code + " " + worker.getResult());
            }

            @Override
            public void onIOException(IOException e) {
                // Network failures are logged and dropped as well.
                Log.d("LocalProviderCredentials", "credentials not sent", e);
            }
        }).execute(mCredentials.toString());
    }

    /**
     * Stores an IOException in the inherited exception field and returns null instead of throwing
     * out of the background call.
     */
    private static class PostWorker extends AbstractSimpleHttpWorker {
        PostWorker(String path, HttpCallback callback) {
            super(path, callback);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // The URL is built inside the background call, so a malformed path surfaces here
                // as a MalformedURLException, which the IOException catch takes.
                url = new URL(path);
                return simplePost(args[0]);
            } catch (IOException e) {
                exception = e;
                return null;
            }
        }
    }
}
