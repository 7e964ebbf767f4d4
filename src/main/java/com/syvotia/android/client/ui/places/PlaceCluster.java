/*
 * Parses a reply body into the JSONObject in mClusters. If the charset is unknown or the text is
 * not JSON, the error is logged and mClusters becomes an empty object, so it is never null after
 * construction.
 */
package com.syvotia.android.client.ui.places;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/* The place clusters of a reply, as JSON
 */
public class PlaceCluster {

    JSONObject mClusters;

    public PlaceCluster(byte[] data, String charset) {
        try {
            mClusters = new JSONObject(new String(data, charset));
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.e("PlaceCluster", "bad reply", e);
            mClusters = new JSONObject();
        }
    }
}
