/*
 * Reports an event by putting its name and optional JSON data into the request path. send queues
 * it with an empty success listener and only logs errors. changeTopicState first changes the state
 * of each given topic locally, then reports the change with the caller's listeners.
 */
package com.syvotia.android.client;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.ui.topics.Topic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Events reported to the server: .../reportevent/<session>/<event>[/<data JSON>] answers "ok".
 */
public class ReportEvent extends PendingPresleyStringRequest {

    ReportEvent(Response.Listener<String> listener, Response.ErrorListener errorListener, String event, JSONObject data) {
        // The data is turned into text here, so changes made to it after construction are not
        // sent; null data leaves a null second argument.
        super(listener, errorListener, new String[] { event, data == null ? null : data.toString() });
    }

    @Override
    public String getUri(String session) {
        Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon().appendPath("reportevent").appendPath(session).appendPath(presleyArguments[0]);
        if (presleyArguments[1] != null) {
            // appendPath percent-encodes the whole JSON as one segment, so its quotes, braces and
            // slashes stay inside it.
            builder.appendPath(presleyArguments[1]);
        }
        return builder.build().toString();
    }

    public static void send(final String event, JSONObject data) {
        new ReportEvent(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ReportEvent", event + " error " + error);
            }
        }, event, data).addToQueue();
    }

    /** Sets the state of the topics and reports it as event "topicstate" {state, topics: [uuid]} */
    public static void changeTopicState(ArrayList<Topic> topics, Topic.State state, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject data = new JSONObject();
        try {
            JSONArray uuids = new JSONArray();
            for (Topic topic : topics) {
                // The state changes before the request is queued, so it stays changed even when
                // the report fails.
                topic.setState(state);
                uuids.put(topic.getUuid());
            }
            // Expects every State name to start with "state_"; e.g. state_x is sent as "x".
            data.put("state", state.name().substring("state_".length()));
            data.put("topics", uuids);
        } catch (JSONException e) {
            // After an exception, the partly filled data is still sent.
            Log.e("ReportEvent", "changeTopicState", e);
        }
        new ReportEvent(listener, errorListener, "topicstate", data).addToQueue();
    }
}
