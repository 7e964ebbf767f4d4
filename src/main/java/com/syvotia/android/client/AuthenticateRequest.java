/*
 * Queues a pending string request whose only argument is the PIN. The raw body or the Volley error
 * goes to the callback together with this request, so one callback can serve several requests.
 */
package com.syvotia.android.client;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Checks a PIN against the server: .../authenticate/<session>/<pin>. The body is "true" when the
 * PIN is correct.
 */
public class AuthenticateRequest {
    public interface AuthenticateCallback {
        void onAuthenticateResponse(AuthenticateRequest request, String response);
        void onAuthenticateError(AuthenticateRequest request, VolleyError error);
    }

    private final AuthenticateCallback mCallback;
    /**
     * Put into the path by appendPath, which percent-encodes it, so any character stays inside one
     * segment.
     */
    private final String mPin;

    public AuthenticateRequest(AuthenticateCallback callback, String pin) {
        mCallback = callback;
        mPin = pin;
    }

    /**
     * Each call queues a separate request; repeated calls are not prevented.
     */
    public void addToQueue() {
        new PendingPresleyStringRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mCallback.onAuthenticateResponse(AuthenticateRequest.this, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mCallback.onAuthenticateError(AuthenticateRequest.this, error);
            }
        }, new String[]{mPin}) {
            @Override
            public String getUri(String session) {
                return Uri.parse(getDarcyUrl()).buildUpon().appendPath("authenticate").appendPath(session).appendPath(presleyArguments[0]).build().toString();
            }
        }.addToQueue();
    }
}
