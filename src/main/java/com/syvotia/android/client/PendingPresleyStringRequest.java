/*
 * Base for requests with a text reply, where a subclass builds the path in getUri from the session
 * and presleyArguments. getUrl asks Presley for the session token only while mSession is null. The
 * adapter listener passes the body on without the fromCache flag.
 */
package com.syvotia.android.client;

import com.android.volley.Response;
import com.syvotia.android.client.data.Presley;

/**
 * A GET for a text reply at getUri(session) under getDarcyUrl(). It waits in Presley until signed
 * in and is sent again after a sign-in when the session was invalid.
 */
public abstract class PendingPresleyStringRequest extends Presley.PresleyStringRequest {

    /**
     * Read by index in getUri; the array is kept as passed.
     */
    protected String[] presleyArguments;

    public PendingPresleyStringRequest(final Response.Listener<String> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(new Presley.Listener<String>() {
            @Override
            public void onResponse(String response, boolean fromCache) {
                listener.onResponse(response);
            }
        }, errorListener);
        this.presleyArguments = presleyArguments;
    }

    public String getDarcyUrl() {
        return Presley.getPrefix();
    }

    public abstract String getUri(String session);

    @Override
    public String getUrl() {
        if (mSession == null) {
            mSession = Presley.getSessionToken();
        }
        return getUri(mSession);
    }

    /**
     * Queued through Presley, not straight into PresleyQueue.
     */
    public void addToQueue() {
        Presley.addRequest(this);
    }
}
