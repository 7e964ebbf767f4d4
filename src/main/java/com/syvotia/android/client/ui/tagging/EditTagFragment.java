/*
 * Narrows MultiTagFragment to the single dent of the row it was created for. Entries and filter
 * come from the holder's dent, and each tag change is applied to that dent and redrawn in the
 * holder, so the feed row matches the editor.
 */
package com.syvotia.android.client.ui.tagging;

import android.support.v4.app.Fragment;

import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.DentHolder;

import java.util.Collection;
import java.util.Collections;

/**
 * Tag editor for the one dent of a feed row: MultiTagFragment on that dent alone. Changes show in
 * the feed row as well.
 */
public class EditTagFragment extends MultiTagFragment {
    private DentHolder mHolder;

    public EditTagFragment() {
    }

    public static Fragment newInstance(DentHolder holder) {
        EditTagFragment fragment = new EditTagFragment();
        fragment.mHolder = holder;
        return fragment;
    }

    @Override
    protected Collection<DentEntry> getEntries() {
        return Collections.singletonList(mHolder.getDentEntry());
    }

    /**
     * The dent and its subdents, as the filter the tag requests take.
     */
    @Override
    protected String getFilter() {
        return mHolder.getDentEntry().getInDentIdFilter()[0].toString();
    }

    @Override
    protected void addTagToEntries(String name, String value, String displayValue) {
        mHolder.getDentEntry().addTag(name, value, displayValue);
        // Adding the tag locally and rerunning setupTags refreshes the row without reloading the
        // dent.
        mHolder.setupTags(getEntries());
    }

    @Override
    protected void onTagRemoved() {
        mHolder.setupTags(getEntries());
    }
}
