package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows while a provider is switched on but lacks one of its permissions. Without a preference it
 * covers every enabled provider (the drawer); with one it covers that provider only.
 */
public class BadgePermission extends Badge implements PermissionDetector.PermissionListener, PermissionDetector.PreferenceListener {
    String mPreference;
    String[] mPermissions;

    public BadgePermission(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        init(null, null);
    }

    public void init(String preference, String[] permissions) {
        mPreference = preference;
        mPermissions = permissions;
        PermissionDetector.getInstance(getContext()).addListener("permission_badge:" + preference, this);
        handleBadge(ZynappActivity.getPrefs());
    }

    public void handleBadge(SharedPreferences prefs) {
        boolean missing = false;
        if (mPreference == null || prefs.getBoolean(mPreference, false)) {
            for (String permission : getPermissions()) {
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    missing = true;
                }
            }
        }
        setVisibility(missing ? VISIBLE : GONE);
    }

    @Override
    public List<String> getPermissions() {
        if (mPreference == null)
            return PermissionDetector.getAllActivePermissions(getContext());
        return mPermissions == null ? new ArrayList<String>() : Arrays.asList(mPermissions);
    }

    @Override
    public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        handleBadge(ZynappActivity.getPrefs());
    }

    @Override
    public void onRequestPermissionsDenied(int requestCode, String[] permissions, int[] grantResults) {
        handleBadge(ZynappActivity.getPrefs());
    }

    @Override
    public void onRequestPermissionsPermanentlyDenied(int requestCode, String[] permissions, int[] grantResults) {
        handleBadge(ZynappActivity.getPrefs());
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        handleBadge(sharedPreferences);
    }
}
