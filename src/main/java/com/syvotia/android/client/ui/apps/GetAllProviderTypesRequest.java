package com.syvotia.android.client.ui.apps;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;

import org.json.JSONArray;

/**
 * Every provider type the server knows: .../getallprovidertypes/<session>.
 */
public class GetAllProviderTypesRequest extends PendingJsonArrayRequest {
    public GetAllProviderTypesRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener, new String[0]);
    }

    @Override
    public String getUri(String session) {
        return Uri.parse(getDarcyUrl()).buildUpon().appendPath("getallprovidertypes").appendPath(session).build().toString();
    }
}
