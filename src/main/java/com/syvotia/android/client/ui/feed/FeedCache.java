/*
 * Keeps the dent list for one user and filter and refreshes it from the server. The constructor
 * loads the first page saved on disk, then starts people, tags and listening group requests; the
 * group response shapes the query filter before dents are fetched. refreshDents merges the new
 * first page into the existing list, requestMore appends later pages, and each finished response
 * tells listeners with an Event. A refresh number and a count of requests in flight keep stale or
 * overlapping responses from corrupting the list.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.data.DiskCache;
import com.syvotia.android.client.filter.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dents of one filter, newest first, with the people and tags found in them. The first page
 * is kept on disk and shown at once; refresh fetches the first 32 again, requestMore the next 32.
 * Unless a date filter is active, music heard in one listening group shows as its first song only.
 */
public class FeedCache {
    public interface Listener {
        void onCacheUpdated(FeedCache cache, Event event);
    }

    public enum Event { REGISTERED_LISTENER, GOT_DENTS, GOT_PEOPLE, GOT_TAGS }

    /**
     * Page size; a response shorter than this means the last page was reached.
     */
    static final int chunkSize = 32;
    /** Caches by user and filter, so going back to a filter shows its dents at once. */
    private static HashMap<String, FeedCache> mCaches = new HashMap<>();

    private String mFilter;
    private boolean mDateFilterActive;
    private LinkedHashSet<Listener> mListeners = new LinkedHashSet<>();
    private ArrayList<DentEntry> mDents = new ArrayList<>();
    /**
     * requestMore refuses to start while any request, including a refresh, is in flight.
     */
    private int mOutstandingRequests = 0;
    private boolean mEndReached = false;
    /**
     * Each refreshDents bumps it; responses carrying an older number are dropped.
     */
    private int mRefreshSequence = 0;
    /**
     * Empty until the groups response arrives, so the first query may not collapse music.
     */
    private Group[] mGroups = new Group[0];
    private DeetCache mPeople;
    private DeetCache mTags;

    public FeedCache(String user, String filter, boolean dateFilterActive, Listener listener) {
        mFilter = filter;
        mDateFilterActive = dateFilterActive;
        mPeople = new DeetCache(this) {
            String getQueryString() { return "who"; }
            Event getEvent() { return Event.GOT_PEOPLE; }
        };
        mTags = new DeetCache(this) {
            String getQueryString() { return "which"; }
            Event getEvent() { return Event.GOT_TAGS; }
        };
        if (listener != null) mListeners.add(listener);

        JSONArray disk = DiskCache.getJSONArray(getDiskKey());
        if (disk != null) {
            for (int i = 0; i < disk.length(); i++) {
                DentEntry entry = new DentEntry(disk.optJSONObject(i));
                entry.setCache(this, true);
                mDents.add(entry);
            }
            // Sorted with DentEntry's own ordering, which the page merging below also relies on.
            Collections.sort(mDents);
        }
        // The network refresh starts at once; listeners hear of it through GOT_DENTS later.
        refreshIncludingGroups();
    }

    public static void register(FeedAdapter adapter, String user, String filter, boolean dateFilterActive, Listener listener) {
        String key = user + ":" + filter;
        FeedCache cache = mCaches.get(key);
        if (cache == null) {
            // A new cache is built without a listener because register adds it just below; a found
            // cache is refreshed instead.
            cache = new FeedCache(user, filter, dateFilterActive, null);
            mCaches.put(key, cache);
        } else {
            cache.refreshIncludingGroups();
        }
        cache.register(listener);
        // Told at once, so the listener can show disk or cached dents before any response.
        listener.onCacheUpdated(cache, Event.REGISTERED_LISTENER);
    }

    public static void unregister(FeedCache cache, Listener listener) {
        cache.unregister(listener);
    }

    public void register(Listener listener) {
        mListeners.add(listener);
    }

    public void unregister(Listener listener) {
        mListeners.remove(listener);
    }

