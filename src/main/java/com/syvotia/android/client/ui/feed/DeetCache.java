/*
 * Keeps the deet list for one feed filter. It loads the list from the disk cache first, then asks
 * the server for the first 32 entries, sorted by "time". Entries pass through a static LRU keyed
 * by id, so later responses for an id reuse or update the same objects. FeedCache is told only
 * when the list's length changes or any entry's hash differs at the same position. getQueryString
 * and getEvent are called from this base constructor, so a subclass must answer them without its
 * own fields, which are not yet set.
 */
package com.syvotia.android.client.ui.feed;

import android.net.Uri;
import android.util.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.data.DiskCache;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class DeetCache {
    /**
     * The limit sent with each request, which always starts at skip 0.
     */
    static final int chunkSize = 32;
    /**
     * Static, so its 256 slots are shared by all DeetCache instances and their subclasses.
     */
    private static LruCache<String, DeetEntry> mCache = new LruCache<String, DeetEntry>(256);
    ArrayList<DeetEntry> mDeets = new ArrayList<>();
    /**
     * Each request adds one, and the success and error listeners each take one off. refresh sends
     * nothing while this is above zero.
     */
    int mOutstandingRequests = 0;

    boolean isWaitingResponse() {
        return mOutstandingRequests > 0;
    }

    abstract String getQueryString();

    abstract FeedCache.Event getEvent();

    DeetCache(final FeedCache feedCache) {
        JSONArray response;
        // The key joins the query string and the filter with ":", the same key the response
        // listener stores under, so this reads back the last server answer for this pair.
        if ((response = DiskCache.getJSONArray(DiskCache.makeKey(getQueryString() + ":" + feedCache.getOriginalFilter()))) != null)
            updateFromJson(response, feedCache);

        refresh(feedCache);
    }

    void updateFromJson(JSONArray response, final FeedCache feedCache) {
        ArrayList<DeetEntry> deets = new ArrayList<>();
        for (int i = 0; i < response.length(); ++i) {
            DeetEntry deet = new DeetEntry(response.optJSONObject(i));
            // A cached entry with an equal hash is reused as is. One with a different hash is
            // rewritten in place from the same JSON, while the list keeps the new object. An
            // unknown id is added to the LRU.
            DeetEntry pre = mCache.get(deet.mId);
            if (pre != null && deet.mHashCode.equals(pre.mHashCode))
                deet = pre;
            if (pre != null && !pre.mHashCode.equals(deet.mHashCode)) {
                pre.init(response.optJSONObject(i));
                // The new entry's init already took imageURL out of that object.
                pre.mImageURL = deet.mImageURL;
            }
            if (pre == null)
                mCache.put(deet.mId, deet);
            deets.add(deet);
        }

        /*  Avoid UI changes when there is no changes */
        if (deets.size() != mDeets.size()) {
            mDeets = deets;
            feedCache.onCacheUpdated(getEvent());
        } else {
            // Compared in order, so with the same size, [A,B] becoming [B,A] still counts as a
            // change. If every hash matches, the old list and its objects stay in place.
            for (int i = 0; i < deets.size(); ++i) {
                if (!mDeets.get(i).mHashCode.equals(deets.get(i).mHashCode)) {
                    mDeets = deets;
                    feedCache.onCacheUpdated(getEvent());

                    break;
                }
            }
        }
    }

    void refresh(final FeedCache feedCache) {
        if (isWaitingResponse())
            return;
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Decremented before the update, so a refresh started from onCacheUpdated is not
                // turned away by this request.
                mOutstandingRequests--;
                updateFromJson(response, feedCache);
                // The raw response is written under the key the constructor reads, after the
                // update has been applied.
                DiskCache.storeString(DiskCache.makeKey(getQueryString() + ":" + feedCache.getOriginalFilter()),
                        response.toString());
            }
        };
        new DeetRequest(listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mOutstandingRequests--;
            }
        }, feedCache.getOriginalFilter(), 0, chunkSize).addToQueue();
        mOutstandingRequests++;
    }

    class DeetRequest extends PendingJsonArrayRequest {
        DeetRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String filter, int skip, int limit) {
            // Arguments in order: query string, "list", filter, skip, limit and "time".
            super(listener, errorListener, new String[] { DeetCache.this.getQueryString(), "list", filter, String.valueOf(skip), String.valueOf(limit), "time" });
        }

        @Override
        public String getUri(String session) {
            // Builds darcyUrl/query/session followed by the six arguments as path segments, for
            // example …/query/session/q/list/filter/0/32/time, each segment encoded by appendPath.
            int i = 0;
            return Uri.parse(getDarcyUrl())
                    .buildUpon().appendPath("query").appendPath(session)
                    .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                    .appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++]).appendPath(presleyArguments[i++])
                    .build().toString();
        }
    }
}
