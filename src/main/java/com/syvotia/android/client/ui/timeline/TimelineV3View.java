/*
 * A custom ViewGroup that draws a vertical, zoomable timeline: a gray centre strip with tick marks
 * and date labels, header bands at period boundaries, and child ClusterViews moved by a small
 * physics loop. A Choreographer callback reposts itself and invalidates on every frame, so
 * dispatchDraw runs continuously and calls onDrawFrame. onDrawFrame applies fling momentum, picks
 * a Period from the zoomed day height, syncs the tab layout, then draws the ruler and the
 * clusters. Time maps linearly to a vertical offset, and mScroll.scrollY shifts that offset onto
 * the screen. Touch gestures scroll, pinch-zoom, or pass drill-down filters to
 * mTimelineViewController, which onLayout also calls on first layout.
 */
package com.syvotia.android.client.ui.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.syvotia.android.client.CustomTabLayout;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.data.TimelineData;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineV3View extends ViewGroup implements Choreographer.FrameCallback, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {
    /* timeline state */
    Scroll mScrollAtZoomBegin;
    /**
     * Finger span at pinch start; onScale divides the current span by it.
     */
    float mSpanAtZoomBegin;
    /**
     * Current scroll and zoom; changeZoom replaces this object with a new one instead of mutating
     * it.
     */
    Scroll mScroll = new Scroll();
    /**
     * onLayout initializes the calendar, strip bounds and starting scroll only while this is true.
     */
    boolean mFirstLayout = true;
    private Paint mPaint;

    private Period mPeriod; // 0 - DAY, 1 - MONTH, 2 - YEAR, 3 - DECADE
    /**
     * Scratch calendar shared by the ruler code: setUpRuler sets it to the time at the top of the
     * first cell, and onDrawRuler then steps it backwards once per cell.
     */
    private Calendar mCalendar;
    /**
     * True only while onDrawFrame is selecting a tab itself after a period change.
     */
    public boolean mDontSetZoomLevel;
    public TimelineV3ViewController mTimelineViewController;
    /* dimensions */
    float mCellWidth, mLeft, mRight, mUnzoomedCellHeight, yOffset;
    int mWidth, mHeight;

    /* field dependencies */
    long zone_diff_seconds; // local time - GMT
    /**
     * Zone offset minus one day, in ms; added to every timestamp before it becomes a vertical
     * offset.
     */
    float display_diff_millis;

    /* ruler layout and drawing */
    public static HashSet<TimelineData.Block.Cluster> mDrawClusters = new HashSet<>();
    /**
     * Indexed by Calendar.MONTH, which runs 0 to 11.
     */
    String [] mMonthNames = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    float ruler_cellWidth, ruler_cellHeightUnzoomed;
    float ruler_fraction, ruler_remainder;
    /**
     * ruler_offset counts cells from the zero offset and is decremented per drawn label;
     * ruler_granularity is a power of two, at least 1, that thins ticks, labels and clusters.
     */
    int ruler_offset, ruler_granularity;
    int ruler_startDay, ruler_startMonth, ruler_startYear;
    /**
     * Pixels per ruler cell: ruler_multiplier hours times the hourly share of the zoomed day
     * height.
     */
    double ruler_cellHeight;
    /**
     * Hours per ruler cell: 1 for DAY, 24 for MONTH, 730.485 (8765.82 / 12) for YEAR, 8765.82
     * (365.2425 × 24) for DECADE.
     */
    float ruler_multiplier;
    Scroll ruler_mScroll;

    /* text size */
    float mTextSize, mTextHeight;

    /* canvas drawing */
    int mColor, mAlpha;

    /* cluster drawing */
    int _circleIndex = 0;
    /**
     * Every add, remove or rebind in onDrawClusters updates this map together with mDrawClusters,
     * so each drawn cluster has exactly one child view.
     */
    HashMap<TimelineData.Block.Cluster, ClusterView> mClusterViews = new HashMap<>();
    /**
     * Canvas of the current dispatchDraw; the drawing helpers use it, so they may only run during
     * a draw pass.
     */
    Canvas mCanvas;

    /* momentum */
    float averageSpeed;

    /* gesture detectors */
    private ScaleGestureDetector mScaleDetector;
    private GestureDetectorCompat mDetector;

    /**
     * Shared by both constructors; it also resets the static cluster set and TimelineData state.
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setTypeface(ZynappStyle.FontRegular());
        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);
        mDrawClusters = new HashSet<>();
        mClusterViews = new HashMap<>();
        TimelineData.reset();
        mScaleDetector = new ScaleGestureDetector(getContext(), this);
        mDetector = new GestureDetectorCompat(getContext(), this);
    }

    public TimelineV3View(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public TimelineV3View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Choreographer callbacks fire once, so reposting here keeps a callback pending for every
        // frame while attached; invalidate then triggers dispatchDraw.
        Choreographer.getInstance().postFrameCallback(this);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending callback so no frames are requested after detach.
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Copies the current query filter into TimelineData.mFilter when it differs;
        // onDrawClusters passes that string to getBlock.
        String newFilter = PQFViewController.filterHandler.queryFilter().toString();
        if (!newFilter.equals(TimelineData.mFilter)) {
            TimelineData.mFilter = newFilter;
        }

        mCanvas = canvas;
        yOffset = PQFActivity.getInstance().mMainViewTopPadding;
        // Children are drawn first, so the strip, ruler and headers from onDrawFrame paint over
        // the ClusterViews, and the translations set this frame show on the next frame.
        super.dispatchDraw(canvas);
        onDrawFrame();
    }

    public void onDrawFrame() {
        // Records the scroll value at the start of the frame.
        mScroll.offsetY_old = mScroll.scrollY;
        // Momentum is applied only while |speed| exceeds 1 px and decays 5% per frame; a speed of
        // 30 falls below 1 after about 67 frames.
        if (averageSpeed*averageSpeed > 1) doScrollRelative(averageSpeed);
        averageSpeed *= 0.95f;

        // chz is pixels per day: DAY above 2× unzoomed (zoom > 2), MONTH above 1/30, YEAR above
        // 1/365, otherwise DECADE.
        float chz = (float)getCellHeight(mScroll.mZoom);
        float chu = mUnzoomedCellHeight;
        Period oldPeriod = mPeriod;
        if (chz > chu * 2)
        {
            mPeriod = Period.DAY;
            ruler_multiplier = 1;
        }
        else if (chz > chu * (1/30f))
        {
            mPeriod = Period.MONTH;
            ruler_multiplier = 24;
        }
        else if (chz > chu * (1/365f))
        {
            mPeriod = Period.YEAR;
            ruler_multiplier = 730.485f;
        }
        else
        {
            mPeriod = Period.DECADE;
            ruler_multiplier = 8765.82f;
        }
        // Tabs are ordered DECADE 0, YEAR 1, MONTH 2, DAY 3; the flag is raised only around the
        // select call.
        if (oldPeriod != mPeriod) {
            CustomTabLayout tabLayout = (CustomTabLayout)PQFActivity.getInstance().findViewById(R.id.submenu_tabs);
            mDontSetZoomLevel = true;
            switch (mPeriod) {
                case DECADE:
                    tabLayout.getTabAt(0).select();
                    break;
                case MONTH:
                    tabLayout.getTabAt(2).select();
                    break;
                case YEAR:
                    tabLayout.getTabAt(1).select();
                    break;
                case DAY:
                    tabLayout.getTabAt(3).select();
                    break;

            }
            mDontSetZoomLevel = false;
        }

        // Gray strip between mLeft and mRight over the full height.
        _setColor(0xFFC0C0C0);
        drawRect(mLeft, 0, mRight, mHeight);
        onDrawRuler();

        // Clusters are drawn only once Presley.mInstance exists.
        if (Presley.mInstance != null) onDrawClusters();
    }

    /**
     * Pixels per day at the given zoom, never below 0.02, so the offset conversions never divide
     * by zero or flip sign.
     */
    double getCellHeight(float zoom)
    {
        double ret = mUnzoomedCellHeight * zoom;
        if (ret <= 0.02f) ret = 0.02f;
        return ret;
    }

    /**
     * Builds {"operation":"inCategories","categories":[lowercase name]}; on JSONException an empty
     * object is returned.
     */
    public JSONObject getCategoryFilter(ZynappStyle.Category category) {
        try {
            HashSet<String> temp = new HashSet<>();
            temp.add(category.name().toLowerCase());

            JSONObject f = new JSONObject();
            f.put("operation", "inCategories");
            f.put("categories",new JSONArray(temp));

            return f;
        } catch(JSONException e ) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Combines a period filter, in seconds from the cluster start up to one second before its
     * filter end, with the cluster's category filter; null input yields null, and both tap
     * handlers skip on null.
     */
    private JSONObject[] getDrillDownFilter(TimelineData.Block.Cluster cluster) {
        if (cluster == null) return null;
        JSONObject period = TimelineV3ViewController.getPeriodFilter(cluster.mStartTimeMillis / 1000, cluster.getFilterEndTimeMillis() / 1000 - 1);
        JSONObject category = getCategoryFilter(cluster.mCategory);
        return new JSONObject[]{period, category};
    }

    /**
     * The controller reports whether scrolling would change its bar height; the timeline moves
     * only when the answer is 0, but any non-zero dy is still reported to the controller.
     */
    protected void doScrollRelative(float dy)
    {
        int barHeightChange = mTimelineViewController.wouldScroll(dy);
        if (barHeightChange == 0) {
            mScroll.scrollY += dy;
        }
        if (dy != 0)  mTimelineViewController.onViewScrolled(-dy);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Sizes are recomputed only when bounds changed: text size is 3.6% of width and a day at
        // zoom 1 is 10% of width.
        if (!changed) {
            return;
        }
        mWidth = getWidth();
        mTextSize = mWidth * .036f;
        mTextHeight = mTextSize * .8f;
        mUnzoomedCellHeight = mWidth * 0.1f;
        mHeight = getHeight();

        if (mFirstLayout) {
            /* initialize timeline state */
            mPeriod = Period.MONTH;
            mCalendar = Calendar.getInstance();
            zone_diff_seconds = mCalendar.get(Calendar.ZONE_OFFSET)/1000;
            // With a zone offset of +3600 s this gives (3600 − 86400) × 1000 = −82,800,000 ms.
            display_diff_millis = (zone_diff_seconds - 3600 * 24) * 1000;

            mCellWidth = mWidth * 0.15f;
            mLeft = (mWidth - mCellWidth) * 0.5f;
            mRight = (mWidth + mCellWidth) * 0.5f;

            // Scroll is set to the offset of the current time, so screen y 0, the top, shows now;
            // the calendar is reset again by setUpRuler on every frame.
            mScroll.mZoom = 1;
            long UnixTimeMillis = mCalendar.getTimeInMillis();
            mCalendar.setTimeInMillis(-zone_diff_seconds * 1000);
            mCalendar.add(Calendar.HOUR_OF_DAY, 24);
            mScroll.scrollY = mScroll.offsetY_old = getOffsetYFromUnixTimeStampMillis(UnixTimeMillis);
            mFirstLayout = false;

            // Called only after the timeline state above is initialized.
            mTimelineViewController.trySetAutoRange();

        }
    }

    /**
     * offset = day height × (t + diff) / 86,400,000; at 108 px per day, one day of shifted time
     * gives 108 px.
     */
    double getOffsetYFromUnixTimeStampMillis(long UnixTimeMillis) {
        return getCellHeight(mScroll.mZoom) * (UnixTimeMillis + display_diff_millis) / (24 * 3600 * 1000);
    }

    /**
     * Later times have larger offsets, so they sit higher on screen: time increases upward.
     */
    public double getScreenYFromUnixTimeStampMillis(long UnixTimeMillis) {
        return mScroll.scrollY - getOffsetYFromUnixTimeStampMillis(UnixTimeMillis);
    }

    /**
     * Inverse of getOffsetYFromUnixTimeStampMillis; at 108 px per day, offset 54 maps to
     * 43,200,000 ms minus the diff.
     */
    long getUnixTimeStampMillisFromOffsetY(double y) {
        return (long)(y * 1000 * 3600 * 24 / getCellHeight(mScroll.mZoom) - display_diff_millis);
    }

    long getUnixTimeStampMillisFromScreenY(double y) {
        return getUnixTimeStampMillisFromOffsetY(mScroll.scrollY - y);
    }

    /**
     * The top of the screen is the latest visible time.
     */
    public long getUnixTimeSecondsTopOfScreen()
    {
        return getUnixTimeStampMillisFromScreenY(0) / 1000;
    }

    /**
     * The bottom of the screen is the earliest visible time.
     */
    public long getUnixTimeSecondsBottomOfScreen()
    {
        return getUnixTimeStampMillisFromScreenY(mHeight) / 1000;
    }

    /**
     * Finds the cell index and the partial first cell at the top of the screen, moves the calendar
     * to that cell's time, and picks the tick granularity.
     */
    void setUpRuler(Scroll scroll) {
        ruler_granularity = 0;
        ruler_fraction = 0;
        ruler_remainder = 0;
        ruler_offset = 0;
        ruler_cellHeightUnzoomed = 0;
        ruler_cellHeight = 0;
        ruler_cellWidth = 0;
        ruler_mScroll = scroll;
        ruler_cellWidth = mWidth * 0.05f;
        ruler_cellHeightUnzoomed = mUnzoomedCellHeight;
        ruler_cellHeight = ruler_multiplier * getCellHeight(ruler_mScroll.mZoom) / 24;
        ruler_remainder = 0;
        ruler_offset = 0;
        // With a cell height of 100 and scrollY 250: offset 3 and remainder 250 − 200 − 100 = −50;
        // with scrollY −250: offset −2 and remainder −250 + 200 = −50. Either way the first cell
        // starts 50 px above the screen.
        if (ruler_mScroll.scrollY > 0.0) {
            ruler_offset = (int) (ruler_mScroll.scrollY / ruler_cellHeight) + 1;
            ruler_remainder = (float)(ruler_mScroll.scrollY - ruler_cellHeight * (float)Math.floor(ruler_mScroll.scrollY / ruler_cellHeight) - ruler_cellHeight);
        } else if (ruler_mScroll.scrollY < 0.0) {
            ruler_offset = (int) (ruler_mScroll.scrollY / ruler_cellHeight);
            ruler_remainder = (float)(ruler_mScroll.scrollY + ruler_cellHeight * (float)Math.floor(-ruler_mScroll.scrollY / ruler_cellHeight));
        }
        mCalendar.setTimeInMillis(-zone_diff_seconds * 1000);
        // The hour count is truncated to int, so at YEAR each step is 730 hours, not a calendar
        // month.
        mCalendar.add(Calendar.HOUR_OF_DAY,(int)(ruler_offset * ruler_multiplier) + 24);
        // Granularity is the largest power of two not above x = 4 × ruler_cellWidth /
        // ruler_cellHeight, and fraction is 1 minus the fractional part of log2 x; x = 12 gives
        // granularity 8 and fraction ≈ 0.415, and x < 2 forces 1 and 0.
        float x = (float)(4.0f * ruler_cellWidth / ruler_cellHeight);
        float l2 = (float)Math.log(x)/(float)Math.log(2.0f);
        ruler_granularity = (int)Math.pow(2.0, Math.floor(l2));
        ruler_fraction = 1 - (float)(l2 - Math.floor(l2));
        if (ruler_granularity < 2)
        {
            ruler_granularity = 1;
            ruler_fraction = 0;
        }
        // Date of the top cell, used by the sticky header in onDrawRuler.
        ruler_startDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        ruler_startMonth = mCalendar.get(Calendar.MONTH);
        ruler_startYear = mCalendar.get(Calendar.YEAR);
    }

    /**
     * Draws 4 px ticks every half cell, with j counting half cells downward; edge ticks take (1 −
     * fraction)/2 of the strip from each side, and centre ticks take the middle fraction of it.
     */
    void drawRuler() {
        _setColor(0xFFFFFFFF);
        int j = ruler_offset * 2;
        for (float i = ruler_remainder; i < mHeight; i = (float)(i + ruler_cellHeight * 0.5)) {
            --j;
            if ((j + ruler_granularity) % (ruler_granularity * 2) == 0) {
                drawRect(mLeft, i - 2, mLeft + ((mRight - mLeft) * (1 - ruler_fraction)) * .5f, i + 2);
                drawRect(mRight - ((mRight - mLeft) * (1 - ruler_fraction)) * .5f, i - 2, mRight, i + 2);
            } else if (((j + ruler_granularity / 2) % ruler_granularity) == 0) {
                drawRect(mLeft + ((mRight - mLeft) * (1 - ruler_fraction)) * .5f, i - 2, mRight -  ((mRight - mLeft) * (1 - ruler_fraction)) * .5f, i + 2);
            }
        }
    }


    /**
     * All text is drawn 1.2× the requested size.
     */
    void setTextSize(float size) {
        mPaint.setTextSize(size * 1.2f);
    }

    /**
     * Shifts y by yOffset, like drawRect.
     */
    void drawText(String text, float x, float y, int color, int alpha) {
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);
        mCanvas.drawText(text, x, y + yOffset, mPaint);
    }

    float measureText(String text) {
        return mPaint.measureText(text);
    }

    /**
     * Labels whose index is a multiple of granularity are drawn full size; multiples of half the
     * granularity fade and shrink with fraction; others are skipped. With granularity 1 the first
     * test always holds, so the halved modulus is never evaluated.
     */
    void drawNumber(float y, String s) {
        _setColor(0xFFFFFFFF);

        if (ruler_offset % ruler_granularity == 0) {
            setTextSize(mTextSize);
            // Centres the baseline in the cell: y + h − (h − 1 − textHeight)/2.
            drawText(s, (mWidth - measureText(s)) * .5f, (float) (y + ruler_cellHeight - (ruler_cellHeight - 1 - mTextHeight) * .5), mColor, mAlpha);
        } else if (ruler_offset % (ruler_granularity >> 1) == 0) {
            _setAlpha((int)(255.0f * ruler_fraction));
            if (ruler_fraction > 0.5f) {
                setTextSize(mTextSize * ruler_fraction);
                drawText(s, (mWidth - measureText(s)) * .5f, (float) (y + ruler_cellHeight - (ruler_cellHeight - 1 - mTextHeight * ruler_fraction) * .5), mColor, mAlpha);
            } else {
                setTextSize(mTextSize * ruler_fraction);
                drawText(s, (mWidth - measureText(s)) * .5f, (float) (y + ruler_cellHeight - (ruler_cellHeight - 1 - mTextHeight * .5f) * .5), mColor, mAlpha);
            }
        }
    }

    /**
     * Draws translucent bands one unzoomed cell tall on both sides of the strip, labelled for the
     * period; in DECADE, year 1987 gives "1980s".
     */
    void drawHeader(float y0, int dom, int month, int year) {
        _setColor(0xC0E4E4E4);
        drawRect(0, y0 + 2, mLeft - 1, y0 + ruler_cellHeightUnzoomed - 2);
        drawRect(mRight + 1, y0 + 2, mWidth, y0 + ruler_cellHeightUnzoomed - 2);
        _setColor(0xFF36314C);
        setTextSize(mTextSize);
        String s;
        switch(mPeriod)
        {
            case DECADE:
                s = String.format("%ds",(year/10)*10);
                drawText(s, mTextHeight * .5f, y0 + ruler_cellHeightUnzoomed - (ruler_cellHeightUnzoomed - 1 - mTextHeight) * .5f, mColor, mAlpha);
                break;
            case YEAR:
                s = String.format("%d",year);
                drawText(s, mTextHeight * .5f, y0 + ruler_cellHeightUnzoomed - (ruler_cellHeightUnzoomed - 1 - mTextHeight) * .5f, mColor, mAlpha);
                break;
            case MONTH:
                s = String.format("%s %d",mMonthNames[month],year);
                drawText(s, mTextHeight * .5f, y0 + ruler_cellHeightUnzoomed - (ruler_cellHeightUnzoomed - 1 - mTextHeight) * .5f, mColor, mAlpha);
                break;
            case DAY:
                s = String.format("%d %s %d",dom,mMonthNames[month],year);
                drawText(s, mTextHeight * .5f, y0 + ruler_cellHeightUnzoomed - (ruler_cellHeightUnzoomed - 1 - mTextHeight) * .5f, mColor, mAlpha);
                break;
        }
    }

    /**
     * Walks cells top to bottom, stepping the calendar back one cell per row because time falls as
     * y grows; it labels each cell, and only the last cell of a period (hour 23, last day of the
     * month, December, a year ending in 9) gets a header.
     */
    void onDrawRuler() {
        setUpRuler(mScroll);
        drawRuler();
        float min_y = mHeight;
        // iterate over all visible labels
        for (float y = ruler_remainder; y < mHeight; y = (float)(y + ruler_cellHeight))
        {
            ruler_offset -= 1;
            mCalendar.add(Calendar.HOUR_OF_DAY, -(int)ruler_multiplier);
            switch(mPeriod)
            {
                case DAY:
                    drawNumber(y, String.format("%02d:00", mCalendar.get(Calendar.HOUR_OF_DAY)));
                    if (23 != mCalendar.get(Calendar.HOUR_OF_DAY)) continue;
                    break;
                case MONTH:
                    drawNumber(y, String.format("%d", mCalendar.get(Calendar.DAY_OF_MONTH)));
                    if (mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) != mCalendar.get(Calendar.DAY_OF_MONTH)) continue;
                    break;
                case YEAR:
                    drawNumber(y, String.format("%s", mMonthNames[mCalendar.get(Calendar.MONTH)]));
                    if (11 != mCalendar.get(Calendar.MONTH)) continue;
                    break;
                case DECADE:
                    drawNumber(y, String.format("%d", mCalendar.get(Calendar.YEAR)));
                    if (9 != mCalendar.get(Calendar.YEAR) % 10) continue;
                    break;
            }
            // Clamps a header for a cell partly above the screen to y 0; min_y keeps the highest
            // header drawn.
            float y0 = y >= 0 ? y : 0;
            if (y0 < min_y) {
                min_y = y0;
            }
            drawHeader(y0, mCalendar.get(Calendar.DAY_OF_MONTH),
                    mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.YEAR));
        }
        // Sticky top header: when the highest boundary header is more than one header height down,
        // it sits at 0; otherwise it is pushed just above that header. With min_y 40 and height
        // 108 it lands at −68.
        min_y = min_y > ruler_cellHeightUnzoomed ? 0 : min_y - ruler_cellHeightUnzoomed;
        drawHeader(min_y, ruler_startDay, ruler_startMonth, ruler_startYear);
    }

    // nice wrapper
    void drawRect(float a, float b, float c, float d) {
        mCanvas.drawRect(a, b + yOffset, c, d + yOffset, mPaint);
    }
    /**
     * Alpha comes from the top byte: 0xC0E4E4E4 gives 192.
     */
    void _setColor(int c) {
        mColor = c;
        mPaint.setColor(mColor);
        _setAlpha(c >>> 24);
    }
    void _setAlpha(int i) {
        mAlpha = i;
        mPaint.setAlpha(i);
    }

    static float distance(float x1, float y1, float x2, float y2)
    {
        return (float)Math.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));
    }
    /**
     * Squared distance, so the overlap test avoids a square root.
     */
    static float distance2(float x1, float y1, float x2, float y2)
    {
        return (x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2);
    }

    class Point {
        Point(float _x, float _y)
        {
            x = _x;
            y = _y;
        }

        float x;
        float y;
    }

    /**
     * Scratch vector reused for every pair in the squash pass.
     */
    Point dir = new Point(0,0);

    void direction(Point dir, float x1, float y1, float x2, float y2)
    {
        direction(dir, x1, y1, x2, y2, distance(x1, y1, x2, y2));
    }

    /**
     * Writes the unit vector from point 1 to point 2; coincident points give 0/0, so NaN.
     */
    void direction(Point dir, float x1, float y1, float x2, float y2, float dist) {
        dir.x = (x2 - x1) / dist;
        dir.y = (y2 - y1) / dist;
    }

    /**
     * Picks the clusters visible this frame, reuses views across granularity changes, then runs
     * the spring, separation and radius steps and moves the child views.
     */
    void onDrawClusters()
    {
        // Draw each of the blocks on the screen
        _circleIndex = 0;
        TimelineData td = TimelineData.getInstance(mPeriod);
        if (td == null) return;
        long now = System.currentTimeMillis();
        // The window reaches 12.5% of the height past each edge; endTime is at the top, so it is
        // later than startTime.
        long endTime = getUnixTimeStampMillisFromScreenY(mHeight * -0.125f);
        long startTime = getUnixTimeStampMillisFromScreenY(mHeight * 1.125f);
        // Asks for the block at t, then continues from its end time until a block starts after
        // endTime.
        for (long t = startTime;;) {
            TimelineData.Block block = td.getBlock(TimelineData.mFilter, t);
            t = block.mEndTimeMillis;
            if (block.mBlockStartTimeMillis > endTime) break;
            if (block.mClusters != null) {
                for (int i = 0; i < block.mClusters.length; ++i) {
                    final TimelineData.Block.Cluster cluster = block.mClusters[i];

                    // i / category count is a slot index, and only slots that are multiples of
                    // granularity are kept; with 5 categories and granularity 4, indices 0–4 and
                    // 20–24 pass and 5–19 are skipped.
                    if (i / ZynappStyle.Category.values().length % ruler_granularity != 0) continue;
                    if (cluster.getCount(ruler_granularity) == 0) continue;
                    if (cluster.getDisplayTimeMillis() < startTime) continue;
                    if (cluster.getDisplayTimeMillis() > endTime) continue;

                    // Stamps the cluster as seen this frame; the later passes treat older stamps
                    // as stale.
                    cluster.mTouch = now;

                    if (!mDrawClusters.contains(cluster)) {
                        // A new cluster starts at a random x when x is 0, at its target y, radius
                        // 5, with no velocity.
                        if (cluster.x == 0) cluster.x = (float)Math.random() * mWidth;
                        cluster.y = (float)getScreenYFromUnixTimeStampMillis(cluster.getDisplayTimeAccurateMillis(ruler_granularity));
                        cluster.r = 5;
                        cluster.vx = 0; cluster.vy = 0;
                        cluster.mGranularity = ruler_granularity;

                        // break if there is a cluster which is either smaller and accurate or larger and similar, would otherwise
                        // cause many new clusters to be made along the length of an existing cluster
                        boolean needToAdd = true;
                        for (TimelineData.Block.Cluster n : mDrawClusters) {
                            if (n.mCategory != cluster.mCategory) continue;
                            if (n.getPeriod() != cluster.getPeriod()) {
                                if (n.getPeriod().ordinal() < cluster.getPeriod().ordinal()) { // n finer than cluster
                                    long n_display = n.getDisplayTimeMillis();
                                    long c_start = cluster.mStartTimeMillis;
                                    long c_end = cluster.getEndTimeMillis();
                                    // check if the center point of the smaller cluster is contained within
                                    if (n_display < c_start) continue;
                                    if (n_display > c_end) continue;
                                    // and if the count is equal
                                    if (n.getCount(n.mGranularity) != cluster.getCount(cluster.mGranularity)) continue;
                                    // copy all parameters to the new cluster
                                    cluster.x = n.x;
                                    cluster.y = n.y;
                                    cluster.r = n.r;
                                    cluster.mCachedDisplayTime = n.mCachedDisplayTime;
                                } else {
                                    // check if the center point of the larger cluster is contained within
                                    if (cluster.getDisplayTimeMillis() < n.mStartTimeMillis) continue;
                                    if (cluster.getDisplayTimeMillis() > n.getEndTimeMillis()) continue;
                                    if (n.getCount(n.mGranularity) != cluster.getCount(cluster.mGranularity)) continue;
                                    // copy position of old larger cluster to new smaller cluster
                                    cluster.x = n.x;
                                    cluster.y = n.y;
                                    cluster.r = n.r;
                                }
                                // The old cluster's view is rebound to the new one so the bubble
                                // keeps its place; the break right after is needed because
                                // mDrawClusters was changed during its for-each loop.
                                mDrawClusters.remove(n);
                                ClusterView view = mClusterViews.get(n);
                                mClusterViews.remove(n);
                                view.bind(cluster);
                                mDrawClusters.add(cluster);
                                mClusterViews.put(cluster, view);
                                needToAdd = false;
                                break;
                            } else if (n.getBlockStartTime() == cluster.getBlockStartTime()) {
                                if (n.mGranularity == cluster.mGranularity) continue;
                                int coarserGranularity = cluster.mGranularity > n.mGranularity ? cluster.mGranularity : n.mGranularity;
                                int c_slot = cluster.mSlot / coarserGranularity, n_slot = n.mSlot / coarserGranularity;
                                if (c_slot != n_slot) continue;
                                if (n.getCount(n.mGranularity) != cluster.getCount(cluster.mGranularity)) continue;
                                // copy all parameters to the new cluster
                                cluster.x = n.x;
                                cluster.y = n.y;
                                cluster.r = n.r;
                                mDrawClusters.remove(n);
                                ClusterView view = mClusterViews.get(n);
                                mClusterViews.remove(n);
                                view.bind(cluster);
                                mDrawClusters.add(cluster);
                                mClusterViews.put(cluster, view);
                                needToAdd = false;
                                break;
                            }
                        }
                        // No match, so a fresh child view is created for the cluster.
                        if (needToAdd) {
                            mDrawClusters.add(cluster);
                            ClusterView view = new ClusterView(getContext());
                            view.bind(cluster);
                            addView(view);
                            mClusterViews.put(cluster, view);
                        }
                    } else {
                        // An already-drawn cluster takes the new granularity, and its view is
                        // invalidated so it redraws.
                        if (cluster.mGranularity != ruler_granularity) {
                            cluster.mGranularity = ruler_granularity;
                            ClusterView view = mClusterViews.get(cluster);
                            if (view != null) view.invalidate();
                        }
                    }
                    cluster.mTouch = now;
                }
            }
        }

        // Spring step: vy is pulled 8% toward the cluster's time, and vx 0.8% toward a quarter or
        // three quarters of the width, depending on its side, so bubbles settle in two columns.
        for (TimelineData.Block.Cluster cluster : mDrawClusters) {
            float targetY = (float)getScreenYFromUnixTimeStampMillis(cluster.getDisplayTimeAccurateMillis(cluster.mGranularity));
            cluster.vy += (targetY - cluster.y) * .08f;
            float rightTarget;
            if (cluster.x < mWidth * 0.5f) rightTarget = 0.25f * mWidth;
            else rightTarget = 0.75f * mWidth;
            cluster.vx += (rightTarget - cluster.x) * .008f;
        }

        // squash the clusters together
        for (TimelineData.Block.Cluster cn : mDrawClusters) {
            if (cn.mTouch != now) continue;
            for (TimelineData.Block.Cluster cz : mDrawClusters) {
                if (cn == cz) break;
                if (cz.mTouch != now) continue;

                float d2 = distance2(cn.x, cn.y, cz.x, cz.y);
                // Force is 0.32 × overlap, capped at −5.12; radii 10 and 10 give cutoff 22, so d =
                // 12 gives f = −3.2, applied equally and in opposite directions.
                float cutoff = (cn.r + cz.r + 2);
                if (d2 - cutoff * cutoff > 0) continue;
                float d = (float)Math.sqrt(d2);
                float delta_d = d - cutoff;
                if (delta_d > 0) delta_d = 0;
                float f = delta_d*0.32f;
                if (f < -5.12f) f = -5.12f;
                direction(dir, cn.x, cn.y, cz.x, cz.y, d);
                // Coincident centres fall back to a small horizontal push.
                if (Float.isNaN(dir.x) || Float.isNaN(dir.y)) { dir.x = 0.1f; dir.y = 0; }
                cn.vx += dir.x * f;
                cn.vy += dir.y * f;
                cz.vx -= dir.x * f;
                cz.vy -= dir.y * f;
            }
        }

        // Integrates position, damps velocity to 40% per frame, and places each view 32 px up and
        // left of the centre, scaled by r/32.
        for (Iterator<TimelineData.Block.Cluster> iterator = mDrawClusters.iterator();iterator.hasNext();) {
            TimelineData.Block.Cluster s = iterator.next();
            s.x += s.vx;
            s.y += s.vy;
            s.vx *= 0.4f;
            s.vy *= 0.4f;

            ClusterView view = mClusterViews.get(s);
            view.setTranslationX(s.x - 32f);
            view.setTranslationY(s.y - 32f + yOffset);
            view.setScaleX(s.r / 32f);
            view.setScaleY(s.r / 32f);

            // Stale clusters shrink 3 px per frame and lose their view at radius 5 or less; seen
            // ones step 2 px toward getTargetRadius with a ±1 dead band so they don't oscillate.
            if (s.mTouch != now) {
                s.r -= 3;
                if (s.r <= 5) {
                    // Removal goes through the iterator because the set is being iterated.
                    iterator.remove();
                    removeView(view);
                    mClusterViews.remove(s);
                }
            } else {
                float tr = s.getTargetRadius(mWidth);
                if (s.r > tr + 1) {
                    s.r -= 2;
                } else if (s.r < tr - 1) {
                    s.r += 2;
                }
            }
        }
    }

    /**
     * The copy constructor is used for the zoom snapshot and for changeZoom's replacement state.
     */
    class Scroll {
        double scrollY;
        double offsetY_old;
        float mZoom;

        Scroll() {
        }

        Scroll(Scroll n) {
            scrollY = n.scrollY;
            offsetY_old = n.offsetY_old;
            mZoom = n.mZoom;
        }
    }

    public enum Period {
        DAY, MONTH, YEAR, DECADE
    }

    /**
     * Keeps the time at mid-screen fixed: scrollY' = (scrollY − c)/hOld × hNew + c; with h
     * 108→216, c 500 and scrollY 700, this gives 900.
     */
    public void changeZoom(float f) {
        Scroll n = new Scroll(mScroll);
        double cellHeightOld = getCellHeight(n.mZoom);
        float zoomCenter = mHeight * .5F;
        n.mZoom = f;
        double cellHeightNew = getCellHeight(n.mZoom);
        n.scrollY = n.offsetY_old = (n.scrollY - zoomCenter) / cellHeightOld * cellHeightNew + zoomCenter;
        mScroll = n;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event; the gesture detector sees them only when no pinch
        // is active, so two-finger moves don't scroll.
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mDetector.onTouchEvent(event);
        }

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Zoom scales the starting zoom by the span ratio: zoom 1 with span 200→300 gives 1.5.
        float zoom = mScrollAtZoomBegin.mZoom * detector.getCurrentSpan() / mSpanAtZoomBegin;
        changeZoom(zoom);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScrollAtZoomBegin = new Scroll(mScroll);
        mSpanAtZoomBegin = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        return;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is the previous minus the current position, so negating it makes the content
        // follow the finger.
        doScrollRelative(-distanceY);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Scales px/s to a per-frame speed that onDrawFrame consumes.
        averageSpeed = 0.01f * velocityY;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        TimelineData.Block.Cluster cluster = getNearestCluster(e.getX(), e.getY());
        if (cluster == null) return;
        // The controller gets the cluster's view with the filter, so a cluster without a view is
        // ignored.
        ClusterView clusterView = mClusterViews.get(cluster);
        if (clusterView == null) return;
        JSONObject[] drillDownFilter = getDrillDownFilter(getNearestCluster(e.getX(), e.getY()));
        if (drillDownFilter != null) {
            mTimelineViewController.onDrillDownLongClick(drillDownFilter, clusterView);
            Mixpanel.trackFilter(getContext(), "cluster", true, "timeline");
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch stops any momentum.
        averageSpeed = 0;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        JSONObject[] drillDownFilter = getDrillDownFilter(getNearestCluster(e.getX(), e.getY()));
        if(drillDownFilter != null) {
            mTimelineViewController.onDrillDownClick(drillDownFilter);
            Mixpanel.trackFilter(getContext(), "cluster", false, "timeline");
        }
        return false;
    }

    /**
     * Touch y is shifted by the top padding to match cluster coordinates; only the closest cluster
     * within its radius plus 80 dp is returned, and any exception during the scan returns null.
     */
    private TimelineData.Block.Cluster getNearestCluster(float x, float y) {
        float best;
        TimelineData.Block.Cluster bestCluster;
        try {
            best = 10000;
            bestCluster = null;

            // compute the closest cluster
            for (final TimelineData.Block.Cluster cluster : mDrawClusters) {
                // Compute the distance between the center of the cluster and pressX, pressY
                float distance = distance(x, y - PQFActivity.getInstance().mMainViewTopPadding, cluster.x, cluster.y);
                if (distance < best) {
                    best = distance;
                    bestCluster = cluster;
                }
            }
        } catch (Exception e) {
            return null;
        }

        if (bestCluster != null && best < (bestCluster.r + ImageUtils.pxFromDp(80f))) {
            return bestCluster;
        } else {
            return null;
        }
    }
}
