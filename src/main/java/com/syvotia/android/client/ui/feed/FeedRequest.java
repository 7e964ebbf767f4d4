package com.syvotia.android.client.ui.feed;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

/**
 * One page of dents for a filter, newest first: query "when", like DeetCache's deet lists.
 */
public class FeedRequest extends PendingJsonArrayRequest {
    public FeedRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String filter, int offset, int limit) {
        super(listener, errorListener, new String[] { "when", "list", filter, String.valueOf(offset), String.valueOf(limit), "time" });
    }

    @Override
    public String getUri(String session) {
        int i = 0;
        return Uri.parse(getDarcyUrl())
                .buildUpon().appendPath("query").appendPath(session)
                .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                .build().toString();
    }
}
