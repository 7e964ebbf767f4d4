/*
 * Sends the typed text as the single argument of a pending JSON array request and delivers the
 * parsed array to the listener.
 */
package com.syvotia.android.client;

import android.net.Uri;

import com.android.volley.Response;

import org.json.JSONArray;

/**
 * Asks the server for the search tokens that complete the typed text. The reply is an array of
 * search tokens ({name, value, displayValue, category}).
 */
public class AutocompletionRequest extends PendingJsonArrayRequest {
    public AutocompletionRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String text) {
        // The text becomes presleyArguments[0]; e.g. "new york" is sent as the segment new%20york.
        super(listener, errorListener, new String[] { text });
    }

    @Override
    public String getUri(String session) {
        // The typed text goes as one path segment, so appendPath encodes it.
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("autocomplete").appendPath(session)
                .appendPath(presleyArguments[0])
                .build().toString();
    }
}
