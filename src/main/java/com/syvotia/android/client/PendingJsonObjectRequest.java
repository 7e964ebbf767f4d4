/*
 * Default JSON object request: getUri puts each argument after query and the session. getUrl takes
 * the session token from Presley on first use, and the adapter listener passes the object on
 * without the fromCache flag.
 */
package com.syvotia.android.client;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.data.Presley;

import org.json.JSONObject;

/**
 * A GET for a JSON object under getDarcyUrl(), with the Presley session in its path. It waits in
 * Presley until signed in and is sent again after a sign-in when the session was invalid.
 */
public class PendingJsonObjectRequest extends Presley.PresleyJsonObjectRequest {

    protected String[] presleyArguments;

    public PendingJsonObjectRequest(final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(new Presley.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, boolean fromCache) {
                listener.onResponse(response);
            }
        }, errorListener);
        this.presleyArguments = presleyArguments;
    }

    public String getDarcyUrl() {
        return Presley.getPrefix();
    }

    /** <darcy>/query/<session>/<arguments...>; an argument may hold more than one segment */
    public String getUri(String session) {
        Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon().appendPath("query").appendPath(session);
        for (String argument : presleyArguments) {
            // Uri.encode leaves "/" unescaped, so "a/b c" adds the two segments a and b%20c; no
            // arguments gives .../query/<session>.
            builder.appendEncodedPath(Uri.encode(argument, "/"));
        }
        return builder.build().toString();
    }

    @Override
    public String getUrl() {
        // mSession keeps its first value, so later calls reuse the same token while it is
        // non-null.
        if (mSession == null) {
            mSession = Presley.getSessionToken();
        }
        return getUri(mSession);
    }

    public void addToQueue() {
        Presley.addRequest(this);
    }
}
