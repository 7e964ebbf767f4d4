/*
 * Sync adapter that the Android sync framework calls to upload device data. The constructor
 * registers one DarcySyncer for each content key. onPerformSync opens a log stream, logs the
 * connectivity settings, and runs fullSync, which calls sync on every syncer whose shouldSync
 * returns true. providerPermissions maps the same keys to the runtime permissions each syncer
 * needs. getSharedPreferences is the one preference store that the syncers and this adapter read
 * their switches from.
 */
package com.syvotia.android.client.sync;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.sync.api19.CalendarSyncerFactoryImpl;
import com.syvotia.android.client.sync.api19.CallLogSyncer;
import com.syvotia.android.client.sync.api19.ImageSyncer;
import com.syvotia.android.client.sync.api19.SmsSyncer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class DarcySyncAdapter extends AbstractThreadedSyncAdapter {
    private final long ROTATION_LIMIT = 10 * 1000 * 1000;

    public static final String LOCATION_FOREGROUNDSERVICE_SETTING = "location_foregroundservice";
    public static final String MOBILE_DATA_SETTING = "mobiledata";
    public static final String MOBILE_DATA_SETTING_WARNING = "mobiledata_warning";
    public static final String IMAGE_SYNCER_INITIAL_BATCH_USED_SETTING = "image_initial_batch";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; the next constant is 262,144,000 bytes.
     */
    public static final long IMAGE_SYNCER_INITIAL_BATCH_DENT_MAXSIZE = 50 * 1024 * 1024;
    public static final long IMAGE_SYNCER_INITIAL_BATCH_SIZE = 250 * 1024 * 1024;
    public static final boolean LOCATION_FOREGROUNDSERVICE_SETTING_DEFAULT = false;

    /**
     * HashMap gives no defined order, so syncers run in no fixed sequence.
     */
    private Map<String, DarcySyncer> syncers = new HashMap<String, DarcySyncer>();

    public static final HashMap<String, String[]> providerPermissions = new HashMap<String, String[]>();

    public final static String CONTACT_SYNCER = "contacts";
    public final static String IMAGE_SYNCER = "image";
    public final static String AUDIO_SYNCER = "music";
    public final static String LOCATION_SYNCER = "location";

    static {
        providerPermissions.put(IMAGE_SYNCER, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE });
        providerPermissions.put(CONTACT_SYNCER, new String[] { Manifest.permission.READ_CONTACTS });
        // Builds with restore enabled also need write access to the call log.
        if (BuildConfig.RESTORE_ENABLED) {
            providerPermissions.put("application/x.call-log", new String[]{ Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG });
        } else {
            providerPermissions.put("application/x.call-log", new String[]{ Manifest.permission.READ_CALL_LOG});
        }
        providerPermissions.put("application/x.sms", new String[] { Manifest.permission.READ_SMS });
        providerPermissions.put("application/calendar+json", new String[] { Manifest.permission.READ_CALENDAR });
        providerPermissions.put(LOCATION_SYNCER, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION });
    }

    public static SharedPreferences getSharedPreferences(Context c) {
        // The name matches Android's default preference file for the package. Multi-process mode
        // rereads the file, so changes made in other processes are seen.
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public DarcySyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        syncers.put("application/x.sms", new SmsSyncer());
        syncers.put("application/x.call-log", new CallLogSyncer());
        syncers.put("application/calendar+json", getCalendarSyncerFactory().newInstance());
        syncers.put(IMAGE_SYNCER, new ImageSyncer());
        syncers.put(CONTACT_SYNCER, new ContactSyncer());
        syncers.put(LOCATION_SYNCER, new LocationSyncer());
    }

    private DarcySyncerFactory getCalendarSyncerFactory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new CalendarSyncerFactoryImpl();
        } else {
            return new CalendarSyncerFactoryImpl();
        }
    }

    /**
     * Shared with fullSync and handleSyncIOException for the length of one sync, then closed.
     */
    protected PrintStream logStream = null;

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        logStream = null;
        Log.d("DarcySyncAdapter", "onPerformSync: auth = " + authority + " account: " + account.name);

        try {
            logStream = DarcyUtils.getLogStream(getContext());

            DarcyUtils.writeToProviderLog(logStream," onPerformSync: auth = " + authority + " account: " + account.name );
            SharedPreferences sharedPrefs = DarcySyncAdapter.getSharedPreferences(getContext());
            // Read only for the log line; each syncer applies the mobile-data rule itself.
            boolean isMobileDataEnabled = sharedPrefs.getBoolean(MOBILE_DATA_SETTING, false);
            DarcyUtils.writeToProviderLog(logStream," Cellular data allowed " + isMobileDataEnabled +" Wifi connected "+DarcyUtils.wifiConnected(getContext()));
            fullSync(syncResult, account) ;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (logStream != null) {
                logStream.close();
            }
        }
    }

    private void fullSync(SyncResult syncResult, Account account) {
        // Each syncer's failure is caught on its own, so the rest still run. Failures wrapped in
        // RuntimeException take the generic branch and leave syncResult untouched.
        for (DarcySyncer syncer : syncers.values()) {
            if (syncer.shouldSync(getContext())) {
                try {
                    // The empty uri makes each ContentProviderSyncer query its own default URI.
                    syncer.sync(getContext(), "", account, logStream);
                } catch (IOException e) {
                    handleSyncIOException(syncResult, e);
                } catch (Exception e) {
                    e.printStackTrace(logStream);
                }
            }
        }
    }

    protected void handleSyncIOException(SyncResult syncResult, IOException e) {
        e.printStackTrace(logStream);

        // The framework counts numIoExceptions as a soft error and may retry the sync later.
        syncResult.stats.numIoExceptions++;
    }

}
