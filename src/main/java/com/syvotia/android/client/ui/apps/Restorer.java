/*
 * Restores a provider's uploaded entries by paging through the server feed, a fixed number of
 * dents at a time. Each page comes from fetch, which sends a FeedRequest and blocks on a latch
 * until the answer arrives. Each dent's Base64 content is parsed as JSON and handed to the
 * subclass's restoreEntry, which can call exists to skip rows already on the phone. mRestoring is
 * set for the whole run, and the on-restore callback always fires at the end.
 */
package com.syvotia.android.client.ui.apps;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.ui.feed.FeedRequest;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the dents one phone provider uploaded back into the phone: restore pages through the
 * provider's dents on the server and hands each one's content to restoreEntry. restore blocks, so
 * it runs off the main thread; the on-restore callback then runs on the main thread.
 */
public abstract class Restorer {
    /**
     * Used both as the page size requested and as the test for the last page.
     */
    private static final int PAGE_SIZE = 32;

    protected final Context mContext;
    private final String mProviderTypeUuid;
    /**
     * Volatile because restore writes it on a worker thread while isRestoring may be read from
     * another thread.
     */
    private volatile boolean mRestoring;
    private Runnable mOnRestore;

    protected Restorer(Context context, String providerTypeUuid) {
        // Only the application context is kept, so a long-lived instance such as the SmsRestorer
        // singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mProviderTypeUuid = providerTypeUuid;
    }

    public boolean isRestoring() {
        return mRestoring;
    }

    public void setOnRestore(Runnable onRestore) {
        mOnRestore = onRestore;
    }

    public void fireOnRestore() {
        if (mOnRestore != null)
            new Handler(Looper.getMainLooper()).post(mOnRestore);
    }

    public void restore() {
        mRestoring = true;
        try {
            // For example: {"operation":"inProviderTypes","providerTypes":["<uuid>"]}.
            String filter = new JSONObject().put("operation", "inProviderTypes")
                    .put("providerTypes", new JSONArray().put(mProviderTypeUuid)).toString();
            for (int offset = 0; ; offset += PAGE_SIZE) {
                JSONArray page = fetch(filter, offset);
                // A failed or interrupted fetch ends the run; entries written from earlier pages
                // stay on the phone.
                if (page == null)
                    break;
                for (int i = 0; i < page.length(); i++) {
                    JSONObject dent = page.optJSONObject(i);
                    if (dent == null || dent.optString("content", null) == null)
                        continue;
                    try {
                        // A bad Base64 string throws IllegalArgumentException, which is caught
                        // below, so only that dent is skipped.
                        String content = new String(Base64.decode(dent.getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8);
                        // The dent date is in seconds and the phone stores milliseconds, so a date
                        // of 5 becomes 5000.
                        restoreEntry(new JSONObject(content), dent.optLong("date") * 1000L);
                    } catch (JSONException | IllegalArgumentException e) {
                        Log.d("Restorer", "skipped dent " + dent.optLong("id"), e);
                    }
                }
                // With 40 dents the pages hold 32 and 8, so the second fetch ends the loop. With
                // exactly 64, a third fetch returns 0 entries and ends it.
                if (page.length() < PAGE_SIZE)
                    break;
            }
        } catch (JSONException e) {
            Log.e("Restorer", "restore", e);
        } finally {
            // Runs even after a JSONException, so the flag never stays set and listeners are
            // always told.
            mRestoring = false;
            fireOnRestore();
        }
    }

    /**
     * One page of the provider's dents, or null on an error.
     */
    private JSONArray fetch(String filter, int offset) {
        // An array holder, because the anonymous listener can only capture effectively final
        // locals.
        final JSONArray[] result = new JSONArray[1];
        final CountDownLatch done = new CountDownLatch(1);
        new FeedRequest(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                result[0] = response;
                done.countDown();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                done.countDown();
            }
        }, filter, offset, PAGE_SIZE).addToQueue();
        try {
            // This waits with no timeout until either listener counts down, which is why restore
            // must not run on the main thread.
            done.await();
        } catch (InterruptedException e) {
            return null;
        }
        // Still null when the error listener fired.
        return result[0];
    }

    /**
     * Whether the phone already holds a row of this peer at this time.
     */
    protected boolean exists(Uri uri, String peerColumn, String dateColumn, String peer, long millis) {
        // Only _ID is projected because only the row count matters.
        Cursor existing = mContext.getContentResolver().query(uri, new String[]{BaseColumns._ID},
                peerColumn + "=? AND " + dateColumn + "=?", new String[]{peer, String.valueOf(millis)}, null);
        if (existing == null)
            return false;
        try {
            return existing.getCount() > 0;
        } finally {
            existing.close();
        }
    }

    /**
     * Writes one uploaded entry back; millis is the dent's time.
     */
    protected abstract void restoreEntry(JSONObject content, long millis) throws JSONException;
}
