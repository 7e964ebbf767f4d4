/*
 * Fetches the bounding box of the places of the dents matching a filter and hands it to a listener
 * as a QueryAreaEntry. get queues a QueryAreaRequest whose URI carries the session and the filter.
 * The JSON reply is turned into LatLngBounds from a south-west corner plus spans. Errors are only
 * logged, so the listener is called on success alone.
 */
package com.syvotia.android.client.query;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.syvotia.android.client.PendingJsonObjectRequest;

import org.json.JSONObject;

/**
 * The area of the dents of a filter that have a place: .../queryarea/<session>/<filter> answers
 * {minLatitude, minLongitude, latitudeSpan, longitudeSpan}, or {} when none has a place.
 */
public class QueryArea {

    public static class QueryAreaEntry {
        /**
         * Stays null when the reply had no minLatitude.
         */
        LatLngBounds mBounds;

        QueryAreaEntry(JSONObject area) {
            // Only minLatitude is tested; the other three keys are read with optDouble, which
            // gives NaN for an absent key.
            if (area.has("minLatitude")) {
                double lat = area.optDouble("minLatitude");
                double lon = area.optDouble("minLongitude");
                // The minimum corner is south-west and the spans give north-east; e.g. minimum
                // (10, 20) with spans 2 and 3 gives bounds from (10, 20) to (12, 23).
                mBounds = new LatLngBounds(new LatLng(lat, lon),
                        new LatLng(lat + area.optDouble("latitudeSpan"), lon + area.optDouble("longitudeSpan")));
            }
        }

        /** The bounds, null when no dent has a place */
        public LatLngBounds getBounds() {
            return mBounds;
        }
    }

    static class QueryAreaRequest extends PendingJsonObjectRequest {
        QueryAreaRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String filter) {
            super(listener, errorListener, new String[] { filter });
        }

        @Override
        public String getUri(String session) {
            // The session and the filter each become one encoded path segment.
            return Uri.parse(getDarcyUrl()).buildUpon().appendPath("queryarea").appendPath(session).appendPath(presleyArguments[0]).build().toString();
        }
    }

    public static void get(String filter, final Response.Listener<QueryAreaEntry> listener) {
        new QueryAreaRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Every successful reply reaches the listener, even {}, which yields an entry
                // whose bounds are null.
                listener.onResponse(new QueryAreaEntry(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("QueryArea", "queryarea error " + error);
            }
        }, filter).addToQueue();
    }
}
