/*
 * The shared ViewHolder base: rows that show nothing for a bind or recycle keep the empty
 * defaults, and every row remembers the current selection mode.
 */
package com.syvotia.android.client.ui.feed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Base of every feed row. The adapter binds it by position and passes the selection mode on.
 */
public class FeedHolder extends RecyclerView.ViewHolder {
    protected boolean mSelectionMode;

    public FeedHolder(ViewGroup itemView) {
        super(itemView);
    }

    /**
     * Empty by default; strip and header rows override only what they show.
     */
    public void onBind(FeedAdapter adapter, int position) {
    }

    public void onViewRecycled() {
    }

    /**
     * The adapter calls this on every bind and on mode changes, before onBind.
     */
    protected void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
    }
}
