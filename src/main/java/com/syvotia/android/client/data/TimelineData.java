/*
 * Fetches timeline cluster data from the server and caches it by period. getInstance gives one
 * TimelineData per Period. Its getBlock maps a time to a calendar block (day, month, year or
 * decade) and returns the cached Block, or creates one that queues a querytimeclusters request
 * through Presley. Block.onResponse parses the JSON reply into a flat array holding one Cluster
 * per slot and category, and fills gaps with empty clusters. Cluster methods then add up counts,
 * images and count-weighted times over runs of consecutive slots of one category. A static request
 * counter backs isLoading, and all time arithmetic shares one static Calendar.
 */
package com.syvotia.android.client.data;

import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.timeline.TimelineV3View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineData {
    /**
     * Shared by every period's instance. It is incremented only when a new Block is constructed
     * and decremented on each reply or error; the guards there keep it from going below zero.
     */
    private static int mOutstandingRequests = 0;

    public static boolean isLoading() {
        return mOutstandingRequests > 0;
    }


    /**
     * Request for one block's clusters. It copies the block's start time and filter when
     * constructed, so changing a block's filter needs a new request object, as getBlock does.
     */
    class QueryTimeClusterRequest extends Presley.PresleyJsonObjectRequest {
        long mStartTimeMillis;
        String mFilter;

        QueryTimeClusterRequest(Block block) {
            // The block is passed as both listener arguments, since Block implements both the
            // response and the error listener.
            super(block, block);
            mStartTimeMillis = block.mBlockStartTimeMillis;
            // Links the block to its in-flight request; getBlock treats a non-null mRequest as
            // "reply still pending".
            block.mRequest = this;
            mFilter = block.mFilter;
        }

        @Override
        public String getUrl() {
            // The session token is looked up on the first URL build and kept in the request's
            // field for later builds.
            if (mSession == null)
                mSession = Presley.getSessionToken();
            // Builds the path prefix/querytimeclusters/session/start seconds/lowercase
            // period/filter/time zone ID. A start of 1234567890123 ms becomes the segment
            // 1234567890. appendPath percent-encodes each segment, so braces and quotes in the
            // filter text survive.
            return Uri.parse(Presley.getPrefix())
                    .buildUpon().appendPath("querytimeclusters")
                    .appendPath(mSession)
                    .appendPath(Long.toString(mStartTimeMillis / 1000))
                    .appendPath(TimelineData.this.mPeriod.toString().toLowerCase())
                    .appendPath(mFilter)
                    .appendPath(TimeZone.getDefault().getID())
                    .build().toString();
        }
    }

    /**
     * One calendar block of the timeline. The constructor registers it in mBlocks and starts its
     * request. mClusters stays null until the first reply that parses.
     */
    public class Block implements Presley.Listener<JSONObject>, Response.ErrorListener {
        Block(String filter, long startTimeMillis, long endTimeMillis) {
            mFilter = filter;
            mBlockStartTimeMillis = startTimeMillis;
            mEndTimeMillis = endTimeMillis;
            // The block is cached before its request is queued, because getBlock never inserts
            // blocks itself and relies on this put.
            mBlocks.put(mBlockStartTimeMillis, this);
            Presley.addRequest(mRequest = new QueryTimeClusterRequest(this));
            mOutstandingRequests++;
        }

        QueryTimeClusterRequest mRequest;
        String mFilter;
        public long mBlockStartTimeMillis, mEndTimeMillis;
        /**
         * Flat layout: index = slot * number of categories + category ordinal, so the categories
         * of one slot sit next to each other.
         */
        public Cluster[] mClusters = null;

        /**
         * One category in one slot. Its methods can merge it with the same category in the
         * following granularity - 1 slots of the enclosing block's mClusters.
         */
        public class Cluster {
            public long mStartTimeMillis;
            public int mCount;
            public int mSlot;
            public ZynappStyle.Category mCategory;
            TimelineV3View.Period mPeriod;
            String mContentType, mImageDigest, mImageURL;
            public int mGranularity;

            public float x, y;
            public float vx, vy;
            public float r;
            public long mTouch;

            Image[] mDigests;
            /**
             * The count/display-time cache shared by getCount and getDisplayTimeAccurateMillis,
             * keyed only on granularity. Its starting value of 0 means a call with granularity 0
             * returns the still-unset count and time.
             */
            public int mGranularityForCachedValues = 0;
            int mGranularityForCachedImageValues;
            private int mCachedCount;
            public long mCachedDisplayTime;

            public long getBlockStartTime() {
                return mBlockStartTimeMillis;
            }

            /**
             * Grows with sqrt(ln count), scaled to screen width against a 1080 reference. Example:
             * width 1080 and count 1 give 1.5 * (0 * 15 + 20) = 30, then 33 without images. Counts
             * above about 140 reach the 80 cap. A count of 0 makes ln give negative infinity, so
             * the radius is NaN.
             */
            public float getTargetRadius(float screenWidth) {
                float radius = (1.5f) * screenWidth * ((float)Math.sqrt(Math.log(getCount(mGranularity))) * 15f + 20f) / 1080f;
                if (radius > (screenWidth * 80f / 1080f)) {
                    radius = screenWidth * 80f / 1080f;
                }
                // mDigests holds the result of the last getImages call; before any such call it is
                // null, so the 1.1 factor applies.
                radius *= mDigests != null && mDigests.length > 0 ? 1.4f : 1.1f;
                return radius;
            }

            public TimelineV3View.Period getPeriod() {
                return TimelineData.this.mPeriod;
            }

            public long getDisplayTimeMillis() {
                // Midpoint of the merged span using the nominal slot length. For DAY with
                // granularity 3 that is start + 3 * 3600000 / 2 = start + 90 minutes.
                return mStartTimeMillis + mGranularity * mSlotDurationMillis / 2;
            }

            /**
             * Count-weighted mean of slot midpoints over the same category in slots mSlot to mSlot
             * + granularity - 1, stopping at the block's last slot. Example: counts 1 and 3 at
             * midpoints m and m + H give (m + 3(m + H)) / 4 = m + 0.75H.
             */
            public long getDisplayTimeAccurateMillis(int granularity) {
                if (granularity == mGranularityForCachedValues)
                    return mCachedDisplayTime;
                long cumulative = 0;
                int cumulativeCount = 0;
                for (int i = 0; i < granularity; i += 1) {
                    int idx = (mSlot + i) * ZynappStyle.Category.values().length + mCategory.ordinal();
                    if (idx >= mClusters.length) {
                        break;
                    }
                    Cluster cluster = mClusters[idx];
                    long slotMidpointMillis = cluster.mStartTimeMillis + mSlotDurationMillis / 2;
                    cumulative += slotMidpointMillis * cluster.mCount;
                    cumulativeCount += cluster.mCount;
                }
                mCachedCount = cumulativeCount;
                // When all counts are zero, the previous mCachedDisplayTime is kept, or 0 if none
                // was ever computed.
                if (mCachedCount > 0)
                    mCachedDisplayTime = cumulative / cumulativeCount;
                mGranularityForCachedValues = granularity;
                return mCachedDisplayTime;
            }

            public long getEndTimeMillis() {
                return mStartTimeMillis + mGranularity * mSlotDurationMillis;
            }

            public long getFilterEndTimeMillis() {
                int endSlot = mSlot + mGranularity;
                // Clamps to the block's slot count. Example: in a 30-day month, slot 28 with
                // granularity 5 gives 33, which is clamped to 30. getBlockSlotTime then returns
                // the first day of the next month.
                if (endSlot > mClusters.length / ZynappStyle.Category.values().length) {
                    endSlot = mClusters.length / ZynappStyle.Category.values().length;
                }
                return getBlockSlotTime(mBlockStartTimeMillis, endSlot);
            }

            public class Image {
                public String mDigest, mURL;

                Image(String digest, String url) {
                    mDigest = digest;
                    mURL = url;
                }
            }

            /**
             * Collects image digest/URL pairs from the same category across the merged slots,
             * skipping slots without a digest. The result is cached per granularity in mDigests.
             */
            public Image[] getImages(int granularity) {
                // This cache also starts at 0, so getImages(0) returns mDigests, which is null
                // until a call with another granularity.
                if (granularity == mGranularityForCachedImageValues)
                    return mDigests;
                mGranularityForCachedImageValues = granularity;
                ArrayList<Image> digestList = new ArrayList<>();
                for (int i = 0; i < granularity; i += 1) {
                    int idx = (mSlot + i) * ZynappStyle.Category.values().length + mCategory.ordinal();
                    if (idx >= mClusters.length) {
                        break;
                    }
                    if (mClusters[idx].mImageDigest != null)
                        digestList.add(new Image(mClusters[idx].mImageDigest, mClusters[idx].mImageURL));
                }
                mDigests = digestList.toArray(new Image[digestList.size()]);
                return mDigests;
            }

            /**
             * Uses the same cache as getDisplayTimeAccurateMillis and also fills
             * mCachedDisplayTime: the count-weighted mean of slot starts plus half a slot. Apart
             * from integer division, this equals the midpoint average computed there.
             */
            public int getCount(int granularity) {
                if (granularity == mGranularityForCachedValues)
                    return mCachedCount;
                int cumulativeCount = 0;
                long cumulative = 0;
                for (int i = 0; i < granularity; i += 1) {
                    int idx = (mSlot + i) * ZynappStyle.Category.values().length + mCategory.ordinal();
                    if (idx >= mClusters.length)
                        break;
                    cumulative += mClusters[idx].mCount * mClusters[idx].mStartTimeMillis;
                    cumulativeCount += mClusters[idx].mCount;
                }
                mCachedCount = cumulativeCount;
                if (mCachedCount != 0)
                    mCachedDisplayTime = cumulative / cumulativeCount + (mSlotDurationMillis / 2);
                mGranularityForCachedValues = granularity;
                return mCachedCount;
            }

            @Override
            public boolean equals(Object o) {
                return o == this;
            }

            @Override
            public int hashCode() {
                // Clusters that are equal by identity share a start time and so a hash; clusters
                // of different categories in one slot also collide.
                return (int)mStartTimeMillis;
            }

        }
        /**
         * Builds an empty cluster for a flat index. If there were 4 categories, index 9 would give
         * slot 9 / 4 = 2 and category ordinal 9 % 4 = 1.
         */
        Cluster newCluster(int idx) {
            Cluster cluster = new Cluster();
            cluster.mPeriod = mPeriod;
            cluster.mSlot = idx / ZynappStyle.Category.values().length;
            cluster.mStartTimeMillis = getBlockSlotTime(mBlockStartTimeMillis, cluster.mSlot);
            cluster.mCategory = ZynappStyle.Category.values()[idx % ZynappStyle.Category.values().length];
            cluster.mContentType = null;
            cluster.mCount = 0;
            cluster.mImageDigest = null;
            cluster.mGranularity = 1;
            return cluster;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Guarded so replies to requests queued by getBlock, which never count them, cannot
            // push the counter negative.
            if (mOutstandingRequests > 0)
                mOutstandingRequests--;
            // Clearing mRequest lets the next getBlock queue a new request, because mClusters is
            // still null for a block that never loaded.
            mRequest = null;
        }

        @Override
        public void onResponse(JSONObject responseObject, boolean cached) {
            if (mOutstandingRequests > 0)
                mOutstandingRequests--;
            try {
                JSONArray dentClusters = responseObject.optJSONArray("dentClusters");
                Cluster clusterArray[];
                // Rows per period. MONTH asks the shared Calendar for the actual length of the
                // block's month (28 to 31 days).
                switch (mPeriod) {
                    case MONTH:
                        cal.setTimeInMillis(mBlockStartTimeMillis);
                        clusterArray = new Cluster[cal.getActualMaximum(Calendar.DAY_OF_MONTH) * ZynappStyle.Category.values().length];
                        break;
                    case YEAR:
                        clusterArray = new Cluster[12 * ZynappStyle.Category.values().length];
                        break;
                    case DECADE:
                        clusterArray = new Cluster[10 * ZynappStyle.Category.values().length];
                        break;
                    default:
                        // DAY falls through to here: 24 hourly slots.
                        clusterArray = new Cluster[24 * ZynappStyle.Category.values().length];
                }

                // A reply without the array has no clusters: every slot is filled empty below.
                for (int i = 0; dentClusters != null && i < dentClusters.length(); i += 1) {
                    JSONObject dentCluster = dentClusters.getJSONObject(i);
                    Cluster cluster = new Cluster();
                    cluster.mGranularity = 1;
                    cluster.mPeriod = mPeriod;
                    cluster.mSlot = dentCluster.optInt("slot");
                    if (mPeriod == TimelineV3View.Period.DECADE)
                        cluster.mSlot = cluster.mSlot % 10;
                    cluster.mStartTimeMillis = dentCluster.optLong("time") * 1000L;
                    long expectedStartTimeMillis = getBlockSlotTime(mBlockStartTimeMillis, cluster.mSlot);
                    // A mismatch is only logged; the cluster is still stored with the server's
                    // time.
                    if (cluster.mStartTimeMillis != expectedStartTimeMillis) {
                        Log.e("DIDI", "error in cluster start time");
                    }


                    String category_string = DarcyUtils.optString(dentCluster, "category");
                    // A cluster whose category is missing or not a Category constant has no slot
                    // in the block, so it is skipped.
                    try {
                        cluster.mCategory = ZynappStyle.Category.valueOf(category_string);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        continue;
                    }
                    cluster.mContentType = DarcyUtils.optString(dentCluster, "contentType");
                    cluster.mCount = dentCluster.optInt("count");
                    cluster.mImageDigest = DarcyUtils.optString(dentCluster, "imageDigest");
                    cluster.mImageURL = DarcyUtils.optString(dentCluster, "imageURL");
                    // A later entry for the same slot and category overwrites an earlier one.
                    clusterArray[ZynappStyle.Category.values().length * cluster.mSlot + cluster.mCategory.ordinal()] = cluster;
                }

                // fill the slots the server returned nothing for with empty clusters
                for (int i = 0; i < clusterArray.length; i += 1) {
                    if (clusterArray[i] == null) {
                        clusterArray[i] = newCluster(i);
                    }
                }


                // Published only after every entry is filled, so readers of mClusters never see
                // null entries.
                mClusters = clusterArray;
            } catch (JSONException e) {
                // On a parse failure mClusters keeps its earlier value, null for a fresh block.
                // Because mRequest is cleared next, getBlock will re-request.
                e.printStackTrace();
            }
            mRequest = null;
        }
    }

    /**
     * Holds at most 128 blocks per period, keyed by block start. Once a block is evicted, the next
     * getBlock for that start builds a new Block and a new request.
     */
    LruCache<Long, Block> mBlocks = new LruCache<>(128);

    /**
     * Returns the block containing timeMillis, possibly still empty. Callers poll again until
     * mClusters is non-null.
     */
    public Block getBlock(String filter, long timeMillis) {
        long blockStartTimeMillis = getBlockStartTime(timeMillis);
        long blockEndTimeMillis = getBlockEndTime(timeMillis);
        Block block = mBlocks.get(blockStartTimeMillis);
        if (block == null) {
            block = new Block(filter, blockStartTimeMillis, blockEndTimeMillis);
        }
        else if (block.mRequest == null && (block.mClusters == null || !block.mFilter.equals(filter))) {
            // The filter must be set before constructing the request, which copies it.
            block.mFilter = filter;
            block.mRequest = new QueryTimeClusterRequest(block);
            Presley.addRequest(block.mRequest);
        }
        // re-issue requests that have been queued for too long
        if (block.mRequest != null && System.currentTimeMillis() > block.mRequest.mTimeWhenAddedToQueue + 15000L) {
            // The stale request is canceled before its replacement is queued, and the outstanding
            // counter is left unchanged.
            block.mRequest.cancel();
            block.mRequest = new QueryTimeClusterRequest(block);
            Presley.addRequest(block.mRequest);
        }

        return block;
    }

    /**
     * Nominal slot length, used only in Cluster's display-time and end-time arithmetic. Slot start
     * times follow the real calendar through getBlockSlotTime instead.
     */
    private long mSlotDurationMillis;
    public TimelineV3View.Period mPeriod;

    /**
     * Private: instances are created only through getInstance, one per period.
     */
    private TimelineData(TimelineV3View.Period period) {
        mPeriod = period;
        switch (mPeriod) {
            case DAY:
                mSlotDurationMillis = DateUtils.HOUR_IN_MILLIS;
                break;
            case MONTH:
                mSlotDurationMillis = DateUtils.DAY_IN_MILLIS;
                break;
            case YEAR:
                mSlotDurationMillis = 2629746000L;
                break;
            case DECADE:
                mSlotDurationMillis = 31556952000L;
                break;
        }
    }

    /**
     * One Calendar in the default time zone, shared by all instances and by Block.onResponse. Each
     * method sets its time first and reads the result before returning.
     */
    private static Calendar cal = Calendar.getInstance();
    /**
     * Truncates a time to local midnight at the start of its day, month, year or decade.
     */
    long getBlockStartTime(long UnixTimeMillis) {
        cal.setTimeInMillis(UnixTimeMillis);
        switch (mPeriod) {
            case DAY:
                break;
            case MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case YEAR:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case DECADE:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // Integer division drops the year's last digit, giving the first year of its
                // decade.
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) / 10 * 10);
                break;
        }
        // Time-of-day fields are zeroed after the date fields, so every period ends at local
        // midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Start of a given slot: truncates to the day, moves to the block start, then adds slot hours,
     * days, months or years. Calendar addition makes slot lengths follow real month lengths and
     * daylight-saving changes.
     */
    long getBlockSlotTime(long UnixTimeMillis, int slot) {
        cal.setTimeInMillis(UnixTimeMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        switch (mPeriod) {
            case DAY:
                cal.add(Calendar.HOUR, slot);
                break;
            case MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.DAY_OF_MONTH, slot);
                break;
            case YEAR:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, slot);
                break;
            case DECADE:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) / 10 * 10);
                cal.add(Calendar.YEAR, slot);
                break;
        }
        return cal.getTimeInMillis();
    }

    /**
     * Exclusive end of the block, equal to the start of the next block.
     */
    long getBlockEndTime(long UnixTimeMillis) {
        cal.setTimeInMillis(UnixTimeMillis);
        switch (mPeriod) {
            case DAY:
                // DAY adds one day before the time-of-day fields are zeroed, which yields the next
                // local midnight.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, 1);
                break;
            case YEAR:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.YEAR, 1);
                break;
            case DECADE:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) / 10 * 10);
                cal.add(Calendar.YEAR, 10);
                break;
        }

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Indexed by Period ordinal; entries stay null until first requested.
     */
    private static TimelineData[] mInstance = new TimelineData[TimelineV3View.Period.values().length];
    public static String mFilter = ("{\"operation\":\"and\",\"conjuncts\":[]}");


    /**
     * Drops every instance with its block cache, so the next getInstance starts empty; references
     * callers already hold keep their old data.
     */
    public static void reset() {
        mInstance = new TimelineData[TimelineV3View.Period.values().length];
    }

    /**
     * Creates the period's instance lazily on first use.
     */
    public static TimelineData getInstance(TimelineV3View.Period period) {
        if (mInstance[period.ordinal()] == null)
            mInstance[period.ordinal()] = new TimelineData(period);
        return mInstance[period.ordinal()];
    }
}
