/*
 * Serves feed entries for one filter by position, fetching them in aligned chunks of 32 and
 * keeping each chunk for later calls. The first lookup touching a chunk creates and registers it,
 * and later callers for the same chunk queue until the response arrives; after that, lookups
 * answer synchronously from the stored array. A response shorter than the chunk size marks the end
 * of the feed, so offsets at or past it answer null without a request. getValidatedEntry builds on
 * getDentEntry, stepping through positions until the listener accepts an entry or the feed runs
 * out.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Log;
import android.util.SparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;

public class DentEnumerator {
    public interface Listener<T> {
        /**
         * isSynchronous is true when the answer comes from memory before getDentEntry returns, and
         * false when it arrives with a chunk response.
         */
        void onResponse(T dentEntry, boolean isSynchronous);

        boolean onValidate(T dentEntry);
    }

    String mFilter;
    // Chunks keyed by their starting offset
    SparseArray<Chunk> mChunks = new SparseArray<Chunk>();
    final int mChunkSize = 32;
    /**
     * -1 until a short chunk response reveals the feed's end; after that, the first offset past
     * the last entry.
     */
    int mMaximumOffset;

    public DentEnumerator(String filter) {
        mMaximumOffset = -1;
        mFilter = filter;
    }

    class DentCallback {
        int mOffset;
        Listener mListener;

        DentCallback(int offset, Listener<DentEntry> listener) {
            mOffset = offset;
            mListener = listener;
        }
    }

    class Chunk {
        FeedRequest mRequest;
        DentEntry[] mDentsArray;
        ArrayList<DentCallback> mDentCallbacks;

        Chunk(int offset, Listener<DentEntry> listener) {
            mDentCallbacks = new ArrayList<DentCallback>();
            mDentCallbacks.add(new DentCallback(offset, listener));
            // Masking rounds down to a multiple of the chunk size, which works only because 32 is
            // a power of two.
            final int chunkOffset = offset & ~(mChunkSize - 1);
            // Registered before the request is sent, so calls arriving meanwhile find this chunk
            // and queue instead of fetching again.
            mChunks.put(chunkOffset, this);
            mRequest = new FeedRequest(new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    if (response.length() < mChunkSize) {
                        // Example: 10 entries at chunk 64 set the end to 74.
                        mMaximumOffset = chunkOffset + response.length();
                    }
                    DentEntry[] dentsArray = new DentEntry[response.length()];
                    for (int i = 0; i < response.length(); i++) {
                        dentsArray[i] = new DentEntry(response.optJSONObject(i));
                        dentsArray[i].setOffset(chunkOffset + i);
                    }
                    mDentsArray = dentsArray;
                    mRequest = null;
                    // Queued callbacks are answered newest first; an offset past the returned
                    // entries gets null.
                    while (mDentCallbacks.size() > 0) {
                        DentCallback dentCallback = mDentCallbacks.get(mDentCallbacks.size() - 1);
                        int index = dentCallback.mOffset - chunkOffset;
                        if (index < dentsArray.length) {
                            dentCallback.mListener.onResponse(dentsArray[index], false);
                        } else {
                            dentCallback.mListener.onResponse(null, false);
                        }
                        mDentCallbacks.remove(dentCallback);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("DENTENUMERATOR", "volley error");
                    // Unregistered, so the next call for this chunk asks again.
                    mChunks.remove(chunkOffset);
                }
            }, mFilter, chunkOffset, mChunkSize);
            mRequest.addToQueue();
        }
    }

    public void getDentEntry(final int offset, Listener<DentEntry> listener) {
        if (offset < 0 || (mMaximumOffset != -1 && offset >= mMaximumOffset)) {
            // Note: Callbacks can be invoked immediately prior to returning.
            listener.onResponse(null, true);
            return;
        }
        // Example: offset 70 looks up chunk 64 at index 6.
        int chunkOffset = offset & ~(mChunkSize - 1);
        Chunk chunk = mChunks.get(chunkOffset);
        if (chunk == null) {
            chunk = new Chunk(offset, listener);
        } else if (chunk.mDentsArray != null) {
            int index = offset - chunkOffset;
            if (index >= chunk.mDentsArray.length) {
                listener.onResponse(null, true);
            } else {
                listener.onResponse(chunk.mDentsArray[index], true);
            }
        } else {
            // The chunk is still loading, so the callback waits for its response.
            chunk.mDentCallbacks.add(new DentCallback(offset, listener));
        }
    }

    public void getValidatedEntry(final int offset, final int dir, final Listener<DentEntry> listener) {
        getDentEntry(offset, new Listener<DentEntry>() {
            @Override
            public void onResponse(DentEntry dentEntry, boolean isSynchronous) {
                if (dentEntry == null || listener.onValidate(dentEntry)) {
                    listener.onResponse(dentEntry, isSynchronous);
                } else {
                    // A rejected entry moves on by dir, for example 5, 4, 3 with dir -1, until an
                    // entry passes or an out-of-range offset answers null.
                    getValidatedEntry(offset + dir, dir, listener);
                }
            }

            @Override
            public boolean onValidate(DentEntry dentEntry) {
                // getDentEntry never calls onValidate, so this value is not used.
                return true;
            }
        });
    }
}
