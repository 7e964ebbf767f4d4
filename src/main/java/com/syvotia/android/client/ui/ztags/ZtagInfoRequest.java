/*
 * Fetches one ztag as a JSON object, using the ztag id in presleyArguments[0].
 */
package com.syvotia.android.client.ui.ztags;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonObjectRequest;

import org.json.JSONObject;

/**
 * presleyArguments holds the ztag id. It builds .../getztag/<token>/<id>.
 */
public class ZtagInfoRequest extends PendingJsonObjectRequest {
    public ZtagInfoRequest(final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener, String[] presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    @Override
    public String getUri(String accessToken) {
        // The verb is fixed here, unlike SaveZtagRequest, which takes its verb from its arguments.
        return Uri.parse(getDarcyUrl()).buildUpon().appendPath("getztag").appendPath(accessToken).appendPath(presleyArguments[0]).build().toString();
    }
}
