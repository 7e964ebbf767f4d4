/*
 * Builds the request that removes one provider type for one Android id, with the session given at
 * send time placed before the two stored arguments in the path.
 */
package com.syvotia.android.client.ui.apps;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingPresleyStringRequest;

/**
 * presleyArguments holds the provider type uuid and then the Android id. It builds
 * .../removeproviderbytype/<session>/<provider type uuid>/<android id>.
 */
public class RemoveProviderByType extends PendingPresleyStringRequest {
    public RemoveProviderByType(Response.Listener<String> listener, Response.ErrorListener errorListener, String providerTypeUuid, String androidId) {
        super(listener, errorListener, new String[]{providerTypeUuid, androidId});
    }

    @Override
    public String getUri(String session) {
        // Uri.Builder.appendPath encodes each value, so a slash or space in the session or an id
        // stays inside its own path segment.
        return Uri.parse(getDarcyUrl()).buildUpon().appendPath("removeproviderbytype").appendPath(session)
                .appendPath(presleyArguments[0]).appendPath(presleyArguments[1]).build().toString();
    }
}
