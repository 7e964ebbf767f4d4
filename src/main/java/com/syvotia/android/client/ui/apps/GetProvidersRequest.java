package com.syvotia.android.client.ui.apps;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

/**
 * The provider accounts of this user, local and passive: .../getproviders/<session>.
 */
public class GetProvidersRequest extends PendingJsonArrayRequest {
    public GetProvidersRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener, new String[0]);
    }

    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon().appendPath("getproviders").appendPath(session).build().toString();
    }
}
