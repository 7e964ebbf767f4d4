/*
 * Queues one pending string request and gives the callback the raw body, or the error as text from
 * String.valueOf, which is "null" for a null error.
 */
package com.syvotia.android.client;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Sets a new PIN, .../pinchange/<session>/<pin>, or removes it when the PIN is null,
 * .../pinchange/<session>.
 */
public class PinChangeRequest {
    public interface PinChangeCallback {
        void onPinChangeResponse(PinChangeRequest request, String response);
        void onPinChangeFailure(PinChangeRequest request, String error);
    }

    private final PinChangeCallback mCallback;
    private final String mPin;

    public PinChangeRequest(PinChangeCallback callback, String newPin, Context context) {
        mCallback = callback;
        mPin = newPin;
    }

    /**
     * Each call queues a new request with the PIN fixed at construction.
     */
    public void execute() {
        new PendingPresleyStringRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mCallback.onPinChangeResponse(PinChangeRequest.this, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mCallback.onPinChangeFailure(PinChangeRequest.this, String.valueOf(error));
            }
        }, mPin == null ? new String[0] : new String[]{mPin}) {
            @Override
            public String getUri(String session) {
                Uri.Builder uri = Uri.parse(getDarcyUrl()).buildUpon().appendPath("pinchange").appendPath(session);
                if (presleyArguments.length > 0)
                    uri.appendPath(presleyArguments[0]);
                return uri.build().toString();
            }
        }.addToQueue();
    }
}
