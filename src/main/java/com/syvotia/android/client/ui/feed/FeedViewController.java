/*
 * Runs a feed screen: a SwipeDownView list whose FeedAdapter is filled from a FeedCache chosen by
 * the current filter. loadData either refreshes the current cache, when the normalized filter
 * string is unchanged, or clears the adapter and registers for a new cache. onCacheUpdated adopts
 * that cache and pushes its list into the adapter. doFrame runs as the list's frame callback,
 * throttled to once a second; it refreshes the adapter each minute and pages more data near the
 * end of the list. Selection mode wires the create, share, tag and hide icons, and hideDents tags
 * the chosen entries as hidden on the server and locally, then refetches.
 */
package com.syvotia.android.client.ui.feed;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.BuildConfig;
import com.syvotia.android.client.InfiniteScrollListener;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.Dialog;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.SearchListener;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.moments.MomentsActivity;
import com.syvotia.android.client.ui.share.ShareActivity;
import com.syvotia.android.client.ui.tagging.AddTagToMultipleDentRequest;
import com.syvotia.android.client.ui.tagging.TaggingActivity;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.HashSet;
import java.util.List;

public class FeedViewController extends PQFViewController implements SearchListener, Choreographer.FrameCallback, FeedCache.Listener {
    public SwipeDownView mRecyclerView;
    public FeedAdapter mAdapter;
    private Parcelable mRecyclerViewState;

    @Override
    public String getContentDisplayValue() {
        return null;
    }

    @Override
    public String getContentProperty(String property) {
        return null;
    }

    /**
     * Returns foreground loading only when a request is pending and nothing is shown yet; with
     * items already listed, the same pending request counts as background loading.
     */
    @Override
    protected PQFActivity.LoadingState getLoading() {
        if (mCache != null && mCache.isWaitingResponse()) {
            return mAdapter.getItemCount() > 0 ? PQFActivity.LoadingState.LOADING_IN_BACKGROUND : PQFActivity.LoadingState.LOADING_IN_FOREGROUND;
        }

        return PQFActivity.LoadingState.LOADED;
    }

    /**
     * Stays null until onCacheUpdated adopts a cache on a REGISTERED_LISTENER event, and is only
     * ever set there.
     */
    FeedCache mCache;
    /**
     * Wall-clock milliseconds of the last tick doFrame processed; it starts at 0, so the first
     * frame is always processed.
     */
    long lastFrameTime;
    /**
     * Counts processed ticks, so it rises by about one a second.
     */
    int mSeconds = 0;

    /**
     * Ignores the frame time argument and uses System.currentTimeMillis for its one-second
     * throttle.
     */
    @Override
    public void doFrame(long l) {
        long thisFrametime = System.currentTimeMillis();

        if (thisFrametime < lastFrameTime + 1000) {
            return;
        }

        mSeconds++;
        lastFrameTime = thisFrametime;

        // The tick counter still advances on an empty list, but no refresh or paging happens until
        // items exist.
        if (mAdapter.getItemCount() == 0) {
            return;
        }

        // Every 60th processed tick, roughly once a minute.
        if (mSeconds % 60 == 0) {
            mAdapter.refresh();
        }

        // The cast needs createLinearLayoutManager, or anything set in its place, to supply a
        // LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = mAdapter.getItemCount();

        int visibleThreshold = 32;

        // Pages when fewer than 32 items lie below the last visible one. With 100 items and item
        // 70 last visible, 100 - 70 - 1 = 29 < 32, so more is requested. With 100 items and item
        // 50 last visible, 49 remain and nothing happens.
        if (totalItemCount - lastVisibleItem - 1 < visibleThreshold) {
            // Checking isWaitingResponse keeps at most one paging request outstanding, even though
            // this runs every second.
            if (mCache != null && !mCache.isWaitingResponse()) {
                mCache.requestMore();
            }
        }
    }

