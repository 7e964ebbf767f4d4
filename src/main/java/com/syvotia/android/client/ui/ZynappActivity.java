/*
 * Base activity that other screens extend to share a foreground loop, sync scheduling and a small
 * settings store. On resume it registers a periodic account sync, starts a self-reposting
 * foreground sync every three minutes and a 200 ms watchdog that handles Presley events and, for a
 * signed-in account, PIN polling and locking; on pause both loops are removed. Static fields hold
 * the last attached activity, the display metrics, a shared Handler and the preferences, so
 * getInstance, getMetrics and the tooltip helpers depend on an activity having been attached and
 * created first.
 */
package com.syvotia.android.client.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvotia.android.client.AbstractSimpleHttpWorker;
import com.syvotia.android.client.SignInHandler;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.notifications.NotificationInstanceIDService;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.account.PinScreen;

import org.json.JSONException;
import org.json.JSONObject;

/* Base activity: periodic sync, watchdog and tooltip settings
 */
public class ZynappActivity extends AppCompatActivity {
    /**
     * Period in milliseconds for postDelayed; 180000 ms is the 3 minutes given by
     * MIN_FG_SYNC_INTERVAL_IN_MINUTES, so the two must change together.
     */
    public static final int MIN_FG_SYNC_INTERVAL_IN_MILLIS = 180000;
    public static final int MIN_FG_SYNC_INTERVAL_IN_MINUTES = 3;

    /* The background sync interval, 30 minutes.
     */
    public static final int MIN_BG_SYNC_INTERVAL_IN_MINUTES = 30;
    /**
     * addPeriodicSync takes its period in seconds, so 30 minutes becomes 1800.
     */
    public static final int MIN_BG_SYNC_INTERVAL_IN_SECONDS = MIN_BG_SYNC_INTERVAL_IN_MINUTES * 60;

    private static final int GOOGLE_PLAY_SERVICE_REQUEST = 101;


    private Intent mFGIntent;
    private Runnable mFGSyncRunnable;
    private Handler mFGSyncHandler;

    /**
     * Static so that a newly resumed activity can remove the watchdog chain posted by the previous
     * one from the shared handler.
     */
    protected static Runnable mWatchdogRunnable;
    private static Handler mHandler;
    private static ZynappActivity mInstance;
    private static DisplayMetrics mMetrics;
    /**
     * Seconds of the last watchdog PIN poll, shared by all activities; it starts at 0, so the
     * first watchdog tick with an account always polls.
     */
    private static long lastPoll = 0;

    public static Handler getHandler() {
        return mHandler;
    }
    public static ZynappActivity getInstance() {
        return mInstance;
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Set once the base context is attached, so getInstance returns the most recently attached
        // activity, not necessarily the one on screen, and null before any exists.
        mInstance = this;
    }
    public static DisplayMetrics getMetrics() {
        return mMetrics;
    }

    public static SharedPreferences mPrefs;

