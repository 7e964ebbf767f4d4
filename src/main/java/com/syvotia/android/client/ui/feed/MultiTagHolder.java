/*
 * Turns the feed row holder into a tag preview that ignores clicks and loads no dent preview. The
 * base setupTags draws the tags, then the title becomes the single dent's title or a count of the
 * dents.
 */
package com.syvotia.android.client.ui.feed;

import android.view.ViewGroup;

import java.util.Collection;

/**
 * Preview in the tagging screens: the tags of one or more dents, in edit mode, with the count in
 * the title.
 */
public class MultiTagHolder extends DentHolder {
    public MultiTagHolder(ViewGroup itemView) {
        super(itemView);
        mTagEditMode = true;
        itemView.setOnClickListener(null);
        itemView.setClickable(false);
    }

    @Override
    void setDentPreviewData() {
    }

    @Override
    public void setupTags(Collection<DentEntry> entries) {
        super.setupTags(entries);
        // With one dent, its date is shown as well. With several, the date is left untouched and
        // the title counts them, so three entries give "3 items".
        if (entries.size() == 1) {
            mTitle.setText(entries.iterator().next().getTitle());
            mDate.setSeconds(entries.iterator().next().getSeconds());
        } else {
            mTitle.setText(String.format("%d items", entries.size()));
        }
    }
}
