/*
 * Feed row that shows the cache's tag results and stays subscribed to the cache between bind and
 * recycle, so a GOT_TAGS event rebinds the results view.
 */
package com.syvotia.android.client.ui.feed;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;

public class TagHolder extends FeedHolder implements FeedCache.Listener {
    TagResultView mResultsView;
    FeedCache mCache;

    TagHolder(ViewGroup v) {
        super(v);
    }

    public void onBind(FeedAdapter adapter, int i) {
        mCache = adapter.getCache();
        mCache.register(this);
        mResultsView = (TagResultView) itemView.findViewById(R.id.tag_result_view);
        mResultsView.bind(mCache.getTags().mDeets);
    }

    public void onViewRecycled() {
        // Pairs with the register in onBind so a recycled holder stops receiving cache events.
        mCache.unregister(this);
    }

    public void onCacheUpdated(FeedCache source, FeedCache.Event event) {
        switch (event) {
            // Other cache events leave the row as it is.
            case GOT_TAGS:
                Log.d("GOT_TAGS", "GOT_TAGS");
                mResultsView.bind(mCache.getTags().mDeets);
                break;

        }
    }

    protected void setSelectionMode(boolean selectionModeOn) {
        super.setSelectionMode(selectionModeOn);
        // The select container takes no space when selection mode is off.
        itemView.findViewById(R.id.select_container).setVisibility(selectionModeOn ? View.VISIBLE : View.GONE);
    }
}