    //drives the pump for super-common events in ZynApp rather than having loads of if-checks in each activity
    protected void watchdog() {
        Presley.handleEvents();

        // Only do these if user is logged in
        if (AccountCommon.getAccount() != null) {
            long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime - lastPoll > 900) { // Poll PIN setting at most every 15 minutes
                lastPoll = currentTime;
                PinScreen.pollPinEnabled(this, null);
            }
            PinScreen.asyncLockIfLockedOrIdle(this);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // User is interacting, update last action
        if (AccountCommon.getAccount() != null) {
            long currentTime = System.currentTimeMillis() / 1000;
            // Stored as a seconds string under "lastActivity" in the account's user data, the same
            // seconds unit the watchdog uses.
            AccountCommon.getAccountManager().setUserData(AccountCommon.getAccount(this), "lastActivity", "" + currentTime);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        startPeriodicSync();            // We might not have account now

        checkGooglePlayApiAndPostFirebaseToken();


        // Removing the old runnable before replacing it keeps a single 200 ms chain on the shared
        // handler even when activities resume one after another.
        if (mHandler !=  null) mHandler.removeCallbacks(mWatchdogRunnable);
        if (mHandler == null) mHandler = new Handler();
        // The runnable reposts itself before running watchdog, so it repeats every 200 ms until
        // onPause or the next onResume removes it.
        mWatchdogRunnable = new Runnable() { @Override public void run() { mHandler.postDelayed(this, 200); watchdog();  } };
        mHandler.post(mWatchdogRunnable);

        // Poll to see if PIN setting has been enabled
        PinScreen.pollPinEnabled(this, null);
    }

    protected void handleSignInNetworkError(String server) {
        Toast.makeText(this, server + "\nCould not sign in to Darcy, check network and try again later", Toast.LENGTH_LONG).show();
    }

    private void checkGooglePlayApiAndPostFirebaseToken() {
        // Notifications: Check if the app can actually do it by current Google Play API
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int response = api.isGooglePlayServicesAvailable(this);
        // Three outcomes: available services post the token once, with the preference flag
        // stopping repeats; a resolvable problem shows the Play Services dialog, with a toast if
        // it is cancelled; anything else shows a failure toast.
        if (response == ConnectionResult.SUCCESS) {

            SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
            if (!s.getBoolean("postedFirebaseToken", false)) {
                // only post if not posted
                NotificationInstanceIDService.postFirebaseToken(FirebaseInstanceId.getInstance().getToken(), this);
            }
        }
        else if (api.isUserResolvableError(response)) {
            // if user backs out, post message that google play services are not enabled
            api.getErrorDialog(this, response, GOOGLE_PLAY_SERVICE_REQUEST, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(ZynappActivity.this, "Without updated Google Play Services you won't receive notifications", Toast.LENGTH_LONG).show();
                }
            }).show();
        } else {
            googlePlayUpdatedFailed();
        }
    }

    private void googlePlayUpdatedFailed() {
        Toast.makeText(this, "There is a problem with Google Play Services." +
                "You will likely not receive notifications until it is resolved", Toast.LENGTH_LONG).show();
    }

    public void doSync() {
        if (AccountCommon.getAccount() == null)
            return;

        // Manual and expedited extras ask the sync framework to run this request right away rather
        // than on its own schedule.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        ContentResolver.requestSync(AccountCommon.getAccount(), "com.syvotia.android.client.production", bundle);

    }


    private void startPeriodicSync()
    {
        if (AccountCommon.getAccount() == null)
            return;

        // Adding the same account, authority and extras again updates the existing periodic sync
        // instead of adding one, so calling this on every resume does not pile up schedules.
        ContentResolver.addPeriodicSync(AccountCommon.getAccount(), "com.syvotia.android.client.production", Bundle.EMPTY, MIN_BG_SYNC_INTERVAL_IN_SECONDS);

        // Any earlier chain is stopped before a new handler is built, since its runnable would
        // otherwise keep reposting on the old handler.
        stopFGSync();

        mFGSyncHandler = new Handler();
        mFGSyncRunnable = new Runnable() { @Override public void run() {
            doSync();
            mFGSyncHandler.postDelayed(this, MIN_FG_SYNC_INTERVAL_IN_MILLIS); }};

        // The runnable runs doSync and then reposts itself every MIN_FG_SYNC_INTERVAL_IN_MILLIS
        // until stopFGSync removes it.
        mFGSyncHandler.post(mFGSyncRunnable);
        doSync();

    }

    public void stopFGSync()
    {
        if (mFGSyncHandler != null)
            mFGSyncHandler.removeCallbacks(mFGSyncRunnable);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("ZYNAPPACTIVITY", "onCreate()");
        // attachBaseContext runs before onCreate, so getInstance already returns this activity
        // here; the metrics are then shared statically by all activities.
        mMetrics = new DisplayMetrics();
        ((WindowManager)getInstance().getSystemService(getInstance().WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mMetrics);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Each created activity replaces the static handler that the watchdog and getHandler
        // callers use.
        mHandler = new Handler();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mHandler != null)
            mHandler.removeCallbacks(mWatchdogRunnable);
        stopFGSync();
    }
    /**
     * Reads the same default preferences as mPrefs, but through the last attached activity, so an
     * activity must already exist.
     */
    public static SharedPreferences getPrefs() { return PreferenceManager.getDefaultSharedPreferences(getInstance()); }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionDetector.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //fire off a SignInHandler...(and throw it away afterwards)
    public static void pingDarcy(String server, AbstractSimpleHttpWorker.HttpCallback c)
    {
        // A slash is appended here, so a server string that already ends in one gets two; the
        // request path is "ping".
        SignInHandler s = new SignInHandler(server + "/", c);
        s.execute("ping");
    }

    public static boolean getToolTipSettingBoolean(String key)
    {
        boolean ret = false;
        try {
            // All tooltip settings share one JSON object string under "tooltipprogress"; with
            // nothing stored it starts as an empty object, and a missing key or an unparsable
            // string yields false.
            String str = mPrefs.getString("tooltipprogress", "{}");
            JSONObject js = new JSONObject(str);
            ret = js.optBoolean(key);
        } catch (JSONException e) {}

        return ret;
    }

    public static boolean putToolTipSettingBoolean(String key, boolean value)
    {
        boolean ret = true;
        try {
            String str = mPrefs.getString("tooltipprogress", "{}");
            JSONObject js = new JSONObject(str);
            // The whole object is read, changed and written back with apply, which saves
            // asynchronously; a parse failure returns false and leaves the stored string
            // unchanged.
            js.put(key, value);
            mPrefs.edit().putString("tooltipprogress", js.toString()).apply();

        } catch (JSONException e) {
            ret = false;
        }

        return  ret;
    }

    /*
    Save datestamps and such
     */
    public static Long getToolTipSettingLong(String key)
    {
        Long ret = null;
        try {
            String str = mPrefs.getString("tooltipprogress", "{}");
            JSONObject js = new JSONObject(str);
            // getLong throws for a missing or non-numeric key, and the catch turns that into a
            // null result, so callers must handle null.
            ret = js.getLong(key);
        } catch (JSONException e) {}

        return ret;
    }

    public static boolean putToolTipSettingLong(String key, long value)
    {
        boolean ret = true;
        try {
            String str = mPrefs.getString("tooltipprogress", "{}");
            JSONObject js = new JSONObject(str);
            js.put(key, value);
            mPrefs.edit().putString("tooltipprogress", js.toString()).apply();

        } catch (JSONException e) {
            ret = false;
        }

        return ret;
    }
}