    @Override
    protected void onDentCountChanged(String category) {
        super.onDentCountChanged(category);

        // Only the "total" count changes the title, and only when drilled down and the count is
        // known (not -1). A count of 42 shows as "42", a thin space and a filled circle.
        if (category.equals("total")) {
            if (PQFActivity.getInstance().mDrillDownStack.size() > 0 && mDentCount > -1) {
                getActivity().mTitle.setText(String.format("%d\u2009\u25CF", mDentCount));
            }
        }
    }

    @Override
    public void show(int padding, PQFActivity.DrillDownState showingFromDrillDown, PQFActivity.DrillDown from) {
        super.show(padding, showingFromDrillDown, from);
        if (PQFActivity.getInstance().mDrillDownStack.size() > 0 && mDentCount > -1) {
            getActivity().mTitle.setText(String.format("%d\u2009\u25CF", mDentCount));
        }

        getActivity().findViewById(R.id.feed_view_cell_spinner).setVisibility(View.VISIBLE);

        // When arriving by drilling down, the jump to the top is posted 50 ms later on the shared
        // handler rather than run at once.
        if (showingFromDrillDown == PQFActivity.DrillDownState.DOWN) {
            ZynappActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.getLayoutManager().scrollToPosition(0);
                }
            }, 50);
        }
    }

    @Override
    protected PQFActivity.ViewControllerType getType() {
        return PQFActivity.ViewControllerType.FEED;
    }

    @Override
    public Padding needsPadding() {
        return Padding.FULL;
    }

    @Override
    public int getExtraBottomPadding() {
        return (int) ImageUtils.pxFromDp(100);
    }

    /**
     * Pairs with setState. The list's saved layout state and the expanded-groups set are captured
     * together. The set is stored by reference, so setState gives back the same set object.
     */
    protected Object getState() {
        return new State(mRecyclerView.getLayoutManager().onSaveInstanceState(), mGroupsExpanded);
    }

    protected void setState(Object state) {
        State s = (State) state;

        mRecyclerView.getLayoutManager().onRestoreInstanceState(s.mLayoutState);
        mGroupsExpanded = s.mGroupsExpanded;
    }

    class State {
        Parcelable mLayoutState;
        HashSet<Group> mGroupsExpanded;

        State(Parcelable layoutState, HashSet<Group> expanded) {
            mLayoutState = layoutState;
            mGroupsExpanded = expanded;
        }
    }

    @Override
    protected boolean hasCategoryFilter() {
        return true;
    }

    @Override
    public void fetchData() {
        loadData();
    }

    /**
     * Icons must stay index-aligned with getSubmenuStrings, because onSubMenuChanged looks up the
     * strings by mSubMenuOptionSelected. Both lists have four entries when GRID_VIEW is set and
     * three otherwise.
     */
    @Override
    protected Object[] getSubmenuOptions() {
        if (BuildConfig.GRID_VIEW) return new Integer[] { R.drawable.feed_subview_fullview_icon, R.drawable.feed_subview_gridview_icon, R.drawable.feed_subview_listview_icon, R.drawable.feed_subview_tagview_icon };

        return new Integer[]{
                R.drawable.feed_subview_fullview_icon,
                R.drawable.feed_subview_listview_icon,
                R.drawable.feed_subview_tagview_icon
        };
    }

    @Override
    protected String[] getSubmenuStrings() {
        if (BuildConfig.GRID_VIEW) return new String[] { "SIMPLE", "GRID", "LIST", "DETAILED" };
        return new String[] { "SIMPLE", "LIST", "DETAILED" };
    }
    
    @Override
    protected boolean hasFilterLayout() {
        return true;
    }

    @Override
    protected int getTitle() {
        return R.string.title_feed;
    }

    @Override
    public void onFilterChanged() {
        fetchData();
    }

    /**
     * Factory for the list's layout manager; doFrame casts its result back to LinearLayoutManager.
     */
    LinearLayoutManager createLinearLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    /**
     * Assumes the container's first child is a ViewGroup whose own first child is the list. The
     * list gets the given top padding, and the given bottom padding plus the 100 dp from
     * getExtraBottomPadding.
     */
    @Override
    protected void setPadding(ViewGroup mainViewContainer, int top, int bottom) {
        if (mainViewContainer == null) return;

        View hudView = mainViewContainer.getChildAt(0);
        View recycler = ((ViewGroup)hudView).getChildAt(0);

        if (recycler == null) return;

        recycler.setPadding(recycler.getPaddingLeft(), top,
                recycler.getPaddingRight(),
                getExtraBottomPadding() + bottom);
    }

    @Override
    public void onSubMenuChanged() {
        // Keeps the previous saved position whenever the manager reports null state. Restoring
        // after notifyDataSetChanged holds the scroll position while the adapter switches sub-view
        // type.
        if (mRecyclerView.getLayoutManager().onSaveInstanceState() != null) {
            mRecyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        }

        mAdapter.setSubviewType(getSubmenuStrings()[mSubMenuOptionSelected]);
        mAdapter.notifyDataSetChanged();

        mRecyclerView.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        mRootView = inflater.inflate(R.layout.fragment_feed, null, false);

        mRecyclerView = (SwipeDownView) mRootView.findViewById(R.id.dent_list);
        // Hooks doFrame into the list's frame callback, which drives the once-a-second refresh and
        // paging.
        mRecyclerView.mFrameCallback = this;

        mAdapter = new FeedAdapter();
        mAdapter.setFeedViewController(this);

        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(createLinearLayoutManager());

        // Scroll deltas are only forwarded to onViewScrolled; paging is done in doFrame.
        mRecyclerView.addOnScrollListener(new InfiniteScrollListener(new InfiniteScrollListener.LoaderCallback() {
            @Override
            public void onScrolled(int dx, int dy) {
                onViewScrolled(dy);
            }
        }));

        mRecyclerView.mOnSwipeDown = new SwipeDownView.OnSwipeDownListener() {
            @Override
            public void onSwipe() {
                // A swipe-down refetches only when no request is pending, so repeated swipes don't
                // stack requests.
                if (mCache != null && !mCache.isWaitingResponse()) {
                    fetchData();
                }
            }
        };

        return mRootView;
    }

    protected Response.ErrorListener errorListener;

    public void onCacheUpdated(final FeedCache cache, FeedCache.Event event) {
        Log.d("FEEDUPDATED", String.format("%d", cache.size()));

        // Drops events from any cache other than the adopted one. Registration events always pass,
        // and so does any event while no cache is adopted yet.
        if (cache != mCache && event != FeedCache.Event.REGISTERED_LISTENER && mCache != null) return;

        switch (event) {
            case REGISTERED_LISTENER:
                // Swapping caches unregisters this controller from the old one, so only one cache
                // feeds the adapter.
                if (mCache != cache) {
                    if (mCache != null) {
                        FeedCache.unregister(mCache, this);
                    }

                    mCache = cache;
                    mAdapter.setCache(cache);
                }

                // Falls through into the GOT_* case on purpose: a freshly adopted cache that
                // already holds entries fills the adapter at once. An empty cache waits for a
                // later GOT_DENTS, GOT_PEOPLE or GOT_TAGS event.
                if (mCache.size() == 0) break;

            case GOT_DENTS:
            case GOT_PEOPLE:
            case GOT_TAGS:
                mAdapter.setDents(cache.getArrayList());
                break;
        }
    }

    public void loadData() {
        // The flag is true when the filter holds an inPeriod condition; it is passed to the cache
        // registration.
        boolean dateFilterActive = filterHandler.getByOperation(Filter.Operator.inPeriod) != null;
        String normalizedFilter = filterHandler.queryFilter().toString();

        // Matching filter strings reuse the cache and refresh it with its groups. Any other filter
        // empties the list first, then registers this controller as listener for a cache keyed by
        // user name, filter string and date flag.
        if (mCache != null && normalizedFilter.equals(mCache.getOriginalFilter())) {
            mCache.refreshIncludingGroups();
        } else {
            mAdapter.clearDents();
            mAdapter.notifyDataSetChanged();

            FeedCache.register(mAdapter, AccountCommon.getUserData("name"), filterHandler.queryFilter().toString(), dateFilterActive, this);
        }
    }

    @Override
    protected MenuItemInfo[] getMenuItems() {
        // In selection mode a single close icon sits on the same selection_mode id. Otherwise
        // search and select share the bar at weight 1.5 each.
        if (mInSelectionMode) {
            return new MenuItemInfo[] {
                    new MenuItemInfo(R.id.selection_mode, R.drawable.mapviewcloseicon, "Select", 1f)
            };
        } else {
            return new MenuItemInfo[] {
                    new MenuItemInfo(R.id.search_item, R.drawable.search_button, "Search", 1.5f),
                    new MenuItemInfo(R.id.selection_mode, R.drawable.select_button, "Select", 1.5f)
            };
        }
    }

    /**
     * Holds which groups are open; Group equality uses only start time, so groups match by start.
     * It is carried through getState and setState.
     */
    HashSet<Group> mGroupsExpanded = new HashSet<Group>();

    void hideDents() {
        Dialog d = new Dialog(getContext(), R.layout.hide_dents, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any click but OK just calls selectionMode and tags nothing.
                if (view.getId() != R.id.ok_click) {
                    selectionMode();
                    return;
                }

                final Filter originalFilter = mAdapter.getSelectedFilter();
                Log.d("ZYNAPPHIDE", originalFilter.toString());
                // Tags everything matching the selection's filter on the server. Success does
                // nothing, and errors are only logged.
                AddTagToMultipleDentRequest request = new AddTagToMultipleDentRequest(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("ZYNAPPHIDE", String.valueOf(volleyError.getMessage()));
                    }
                }, new String[]{ originalFilter.toString(), "-1", "tag", "zynapp:hide" });

                request.addToQueue();

                // Mirrors the tag locally at once. Holders are matched to selected entries by
                // identity, so only entries still bound to a holder are updated before fetchData
                // reloads.
                for (FeedHolder holder : mAdapter.mHolders) {
                    if (!(holder instanceof DentHolder)) continue;
                    for (DentEntry entry : mAdapter.getSelected()) {
                        if (((DentHolder) holder).mDentEntry == entry) {
                            ((DentHolder) holder).addTag("tag", "zynapp:hide", "zynapp:hide");
                        }
                    }
                }

                selectionMode();
                fetchData();
            }
        });

        d.show();
    }

    @Override
    protected void selectionMode() {
        super.selectionMode();

        getActivity().findViewById(R.id.topics_share_button).setVisibility(View.GONE);
        getActivity().findViewById(R.id.topics_edit_button).setVisibility(View.GONE);
        getActivity().findViewById(R.id.topics_save_button).setVisibility(View.GONE);
        getActivity().findViewById(R.id.topics_delete_button).setVisibility(View.GONE);
        getActivity().findViewById(R.id.merge_icon).setVisibility(View.GONE);

        getActivity().findViewById(R.id.feed_select_create_icon).setVisibility(View.VISIBLE);
        // All four feed icons start at half alpha. Each click handler ignores taps until the alpha
        // is raised to 1, so they act as disabled until then.
        getActivity().findViewById(R.id.feed_select_create_icon).setAlpha(0.5f);
        getActivity().findViewById(R.id.feed_select_create_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getAlpha() < 1f) return;
                if (mAdapter.getSelectedCount() > 0) {
                    MomentsActivity.startActivity(getActivity(), mAdapter.getSelectedFilter().toString(), mAdapter.getSelectedCount(), mAdapter.getSelectedSongCount());
                }
            }
        });

        getActivity().findViewById(R.id.feed_select_share_icon).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.feed_select_share_icon).setAlpha(0.5f);
        getActivity().findViewById(R.id.feed_select_share_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getAlpha() < 1f) return;
                // With a selection, shares the selection's filter. With none, it opens the
                // drill-down long-click for the whole feed and logs a filter event.
                if (mAdapter.getSelectedCount() > 0) {
                    ShareActivity.startActivity(getActivity(), mAdapter.getSelectedFilter().getFilterDescription(), mAdapter.getSelectedFilter().toString(), mAdapter.getSelectedCount(), null);
                } else {
                    mAdapter.getFeedViewController().onDrillDownLongClick(null, FeedViewController.this);
                    Mixpanel.trackFilter(getContext(), "feed", true, "feed");
                }
            }
        });

        getActivity().findViewById(R.id.feed_select_tag_icon).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.feed_select_tag_icon).setAlpha(0.5f);
        getActivity().findViewById(R.id.feed_select_tag_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getAlpha() < 1f) return;
                TaggingActivity.startActivity(mAdapter);
            }
        });

        getActivity().findViewById(R.id.feed_select_hide_icon).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.feed_select_hide_icon).setAlpha(0.5f);
        getActivity().findViewById(R.id.feed_select_hide_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getAlpha() < 1f) return;
                hideDents();
            }
        });

        // The category filter bar is hidden while selecting and shown again afterwards.
        if (mInSelectionMode) {
            PQFActivity.mCategoryFilterView.setVisibility(View.GONE);
        } else {
            PQFActivity.mCategoryFilterView.setVisibility(View.VISIBLE);
        }

        mAdapter.setSelectionMode(mInSelectionMode);
    }

    @Override
    public void selectionChanged() {
        super.selectionChanged();
        if (mAdapter.getSelectedCount() == 0) {
            PQFActivity.getInstance().mTitle.setText("Select");
        } else {
            // Titles read "Select" at zero, "1 item selected" at one, and for example "3 items
            // selected" above that.
            PQFActivity.getInstance().mTitle.setText(String.format("%d item%s selected", mAdapter.getSelectedCount(), mAdapter.getSelectedCount() > 1 ? "s" : ""));
        }
    }

    /**
     * Adapts a DentEntry to WheelViewV2.Content, supplying its category colour, a phone number and
     * a round bitmap.
     */
    static public class FeedViewItem implements WheelViewV2.Content {
        FeedViewItem(DentEntry dentEntry) {
            mDentEntry = dentEntry;
        }

        DentEntry mDentEntry;

        @Override
        public String getContentDisplayValue() {
            return null;
        }

        @Override
        public String getContentProperty(String key) {
            // Only "telephone_number" is answered, with the entry's first number, or null when it
            // has no list. Every other key gives null.
            switch(key) {
                case "telephone_number":
                    List<String> numbers = mDentEntry.getTelephoneNumbers();
                    return numbers != null ? numbers.get(0) : null;
            }

            return null;
        }
        @Override
        public int getContentColor() {
            return ZynappStyle.Colors(mDentEntry.getCategory());
        }

        @Override
        public void getContentBitmap(final Response.Listener<Bitmap> listener) {
            // Entries without an image digest answer the listener synchronously with null.
            if (mDentEntry.getImageDigest() == null) {
                listener.onResponse(null);
                return;
            }

            // The loaded bitmap goes through ImageUtils.getCircularBitmap before reaching the
            // listener, and the cached flag is dropped.
            OS.i().getBitmap(mDentEntry.getImageDigest(), mDentEntry.getImageUrl(), new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean isCached) {
                    listener.onResponse(response);
                }
            }, new OS.BitmapProcess() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    return ImageUtils.getCircularBitmap(bitmap, 512);
                }
            }, OS.BitmapType.WheelViewBitmap, true);
        }
    }
}
