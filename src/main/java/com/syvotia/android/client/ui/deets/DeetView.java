/*
 * Shows a scrolling four-column grid of round person tiles under section headers, with a side
 * ruler for jumping between sections, and loads its rows from the server in chunks of 64. A
 * refresh, started from the next layout pass, either fetches a section index and fills it with
 * placeholder items (alphabetic sort) or loads the first chunk (other sorts); binding a
 * placeholder to a tile then fetches its chunk. ItemOrdering computes every item's content
 * position. Each draw hides all children, then translates the on-screen headers and tiles into
 * place, recycling views through LRU caches and spare lists.
 */
package com.syvotia.android.client.ui.deets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseLongArray;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingJsonArrayRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.loaders.Spinner;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class DeetView extends FrameLayout
        implements GestureDetector.OnGestureListener, Choreographer.FrameCallback {
    /**
     * Only flags the reload and asks for layout; onLayout runs refresh_internal on the next pass,
     * so several calls before that pass cause a single reload.
     */
    protected void refresh() {
        mNeedsRefresh = true;
        requestLayout();
    }

    /**
     * Supplies the path arguments of a chunk request; DeetJsonArrayRequest.getUri appends the
     * first six entries in order, so the array needs at least six.
     */
    abstract String[] getDeetJsonRequestParams(int offset, int limit, String sort, String filters);

    /**
     * Text centred in the view when a load returns no sections.
     */
    abstract String getNoResultsText();

    /**
     * Path segment after the base URL for the section-index request used by alphabetic sort.
     */
    abstract String getIndexRequestRoute();

    /**
     * Computed x positions start at 0, so this margin is added to every tile and header x at draw
     * time.
     */
    int getLeftMargin() {
        return (int) ImageUtils.pxFromDp(6);
    }
    /**
     * Reserves the ruler's strip: under alphabetic sort the ruler is laid out from width minus
     * 24dp to width minus 6dp, 18dp wide; the other sorts use the 6dp left margin here too, which
     * leaves the ruler zero wide.
     */
    int getRightMargin() {
        switch (getSortOrder()) {
            case "count":
                return getLeftMargin();
            case "alphabetic":
                return (int) ImageUtils.pxFromDp(24);
            case "time":
            default:
                return getLeftMargin();
        }
    }

    /**
     * Caches the first non-zero size, falling back to the display width in pixels before the view
     * has been laid out; once cached the value is never refreshed, so later size changes are not
     * seen.
     */
    int _getWidth() {
        if (mWidth == 0)
            mWidth = getWidth() == 0 ? ZynappActivity.getMetrics().widthPixels : getWidth();
        return mWidth;
    }
    /**
     * Same as _getWidth for height, falling back to the display height.
     */
    int _getHeight() {
        if (mHeight == 0)
            mHeight = getHeight() == 0 ? ZynappActivity.getMetrics().heightPixels : getHeight();
        return mHeight;
    }

    int mItemWidth = 0;

    /**
     * Splits the space between the margins into mColumns and truncates, caching the result once
     * non-zero. For example, a 1000px width with a 20px left and a 60px right margin gives (1000 -
     * 60 - 20) / 4 = 230.
     */
    int getItemWidth() {
        if (mItemWidth == 0) {
            mItemWidth = (int)((1 / (float) mColumns) * (_getWidth() - getRightMargin() - getLeftMargin()));
        }
        return mItemWidth;
    }
    /**
     * Tiles are square, so the cell height equals the cached column width.
     */
    int getItemHeight() { return getItemWidth(); }
    /**
     * Height of the band calculatePositions reserves above each section's first row.
     */
    int getSectionHeight() { return (int) ImageUtils.pxFromDp(40); }
    /**
     * Gap after a section's last row, before the next section's header.
     */
    int getSectionFooterHeight() { return (int) ImageUtils.pxFromDp(12); }

    /**
     * Tint for text, circles, header lines, the ruler and spinners; it is already read from the
     * constructor.
     */
    abstract int getMainViewColor();

    /**
     * Sort mode. "alphabetic", "count" and "time" select the margins and the header styling; only
     * "alphabetic" takes the index-based loading path.
     */
    String mSortOrder;
    String getSortOrder() { return mSortOrder; }

    DeetViewController mViewController;

    /**
     * Rows per server request. It is also the capacity of the tile view cache, and tiles whose
     * offset is a multiple of it mark a chunk start: they show the spinner and draw at full
     * strength.
     */
    final int chunkSize = 64;
    /**
     * Columns per row; getItemWidth divides the usable width by it.
     */
    int mColumns = 4;
    /**
     * Starts true so that the first layout pass triggers the first load.
     */
    boolean mNeedsRefresh = true;

    int mWidth;
    int mHeight;
    /**
     * Offset added to content y to get on-screen y. It goes negative as the user scrolls down, and
     * validateScroll caps it at the top padding, so the starting 1000 is pulled down to that
     * padding on the first draw.
     */
    float mScroll_y = 1000f;
    /**
     * Fling velocity in pixels per second, positive when content moves up; onDown and the ruler
     * set it to 0 to stop a fling.
     */
    float mScroll_vy;

    TextView mNoResultsView;
    Spinner mSpinner;

    /**
     * Maps a chunk's start offset to the millisecond time it was last requested. doRequest uses it
     * to throttle repeats, responses compare against it to drop superseded results, and
     * refresh_internal clears it.
     */
    SparseLongArray mRequestTimes = new SparseLongArray();

    /**
     * Sections of one loaded result: the sorted map orders them by the offset that created them,
     * and mSectionsMap finds them by heading (the partition value).
     */
    class ItemOrdering {
        TreeMap<Integer, Section> mSectionsSortedMap = new TreeMap<>();
        HashMap<String, Section> mSectionsMap = new HashMap<>();
        Section[] mSections;

        /**
         * Rebuilds the cached array only when the section count has changed, so each frame
         * iterates an array in offset order without copying.
         */
        Section[] getSections() {
            if (mSections == null || mSections.length != mSectionsSortedMap.size())
                mSections = mSectionsSortedMap.values().toArray(new Section[mSectionsSortedMap.values().size()]);
            return mSections;
        }

        /**
         * Creates a section on the first sight of a heading and keys it in the sorted map by the
         * offset given then; later calls with the same heading return that section and ignore
         * their offset.
         */
        Section getSection(String id, int offset)
        {
            Section section = mSectionsMap.get(id);
            if (section == null)
            {
                section = new Section(id, offset);
                mSectionsMap.put(id, section);
                mSectionsSortedMap.put(offset, section);
            }
            return section;
        }

        /**
         * True when nothing is loaded or the last section ends at or above the view's bottom;
         * validateScroll then pins the scroll and the ruler is hidden.
         */
        boolean fitsOnScreen() {
            return mSectionsSortedMap == null || mSectionsSortedMap.size() == 0
                    || mSectionsSortedMap.lastEntry().getValue().mNextY <= _getHeight();
        }

        /**
         * Makes one pass over sections and items in offset order: each section gets a header band,
         * then items fill rows left to right. With column width w, x is 3w after three items and
         * 3w + w still fits, but at 4w the next item would not, so rows wrap after four. For five
         * items: header, a row of four, a row of one, footer.
         */
        void calculatePositions()
        {
            int x = 0;
            int y = 0;
            for (Section section : mSectionsSortedMap.values()) {
                section.mY = y;
                y += getSectionHeight();
                for (Item person : section.mPeople.values()) {
                    person.mX = x;
                    person.mY = y;
                    x += getItemWidth();
                    if (x + getItemWidth() > _getWidth() - getRightMargin() - getLeftMargin())
                    {
                        x = 0;
                        y += getItemHeight();
                    }
                }
                // Closes a partly filled last row so the footer starts below it; a full row has
                // already advanced y in the wrap.
                if (x > 0)
                {
                    y += getItemHeight();
                    x = 0;
                }
                y += getSectionFooterHeight();
                section.mNextY = y;
            }
        }
    }

    /**
     * A heading with its items keyed by global offset; mY and mNextY bound its content span, from
     * the header top to where the next section starts.
     */
    class Section
    {
        Section(String id, int offset)
        {
            mHeading = id;
            mOffset = offset;
        }
        int mNextY;
        String mHeading;
        int mOffset;
        private TreeMap<Integer, Item> mPeople = new TreeMap<>();
        /**
         * Cached item array and, in parallel, each item's row y, both rebuilt by getItems when the
         * item count changes; getMoreData clears mItem when it swaps one placeholder for one row.
         */
        Item[] mItem;
        int mY;
        int[] mItemPos;

        /**
         * Items are in offset order and rows only move down, so mItemPos is ascending and can be
         * binary searched; its y values are copied at rebuild time.
         */
        Item[] getItems() {
            if (mItem == null || mPeople.size() != mItem.length) {
                mItem = mPeople.values().toArray(new Item[mPeople.values().size()]);
                mItemPos = new int[mItem.length];
                for (int i = 0; i < mItem.length; ++i)
                {
                    mItemPos[i] = mItem[i].mY;
                }
            }
            return mItem;
        }

        /**
         * A miss yields the insertion point, the first item whose row starts below the y. With
         * mItemPos {40, 40, 40, 40, 290} and y 100, binarySearch returns -5 and the index becomes
         * 4.
         */
        int getIndexOfItemAt(int yoffset) {
            getItems();
            int itemIndex = Arrays.binarySearch(mItemPos, yoffset);
            if (itemIndex < 0)
                itemIndex = -(itemIndex + 1);

            return itemIndex;
        }

        /**
         * A section is visible unless its span, shifted by the scroll, ends above the view's top
         * or starts below its bottom.
         */
        boolean isOnScreen() {
            if (mNextY + mScroll_y < 0)
                return false;
            if (mY + mScroll_y > _getHeight())
                return false;
            return true;
        }

        /**
         * True when the section ends above the top padding, meaning it has scrolled fully under
         * the pinned-header area.
         */
        boolean isBeforeTopOfScreen()
        {
            return mNextY + mScroll_y < PQFActivity.getInstance().mMainViewTopPadding;
        }
    }

    /**
     * One grid entry at a global offset; an item whose mId is null is a placeholder whose data has
     * not arrived.
     */
    class Item
    {
        String mId;
        String mDisplayName;
        String mAbbreviatedName;
        String mFullName;
        String mImageURL;
        String mImageDigest;
        String mDeetName;
        String[] mPhones;
        String[] mEmails;
        int mDeetCategory;

        /**
         * Content position from calculatePositions; mX excludes the left margin and mY excludes
         * the scroll.
         */
        int mX;
        int mY;
        int mOffset;

        /**
         * Requests the chunk holding this placeholder. The offset is rounded down to its chunk
         * start, so offset 150 gives 150 / 64 * 64 = 128, and every placeholder from 128 to 191
         * shares one request.
         */
        void doRequest()
        {
            final long now = System.currentTimeMillis();
            final int requestOffset = mOffset / chunkSize * chunkSize;

            Long requestTimeLong = mRequestTimes.get(requestOffset);
            // A chunk requested less than 20 seconds ago is not requested again, even if the
            // earlier request failed. SparseLongArray reads an absent chunk as 0, so an absent
            // chunk never blocks.
            if (requestTimeLong != null && now < requestTimeLong + 20000)
                return;

            // The stamp is stored before sending so that the response can check it is still the
            // latest.
            final long requestedTime = now;
            mRequestTimes.put(requestOffset, requestedTime);


            // Non-alphabetic sorts only have a placeholder at the end of the loaded list, so
            // loading it appends the next chunk through getMoreData, which reads the stamp just
            // stored.
            if (!mSortOrder.equals("alphabetic")) {
                getMoreData(requestOffset);
                return;
            }

            // Under alphabetic sort the index has already created every item, so this response
            // only fills existing placeholders in place.
            PendingJsonArrayRequest request = new DeetJsonArrayRequest(
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(final JSONArray response) {
                            // The response is dropped if a refresh cleared the stamp or a newer
                            // request replaced it.
                            Long requestTimeLong = mRequestTimes.get(requestOffset);
                            if (requestTimeLong == null || requestedTime != requestTimeLong) {
                                return;
                            }
                            for (int i = 0; i < response.length(); ++i)
                            {
                                JSONObject person = response.optJSONObject(i);

                                int deetCategory = person.optInt("deetCategory");
                                final String id = DarcyUtils.optString(person, "id");
                                final String displayName = DarcyUtils.optString(person, "displayName");
                                final String abbreviatedName = DarcyUtils.optString(person, "abbreviatedName");
                                final String fullName = DarcyUtils.optString(person, "fullName");
                                final String imageDigest = DarcyUtils.optString(person, "imageDigest");
                                final String imageURL = DarcyUtils.optString(person, "imageURL");
                                final String partition = DarcyUtils.optString(person, "partition");
                                final String deetName = DarcyUtils.optString(person, "deetName");

                                final String[] phones = getStringArrayFromJSONArray(person.optJSONArray("phones"));
                                final String[] emails = getStringArrayFromJSONArray(person.optJSONArray("emails"));

                                // Rows whose partition or offset has no existing placeholder are
                                // skipped, so the index alone decides which items exist.
                                Section section = mItemOrdering.mSectionsMap.get(partition);
                                if (section == null)
                                    continue;
                                Item personItem = section.mPeople.get(requestOffset + i);

                                if (personItem == null)
                                    continue;

                                personItem.mDeetCategory = deetCategory;
                                personItem.mEmails = emails;
                                personItem.mPhones = phones;

                                personItem.mId = id;
                                personItem.mDisplayName = displayName;
                                personItem.mAbbreviatedName = abbreviatedName;
                                personItem.mFullName = fullName;
                                personItem.mImageDigest = imageDigest;
                                personItem.mImageURL = imageURL;
                                personItem.mDeetName = deetName;

                                // A tile currently showing this offset is rebound so its spinner
                                // and text update, then measured and laid out again at cell size.
                                final ItemView personView = mActiveItemViews.get(requestOffset + i);
                                if (personView != null) {
                                    personView.bind(personItem);
                                    personView.measure(getItemWidth(), getItemHeight());
                                    personView.layout(0, 0, getItemWidth(), getItemHeight());
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    },
                    "", requestOffset, chunkSize,
                    getSortOrder());
            request.addToQueue();
        }

        /**
         * A null row makes a placeholder that only knows its offset; otherwise the fields are
         * copied from the row.
         */
        Item(JSONObject person, int offset)
        {
            mOffset = offset;
            if (person == null)
                return;

            mImageURL = DarcyUtils.optString(person, "imageURL");
            mImageDigest = DarcyUtils.optString(person, "imageDigest");
            mId = DarcyUtils.optString(person, "id");
            mDisplayName = DarcyUtils.optString(person, "displayName");
            mAbbreviatedName = DarcyUtils.optString(person, "abbreviatedName");
            mFullName = DarcyUtils.optString(person, "fullName");
            mDeetName = DarcyUtils.optString(person, "deetName");
            mDeetCategory = person.optInt("deetCategory");

            mPhones = getStringArrayFromJSONArray(person.optJSONArray("phones"));
            mEmails = getStringArrayFromJSONArray(person.optJSONArray("emails"));
        }
    }

    /**
     * Attached tile views keyed by item offset, at most 64. Any removal, whether eviction of the
     * least recently drawn tile or evictAll, detaches the view and moves it to the spare list.
     */
    LruCache<Integer, ItemView> mActiveItemViews = new LruCache<Integer, ItemView>(chunkSize) {
        @Override
        protected void entryRemoved(boolean evicted, Integer key, ItemView oldValue, ItemView newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            mSpareItemView.add(oldValue);
            removeView(oldValue);
        }
    };

    /**
     * Same recycling for header views, keyed by heading and limited to 16.
     */
    LruCache<String, HeaderView> mActiveHeaderViews = new LruCache<String, HeaderView>(16) {
        @Override
        protected void entryRemoved(boolean evicted, String key, HeaderView oldValue, HeaderView newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            mSpareHeaderView.add(oldValue);
            removeView(oldValue);
        }
    };

    /**
     * Detached views waiting to be rebound; getView takes from the end of these lists before
     * creating new views.
     */
    ArrayList<View> mSpareItemView = new ArrayList<>();
    ArrayList<View> mSpareHeaderView = new ArrayList<>();

    /**
     * Null until the first load completes; doDraw shows the spinner while it is null.
     */
    ItemOrdering mItemOrdering;

    private GestureDetectorCompat mDetector;

    /**
     * Section index strip at the right edge; it has no size until a load lays it out.
     */
    RulerView mRuler;

    /**
     * In selection mode, taps go to the controller's selection handling, long presses are ignored
     * and tiles show check boxes.
     */
    boolean mInSelectionMode;

    /**
     * Child order sets the drawing order. The ruler is added first, tiles are later inserted at
     * index 0 below everything, and headers, the no-results text and the spinner sit above the
     * tiles; getViewUnder scans this order from the top.
     */
    public DeetView(Context context, String sortOrder, DeetViewController controller) {
        super(context);
        addView(mRuler = new RulerView(context));

        mSortOrder = sortOrder;
        mViewController = controller;

        mDetector = new GestureDetectorCompat(context, this);

        mNoResultsView = new TextView(context);
        mNoResultsView.setTextColor(getMainViewColor());
        mNoResultsView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mNoResultsView.setText(getNoResultsText());
        mNoResultsView.setTypeface(ZynappStyle.FontSemiBold());
        mNoResultsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        addView(mNoResultsView);

        mSpinner = new Spinner(context, null);
        mSpinner.mSolidColor = getMainViewColor();
        addView(mSpinner);
    }

    /**
     * Children get no real positions here. The text and spinner sit at 0,0 and doDraw moves them
     * by translation, as it does tiles and headers. A measure spec of 0 is unspecified, so the
     * text takes its natural size. Any pending refresh starts here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mNoResultsView.measure(0, 0);
        mNoResultsView.layout(0, 0, mNoResultsView.getMeasuredWidth(), mNoResultsView.getMeasuredHeight());

        mSpinner.layout(0, 0, (int)ImageUtils.pxFromDp(64), (int)ImageUtils.pxFromDp(64));

        if (mNeedsRefresh)
            refresh_internal();
    }

    /**
     * Moves every child one view width to the left, out of sight but still attached; doDraw then
     * translates back only what should show. The ruler is exempt.
     */
    void hideAllChildViews()
    {
        for (int j = 0; j < getChildCount(); ++j) {
            getChildAt(j).setTranslationX(-_getWidth());
        }
        mRuler.setTranslationX(0);
    }

    /**
     * Returns the attached header for a heading, or binds a recycled or new one. Binding,
     * measuring and layout happen only on that first attach.
     */
    View getView(Section section) {
        HeaderView personHeading = mActiveHeaderViews.get(section.mHeading);
        if (personHeading == null) {
            if (mSpareHeaderView.size() > 0)
                personHeading = (HeaderView) mSpareHeaderView.remove(mSpareHeaderView.size() - 1);
            else {
                personHeading = new HeaderView(getContext());
            }
            addView(personHeading);

            mActiveHeaderViews.put(section.mHeading, personHeading);
            personHeading.bind(section);
            personHeading.measure(_getWidth(), getSectionHeight());
            personHeading.layout(0, 0, _getWidth() - getRightMargin() - getLeftMargin(), getSectionHeight());
        }

        return personHeading;
    }

    /**
     * Same for tiles, keyed by item offset. A new tile goes to child index 0 so headers draw over
     * it; it is laid out at 0,0 in cell size and placed only by translation.
     */
    View getView(Item item) {
        ItemView personView = mActiveItemViews.get(item.mOffset);
        if (personView == null) {
            if (mSpareItemView.size() > 0)
                personView = (ItemView) mSpareItemView.remove(mSpareItemView.size() - 1);
            else {
                personView = new ItemView(getContext());
            }
            addView(personView, 0);

            mActiveItemViews.put(item.mOffset, personView);
            personView.bind(item);
            personView.measure(getItemWidth(), getItemHeight());
            personView.layout(0, 0, getItemWidth(), getItemHeight());
        }

        return personView;
    }

    void doDraw() {
        validateScroll();
        if (mItemOrdering == null) {
            mSpinner.setTranslationX((getWidth() - mSpinner.getWidth()) * 0.5f);
            mSpinner.setTranslationY((getHeight() - mSpinner.getHeight()) * 0.5f);
        }
        else {
            hideAllChildViews();

            if (mItemOrdering.mSectionsSortedMap.size() == 0) {
                mNoResultsView.setTranslationX((getWidth() - mNoResultsView.getMeasuredWidth()) * 0.5f);
                mNoResultsView.setTranslationY((getHeight() - mNoResultsView.getMeasuredHeight()) * 0.5f);
            }
            else {
                mRuler.setTranslationY(PQFActivity.getInstance().mMainViewTopPadding);
                Section[] sections = mItemOrdering.getSections();
                for (Section section : sections) {
                    if (section.isOnScreen()) {
                        View headerView = getView(section);
                        headerView.setTranslationX(getLeftMargin());
                        headerView.setTranslationY(section.mY + mScroll_y);
                        // Only items whose row starts between one row above the view top and the
                        // view bottom get views. With scroll -1000, item height 200 and view
                        // height 1800, rows from content y 800 up to 2800 are shown.
                        int yoffset = -(int) mScroll_y - getItemHeight();
                        int botoffset = -(int)mScroll_y + _getHeight();
                        int itemIndex = section.getIndexOfItemAt(yoffset);
                        int lastItemIndex = section.getIndexOfItemAt(botoffset);
                        Item[] items = section.getItems();
                        for (int i = itemIndex; i < lastItemIndex; i++) {
                            Item item = items[i];
                            View view = getView(item);
                            view.setTranslationX(item.mX + getLeftMargin());
                            view.setTranslationY(item.mY + mScroll_y);
                        }
                    }
                }

                // The pinned header is the first section not yet scrolled fully above the top
                // padding; next is the section after it.
                Section pinned = null;
                Section next = null;
                for (Section section : mItemOrdering.getSections())
                {
                    if (pinned != null)
                    {
                        next = section;
                        break;
                    }
                    if (!section.isBeforeTopOfScreen())
                    {
                        pinned = section;
                    }
                }
                // When every section has scrolled above the top padding, nothing is pinned.
                if (pinned == null)
                    return;

                View pinnedView = getView(pinned);
                View nextView = next == null ? null : getView(next);
                // The pinned header stays at the top padding until the next header comes within
                // one header height and pushes it up. With padding 100, header height 120 and the
                // next header at 180, 100 + 120 > 180, so the pinned header moves to 60.
                pinnedView.setTranslationY(PQFActivity.getInstance().mMainViewTopPadding);
                if (nextView != null && next.isOnScreen()) {
                    float top_y = pinnedView.getTranslationY();
                    float bot_y = nextView.getTranslationY();
                    if (top_y + getSectionHeight() > bot_y) {
                        pinnedView.setTranslationY(bot_y - getSectionHeight());
                    }
                }
                pinnedView.setTranslationX(getLeftMargin());
            }
        }
    }

    /**
     * Reread from settings on each draw; it tells tiles drawn in the same pass whether the tooltip
     * has been shown.
     */
    boolean mShownWhoIsThisToolTip;

    /**
     * Positions all children before the framework draws them, so placement by translation always
     * matches the current scroll.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        mShownWhoIsThisToolTip = PQFActivity.getToolTipSettingBoolean("showWhoIsThisTooltip");
        doDraw();
        super.dispatchDraw(canvas);
    }

    /**
     * Each frame moves the content by 1% of the velocity and keeps 95% of it, reposting until the
     * squared velocity drops below 2. A velocity of 2000 travels about 0.01 * 2000 / (1 - 0.95) =
     * 400 pixels in all. Clamping happens in the draw this triggers.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        if (mScroll_vy * mScroll_vy < 2)
            return;

        Choreographer.getInstance().postFrameCallback(this);
        float d_scroll_y = 0.01f * mScroll_vy;
        mScroll_vy *= 0.95f;
        mScroll_y -= d_scroll_y;
        mViewController.onViewScrolled(d_scroll_y);

        invalidate();
    }

    /**
     * The velocity is negated so that an upward fling gives a positive mScroll_vy, which doFrame
     * subtracts from the scroll.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d("peopleView", String.format("velocity %f", velocityX));
        mScroll_vy = -velocityY;
        Choreographer.getInstance().postFrameCallback(this);
        return true;
    }

    /**
     * distanceY is positive when the finger moves up, so the scroll decreases and the content
     * moves up; the controller gets the same delta.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mScroll_y -= distanceY;
        mViewController.onViewScrolled(distanceY);
        validateScroll();
        invalidate();
        return true;
    }



    /**
     * The content top never moves below the top padding, and the content bottom never rises above
     * the view bottom minus the bottom padding. With view height 2000, bottom padding 200 and the
     * last section ending at 5000, the lowest scroll is -5000 + 2000 - 200 = -3200. Content that
     * fits is pinned at the top padding.
     */
    void validateScroll() {
        if (mScroll_y > PQFActivity.getInstance().mMainViewTopPadding)
            mScroll_y = PQFActivity.getInstance().mMainViewTopPadding;
        if (mItemOrdering == null || mItemOrdering.fitsOnScreen()) {
            mScroll_y = PQFActivity.getInstance().mMainViewTopPadding;
        }
        else {
            if (-mScroll_y + _getHeight() - PQFActivity.getInstance().mMainViewBottomPadding > mItemOrdering.mSectionsSortedMap.lastEntry().getValue().mNextY)
                mScroll_y = -mItemOrdering.mSectionsSortedMap.lastEntry().getValue().mNextY + _getHeight() - PQFActivity.getInstance().mMainViewBottomPadding;
        }
    }

    /**
     * Any touch down stops a running fling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        mScroll_vy = 0;
        return true;
    }

    /**
     * Uses each child's hit rectangle, which includes its translation, scanning from the topmost
     * child. Hidden children sit off to the left, and non-tile children under the point are
     * skipped.
     */
    private ItemView getViewUnder(MotionEvent e) {
        float pointerCoordsX = e.getX();
        float pointerCoordsY = e.getY();
        Rect rect = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            View child = getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) pointerCoordsX, (int)pointerCoordsY))
            {
                if (child instanceof ItemView) {
                    return (ItemView) child;
                }
            }
        }

        return null;
    }

    /**
     * Taps go through the tile's own click listener, so they follow the same choice between
     * selection and drill-down.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        ItemView dv = getViewUnder(e);
        if (dv != null) {
            dv.callOnClick();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Outside selection mode a long press drills down on the pressed tile's filter, passing the
     * tile along.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (mInSelectionMode)
            return;

        ItemView itemView = getViewUnder(e);
        if (itemView == null)
            return;
        mViewController.onDrillDownLongClick(new JSONObject[]{ itemView.getFilter() }, itemView);
    }

    /**
     * Touches at or right of the ruler's left edge drive the ruler directly, for every event type;
     * all others go to the gesture detector. Every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float fX = event.getX();
        float fY = event.getY();
        if (fX >= mRuler.getLeft()) {
            mRuler.onTouchMove(fX, fY);
        }
        else {
            mDetector.onTouchEvent(event);
        }
        return true;
    }


    /**
     * Intercepts every touch so tiles never receive events themselves; taps are routed to them
     * through getViewUnder.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * One round tile: a circle or circular image, initials centred on it, the name below with an
     * optional type icon, a selection check box and a loading spinner; it also supplies content to
     * WheelViewV2.
     */
    class ItemView extends FrameLayout implements WheelViewV2.Content {
        Item mItem;
        TextView mDisplayName;
        View mIcon;
        TextView mAbbreviatedName;
        Bitmap mBitmap;
        Paint mPaint = new Paint();
        float circle_x, circle_y, circle_radius;
        CheckBox mCheckBox;
        Spinner mSpinner;

        boolean mWhoIsThis;

        @Override
        public String getContentDisplayValue() {
            return null;
        }

        /**
         * getStringArrayFromJSONArray returns null for empty lists, so a non-null phone array
         * always has an element 0.
         */
        @Override
        public String getContentProperty(String property) {
            // the wheel offers call and SMS for a person's first number
            if ("telephone_number".equals(property) && mItem.mPhones != null)
                return mItem.mPhones[0];
            return null;
        }

        @Override
        public int getContentColor() {
            return getMainViewColor();
        }

        /**
         * Without an image digest the listener gets null at once; otherwise it gets the image
         * passed through getCircularBitmap at 512dp.
         */
        @Override
        public void getContentBitmap(final Response.Listener<Bitmap> listener) {
            if (mItem.mImageDigest == null) {
                listener.onResponse(null);
                return;
            }

            OS.i().getBitmap(mItem.mImageDigest, mItem.mImageURL, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean wasRetrieved) {
                    listener.onResponse(response);
                }
            }, new OS.BitmapProcess() {
                @Override
                public Bitmap process(Bitmap bmp) {
                    return ImageUtils.getCircularBitmap(bmp, (int) ImageUtils.pxFromDp(512));
                }
            }, OS.BitmapType.WheelViewBitmap, true);
        }

        /**
         * Builds {"operation":"inSearchTokens","tokens":[{"name":deet
         * name,"value":id,"displayValue":full name}]}. A null field leaves its key out, and a
         * JSONException yields null.
         */
        JSONObject getFilter() {
            try {
                JSONObject filter = new JSONObject();
                JSONObject personsubfilter = new JSONObject();
                personsubfilter.put("name", mItem.mDeetName);
                personsubfilter.put("value", mItem.mId);
                personsubfilter.put("displayValue", mItem.mFullName);
                filter.put("operation", "inSearchTokens");
                filter.put("tokens", new JSONArray().put(personsubfilter));
                return filter;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        ItemView(Context context) {
            super(context);

            mAbbreviatedName = new TextView(context);
            mAbbreviatedName.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mAbbreviatedName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mAbbreviatedName.setTextColor(Color.WHITE);
            mAbbreviatedName.setTypeface(ZynappStyle.FontSemiBold());
            addView(mAbbreviatedName);

            addView(mIcon = new View(context));

            mDisplayName = new TextView(context);
            mDisplayName.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mDisplayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            mDisplayName.setTextColor(getMainViewColor());
            mDisplayName.setMaxLines(1);
            mDisplayName.setEllipsize(TextUtils.TruncateAt.END);
            mDisplayName.setTypeface(ZynappStyle.FontRegular());
            // Reserves 20dp, plus 10dp when a type icon is shown, so the ellipsized name fits
            // within the cell.
            mDisplayName.setMaxWidth(getItemWidth() - (int) ImageUtils.pxFromDp((hasDrawable() ? 10 : 0) + 20));
            addView(mDisplayName);

            mCheckBox = new CheckBox(context);
            mCheckBox.setBackground(ContextCompat.getDrawable(context, R.drawable.contacts_checkbox_selector));
            mCheckBox.setButtonDrawable(null);
            mCheckBox.setVisibility(GONE);
            addView(mCheckBox);

            // The listener reads the selection mode at click time, so a recycled tile needs no new
            // listener.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mInSelectionMode)
                        mViewController.clickPerson((ItemView) view);
                    else
                        mViewController.onDrillDownClick(new JSONObject[]{((ItemView)view).getFilter()});
                }
            });

            // Added last so the spinner draws over the circle and initials.
            mSpinner = new Spinner(getContext(), null);
            mSpinner.mSolidColor = Color.WHITE;
            addView(mSpinner);
            mSpinner.setScaleX(0.8f);
            mSpinner.setScaleY(0.8f);
        }

        /**
         * Rebinds a recycled tile, resetting all per-item state, including clearing the previous
         * bitmap.
         */
        void bind(final Item item)
        {
            mItem = item;

            // Only a placeholder at a chunk start shows the spinner, so one spinner stands for a
            // whole pending chunk; in non-alphabetic sorts this is the trailing placeholder that
            // loads more rows.
            mSpinner.setVisibility(mItem.mId == null && (mItem.mOffset % chunkSize == 0) ? VISIBLE : GONE);

            mWhoIsThis = false;


            // A display name equal to this marker is shown as an unknown person, with a person
            // icon and the tooltip.
            if (mItem.mDisplayName != null && mItem.mDisplayName.equals("zynapp:who-is-this?")) {
                mAbbreviatedName.setText("Who?");
                mDisplayName.setText("Who is this?");
                mWhoIsThis = true;
            }
            else {
                mAbbreviatedName.setText(item.mAbbreviatedName);
                mDisplayName.setText(item.mDisplayName);
            }
            mDisplayName.setTypeface(getTypeface(item.mDeetName));
            // The check state comes from the controller's selection, looked up by id.
            mCheckBox.setChecked(mViewController.mSelected.get(mItem.mId) == null ? false : true);
            mBitmap = null;
            mAbbreviatedName.setVisibility(VISIBLE);
            final String url = item.mImageURL;
            final String digest = item.mImageDigest;
            // Binding a placeholder is what starts loading its chunk; doRequest throttles repeated
            // binds.
            if (mItem.mId == null)
                item.doRequest();

            mCheckBox.setVisibility(mInSelectionMode ? VISIBLE : GONE);

            if (hasDrawable()) {
                mIcon.setBackgroundResource(getDrawable(mWhoIsThis ? "person" : item.mDeetName, item.mDeetCategory));
            }

            // Tiles without a digest keep the plain circle with initials.
            if (digest == null)
                return;
            OS.i().getBitmap(digest, url, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean wasRetrieved) {
                    if (response == null)
                        return;
                    else {
                        // The view may have been rebound while the image loaded; only the item it
                        // still shows gets the bitmap.
                        if (item != mItem)
                            return;

                        mBitmap = response;
                        mAbbreviatedName.setVisibility(GONE);
                        invalidate();
                    }
                }
            }, new OS.BitmapProcess() {
                @Override
                public Bitmap process(Bitmap bmp) {
                    return ImageUtils.getCircularBitmap(bmp, (int) ImageUtils.pxFromDp(64));
                }
            }, OS.BitmapType.DeetBitmap, true);

        }

        /**
         * Placeholders other than chunk starts draw at alpha 48, so unloaded cells look faint;
         * loaded items and chunk starts draw at full strength.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            mPaint.setColor(getMainViewColor());
            mPaint.setAlpha(mItem.mId == null && mItem.mOffset % chunkSize != 0 ? 48 : 255);
            mPaint.setAntiAlias(true);

            if (mBitmap == null)
            {
                canvas.drawCircle(circle_x, circle_y, circle_radius, mPaint);
            }
            else
            {
                RectF ovalRect = new RectF(circle_x - circle_radius, circle_y - circle_radius, circle_x + circle_radius, circle_y + circle_radius);
                canvas.drawBitmap(mBitmap, null, ovalRect, mPaint);
            }

            super.dispatchDraw(canvas);

            // show the hint.
            if (mWhoIsThis) {
                // Anchored at the tile's translation, which is its position in the grid, and shown
                // only while no fling is moving (the squared-velocity threshold of 2 that doFrame
                // uses).
                if (!mShownWhoIsThisToolTip && mWhoIsThis && mItem.mId != null && mScroll_vy * mScroll_vy < 2) {
                    Log.d("whoisthispos", String.format("%d %d", (int) getTranslationX(), (int) getTranslationY()));
                    PQFViewController.showWhoIsThisToolTip(getTranslationX(), getTranslationY());
                }
            }
        }

        /**
         * Lays the children out around a circle inset by an eighth of the cell width. For a 240px
         * cell: border 30, the circle spans x 30 to 210 and y 0 to 180, centre (120, 90), radius
         * 90, and the name row starts at y 180.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int border = (int) (getItemWidth() * 0.125f);
            left = border;
            right = getWidth() - border;
            top = 0;
            bottom = getHeight() - (border * 2);
            circle_x = (left + right) * 0.5f;
            circle_y = (top + bottom) * 0.5f;
            circle_radius = (right - left) * 0.5f;

            float at_width = mAbbreviatedName.getMeasuredWidth();
            float at_height = mAbbreviatedName.getMeasuredHeight();
            float at_left = circle_x - at_width * 0.5f;
            float at_top = circle_y - at_height * 0.5f;
            mAbbreviatedName.layout((int) at_left, (int) at_top, (int) (at_left + at_width), (int) (at_top + at_height));


            float ft_width = mDisplayName.getMeasuredWidth();
            float ft_height = mDisplayName.getMeasuredHeight();
            // Placeholders and types without a drawable get a centred name and a hidden icon;
            // otherwise an icon square as tall as the text comes before the name, and the pair is
            // centred together.
            if (mItem.mId == null || getDrawable(mItem.mDeetName, 0) <= -1) {
                float ft_left = (getWidth() - ft_width) * 0.5f;
                float ft_top = getHeight() - border  * 2;
                mDisplayName.layout((int) ft_left, (int) ft_top, (int) (ft_left + ft_width), (int) (ft_top + ft_height));
                mIcon.setVisibility(INVISIBLE);
            }
            else {
                float ft_left = (getWidth() - ft_width - ft_height) * 0.5f;
                float i_left = ft_left + ft_height;
                float i_top = getHeight() - border  * 2;
                mIcon.setVisibility(VISIBLE);
                mIcon.layout((int)ft_left, (int)i_top, (int)(ft_left + ft_height), (int)(i_top + ft_height));
                mDisplayName.layout((int) i_left, (int) i_top, (int) (i_left + ft_width), (int) (i_top + ft_height));
            }

            // Check box is a square of 0.8 radius at the top right, inside the border.
            mCheckBox.layout(getWidth() - (int) (circle_radius * 0.8f) - border, 0, getWidth() - border, (int) (circle_radius * 0.8f));

            // The spinner covers the circle's bounding box.
            mSpinner.layout((int)(circle_x - circle_radius), (int)(circle_y - circle_radius), (int)(circle_x + circle_radius), (int)(circle_y + circle_radius));
        }
    }

    /**
     * Section header: a translucent band with a title and, depending on the sort, either a rule
     * beside the title or a progress bar.
     */
    class HeaderView extends FrameLayout {
        TextView mTitle;
        Paint mPaint = new Paint();
        int mLineOffset;
        float t_left;
        float t_top;

        HeaderView(Context context) {
            super(context);

            mTitle = new TextView(context);
            mTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,28);
            mTitle.setTextColor(getMainViewColor());
            mTitle.setTypeface(ZynappStyle.FontBold());
            addView(mTitle);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // White at alpha 192 of 255, so tiles scrolling under a pinned header show faintly.
            mPaint.setColor(0xC0FFFFFF);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

            mPaint.setColor(getMainViewColor());
            mPaint.setAlpha(48);
            // Positive offsets (16 alphabetic, 12 time) draw a 4dp rule from 8dp right of the
            // title to 12dp before the right edge, its top mLineOffset dp above the title's
            // bottom.
            if (mLineOffset > 0) {
                canvas.drawRect((int) t_left + mTitle.getMeasuredWidth() + ImageUtils.pxFromDp(8), (int) t_top + mTitle.getMeasuredHeight() - ImageUtils.pxFromDp(mLineOffset), getWidth() - (int) ImageUtils.pxFromDp(12), (int) t_top + mTitle.getMeasuredHeight() + ImageUtils.pxFromDp(4) - ImageUtils.pxFromDp(mLineOffset), mPaint);
            }
            else {
                float fleft = ImageUtils.pxFromDp(12);
                float fright = getWidth() - ImageUtils.pxFromDp(12);

                // Under count sort mLineOffset holds minus the heading's number, read as a
                // percentage. A heading of 25 gives fInterp 0.25, a fill ending a quarter of the
                // way from fleft to fright over a faint full-width track; a heading of 0 gives an
                // empty fill.
                float fInterp = -mLineOffset / 100.0f;

                float fInterpPos = fright * fInterp + (1 - fInterp) * fleft;
                float height = (int) ImageUtils.pxFromDp(12);
                float top = (getHeight() - height) * 0.5f;
                // drawRoundRect with float coordinates needs API 21; older versions get square
                // corners.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(fleft, top, fright, top + height, height * 0.5f, height * 0.5f, mPaint);
                }
                else
                    canvas.drawRect(fleft, top, fright, top + height, mPaint);

                mPaint.setColor(getMainViewColor());
                mPaint.setAlpha(255);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(fleft, top, fInterpPos, top + height, height * 0.5f, height * 0.5f, mPaint);
                }
                else
                    canvas.drawRect(fleft, top, fInterpPos, top + height, mPaint);
            }
            super.dispatchDraw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            t_left = ImageUtils.pxFromDp(18);
            // Title sits 18dp from the left, and 6dp from the top under time sort or 2dp
            // otherwise.
            t_top = ImageUtils.pxFromDp(getSortOrder().equals("time") ? 6 : 2);

            mTitle.layout((int)t_left, (int)t_top,
                    (int)t_left + mTitle.getMeasuredWidth(), (int)t_top + mTitle.getMeasuredHeight());
        }

        /**
         * Under count sort the heading must be integer text, or parseInt throws.
         */
        void bind(Section item)
        {
            mTitle.setText(item.mHeading);

            switch (getSortOrder()) {
                case "alphabetic":
                    mTitle.setVisibility(VISIBLE);
                    mTitle.setText(item.mHeading);
                    mTitle.setTextSize(28);
                    mLineOffset = 16;
                    break;
                case "count":
                    mTitle.setVisibility(GONE);
                    mLineOffset = - Integer.parseInt(item.mHeading);
                    break;
                case "time":
                    mTitle.setVisibility(VISIBLE);
                    mTitle.setText(item.mHeading);
                    mTitle.setTextSize(20);
                    mLineOffset = 12;
                    break;
            }

            invalidate();
        }
    }

    /**
     * Base hooks: there are no icons here, and onLayout reads a getDrawable result of -1 as no
     * drawable.
     */
    boolean hasDrawable() {
        return false;
    }

    int getDrawable(String zynappDeetType, int deetCategory) {
        return -1;
    }

    /**
     * Vertical index strip: draws section headings evenly spaced down a translucent pill and maps
     * touches along it to the matching section.
     */
    class RulerView extends View {
        Paint mPaint;

        RulerView(Context context) {
            super(context);

            mPaint = new Paint();
            mPaint.setTextSize(ImageUtils.pxFromDp(14));
            mPaint.setTypeface(ZynappStyle.FontBold());
        }

        float mStartY;
        float mEndY;

        @Override
        protected void onDraw(Canvas canvas) {
            if (mItemOrdering == null || mItemOrdering.mSectionsSortedMap == null)
                return;

            mPaint.setColor(getMainViewColor());
            mPaint.setAlpha(48);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Corner radius of half the width rounds the ends into a pill.
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getWidth() * 0.5f, getWidth() * 0.5f, mPaint);
            }
            else
                canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

            int numSections = mItemOrdering.mSectionsSortedMap.size();
            mStartY = ImageUtils.pxFromDp(18);
            mEndY = getHeight() - ImageUtils.pxFromDp(18);

            int i = 0;
            mPaint.setColor(getMainViewColor());
            mPaint.setAlpha(255);
            // Offsets are recorded in label order so onTouchMove can map a slot back to its
            // section; the array only exists once the ruler has drawn.
            mSectionOffsets = new int[mItemOrdering.mSectionsSortedMap.size()];

            Rect bounds_last = new Rect(0, 0, 0, 0);
            Rect bounds = new Rect();
            for (Map.Entry<Integer, Section> entry : mItemOrdering.mSectionsSortedMap.entrySet()) {
                Section section = entry.getValue();

                int offset = entry.getKey();
                mSectionOffsets[i] = offset;
                float u = i;
                float u_max = numSections;
                float width = mPaint.measureText(section.mHeading);
                mPaint.getTextBounds(section.mHeading, 0, section.mHeading.length(), bounds);
                float center = bounds.centerY();
                // Labels are spread from 18dp below the top to 18dp above the bottom: five
                // sections with start 50 and end 950 sit at 50, 275, 500, 725 and 950. Subtracting
                // the bounds' centre centres each label on its slot.
                float t_y = mStartY + (mEndY - mStartY) * u / (u_max - 1);

                bounds.top += t_y;
                bounds.bottom += t_y;

                // skip labels that would overlap the last drawn one
                if (!bounds_last.intersect(bounds)) {
                    canvas.drawText(section.mHeading, getWidth() * 0.5f - width * 0.5f, t_y - center, mPaint);
                    bounds_last.set(bounds);
                }

                ++i;
            }
        }
        int[] mSectionOffsets;

        /**
         * Maps touch height to a slot. With five sections, start 50, end 950 and a touch at 500 in
         * ruler terms, 5 * 450 / 900 = 2.5 truncates to slot 2, the third section; out-of-range
         * slots clamp to the first or last. The scroll then puts that section's header at the top
         * padding.
         */
        void onTouchMove(float fX, float fY) {
            if (mSectionOffsets == null)
                return;

            mScroll_vy = 0;

            int offsetPos = (int) (mSectionOffsets.length * ((fY - getTranslationY()) - mStartY) / (mEndY - mStartY));
            if (offsetPos < 0)
                offsetPos = 0;
            else if (offsetPos >= mSectionOffsets.length)
                offsetPos = mSectionOffsets.length - 1;

            Section section = mItemOrdering.mSectionsSortedMap.get(mSectionOffsets[offsetPos]);

            if (section == null)
                return;

            mScroll_y = -section.mY + PQFActivity.getInstance().mMainViewTopPadding;
            DeetView.this.invalidate();
        }
    }

    /**
     * Loads one chunk-aligned chunk for non-alphabetic sorts: offset 0 builds a fresh ordering
     * that replaces the current one, and any other offset appends to the current one.
     */
    void getMoreData(final int offset) {
        // The stamp doRequest gave this chunk (0 for a refresh's first chunk).
        final long requestedTime = mRequestTimes.get(offset);
        DeetJsonArrayRequest request = new DeetJsonArrayRequest(
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(final JSONArray response) {
                        // As in doRequest, a refresh that cleared the table, or a newer request for
                        // the chunk, makes the response stale.
                        if (mRequestTimes.get(offset) != requestedTime)
                            return;
                        ItemOrdering itemOrdering = offset == 0 ? new ItemOrdering() : mItemOrdering;
                        Section section = null;

                        // A later chunk always begins at the previous chunk's placeholder offset,
                        // so that placeholder is removed before the real rows are added. This
                        // assumes mItemOrdering exists and has at least one section. The
                        // section's cached item array is dropped with it, since one new row would
                        // leave its size unchanged.
                        if (offset > 0) {
                            section = itemOrdering.mSectionsSortedMap.lastEntry().getValue();
                            section.mPeople.remove(section.mPeople.lastKey());
                            section.mItem = null;
                        }

                        // Rows are grouped by partition, and a partition not seen before starts a
                        // section at its row's offset.
                        for (int i = 0; i < response.length(); ++i) {
                            JSONObject person = response.optJSONObject(i);
                            final String partition = DarcyUtils.optString(person, "partition");

                            section = itemOrdering.getSection(partition, offset + i);

                            Item personItem = new Item(person, offset + i);
                            section.mPeople.put(offset + i, personItem);
                        }

                        if (response.length() == chunkSize) { // add a placeholder item that loads the next chunk.
                            Item personItem = new Item(null, offset + chunkSize);

                            section.mPeople.put(offset + chunkSize, personItem);
                        }

                        // Positions are recomputed over every section, not just the new rows.
                        itemOrdering.calculatePositions();

                        // All attached views are released so that the next draw rebinds tiles and
                        // headers to the new items.
                        mActiveItemViews.evictAll();
                        mActiveHeaderViews.evictAll();
                        mItemOrdering = itemOrdering;

                        // The ruler fills the right-margin strip from 12dp below the top to 12dp
                        // above the bottom padding.
                        mRuler.layout(_getWidth() - getRightMargin(), (int)ImageUtils.pxFromDp(12), _getWidth() - (int)ImageUtils.pxFromDp(6), _getHeight() - PQFActivity.getInstance().mMainViewBottomPadding - (int)ImageUtils.pxFromDp(12));
                        mRuler.setVisibility(mItemOrdering.fitsOnScreen() ? GONE : VISIBLE);
                        invalidate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("tagView", "error!");
            }
        },
                "", offset, chunkSize,
                getSortOrder());
        request.addToQueue();
    }

    /**
     * URI is base URL / index route / hashcode / filters, each appended as an encoded path
     * segment.
     */
    class IndexRequest extends PendingJsonArrayRequest {
        public IndexRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String filters) {
            super(listener, errorListener, new String[] { filters });
        }

        @Override
        public String getUri(String hashcode) {
            Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon();
            return builder
                    .appendPath(getIndexRequestRoute())
                    .appendPath(hashcode)
                    .appendPath(presleyArguments[0])
                    .build().toString();
        }
    }

    /**
     * URI is base URL / query / hashcode, followed by the first six request arguments as path
     * segments.
     */
    class DeetJsonArrayRequest extends PendingJsonArrayRequest {
        DeetJsonArrayRequest(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String filters, int offset, int range, String sort) {
            super(listener, errorListener, getDeetJsonRequestParams(offset, range, sort, filters));
        }

        @Override
        public String getUri(String hashcode) {
            Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon();
            int pos = 0;

            builder = builder.appendPath("query").appendPath(hashcode).appendPath(presleyArguments[pos++]).appendPath(presleyArguments[pos++]).appendPath(presleyArguments[pos++]).appendPath(presleyArguments[pos++]).appendPath(presleyArguments[pos++]).appendPath(presleyArguments[pos++]);

            return builder.build().toString();
        }
    }

    /**
     * Clearing the stamps first means chunk responses requested through doRequest before the
     * refresh no longer match, and are ignored.
     */
    private void refresh_internal() {
        mNeedsRefresh = false;
        mRequestTimes.clear();
        final long startTime = System.currentTimeMillis();


        // Each index entry names a partition, its first offset and its item count, and becomes a
        // section of that many placeholders; {partition A, offset 0, count 3} creates placeholders
        // 0, 1 and 2. The index is requested with an "and" filter whose conjunct list is empty.
        if (getSortOrder().equals("alphabetic")) {
            IndexRequest indexRequest = new IndexRequest(
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(final JSONArray response) {
                            final long ms = System.currentTimeMillis();
                            ItemOrdering itemOrdering = new ItemOrdering();

                            Log.d("peopleView", String.format("index request took %d ms", ms - startTime));
                            for (int i = 0; i < response.length(); ++i)
                            {
                                JSONObject index = response.optJSONObject(i);
                                final String partition = DarcyUtils.optString(index, "partition");

                                final int offset = index.optInt("offset");
                                final int count = index.optInt("count");
                                Section section = itemOrdering.getSection(partition, offset);
                                for (int j = 0; j < count; ++j)
                                {
                                    Item personItem = new Item(null, offset + j);
                                    section.mPeople.put(offset + j, personItem);
                                }
                            }
                            itemOrdering.calculatePositions();

                            mActiveItemViews.evictAll();
                            mActiveHeaderViews.evictAll();
                            mItemOrdering = itemOrdering;
                            mRuler.layout(_getWidth() - getRightMargin(), (int)ImageUtils.pxFromDp(12), _getWidth() - (int)ImageUtils.pxFromDp(6), _getHeight() - PQFActivity.getInstance().mMainViewBottomPadding - (int)ImageUtils.pxFromDp(12));
                            mRuler.setVisibility(mItemOrdering.fitsOnScreen() ? GONE : VISIBLE);
                            mRuler.invalidate();
                            invalidate();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("peopleView", "Index Error");
                        }
                    },
                    "{\"operation\":\"and\",\"conjuncts\":[]}");
            indexRequest.addToQueue();
        }
        else {
            // Other sorts load chunk 0 at once, with stamp 0 since the table was just cleared.
            getMoreData(0);
        }
    }

    /**
     * Returns null rather than an empty array for a missing or empty list; optString turns
     * non-string elements into text.
     */
    public static String[] getStringArrayFromJSONArray(JSONArray jsarr)
    {
        if (jsarr == null || jsarr.length() == 0)
            return null;
        String[] sarr = new String[jsarr.length()];
        for (int i = 0, count = jsarr.length(); i < count; ++i) {
            sarr[i] = jsarr.optString(i);
        }
        return sarr;
    }

    /**
     * Only attached tiles are updated, and each is unchecked; other tiles take the mode on their
     * next bind, which reads mInSelectionMode and the controller's selection.
     */
    protected void setSelectionMode(boolean selectionMode) {
        mInSelectionMode = selectionMode;

        for (ItemView itemView : mActiveItemViews.snapshot().values()) {
            itemView.mCheckBox.setVisibility(selectionMode ? VISIBLE : GONE);
            itemView.mCheckBox.setChecked(false);
        }
    }

    /**
     * Matches attached tiles by id; placeholders have no id and never match.
     */
    void setChecked(String id, boolean checked) {
        for (ItemView itemView : mActiveItemViews.snapshot().values()) {
            if (itemView.mItem.mId != null && itemView.mItem.mId.equals(id))
                itemView.mCheckBox.setChecked(checked);
        }
    }

    /**
     * Default typeface for every deet type.
     */
    Typeface getTypeface(String zynappDeetType) {
        return ZynappStyle.FontRegular();
    }
}
