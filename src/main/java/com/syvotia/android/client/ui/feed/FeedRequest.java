/*
 * Requests one page of a query's time-ordered list for a filter and builds its URL from the
 * session plus six path arguments: the query, "list", the filter, offset, limit and "time". The
 * shorter constructor asks for the "when" query.
 */
package com.syvotia.android.client.ui.feed;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

/**
 * One page of a query's list for a filter, newest first, like DeetCache's deet lists: by default
 * query "when", the dents.
 */
public class FeedRequest extends PendingJsonArrayRequest {
    public FeedRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String filter, int offset, int limit) {
        this(listener, errorListener, "when", filter, offset, limit);
    }

    public FeedRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String query, String filter, int offset, int limit) {
        // The order of this array is the order of the URL path segments.
        super(listener, errorListener, new String[] { query, "list", filter, String.valueOf(offset), String.valueOf(limit), "time" });
    }

    @Override
    public String getUri(String session) {
        // Each appendPath encodes its segment, so the filter JSON travels as one segment, e.g.
        // query/<session>/when/list/<filter>/0/32/time.
        int i = 0;
        return Uri.parse(getDarcyUrl())
                .buildUpon().appendPath("query").appendPath(session)
                .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                .build().toString();
    }
}
