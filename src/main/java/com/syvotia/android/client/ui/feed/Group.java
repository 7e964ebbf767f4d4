/*
 * Parses one JSON time bucket (start, stop, count, image digests, artists) and builds filters from
 * sets of buckets. equals and hashCode use only the start time, so buckets in hash sets match by
 * start. getFilter turns an array of buckets into a filter that excludes music inside any of their
 * periods.
 */
package com.syvotia.android.client.ui.feed;

import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group {
    private long mStartTime;
    private long mStopTime;
    private String[] mImageDigests;
    private String[] mArtists;
    private int mCount;

    /**
     * Missing numbers read as 0, but optJSONArray gives null for a missing array. Both
     * "imageDigests" and "artists" must therefore be present, or length() fails.
     */
    Group(JSONObject group) {
        mStartTime = group.optLong("start");
        mStopTime = group.optLong("stop");
        mCount = group.optInt("count");

        JSONArray array;

        array = group.optJSONArray("imageDigests");

        mImageDigests = new String[array.length()];

        for (int i = 0; i < mImageDigests.length; i++) {
            mImageDigests[i] = array.optString(i);
        }

        array = group.optJSONArray("artists");

        mArtists = new String[array.length()];

        for (int i = 0; i < mArtists.length; i++) {
            mArtists[i] = array.optString(i);
        }
    }

    /**
     * Stays consistent with hashCode: equal start times always give the same truncated int hash.
     */
    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) return true;
        return o instanceof Group && mStartTime == ((Group)o).mStartTime;
    }

    @Override
    public int hashCode() {
        return (int) mStartTime;
    }

    String[] getImageDigest() {
        return mImageDigests;
    }

    String[] getArtists() {
        return mArtists;
    }

    int getCount() { return mCount; }

    long getStartTime() {
        return mStartTime;
    }

    /**
     * Excluding the first entry moves the start up by one: start 1000 and stop 2000 give a period
     * from 1001 to 2000.
     */
    public Filter getPeriod(boolean includeFirstInGroup) {
        return new Filter(mStartTime + (!includeFirstInGroup ? 1 : 0), mStopTime);
    }

    static Group[] createGroups(JSONArray groups) {
        Group groups_[] = new Group[groups.length()];

        for (int i = 0; i < groups.length(); i++) {
            groups_[i] = new Group(groups.optJSONObject(i));
        }

        return groups_;
    }

    /**
     * Both bounds are inclusive, and the first match in array order wins; returns null when no
     * bucket covers the time.
     */
    protected static Group getGroup(Group[] groups, long time) {
        for (Group group : groups) {
            if (time >= group.mStartTime && time <= group.mStopTime) {
                return group;
            }
        }

        return null;
    }

    public static Filter getFilter(Group[] groups, boolean includeFirstInGroup) {
        ArrayList<Filter> periodList = new ArrayList<>();

        for (Group group : groups) {
            periodList.add(group.getPeriod(includeFirstInGroup));
        }

        // Two buckets A and B give not((A or B) and music). Music inside either period is
        // excluded, and everything else passes.
        Filter f =  new Filter(Filter.Operator.or, periodList.toArray(new Filter[periodList.size()]));
        f = new Filter(Filter.Operator.and, new Filter[] { f, new Filter(ZynappStyle.Category.music) });
        f = new Filter(Filter.Operator.not, new Filter[] { f });

        return f;
    }

    /**
     * Start 1000 and stop 2000 give "1000+2000".
     */
    public String getIdForFilter() {
        return String.format("%d+%d", mStartTime, mStopTime);
    }
}
