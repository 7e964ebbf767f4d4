/*
 * Uploads rows of an Android content provider to the Darcy server, one JSON "dent" per row. sync
 * first reads every _id through getCandidates and posts them to /dentsavailable. The reply either
 * names the only ids to upload or the ids to skip. Each chosen row is then queried by _id, turned
 * into JSON by the formatter from createDentImpl, and posted by sendDent to /dent. Afterwards
 * sendProviderStats reports how many uploads returned "ok", and sendMobileErrors reports how many
 * rows were skipped because of mobile data. Subclasses supply the preference key that shouldSync
 * reads, the formatter and the display name.
 */
package com.syvotia.android.client.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.api19.DarcyHttpPostCaller;
import com.syvotia.android.client.dent.api19.ProviderParameters;
import com.syvotia.android.client.notifications.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContentProviderSyncer implements DarcySyncer {

    /**
     * Compared with the server's "type" field; any value other than 1 is handled as a blacklist.
     */
    private static final int WHITELIST = 1;
    private static final int BLACKLIST = 0;

    private String sortOrder;
    private String[] selectionArgs;
    private String selection;
    /**
     * Columns requested for each uploaded row; the formatter reads the row from a cursor holding
     * only these columns.
     */
    private String projections[];
    private Uri defaultContentUri;

    public ContentProviderSyncer(Uri contentUri, String[] projections, String selection, String[] selectionArgs, String sortOrder) {
        this.sortOrder = sortOrder;
        this.selectionArgs = selectionArgs;
        this.selection = selection;
        this.projections = projections;
        defaultContentUri = contentUri;
    }

    abstract protected String getPreferenceKey();
    abstract protected AbstractDentJsonFormatter createDentImpl(Context c, String provider);

    protected String getProviderName() {
        return this.getClass().getCanonicalName();
    }

    protected abstract String getFriendlyName();

    /**
     * A count of zero sends nothing. Any failure is swallowed, so reporting stats can never make
     * the sync fail.
     */
    void sendProviderStats(Context context, Account account, String provider_type_uuid, String device_uuid, int count) {
        if (count == 0)
            return;

        try {
            ProviderParameters pp = new ProviderParameters(AccountManager.get(context).getUserData(account, "darcy_url"), account, provider_type_uuid, device_uuid);
            JSONObject json = new JSONObject();
            json.put("successCount", count);
            json.put("errorCount", 0);
            pp.post(json, context);
        } catch (Exception ex) {
            // do nothing
        }

    }

    /**
     * Sends a GET to darcy_url + "/reportevent/" + session token + "/mobileuploadfailure/" + the
     * URL-encoded JSON. Reading one line makes the request complete; all errors are ignored.
     */
    void sendMobileErrors(Context context, Account account, int errorCount) {
        if (errorCount == 0)
            return;

        try {
            JSONObject json = new JSONObject();
            json.put("originator_token", Message.getUniqueTokenForDevice(context));
            json.put("provider_type", getFriendlyName());
            json.put("count", errorCount);

            // The third argument to blockingGetAuthToken asks for an auth-failure notification
            // only while Wi-Fi is connected.
            URL url = new URL(AccountManager.get(context).getUserData(account, "darcy_url") + "/reportevent/" + AccountManager.get(context).blockingGetAuthToken(account, DarcyAuthenticator.SESSION_TOKEN, DarcyUtils.wifiConnected(context)) + "/mobileuploadfailure/" + URLEncoder.encode(json.toString(), "UTF-8"));
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");

            InputStream inputStream = httpConn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            bufferedReader.readLine();
        } catch (Exception e) {
            // do nothing
        }
    }

    //Syncing process sends all content provider IDs (_id column) to the server and uploads the ones it wants:
    //a blacklist response names the IDs to skip, a whitelist response names the only IDs to upload.
    @Override
    public void sync(Context c, String uri, Account account, PrintStream logStream) throws IOException {
        // Holds the failure so the stats calls below still run before it is rethrown.
        Exception toThrow = null;
        int dentsSucceeded = 0;
        int failedToSendDueToMobileConnection = 0;

        Log.d("XBUG", String.format("provider is %s", getProviderName()));
        AbstractDentJsonFormatter dent = createDentImpl(c, getProviderName());

        try {
            JSONObject dentsAvailablePayload = new JSONObject();
            dentsAvailablePayload.put("contentType", dent.getMimeType());
            dentsAvailablePayload.put("originator", dent.getOriginator());
            dentsAvailablePayload.put("provider", dent.getProvider());
            // Copying into a HashSet drops any duplicate ids before they are sent.
            Set<String> candidates = new HashSet<String>(Arrays.asList(getCandidates(c, uri)));
            JSONArray candidatesJson = new JSONArray(candidates);
            dentsAvailablePayload.put("ids", candidatesJson);
            String darcyUrl = AccountManager.get(c).getUserData(account, "darcy_url");

            DarcyUtils.writeToProviderLog(logStream, "Making darcy call url: " + darcyUrl + "/dentsavailable payload " + dentsAvailablePayload.toString());

            DarcyHttpPostCaller dentsAvailableCaller = new DarcyHttpPostCaller(darcyUrl + "/dentsavailable", account);
            String dentsAvailableResponse = dentsAvailableCaller.post(dentsAvailablePayload, c);

            DarcyUtils.writeToProviderLog(logStream, "Response " + dentsAvailableResponse);

            JSONObject dentsAvailable = new JSONObject(dentsAvailableResponse);
            int type = dentsAvailable.getInt("type");
            JSONArray availableIds = dentsAvailable.getJSONArray("ids");
            Set<String> blacklist = new HashSet<String>();
            // On a whitelist reply the local ids are dropped and the server's ids become the
            // upload set, so an id with no local row gives an empty cursor and is skipped.
            // Example: local {1,2,3} with type 1 and ids [3,7] gives {3,7}, and only 3 is
            // uploaded; type 0 with ids [2] uploads 1 and 3.
            if (type == WHITELIST)
                candidates = new HashSet<String>();
            Set<String> inScope = type == WHITELIST ? candidates : blacklist;
            for (int i = 0 ; i < availableIds.length(); i++) {
                String availableId = availableIds.getString(i);
                inScope.add(availableId);
            }

            if (candidates.isEmpty()) {
                Log.d("ContentProviderSyncer", "No dents available for sync");
            }

            for (String candidate : candidates) {
                if (blacklist.contains(candidate))
                    continue;

                // An empty uri string selects the default URI given to the constructor.
                Cursor cursor = c.getContentResolver().query(uri.isEmpty() ? defaultContentUri : Uri.parse(uri), projections, "_id = ?", new String[]{candidate}, null);
                try {
                    DarcyUtils.writeToProviderLog(logStream, "Uploading Dent " + candidate);

                    // A candidate with no matching row sends nothing and is not counted.
                    if (cursor.moveToNext()) {
                        // Checked for each row. The skip is counted for sendMobileErrors, and the
                        // finally block still closes the cursor after continue.
                        if (isMobileDataPreventingUpload(c)) {
                            ++failedToSendDueToMobileConnection;
                            DarcyUtils.writeToProviderLog(logStream, "skip due to mobile upload off");
                            continue;
                        }

                        JSONObject json = dent.toJson(c, cursor);
                        String response = sendDent(darcyUrl, account, cursor, json, c);

                        // Only a response body that is exactly the JSON string "ok" counts as a
                        // success.
                        if (response.equals("\"ok\""))
                            ++dentsSucceeded;

                        DarcyUtils.writeToProviderLog(logStream, "Response " + response);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            toThrow = e;
        }

        // Runs whether or not the loop failed, so partial progress is still reported.
        sendProviderStats(c, account, dent.getProvider(), DarcyUtils.getAndroidId(c), dentsSucceeded);
        sendMobileErrors(c, account, failedToSendDueToMobileConnection);

        // Any failure reaches the caller wrapped in a RuntimeException, even when the cause was an
        // IOException.
        if (toThrow != null)
            throw new RuntimeException(toThrow);
    }

    /**
     * Posts the JSON to darcyUrl + "/dent" and returns the raw response body. The caller comes
     * from getHttpPostCaller, so an override there changes how dents are sent.
     */
    protected String sendDent(String darcyUrl, Account account, Cursor cursor, JSONObject json, Context c) throws AuthenticatorException, OperationCanceledException, IOException {
        DarcyHttpPostCaller darcyHttpPostCaller = getHttpPostCaller(darcyUrl + "/dent", account);

        return darcyHttpPostCaller.post(json, c);
    }

    /**
     * The array is sized from getCount and filled in cursor order.
     */
    protected String[] getCandidates(Context c, String uri) {
        Cursor idsCursor =  c.getContentResolver().query(uri.isEmpty() ? defaultContentUri : Uri.parse(uri), new String[] { "_id" }, null, null, null);

        try {
            String[] candidates = new String[idsCursor.getCount()];
            int index = 0;

            while (idsCursor.moveToNext())
                candidates[index++] = idsCursor.getString(0);

            return candidates;
        } finally {
            idsCursor.close();
        }
    }

    @Override
    public boolean shouldSync(Context context) {
        SharedPreferences prefs = DarcySyncAdapter.getSharedPreferences(context);

        Log.d("DARCYSA", String.format("shouldSync(%s)=%s", getPreferenceKey(), prefs.getBoolean(getPreferenceKey(), false) ? "YES" : "NO"));

        return prefs.getBoolean(getPreferenceKey(), false);
    }

    /**
     * The base class never blocks uploads; subclasses override this to skip rows when mobile data
     * is not allowed.
     */
    protected boolean isMobileDataPreventingUpload(Context context) {
        return false;
    }

    protected DarcyHttpPostCaller getHttpPostCaller(String s, Account account) {
        return new DarcyHttpPostCaller(s, account);
    }

    public boolean isMobileDataEnabled(Context context) {
        return DarcySyncAdapter.getSharedPreferences(context).getBoolean(DarcySyncAdapter.MOBILE_DATA_SETTING, false);
    }
}
