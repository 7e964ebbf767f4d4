/*
 * Drives a timeline screen around one TimelineV3View that onCreateView inflates, so that method
 * must run before any other that touches mRootView or mTimelineView. The scroll position is set to
 * the current time on reset, or to the median time (mTimeMedian) when auto-ranging applies. show
 * decides whether auto-ranging applies and stores it in mShouldDoAutoRange, and trySetAutoRange
 * reads that flag whenever the view is shown, reset or the time changes. The visible time span
 * becomes an "inPeriod" filter, the submenu picks a zoom factor, and getContentBitmap makes a
 * circular snapshot of the screen.
 */
package com.syvotia.android.client.ui.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.TimelineData;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineV3ViewController extends PQFViewController {

	@Override public String getContentProperty(String propertyName) {
		return null;
	}
	
	@Override public String getContentDisplayValue() { return null; }

	private static final String OPERATION = "inPeriod";
	private TimelineV3View mTimelineView;

	@Override
	protected PQFActivity.LoadingState getLoading() {
		// The screen counts as loaded only while TimelineData reports no load in progress;
		// otherwise loading carries on in the background.
		return (!TimelineData.isLoading() ? PQFActivity.LoadingState.LOADED : PQFActivity.LoadingState.LOADING_IN_BACKGROUND);
	}

	@Override public void getContentBitmap (Response.Listener<Bitmap> listener) {

		mRootView.setDrawingCacheEnabled(true);
        // The drawing cache is captured at half size in each dimension, so later coordinates must
        // be scaled to match.
        Bitmap bitmap = Bitmap.createScaledBitmap(
                mRootView.getDrawingCache(),
                mRootView.getDrawingCache().getWidth()/2,
                mRootView.getDrawingCache().getHeight()/2,
                true);
        mRootView.setDrawingCacheEnabled(false);

        // Finds the top of a square, as wide as the view, centred on the visible area in view
        // pixels; e.g. top padding 100, height 1100, width 800 gives (1200*0.5) - 400 = 200.
        float yToSquareTopInPixels = (PQFActivity.getInstance().mMainViewTopPadding + mRootView.getHeight())*0.5f - mRootView.getWidth()*0.5f;

        // Converts to bitmap pixels; with the half-size bitmap the 200 from above becomes 100.
        yToSquareTopInPixels *= (float)bitmap.getWidth() / mRootView.getWidth();

        Bitmap squareBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareBitmap);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff000000);
        // The opaque black circle is a mask: under SRC_IN only pixels drawn inside it keep their
        // colour, and the corners stay transparent.
        canvas.drawCircle(squareBitmap.getWidth()/2, squareBitmap.getHeight()/2, squareBitmap.getWidth()/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Shifts the snapshot up so the computed square lands in the circle.
        canvas.drawBitmap(bitmap, 0, -yToSquareTopInPixels, paint);
		listener.onResponse(squareBitmap);
	}

	@Override
	protected Object getState() {
		return null;
	}

	@Override
	protected void setState(Object state) {
		
	}
	
	/**
	 * Set in show; it gates whether trySetAutoRange may move the scroll.
	 */
	boolean mShouldDoAutoRange;
	
	@Override
	protected void onResetView() {
		super.onResetView();
		// An auto-range scroll takes precedence over centring on the current time.
		if (trySetAutoRange())
			return;
		TimelineV3View.Scroll scroll = ((TimelineV3View)mRootView).mScroll;
		// Adds half the height left between the top and bottom paddings to the offset of now, and
		// writes it to both scrollY and offsetY_old.
		scroll.scrollY = scroll.offsetY_old = (((TimelineV3View)mRootView).getOffsetYFromUnixTimeStampMillis(System.currentTimeMillis()) + 0.5f * (mTimelineView.getHeight() - PQFActivity.getInstance().mMainViewBottomPadding - PQFActivity.getInstance().mMainViewTopPadding));
	}

	/**
	 * Returns true and scrolls only when auto-ranging is enabled, the range filter is WAITING and
	 * the time is valid; the median is in seconds, hence the factor of 1000 for the millisecond
	 * lookup.
	 */
	boolean trySetAutoRange() {
		if (!mShouldDoAutoRange)
			return false;
		if (mDrillDown.mTimeRangeFilterState != PQFActivity.RangeFilterState.WAITING)
			return false;
		if (!isTimeValid())
			return false;

		TimelineV3View.Scroll scroll = ((TimelineV3View)mRootView).mScroll;
		scroll.scrollY = scroll.offsetY_old = (((TimelineV3View)mRootView).getOffsetYFromUnixTimeStampMillis(mTimeMedian *1000L) + 0.5f * (mTimelineView.getHeight() - PQFActivity.getInstance().mMainViewBottomPadding - PQFActivity.getInstance().mMainViewTopPadding));

		return true;
	}

	@Override public void show(int containerId, PQFActivity.DrillDownState drillDownState, PQFActivity.DrillDown drillDown) {
		super.show(containerId, drillDownState, drillDown);

		// Auto-ranging needs a downward or sideways drill and a non-empty drill-down stack.
		mShouldDoAutoRange = (drillDownState == PQFActivity.DrillDownState.DOWN || drillDownState == PQFActivity.DrillDownState.SIDEWAYS) && PQFActivity.getInstance().mDrillDownStack.size() > 0; // dont auto range when this timeline corresponds to the root view

		if (mShouldDoAutoRange) {
			// A move to a categories filter from an empty or categories filter does not re-range.
			if (filterHandler.isCategories() && (filterHandler.oldIsEmpty() || filterHandler.oldIsCategories())) {
				mShouldDoAutoRange = false;
				return;
			}
			// An unchanged filter keeps the current range.
			if (!filterHandler.isDifferent()) {
				mShouldDoAutoRange = false;
				return;
			}
		}
		// If auto-ranging was disabled above, this returns at once.
		trySetAutoRange();
	}

	@Override
	protected void onTimeChanged() {
		trySetAutoRange();
	}

	@Override
	protected PQFActivity.ViewControllerType getType() {
		return PQFActivity.ViewControllerType.TIMELINE;
	}

	@Override
	public PQFViewController.Padding needsPadding() {
		return PQFViewController.Padding.VARIABLE;
	}

	@Override
	protected boolean hasFilterLayout() {
		return true;
	}

	@Override
	protected boolean hasCategoryFilter() {
		return true;
	}

	@Override
	protected int getTitle() {
		return R.string.title_timeline;
	}

	@Override
	protected Integer getExplicitFilterButton() {
		return R.drawable.explicit_filter_all_timeline_button;
	}

	@Override
	protected Object[] getSubmenuOptions() {
		return new String[] {"Years", "Months", "Days", "Hours" };
	}

	@Override
	protected int getDefaultSubMenuOption() {
		// Index 2 selects "Days", which the switch below maps to zoom 1.
		return 2;
	}

	@Override
	protected void onSubMenuChanged() {
		if (mTimelineView.mDontSetZoomLevel)
			return;
		// Zoom is relative to days: 1/365 for years, 1/32 for months, 24 for hours; any other
		// index leaves zoom unchanged.
		switch (mSubMenuOptionSelected) {
			case 0:	mTimelineView.changeZoom(1.f / 365.f); break;
			case 1:	mTimelineView.changeZoom(1.f / 32.f); break;
			case 2:	mTimelineView.changeZoom(1.f); break;
			case 3:	mTimelineView.changeZoom(24.f); break;
		}
	}

	@Override
	public void fetchData() {
		onFilterChanged();
	}

	@Override
	protected JSONObject[] getExplicitFilter() {
		// Time runs upward, so the bottom of the screen is the start of the period and the top is
		// its end.
		long startSeconds = mTimelineView.getUnixTimeSecondsBottomOfScreen();
		long endSeconds = mTimelineView.getUnixTimeSecondsTopOfScreen();
		return new JSONObject [] { getPeriodFilter(startSeconds, endSeconds)};
	}

	/**
	 * Builds {"operation":"inPeriod","from":start,"to":end} in seconds; a JSONException is printed
	 * and null is returned.
	 */
	public static JSONObject getPeriodFilter(long startSeconds, long endSeconds) {
		JSONObject filter;
		try {
			filter = new JSONObject();
			filter.put("operation", OPERATION);
			filter.put("from", startSeconds);
			filter.put("to", endSeconds);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return filter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		mRootView = inflater.inflate(R.layout.coordinator_timeline_v2_fragment, null, false);

		mTimelineView = (TimelineV3View)mRootView.findViewById(R.id.timeline_v2);
		// Set before onFilterChanged so the view can reach this controller during the first filter
		// pass.
		mTimelineView.mTimelineViewController = this;

		onFilterChanged();
		return mRootView;
	}
}
