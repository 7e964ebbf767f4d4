/*
 * Adapts RecyclerView's scroll event to a callback that receives only the deltas.
 */
package com.syvotia.android.client;

import android.support.v7.widget.RecyclerView;

/**
 * Hands every scroll step of a RecyclerView on to its callback; the caller decides when to load
 * more.
 */
public class InfiniteScrollListener extends RecyclerView.OnScrollListener {
    public interface LoaderCallback {
        void onScrolled(int dx, int dy);
    }

    private LoaderCallback mCallback;

    public InfiniteScrollListener(LoaderCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // RecyclerView also calls this with dx and dy both 0 when the visible range changes after
        // a layout; the callback must not be null.
        mCallback.onScrolled(dx, dy);
    }
}
