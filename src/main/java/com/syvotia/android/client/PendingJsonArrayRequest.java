/*
 * Base for JSON array requests, where a subclass supplies getUri. getUrl asks Presley for the
 * session token the first time it runs and reuses it while mSession stays non-null. The adapter
 * listener drops Presley's fromCache flag, so the caller cannot tell a cached reply from a fresh
 * one.
 */
package com.syvotia.android.client;

import com.android.volley.Response;
import com.syvotia.android.client.data.Presley;

import org.json.JSONArray;

/**
 * A GET for a JSON array at getUri(session) under getDarcyUrl(). It waits in Presley until signed
 * in and is sent again after a sign-in when the session was invalid.
 */
public abstract class PendingJsonArrayRequest extends Presley.PresleyJsonArrayRequest {

    /**
     * Read by subclasses by index in getUri; the array is kept as passed.
     */
    protected String[] presleyArguments;

    public PendingJsonArrayRequest(final Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(new Presley.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response, boolean fromCache) {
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

    public void addToQueue() {
        Presley.addRequest(this);
    }
}
