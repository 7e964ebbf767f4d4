/*
 * Flattens the cache's dents into RecyclerView rows and keeps the feed's selection. setDents
 * builds mRows as optional people and tag strip markers followed by dents with a DateHeaderEntry
 * before each new local day; ids, view types and holders are all derived from mRows. Selection is
 * a set of DentEntry objects that survives rebinds; every bound holder is kept in mHolders so a
 * selection or refresh change can reach visible rows without a full rebind. Clicks come from
 * DentHolder through onItemClick, which either opens the dent or updates the selection and then
 * the activity's action icons and the controller.
 */
package com.syvotia.android.client.ui.feed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.PQFActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the feed: the people and tag strips (when they have entries), then the dents of the
 * cache, each day started by a date header. In selection mode a tap selects a dent, or a whole day
 * on its header.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedHolder> {
    public enum SubviewType { SIMPLE, GRID, LIST, DETAILED }

    public enum DaySelection { NONE, SOME, ALL }

    /**
     * Strip and header types sit at 100 and above, away from the small numbers dents use as view
     * types.
     */
    static final int TYPE_PEOPLE = 100;
    static final int TYPE_TAGS = 101;
    static final int TYPE_DATE_HEADER = 102;
    /**
     * Markers compared by identity in getItemId and getItemViewType.
     */
    static final Object PEOPLE_ROW = "people";
    static final Object TAGS_ROW = "tags";

    private FeedViewController mFeedViewController;
    private FeedCache mCache;
    private ArrayList<Object> mRows = new ArrayList<>();
    /**
     * Insertion order is kept, so getSelectedFilter lists ids in the order they were selected.
     */
    private LinkedHashSet<DentEntry> mSelected = new LinkedHashSet<>();
    private boolean mSelectionMode;
    private SubviewType mSubviewType = SubviewType.SIMPLE;
    /** Every holder bound so far; refresh and selection changes reach them all. */
    public LinkedHashSet<FeedHolder> mHolders = new LinkedHashSet<>();

    public FeedAdapter() {
    }

    public void setFeedViewController(FeedViewController controller) {
        mFeedViewController = controller;
    }

    public FeedViewController getFeedViewController() {
        return mFeedViewController;
    }

    public void setCache(FeedCache cache) {
        mCache = cache;
    }

    public FeedCache getCache() {
        return mCache;
    }

    public void setSubviewType(String subviewType) {
        // valueOf throws IllegalArgumentException for a name that is not one of the four.
        mSubviewType = SubviewType.valueOf(subviewType);
    }

    SubviewType getSubviewType() {
        return mSubviewType;
    }

    public void setDents(ArrayList<DentEntry> dents) {
        mRows.clear();
        // With no cache, or a strip with no deets, that strip row is left out.
        if (mCache != null && mCache.getPeople().mDeets.size() > 0) mRows.add(PEOPLE_ROW);
        if (mCache != null && mCache.getTags().mDeets.size() > 0) mRows.add(TAGS_ROW);
        // No real day start equals Long.MIN_VALUE, so the first dent always opens a header. Dents
        // must come sorted; a day split by another day would get a second header.
        long day = Long.MIN_VALUE;
        for (DentEntry dent : dents) {
            long dentDay = CalendarUtils.getStartOfDay(dent.getSeconds());
            if (dentDay != day) {
                day = dentDay;
                mRows.add(new DateHeaderEntry(day));
            }
            mRows.add(dent);
        }
        notifyDataSetChanged();
    }

    public void clearDents() {
        mRows.clear();
    }

    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public long getItemId(int position) {
        Object row = mRows.get(position);
        if (row == PEOPLE_ROW) return -1;
        if (row == TAGS_ROW) return -2;
        // Header ids are negative and dent ids positive, so they never meet.
        return ((DentEntry) row).getDentId() - (row instanceof DateHeaderEntry ? 2 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        Object row = mRows.get(position);
        if (row == PEOPLE_ROW) return TYPE_PEOPLE;
        if (row == TAGS_ROW) return TYPE_TAGS;
        if (row instanceof DateHeaderEntry) return TYPE_DATE_HEADER;
        // Each dent chooses its own view type; the numbers below in onCreateViewHolder are those
        // values.
        return ((DentEntry) row).getViewHolderType();
    }

    @Override
    public FeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_PEOPLE:
                return new PeopleHolder((ViewGroup) inflater.inflate(R.layout.holder_people, parent, false));
            case TYPE_TAGS:
                return new TagHolder((ViewGroup) inflater.inflate(R.layout.holder_tags, parent, false));
            case TYPE_DATE_HEADER:
                return new DateHeaderHolder((ViewGroup) inflater.inflate(R.layout.holder_date_header, parent, false));
            case 3:
                return new HtmlHolder((ViewGroup) inflater.inflate(R.layout.holder_html, parent, false));
            case 8:
                return new SystemDentHolder((ViewGroup) inflater.inflate(R.layout.holder_html, parent, false));
            case 5:
                return new LocationHolder((ViewGroup) inflater.inflate(R.layout.holder_html, parent, false));
            case 9:
                return new ContactHolder((ViewGroup) inflater.inflate(R.layout.holder_text, parent, false));
            case 11:
                return new CallHolder((ViewGroup) inflater.inflate(R.layout.holder_text, parent, false));
            default:
                // Generic dents (documents, events, notes), SMS, and images and music, which show
                // their thumbnail and title.
                return new TextHolder((ViewGroup) inflater.inflate(R.layout.holder_text, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(FeedHolder holder, int position) {
        // A set, so rebinding the same holder does not add it twice.
        mHolders.add(holder);
        // Set before onBind so the select container is already shown or hidden when the row is
        // filled.
        holder.setSelectionMode(mSelectionMode);
        holder.onBind(this, position);
    }

    @Override
    public void onViewRecycled(FeedHolder holder) {
        holder.onViewRecycled();
    }

    /**
     * Brings the rows' relative times up to date.
     */
    public void refresh() {
        for (FeedHolder holder : mHolders) {
            if (holder instanceof DentHolder) ((DentHolder) holder).refresh();
        }
    }

    /*
     * Selection
     */

    public void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        // Entering or leaving selection mode always starts with nothing selected.
        mSelected.clear();
        for (FeedHolder holder : mHolders) {
            holder.setSelectionMode(selectionMode);
        }
        notifyDataSetChanged();
    }

    boolean isSelected(DentEntry entry) {
        return mSelected.contains(entry);
    }

    public Collection<DentEntry> getSelected() {
        // The live set, so later taps change what the caller holds.
        return mSelected;
    }

    public int getSelectedCount() {
        return mSelected.size();
    }

    public int getSelectedSongCount() {
        int count = 0;
        for (DentEntry entry : mSelected) {
            if ("music".equals(entry.getCategory())) count++;
        }
        return count;
    }

    /**
     * The selected dents and their subdents as one inDentIds filter.
     */
    public Filter getSelectedFilter() {
        try {
            JSONArray ids = new JSONArray();
            for (DentEntry entry : mSelected) {
                // Takes the ids of each dent's own inDentIds filter; any JSON failure makes the
                // whole result null.
                JSONArray entryIds = entry.getInDentIdFilter()[0].getJSONArray("ids");
                for (int i = 0; i < entryIds.length(); i++) ids.put(entryIds.get(i));
            }
            JSONObject filter = new JSONObject();
            filter.put("operation", "inDentIds");
            filter.put("ids", ids);
            // Example: one selected gives "1 item", three give "3 items".
            filter.put("displayName", String.format("%d item%s", mSelected.size(), mSelected.size() == 1 ? "" : "s"));
            return new Filter(filter);
        } catch (JSONException e) {
            return null;
        }
    }

    public DaySelection isDaySelected(DateHeaderEntry header) {
        int total = 0, selected = 0;
        // Found by identity: DentEntry.equals cannot compare with the strip markers.
        int position = 0;
        while (position < mRows.size() && mRows.get(position) != header) position++;
        // A day runs from its header to the next header or the end of the rows.
        for (int i = position + 1; i < mRows.size() && !(mRows.get(i) instanceof DateHeaderEntry); i++) {
            total++;
            if (mSelected.contains(mRows.get(i))) selected++;
        }
        if (selected == 0) return DaySelection.NONE;
        // Example: a day of 3 dents with 2 selected gives SOME; with 3 selected, ALL.
        return selected == total ? DaySelection.ALL : DaySelection.SOME;
    }

    public void addTagToAllSelected(String name, String value, String displayValue) {
        for (DentEntry entry : mSelected) {
            entry.addTag(name, value, displayValue);
        }
        // Rebinds every row so the new tags show.
        notifyDataSetChanged();
    }

    /**
     * Outside selection mode a dent opens its detail screen. In selection mode a dent toggles,
     * and a date header selects its whole day, or clears it when all of it is selected.
     */
    void onItemClick(DentHolder holder, int position) {
        // Also drops -1 from a row not yet laid out.
        if (position < 0 || position >= mRows.size()) return;
        Object row = mRows.get(position);
        if (!mSelectionMode) {
            if (!(row instanceof DateHeaderEntry)) DentContentActivity.startActivity(holder);
            return;
        }
        if (row instanceof DateHeaderEntry) {
            // A header tap with SOME or NONE selects the rest of the day; only a fully selected
            // day is cleared.
            boolean select = isDaySelected((DateHeaderEntry) row) != DaySelection.ALL;
            for (int i = position + 1; i < mRows.size() && !(mRows.get(i) instanceof DateHeaderEntry); i++) {
                if (select) mSelected.add((DentEntry) mRows.get(i));
                else mSelected.remove(mRows.get(i));
            }
        } else if (!mSelected.remove(row)) {
            mSelected.add((DentEntry) row);
        }
        selectionChanged();
    }

    private void selectionChanged() {
        for (FeedHolder holder : mHolders) {
            if (holder instanceof DentHolder) ((DentHolder) holder).setSelectedState();
        }
        // The action icons take clicks only at full alpha.
        float alpha = mSelected.size() > 0 ? 1f : 0.5f;
        PQFActivity activity = PQFActivity.getInstance();
        activity.findViewById(R.id.feed_select_create_icon).setAlpha(alpha);
        activity.findViewById(R.id.feed_select_share_icon).setAlpha(alpha);
        activity.findViewById(R.id.feed_select_tag_icon).setAlpha(alpha);
        activity.findViewById(R.id.feed_select_hide_icon).setAlpha(alpha);
        // Lets the controller react after the icons reflect the new count.
        if (mFeedViewController != null) mFeedViewController.selectionChanged();
    }
}
