/*
 * Builds the clusters query URL from the server base, the session and every presley argument. Each
 * argument becomes its own path segment, in the order given. Sending and JSON parsing come from
 * PendingJsonObjectRequest.
 */
package com.syvotia.android.client.ui.places;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonObjectRequest;

import org.json.JSONObject;

/**
 * The dent clusters of a map region: the arguments are minimum latitude, minimum longitude,
 * latitude span, longitude span, the filter JSON, the map's width and height in pixels and the
 * cluster radius in pixels. The answer holds "dentClusters".
 */
public class QueryGeoClustersRequest extends PendingJsonObjectRequest {

	public QueryGeoClustersRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
		super(listener, errorListener, presleyArguments);
	}

	@Override
	public String getUri(String session) {
		Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon()
				.appendPath("querygeoclusters")
				.appendPath(session);
		// appendPath percent-encodes each value, so the filter JSON can travel as one segment
		// without breaking the path.
		for (String argument : presleyArguments) {
			builder.appendPath(argument);
		}
		return builder.build().toString();
	}
}
