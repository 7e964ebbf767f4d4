/*
 * Fetches autocomplete rows for a typed text and caches each answer under that text in a static
 * map. getItems parses the JSON array into ListItems, stores the Response with its arrival time
 * and then tells the listener. getItemsInCache returns whatever was stored last, and getAge lets
 * callers judge how fresh that answer is.
 */
package com.syvotia.android.client.ui.search;

import com.android.volley.VolleyError;
import com.syvotia.android.client.AutocompletionRequest;
import com.syvotia.android.client.DarcyUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Autocomplete rows for the search overlay, fetched through AutocompletionRequest and kept per
 * typed text with the time they arrived.
 */
public class AutoComplete {
    public static class ListItem {
        String mDisplayValue;
        String mName;
        int mCategory;
        String mValue;

        public ListItem() {
        }
    }

    public static class Response {
        ListItem[] mListItems;
        String mTag;
        long mTime;

        public long getAge() {
            // Milliseconds since the answer arrived, measured on the same wall clock used to stamp
            // it.
            return System.currentTimeMillis() - mTime;
        }
    }

    public interface Listener {
        void onResponse(Response response);
    }

    /**
     * Keyed by the typed text. A later answer for the same text replaces the earlier one, and
     * nothing here ever removes an entry.
     */
    private static HashMap<String, Response> mCache = new HashMap<>();

    /**
     * The last answer for this text, or null if there is none.
     */
    public static Response getItemsInCache(String tag) {
        return mCache.get(tag);
    }

    /**
     * Asks the server; the listener is told only when an answer arrives.
     */
    public static void getItems(final String tag, final Listener listener) {
        new AutocompletionRequest(new com.android.volley.Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray tokens) {
                Response response = new Response();
                response.mTag = tag;
                response.mTime = System.currentTimeMillis();
                response.mListItems = new ListItem[tokens.length()];
                for (int i = 0; i < tokens.length(); i++) {
                    JSONObject token = tokens.optJSONObject(i);
                    ListItem item = new ListItem();
                    item.mDisplayValue = DarcyUtils.optString(token, "displayValue");
                    item.mName = DarcyUtils.optString(token, "name");
                    item.mCategory = token.optInt("category");
                    item.mValue = DarcyUtils.optString(token, "value");
                    response.mListItems[i] = item;
                }
                // The answer is stored before the listener runs, so a cache lookup from inside the
                // listener already finds it.
                mCache.put(tag, response);
                listener.onResponse(response);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, tag).addToQueue();
    }
}
