/*
 * Keeps the one Application instance in a static field from onCreate on.
 */
package com.syvotia.android.client;

import android.app.Application;
import android.content.Context;

/* The application: holds the context for the static helpers that get none
 */
public class Zynapp extends Application {

    /**
     * Null before onCreate runs, so getContext returns null that early.
     */
    private static Zynapp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static Context getContext() {
        return mInstance;
    }

    /** The client name sent in the sign-in path */
    public static String getClientName() {
        return "android";
    }
}
