/*
 * Fetches the earliest, median and latest times of the dents matching a filter and passes them to
 * a listener as a QueryTimeEntry. get queues a QueryTimeRequest with the filter in its URI. The
 * JSON reply is copied into three boxed Long fields. Errors are only logged, so the listener hears
 * of successes alone.
 */
package com.syvotia.android.client.query;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingJsonObjectRequest;

import org.json.JSONObject;

/**
 * The time span of the dents of a filter: .../querytime/<session>/<filter> answers
 * {start, median, end} in seconds, or {} when no dent passes.
 */
public class QueryTime {

    public static class QueryTimeEntry {
        /**
         * The three fields stay null together when the reply has no start, so testing one for null
         * tells whether any dent passed.
         */
        public Long mTimeStart;
        public Long mTimeMedian;
        public Long mTimeEnd;

        QueryTimeEntry(JSONObject time) {
            if (time.has("start")) {
                // Only start is checked; optLong gives 0 for a missing median or end.
                mTimeStart = time.optLong("start");
                mTimeMedian = time.optLong("median");
                mTimeEnd = time.optLong("end");
            }
        }
    }

    static class QueryTimeRequest extends PendingJsonObjectRequest {
        QueryTimeRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String filter) {
            super(listener, errorListener, new String[] { filter });
        }

        @Override
        public String getUri(String session) {
            // Same path shape as the other query requests: querytime, then the session, then the
            // filter as one encoded segment.
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("querytime").appendPath(session).appendPath(presleyArguments[0]).build().toString();
        }
    }

    public static void get(String filter, final Response.Listener<QueryTimeEntry> listener) {
        new QueryTimeRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(new QueryTimeEntry(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("QueryTime", "querytime error " + error);
            }
        }, filter).addToQueue();
    }
}
