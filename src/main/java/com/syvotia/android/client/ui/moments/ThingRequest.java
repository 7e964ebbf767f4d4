/*
 * Abstract base over Volley's JsonRequest<JSONObject> that passes the method, URL, body text and
 * listeners straight through. Subclasses must supply parseNetworkResponse.
 */
package com.syvotia.android.client.ui.moments;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

/**
 * A request with a text body whose reply is a JSON object; the subclass parses the reply.
 */
public abstract class ThingRequest extends JsonRequest<JSONObject> {

    @SuppressWarnings("unchecked")
    public ThingRequest(int method, String url, String requestBody, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }
}
