/*
 * Lazily creates one Volley RequestQueue for the whole process and hands it out.
 */
package com.syvotia.android.client;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/* The app's Volley queue (singleton)
 */
public class PresleyQueue {

    private static PresleyQueue mInstance;

    private RequestQueue mRequestQueue;

    private PresleyQueue() {
        // Needs Zynapp.onCreate to have run, since the queue is built from Zynapp.getContext().
        mRequestQueue = Volley.newRequestQueue(Zynapp.getContext());
    }

    /**
     * Synchronized so that first calls from two threads create only one instance.
     */
    public static synchronized PresleyQueue getInstance() {
        if (mInstance == null) {
            mInstance = new PresleyQueue();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
