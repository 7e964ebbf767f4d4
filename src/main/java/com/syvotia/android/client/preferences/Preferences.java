/*
 * Builds the two server requests for the account's preferences: one reads them as a JSON array,
 * the other writes a JSON array of changes. Each subclass only supplies its URI from the session
 * passed into getUri. Both put the session in the path right after the endpoint name.
 */
package com.syvotia.android.client.preferences;

import android.net.Uri;

import com.android.volley.Response;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.PendingPresleyStringRequest;

import org.json.JSONArray;

/* The account's preferences on the server
 */
public class Preferences {

    /**
     * The preferences of the account: .../getpreferences/<session> answers
     * [{name, displayName, type, value, groupId, groupName, hidden}].
     */
    public static class GetAccountPreferencesRequest extends PendingJsonArrayRequest {
        public GetAccountPreferencesRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            // The read takes no extra arguments, so the session is the only path segment after
            // getpreferences.
            super(listener, errorListener, new String[0]);
        }

        @Override
        public String getUri(String session) {
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("getpreferences").appendPath(session).build().toString();
        }
    }

    /**
     * Sets preferences: .../setpreferences/<session>/<[{name, value}]> answers "ok".
     */
    public static class SetAccountPreferencesRequest extends PendingPresleyStringRequest {
        public SetAccountPreferencesRequest(JSONArray changes, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            // The changes travel as their JSON text, kept at presleyArguments[0] for getUri to
            // read.
            super(listener, errorListener, new String[] { changes.toString() });
        }

        @Override
        public String getUri(String session) {
            // appendPath percent-encodes the brackets, braces, quotes and any slashes of the JSON
            // text, so a change list such as [{"name":"a","value":1}] stays one path segment.
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("setpreferences").appendPath(session).appendPath(presleyArguments[0]).build().toString();
        }
    }
}
