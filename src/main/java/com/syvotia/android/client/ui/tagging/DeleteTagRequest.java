/*
 * Builds the deletetag URL from the server base, the session, and the filter, name and value as
 * three encoded path segments.
 */
package com.syvotia.android.client.ui.tagging;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

/**
 * Removes one tag from the dents a filter matches. presleyArguments: filter JSON, tag name, tag
 * value. The server answers "ok" when it is done.
 */
public class DeleteTagRequest extends PendingPresleyStringRequest {
    public DeleteTagRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
        super(listener, errorListener, presleyArguments);
    }

    @Override
    public String getUri(String session) {
        // Exactly the first three arguments are read, in order. A shorter array throws
        // ArrayIndexOutOfBoundsException while the URI is built.
        int i = 0;
        return Uri.parse(getDarcyUrl()).buildUpon()
                .appendPath("deletetag").appendPath(session)
                .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                .build().toString();
    }
}
