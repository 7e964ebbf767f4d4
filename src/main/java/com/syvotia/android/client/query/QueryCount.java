/*
 * Asks the server how many dents pass a filter and hands the number to a listener. get sends a
 * QueryCountRequest with the filter as its only argument, parses the text reply as an int and
 * wraps it in a QueryCountEntry. Request errors are only logged.
 */
package com.syvotia.android.client.query;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/* The dent count of a filter
 */
public class QueryCount {

    public static class QueryCountEntry {
        int mCount;

        QueryCountEntry(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }

    public static void get(String filter, final Response.Listener<QueryCountEntry> listener) {
        new QueryCountRequest(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is trimmed first, so a body such as "42\n" still parses to 42.
                listener.onResponse(new QueryCountEntry(Integer.parseInt(response.trim())));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("QueryCount", "querycount error " + error);
            }
        }, new String[] { filter }).addToQueue();
    }
}
