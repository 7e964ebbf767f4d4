/*
 * A lazily created singleton that forwards two kinds of events to registered listeners. It
 * forwards changes in the default SharedPreferences, and permission results that an activity
 * passes to onRequestPermissionsResult. Listeners are kept in two maps keyed by id, and an object
 * implementing both interfaces goes into both. requestPermissions records when a request was sent,
 * and the result handler uses that time to tell a denial from a permanent denial.
 * getAllActivePermissions separately collects the permissions of providers enabled in preferences.
 */
package com.syvotia.android.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.syvotia.android.client.sync.DarcySyncAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionDetector {

    private static PermissionDetector         mInstance = null;

    private HashMap<String, PermissionListener> mPermissionListeners = new HashMap<>();
    private HashMap<String, PreferenceListener>   mPreferenceListeners = new HashMap<>();

    private SharedPreferences.OnSharedPreferenceChangeListener   prefListener;

    /**
     * The constructor stores itself in mInstance, and getInstance relies on that. With a null
     * context the instance is still created but never watches preferences, and later calls with a
     * valid context keep returning it.
     */
    private PermissionDetector(Context context) {
        mInstance = this;

        // Kept in a field because SharedPreferences holds registered listeners only weakly. A
        // local listener could be collected and stop firing.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                PermissionDetector.this.onPreferenceChanged(sharedPreferences, key);
            }
        };

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.registerOnSharedPreferenceChangeListener(prefListener);

            Log.d("PermissionDetector", "Initialize PermissionDetector");
        } else {
            Log.e("PermissionDetector", "Failed to initialize PermissionDetector: context == null");
        }
    }

    public static PermissionDetector getInstance(Context c) {
        if (mInstance == null) {
            new PermissionDetector(c);
        }
        return mInstance;
    }

    /**
     * Stays 0 until the first request, so a result arriving without one gives a large delta and is
     * treated as an ordinary denial.
     */
    long mRequestStart;
    public void requestPermissions(Activity activity, String[] permissions, int type) {
        // remember when the request was sent; a denial answered within 500 ms
        // is reported as a permanent denial in onRequestPermissionsResult.
        mRequestStart = System.currentTimeMillis();
        ActivityCompat.requestPermissions(activity, permissions, type);
    }

    public static List<String> getAllActivePermissions(Context c) {
        // provider id -> {permission, ...}
        List<String> permissionsList = new ArrayList<>();

        // add enabled providers' permissions
        for ( Map.Entry<String, String[]> entry : DarcySyncAdapter.providerPermissions.entrySet() ) {
            final String             providerId          = entry.getKey();
            final String[]           permissions         = entry.getValue();
            final SharedPreferences  defaultSharedPrefs  = PreferenceManager.getDefaultSharedPreferences(c);

            // A provider counts as enabled when the boolean preference keyed by its id is true,
            // default false. A permission needed by two enabled providers is listed once.
            final boolean isEnabled = defaultSharedPrefs.getBoolean(providerId, false);
            if (isEnabled) {
                for (String perm : permissions) {
                    if (!permissionsList.contains(perm))
                        permissionsList.add(perm);
                }
            }
        }

        return permissionsList;
    }

    /**
     * Add shared preference or permission handler with given id.
     * Previous added listener with the same id will be replaced.
     * @param id    id of the listener.
     */
    public void addListener(String id, PrefPermListener listener) {

        // Both checks run, so a listener implementing both interfaces is stored in both maps under
        // the same id. An object implementing neither is ignored.
        if (listener instanceof PermissionListener) {
            mPermissionListeners.put(id, (PermissionListener) listener);
        }
        if (listener instanceof PreferenceListener) {
            mPreferenceListeners.put(id, (PreferenceListener) listener);
        }
    }

    public void removeListener(PrefPermListener listener) {
        // the maps are keyed by id, so remove by value
        if (listener instanceof PermissionListener) {
            // Removing from values() drops one matching entry, so a listener added under two ids
            // keeps one of them.
            mPermissionListeners.values().remove(listener);
        }
        if (listener instanceof PreferenceListener) {
            mPreferenceListeners.values().remove(listener);
        }
    }

    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        for (PreferenceListener listener : mPreferenceListeners.values()) {
            listener.onPreferenceChanged(sharedPreferences, key);
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        long now = System.currentTimeMillis();
        long delta = now - mRequestStart;

        // Iterates over a copy, so a listener can add or remove listeners during its callback.
        for (PermissionListener listener : new ArrayList<>(mPermissionListeners.values())) {

            List<String> listenerPerms = listener.getPermissions();

            // A listener gets at most one granted call, when any of its own permissions was
            // granted. Each call receives the full arrays, not only that listener's entries.
            for (int i=0; i<permissions.length; ++i) {
                String perm = permissions[i];
                int grantResult = grantResults[i];

                if (grantResult == PackageManager.PERMISSION_GRANTED && listenerPerms.contains(perm)) {
                    listener.onRequestPermissionsGranted(requestCode, permissions, grantResults);
                    break;
                }
            }

            // A mixed result can give one listener both a granted and a denied call. A denial 300
            // ms after the request goes to onRequestPermissionsPermanentlyDenied, and one after
            // 2000 ms goes to onRequestPermissionsDenied.
            if (delta > 500) {
                for (int i=0; i<permissions.length; ++i) {
                    String perm = permissions[i];
                    int grantResult = grantResults[i];

                    if (grantResult == PackageManager.PERMISSION_DENIED && listenerPerms.contains(perm)) {
                        listener.onRequestPermissionsDenied(requestCode, permissions, grantResults);
                        break;
                    }
                }
            } else {
                for (int i=0; i<permissions.length; ++i) {
                    String perm = permissions[i];
                    int grantResult = grantResults[i];

                    if (grantResult == PackageManager.PERMISSION_DENIED && listenerPerms.contains(perm)) {
                        listener.onRequestPermissionsPermanentlyDenied(requestCode, permissions, grantResults);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Marker type that lets addListener and removeListener accept either listener kind.
     */
    public interface PrefPermListener {
    }
    public interface PermissionListener extends PrefPermListener {
        List<String> getPermissions();
        void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults);
        void onRequestPermissionsDenied(int requestCode, String[] permissions, int[] grantResults);
        void onRequestPermissionsPermanentlyDenied(int requestCode, String[] permissions, int[] grantResults);
    }
    public interface PreferenceListener extends PrefPermListener {
        void onPreferenceChanged(SharedPreferences sharedPreferences, String key);
    }
}
