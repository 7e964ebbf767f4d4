/*
 * Builds the statistics URL from the server base and the session alone. An empty argument array is
 * passed because the request takes no parameters; sending and JSON array parsing come from
 * PendingJsonArrayRequest.
 */
package com.syvotia.android.client.ui.statistics;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

/**
 * Statistics per provider type: {providerType, displayName, imageDigest, imageURL, statistics[3]}.
 */
public class GetStatisticsRequest extends PendingJsonArrayRequest {
    public GetStatisticsRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener, new String[] {});
    }

    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("getstatistics").appendPath(session)
                .build().toString();
    }
}
