/*
 * Builds the common tags URL from the server base and the session only. Any presley arguments
 * passed in are never appended, and PendingJsonArrayRequest handles the JSON array reply.
 */
package com.syvotia.android.client.ui.tagging;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

/**
 * The tags used most, as search tokens {name, value, displayValue}. Takes no arguments.
 */
public class GetCommonTagsRequest extends PendingJsonArrayRequest {
    public GetCommonTagsRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("getcommontags").appendPath(session)
                .build().toString();
    }
}
