/*
 * Manages the app's single account in the Android AccountManager. It stores the account after
 * login, replacing any existing one, reads and writes the account's user data, and queues tasks
 * that must wait for a login. storeZynappAccount removes the old account first and adds the new
 * one only inside the removal callback. It then records user data, analytics identity, preferences
 * and sync settings, turns on the local providers the server reports for this device, and finally
 * flushes the queued tasks. getAccount always uses the first account of the fixed type, and the
 * overloads without a context use ZynappActivity.getInstance().
 */
package com.syvotia.android.client.ui.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.NotificationInstanceIDService;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.apps.GetProvidersRequest;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountCommon {

    /**
     * Tasks queued by doAfterLoggedIn; runStoredTasks posts them and then empties the list.
     */
    static ArrayList<Runnable> mDoAfterLogin = new ArrayList<>();

    /**
     * Requests the provider list from the server and enables a default shared preference for each
     * provider that belongs to this device.
     */
    private static void turnOnLocalProvidersForThisAccount(final Context context) {
        // Maps provider-type UUIDs to the preference key names that mark a local provider as on.
        final HashMap<String, String> providerLookupTable = new HashMap<>();
        providerLookupTable.put("5ef01e5f-4079-58ce-a704-81b4765a1e39", "location");
        providerLookupTable.put("72d11551-797c-5d89-8e59-cb3d57fed4e8", "application/calendar+json");
        providerLookupTable.put("276cee01-5a9f-5d90-9956-1ba721a406e2", "application/x.sms");
        providerLookupTable.put("1a5ef3cc-ef77-5808-8144-51be84b81898", "application/x.call-log");
        providerLookupTable.put("b3e7597f-7fe0-51e5-8ac7-554c6e26de44", "contacts");
        providerLookupTable.put("9c41c06f-4cc0-5267-a7c1-ff8a73791212", "image");

        Response.Listener<JSONArray> success = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject o = response.optJSONObject(i);
                    String deviceUuid = DarcyUtils.optString(o, "deviceUuid");
                    // Only entries whose deviceUuid equals this device's Android ID are handled.
                    // Entries from the account's other devices, or entries with no deviceUuid, are
                    // skipped.
                    if (deviceUuid != null && deviceUuid.equals(DarcyUtils.getAndroidId(context))) {
                        String prefName = providerLookupTable.get(DarcyUtils.optString(o, "providerTypeUuid"));
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefName, true).apply();
                    }
                }
            }
        };
        // The error listener is empty, so a failed request leaves every preference as it was.
        GetProvidersRequest getProvidersRequest = new GetProvidersRequest(success, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        getProvidersRequest.addToQueue();

    }

    /**
     * uuid_in is either JSON holding deviceUuid and mixpanelId, or a plain id. Example:
     * {"deviceUuid":"d1","mixpanelId":"m1"} gives uuid d1 and mixpanelId m1. A plain "d1" fails to
     * parse, so uuid becomes d1 and mixpanelId stays null. JSON without deviceUuid gives the empty
     * string, because that is what optString returns for a missing key.
     */
    public static void storeZynappAccount(final Context context, final boolean isNewAccount, final String darcyUrl, final String accountname, String uuid_in, final String mldAccountType, final boolean facebookConsent) {
        final Account oldAccount = getAccount();
        String deviceUuid_in, mixpanelId_in = null;
        try {
            JSONObject uuid_object = new JSONObject(uuid_in);
            deviceUuid_in = uuid_object.optString("deviceUuid");
            mixpanelId_in = DarcyUtils.optString(uuid_object, "mixpanelId");
        } catch (JSONException e) {
            deviceUuid_in = uuid_in;
        }
        // Final copies so the anonymous callback can capture them.
        final String uuid = deviceUuid_in;
        final String mixpanelId = mixpanelId_in;
        // Runs either directly or as the AccountManager removal callback, so the new account is
        // added only after the old one is removed. The future is never read, and it is null when
        // the callback is called directly.
        AccountManagerCallback<Boolean> addNewAccount = new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                Account newAccount = new Account(accountname, "com.syvotia.android.client.production");
                getAccountManager().addAccountExplicitly(newAccount, null, null);
                // "mldid" and "uuid" both hold the device uuid.
                getAccountManager().setUserData(newAccount, "mldid", uuid);
                getAccountManager().setUserData(newAccount, "mldaccounttype", mldAccountType);
                getAccountManager().setUserData(newAccount, "mail", accountname);
                getAccountManager().setUserData(newAccount, "name", accountname);
                getAccountManager().setUserData(newAccount, "darcy_url", darcyUrl);
                getAccountManager().setUserData(newAccount, "uuid", uuid);
                getAccountManager().setUserData(newAccount, "newAccount", isNewAccount ? "true" : "false");
                getAccountManager().setUserData(newAccount, "reported_login_to_mixpanel", "false");
                if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING)
                    getAccountManager().setUserData(newAccount, "onboarding", "PRIVACY_COMPLETE");
                // A new account aliases the analytics id, while an existing user adopts it as
                // identity. The tracking call after this block means a new account records both
                // "logged in" and "created".
                if (isNewAccount) {
                    Mixpanel.trackAccount(context, "logged in", facebookConsent);
                    Mixpanel.alias(context, mixpanelId);
                } else {
                    // treat me like any other user ID
                    Mixpanel.setIdentity(context, mixpanelId);
                }
                Mixpanel.trackAccount(context, isNewAccount ? "created" : "logged in", facebookConsent);
                // Clears the previous user's preferences and resets the free/premium state before
                // checking it again, so the result applies to the new account.
                PQFActivity.removeUserPrefs();
                PQFActivity.mFreePremiumState = PQFActivity.FreePremiumState.NOTCHECKED;
                PQFActivity.checkFreeOrPremium();
                // Enables automatic sync for the account, using an authority whose name matches
                // the account type.
                ContentResolver.setIsSyncable(newAccount, "com.syvotia.android.client.production", 1);
                ContentResolver.setSyncAutomatically(newAccount, "com.syvotia.android.client.production", true);
                ZynappActivity.getPrefs().edit().putString("user_id", uuid).apply();
                ZynappActivity.getPrefs().edit().putString("mail", accountname).apply();
                // Clears the "postedFirebaseToken" preference and then posts the current Firebase
                // token for the new account.
                PreferenceManager.getDefaultSharedPreferences(ZynappActivity.getInstance()).edit().remove("postedFirebaseToken").apply();

                NotificationInstanceIDService.postFirebaseToken(FirebaseInstanceId.getInstance().getToken(), ZynappActivity.getInstance());

                // Refreshes user preferences only when a PQFActivity instance exists; any
                // exception from clearing its view controllers is swallowed.
                if (PQFActivity.getInstance() != null) {
                    PQFActivity.getInstance().checkUserPrefs();
                    try {
                        PQFActivity.getAllViewControllers().clear();
                    } catch (Exception e) {
                    }
                }
                // if there are any local providers that should be on for this account, turn them on
                turnOnLocalProvidersForThisAccount(context);
                // Queued tasks run last, after the account, preferences and sync settings are in
                // place.
                runStoredTasks();
            }
        };
        // When an account exists, it is removed (tracked as a logout) and the new one is added in
        // the callback; otherwise the new one is added at once.
        if (oldAccount != null) {
            removeAccount(context, oldAccount, addNewAccount, null, false);
        } else {
            addNewAccount.run(null);
        }
    }

    /**
     * Posts each task to the main handler in queue order and then clears the list, so each task is
     * posted once. The tasks run later on the handler, not inside this call.
     */
    public static void runStoredTasks() {
        for (final Runnable r : mDoAfterLogin)
            ZynappActivity.getHandler().post(r);
        mDoAfterLogin.clear();
    }

    /**
     * Records the logout or deletion and resets analytics before asking AccountManager to remove
     * the account. The callback and handler are passed through unchanged.
     */
    public static void removeAccount(Context context, Account account, AccountManagerCallback<Boolean> callback, Handler handler, boolean isDelete) {
        Mixpanel.trackAccount(context, isDelete ? "deleted" : "logged out", false);
        Mixpanel.reset(context);
        getAccountManager(context).removeAccount(account, callback, handler);
    }

    public static AccountManager getAccountManager() {
        return AccountManager.get(ZynappActivity.getInstance());
    }

    public static AccountManager getAccountManager(Context context) {
        return AccountManager.get(context);
    }

    public static String getUserData(String field) {
        return getUserData(ZynappActivity.getInstance(), field);
    }

    /**
     * Returns null when there is no context or no account, instead of calling AccountManager.
     */
    public static String getUserData(Context context, String field) {
        if (context == null || getAccount(context) == null) return null;
        return getAccountManager(context).getUserData(getAccount(context), field);
    }

    /**
     * Does nothing when the context is null or no account exists.
     */
    public static void setUserData(Context context, String field, String value) {
        if (context == null) return;
        Account a = getAccount(context);
        if (a != null)
            getAccountManager(context).setUserData(getAccount(context), field, value);
    }

    public static Account getAccount() {
        return getAccount(ZynappActivity.getInstance());
    }

    /**
     * Returns the first account of the app's type, or logs a warning and returns null when there
     * is none. If several accounts exist, only the first is ever used.
     */
    public static Account getAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account accounts[] = accountManager.getAccountsByType("com.syvotia.android.client.production");
        Account account;
        if (accounts.length == 0) {
            Log.w("AccountCommon", "getAccount found no accounts");
            return null;
        } else
            account = accounts[0];

        return account;
    }

    public static String getDarcyUrl() {
        return getDarcyUrl(ZynappActivity.getInstance());
    }

    /**
     * When the account has no "darcy_url", or there is no account at all, this returns a default
     * URL. If an account exists, the default is also written back to it so later reads find it.
     */
    public static String getDarcyUrl(Context context) {
        String darcyUrl = getUserData(context, "darcy_url");
        if (darcyUrl == null) {
            darcyUrl = "https://server.example:8443/Darcy";
            Account a = getAccount(context);
            if (a != null)
                getAccountManager().setUserData(getAccount(context), "darcy_url", darcyUrl);
        }
        return darcyUrl;
    }

    /**
     * Runs now if an account exists and the splash is over. Otherwise the task waits until
     * runStoredTasks is called after login or after the splash.
     */
    public static void doAfterLoggedIn(final Runnable r) {
        if (getAccount() != null && !PQFActivity.mSplash)
            ZynappActivity.getHandler().post(r);
        else
            mDoAfterLogin.add(r);
    }
}
