/*
 * Creates the authenticator once per service instance in onCreate and returns its binder on every
 * bind.
 */
package com.syvotia.android.client.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the authenticator of the app's account type.
 */
public class DarcyAuthenticatorService extends Service {

    private DarcyAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate, which the system runs before any onBind, so onBind never sees a null
        // authenticator.
        mAuthenticator = new DarcyAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
