/*
 * An adapter row that marks the start of a feed day and keeps a row id apart from dent ids.
 */
package com.syvotia.android.client.ui.feed;

/**
 * Adapter item that starts one day in the feed. It carries only the day's start in seconds.
 */
public class DateHeaderEntry extends DentEntry {
    DateHeaderEntry(long seconds) {
        super();
        mSeconds = seconds;
    }

    /**
     * For a day starting at 0 this gives -1, and FeedAdapter subtracts 2 more, so header row ids
     * are -3 or lower for non-negative seconds.
     */
    @Override
    public long getDentId() {
        // Negative, so a header id never meets a dent id.
        return -mSeconds - 1;
    }
}