    void onCacheUpdated(Event event) {
        // A copy, because listeners may unregister while they are told.
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onCacheUpdated(this, event);
        }
    }

    public boolean isWaitingResponse() {
        return mOutstandingRequests > 0;
    }

    public int size() {
        return mDents.size();
    }

    public String getOriginalFilter() {
        return mFilter;
    }

    /**
     * The live list; refreshDents replaces it with a new list, so a held reference stops tracking
     * after a refresh, while requestMore appends in place.
     */
    public ArrayList<DentEntry> getArrayList() {
        return mDents;
    }

    public DeetCache getPeople() {
        return mPeople;
    }

    public DeetCache getTags() {
        return mTags;
    }

    private String getDiskKey() {
        return DiskCache.makeKey("when:" + mFilter);
    }

    /**
     * The filter the dents are asked with: the original one, minus the music after the first song
     * of each listening group.
     */
    private String getQueryFilter() {
        // Groups the filter lists in "expandedGroups" show all their songs.
        HashSet<String> expanded = new HashSet<>();
        try {
            // A malformed filter is logged and treated as having no expanded groups.
            JSONArray ids = new JSONObject(mFilter).optJSONArray("expandedGroups");
            for (int i = 0; ids != null && i < ids.length(); i++) expanded.add(ids.optString(i));
        } catch (JSONException e) {
            Log.e("FeedCache", "bad filter " + mFilter, e);
        }
        ArrayList<Group> collapsed = new ArrayList<>();
        for (Group group : mGroups) {
            if (!expanded.contains(group.getIdForFilter())) collapsed.add(group);
        }
        // With a date filter, or no collapsed group, the original filter is sent unchanged.
        if (mDateFilterActive || collapsed.isEmpty()) return mFilter;
        // Otherwise the original filter is combined with an and of the collapsed groups' filter.
        return new Filter(Filter.Operator.and, new Filter[] { new Filter(mFilter), Group.getFilter(collapsed.toArray(new Group[0]), false) }).toString();
    }

    /**
     * Refreshes people, tags, the listening groups and then the first page of dents.
     */
    public void refreshIncludingGroups() {
        mPeople.refresh(this);
        mTags.refresh(this);
        // A date filter skips the groups request, since groups are not applied then.
        if (mDateFilterActive) {
            refreshDents();
            return;
        }
        // Counted so requestMore waits for the groups and the dents that follow.
        mOutstandingRequests++;
        // the listening groups of the filter's music
        new FeedRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mOutstandingRequests--;
                // Groups are stored before refreshDents, which reads them through getQueryFilter.
                mGroups = Group.createGroups(response);
                refreshDents();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mOutstandingRequests--;
                // On error the dents still refresh, using whatever groups were known before.
                refreshDents();
            }
        }, "groups", mFilter, 0, 1024).addToQueue();
    }

    /**
     * Fetches the first page again. Dents in it replace their old copies, dents newer than its
     * last one that it no longer holds are dropped, and older pages are kept.
     */
    private void refreshDents() {
        final int sequence = ++mRefreshSequence;
        mOutstandingRequests++;
        new FeedRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mOutstandingRequests--;
                // A later refresh supersedes this one.
                if (sequence != mRefreshSequence) return;
                // Saved raw, so the next FeedCache for this filter starts from this page.
                DiskCache.storeString(getDiskKey(), response.toString());

                // Existing entries are found by id and updated in place, so holders bound to them
                // keep valid objects.
                HashMap<Long, DentEntry> old = new HashMap<>();
                for (DentEntry entry : mDents) old.put(entry.getDentId(), entry);

                ArrayList<DentEntry> dents = new ArrayList<>();
                HashSet<Long> fresh = new HashSet<>();
                for (int i = 0; i < response.length(); i++) {
                    DentEntry entry = new DentEntry(response.optJSONObject(i));
                    DentEntry previous = old.get(entry.getDentId());
                    if (previous != null) {
                        previous.update(entry);
                        entry = previous;
                    }
                    entry.setCache(FeedCache.this, false);
                    entry.setRefreshSequence(sequence);
                    fresh.add(entry.getDentId());
                    dents.add(entry);
                }
                Collections.sort(dents);
                // A full page leaves the older dents, fetched before, in place.
                if (response.length() == chunkSize) {
                    DentEntry oldest = dents.get(dents.size() - 1);
                    for (DentEntry entry : mDents) {
                        if (!fresh.contains(entry.getDentId()) && entry.compareTo(oldest) > 0) dents.add(entry);
                    }
                    Collections.sort(dents);
                }
                mDents = dents;
                setOffsets();
                // Errors below leave the list and this flag as they were.
                mEndReached = response.length() < chunkSize;
                onCacheUpdated(Event.GOT_DENTS);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mOutstandingRequests--;
            }
        }, getQueryFilter(), 0, chunkSize).addToQueue();
    }

    private void setOffsets() {
        for (int i = 0; i < mDents.size(); i++) mDents.get(i).setOffset(i);
    }

    /**
     * Fetches the next page; a short page marks the end.
     */
    public void requestMore() {
        if (mEndReached || isWaitingResponse()) return;
        // Not bumped: a refresh that starts while this page is in flight makes its result stale.
        final int sequence = mRefreshSequence;
        mOutstandingRequests++;
        new FeedRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mOutstandingRequests--;
                if (sequence != mRefreshSequence) return;
                HashSet<Long> known = new HashSet<>();
                for (DentEntry entry : mDents) known.add(entry.getDentId());
                for (int i = 0; i < response.length(); i++) {
                    DentEntry entry = new DentEntry(response.optJSONObject(i));
                    // Skips dents already held, for example when 3 new dents at the top shift 3
                    // held ones into this page.
                    if (!known.add(entry.getDentId())) continue;
                    entry.setCache(FeedCache.this, false);
                    entry.setRefreshSequence(sequence);
                    mDents.add(entry);
                }
                Collections.sort(mDents);
                setOffsets();
                mEndReached = response.length() < chunkSize;
                onCacheUpdated(Event.GOT_DENTS);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mOutstandingRequests--;
            }
        }, getQueryFilter(), mDents.size(), chunkSize).addToQueue();
    }
}
