/*
 * Builds the querycount URL from the session and presleyArguments[0], which QueryCount fills with
 * the filter.
 */
package com.syvotia.android.client.query;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

/**
 * The number of dents that pass a filter, as text: .../querycount/<session>/<filter>.
 * presleyArguments holds the filter.
 */
public class QueryCountRequest extends PendingPresleyStringRequest {
    public QueryCountRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    @Override
    public String getUri(String session) {
        // presleyArguments must hold at least one element; only the first is used, as one encoded
        // segment after the session.
        return Uri.parse(getDarcyUrl()).buildUpon().appendPath("querycount").appendPath(session).appendPath(presleyArguments[0]).build().toString();
    }
}
