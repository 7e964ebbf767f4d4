/*
 * Sends the device's Firebase messaging token to the server's credentials endpoint and records in
 * default shared preferences whether the last post succeeded. onTokenRefresh fetches the new token
 * and passes it to postFirebaseToken, which can also be called directly with a token and a
 * context. postFirebaseToken builds a JSON payload from the user id stored on the first account of
 * the production type, the Android id and the token. PostCredentialsWorker posts it off the main
 * thread, and the anonymous callback sets or removes the POSTED_FIREBASE_TOKEN flag depending on
 * the outcome.
 */
package com.syvotia.android.client.notifications;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.ui.account.AccountCommon;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Preference key that is set to true after a 200 response and removed after any other code or
     * an I/O error, so after a failure it is absent rather than false.
     */
    public static final String POSTED_FIREBASE_TOKEN = "postedFirebaseToken";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Token Refresh", "Firebase token refreshed");

        // Send refreshedToken to the server.
        postFirebaseToken(refreshedToken, getApplicationContext());

        super.onTokenRefresh();
    }

    /**
     * Returns early when the token is null or no account of the production type exists; nothing is
     * posted and the preference flag stays as it was.
     */
    public static void postFirebaseToken(String token, final Context context) {

        if (token == null) {
            return ;
        }

        Log.d("POST Firebase token", "Posting Firebase token");
        try {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType("com.syvotia.android.client.production");

            if (accounts == null || accounts.length == 0) {
                return;
            }

            JSONObject payload = new JSONObject();

            // Only the first account is used; any further accounts of the same type are ignored.
            payload.put("uuid", am.getUserData(accounts[0], "mldid"));
            payload.put("credential_type", 8);
            payload.put("deviceUUID", DarcyUtils.getAndroidId(context));
            payload.put("deviceToken", token);

            String mUri = AccountCommon.getDarcyUrl(context);
            // appendPath adds an encoded segment after any existing path, so a base path /api
            // becomes /api/credentials.
            Uri mUriBuilt = Uri.parse(mUri).buildUpon()
                    .appendPath("credentials")
                    .build();

            mUri = mUriBuilt.toString();
            PostCredentialsWorker updateCredentialsWorker = new PostCredentialsWorker(mUri, new AbstractSimpleHttpWorker.HttpCallback() {
                @Override
                public void onResponse(AbstractSimpleHttpWorker httpWorker, String res, int code) {
                    if (200 == code) {
                        Log.d("Firebase token", "Token posted to Darcy " + res);

                        PreferenceManager.getDefaultSharedPreferences(context).edit().
                                putBoolean(POSTED_FIREBASE_TOKEN, true).apply();

                    } else {
                        Log.d("Firebase token error", "Firebase credential update failed\n " + res);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().
                                remove(POSTED_FIREBASE_TOKEN).apply();
                    }
                }

                @Override
                public void onIOException(IOException e) {
                    Log.d("Firebase token error", "Firebase credential update failed");
                    e.printStackTrace();

                    PreferenceManager.getDefaultSharedPreferences(context).edit().
                            remove(POSTED_FIREBASE_TOKEN).apply();
                }
            });

            // The JSON text is the single argument that doInBackground reads as args[0] and posts.
            updateCredentialsWorker.execute(payload.toString());
        } catch (JSONException e) {
            // Only the JSONObject.put calls in this block declare JSONException; network failures
            // are reported through onIOException instead.
            e.printStackTrace();
        }
    }

    /**
     * Builds the URL inside doInBackground because a malformed path throws MalformedURLException,
     * an IOException; it is caught, stored in exception, and the result is null.
     */
    private static class PostCredentialsWorker extends AbstractSimpleHttpWorker {
        public PostCredentialsWorker(String path, HttpCallback httpCallback) {
            super(path, httpCallback);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                url = new URL(path);
                return simplePost(args[0]);
            } catch (IOException e) {
                e.printStackTrace();
                exception = e;
                return null;
            }
        }
    }
}
