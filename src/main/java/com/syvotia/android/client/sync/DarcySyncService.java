/*
 * Creates a single DarcySyncAdapter shared by every instance of the service and returns its binder
 * on each bind.
 */
package com.syvotia.android.client.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the SyncManager the sync adapter; one adapter serves every bind.
 */
public class DarcySyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static DarcySyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock makes the null check and the creation one step, so a second onCreate never
        // builds a second adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The application context keeps the static adapter from holding on to this
                // service.
                sSyncAdapter = new DarcySyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
