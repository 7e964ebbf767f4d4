/*
 * Builds the addtag URL from the server base, the session and then the four presley arguments,
 * each as an encoded path segment in the order the class comment gives.
 */
package com.syvotia.android.client.ui.tagging;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

/**
 * Adds one tag to dents. presleyArguments: filter JSON, dent id ("-1": every dent the filter
 * matches), tag name, tag value. The reply text is not read.
 */
public class AddTagToMultipleDentRequest extends PendingPresleyStringRequest {
    public AddTagToMultipleDentRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    @Override
    public String getUri(String session) {
        // The index advances once per segment. Fewer than four arguments throw
        // ArrayIndexOutOfBoundsException while the URI is built, and any extra ones are ignored.
        int i = 0;
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("addtag").appendPath(session)
                .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                .build().toString();
    }
}
