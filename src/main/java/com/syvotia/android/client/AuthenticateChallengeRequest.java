/*
 * Wraps a pending string request that carries no arguments and forwards its reply or error to the
 * listeners passed in. mIsRequesting is cleared before each listener runs, so the listener already
 * sees it false.
 */
package com.syvotia.android.client;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Asks the server for the PIN status of this account: .../authenticatechallenge/<session>. An
 * empty body means no PIN is set. mIsRequesting is true from addToQueue until the answer or the
 * error arrives.
 */
public class AuthenticateChallengeRequest {
    public boolean mIsRequesting;

    private final Response.Listener<String> mListener;
    private final Response.ErrorListener mErrorListener;

    public AuthenticateChallengeRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        mListener = listener;
        mErrorListener = errorListener;
    }

    /**
     * Every call queues a new request and returns this. A second call while one is pending sends
     * another request, and the flag clears at whichever answer comes first.
     */
    public AuthenticateChallengeRequest addToQueue() {
        mIsRequesting = true;
        new PendingPresleyStringRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mIsRequesting = false;
                mListener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsRequesting = false;
                mErrorListener.onErrorResponse(error);
            }
        }, new String[0]) {
            @Override
            public String getUri(String session) {
                // The session goes in as a single encoded segment.
                return Uri.parse(getDarcyUrl()).buildUpon().appendPath("authenticatechallenge").appendPath(session).build().toString();
            }
        }.addToQueue();
        return this;
    }
}
