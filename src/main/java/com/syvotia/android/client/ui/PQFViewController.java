/*
 * Base class for the app's screen controllers, all running in one activity. The constructor sets
 * up the shared filter state once, builds the root view, and prepares the submenu tab listener.
 * show() swaps that view into a container, rebuilds the toolbar, submenu tabs and filter bar, and
 * then shows either the storage dialog or at most one tooltip. The filter handler, filter bar
 * views, dent counts, result area and time range are static, so every controller sees the same
 * state. updateAllFragmentFilters starts count, area and time queries, and their responses notify
 * every controller through the onDentCountChanged, onAreaChanged and onTimeChanged hooks. Vertical
 * scrolling collapses the submenu first and then the toolbar, each with a dead zone at both ends.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLngBounds;
import com.syvotia.android.client.CustomTabLayout;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.filter.FilterHandler;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.notifications.Message;
import com.syvotia.android.client.premium.Storage;
import com.syvotia.android.client.query.QueryArea;
import com.syvotia.android.client.query.QueryCount;
import com.syvotia.android.client.query.QueryTime;
import com.syvotia.android.client.ui.tooltips.ToolTipContainerView;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all of the different views.
 */
public abstract class PQFViewController implements SearchListener, WheelViewV2.Content {	
	/**
	 * Selects the case used in setPadding, where VARIABLE and FULL set the same paddings.
	 */
	public 				enum Padding { 
		NONE,		// no top or bottom padding
		BOTTOM, 	// no top padding, bottom padding for the footer menu
		VARIABLE, 	// top and bottom padding as passed in, plus extra bottom padding
		FULL,		// top and bottom padding as passed in, plus extra bottom padding
		};
		
	// view width, margin, padding parameters
	private final int 		mViewHeight = (int)getActivity().getResources().getDimension(R.dimen.toolbar_height);
	/**
	 * Dead zone of scroll distance at each end of the range, during which the bars do not change
	 * height.
	 */
	private final int 		mHysteresis = (int)ImageUtils.pxFromDp(80);
	/**
	 * Fractional part of scroll deltas left over after truncating to whole pixels, added to the
	 * next delta.
	 */
	private float 			dy_error;
	/**
	 * Scroll position from 0 to 2*mHysteresis + 2*mViewHeight. The maximum means both bars are
	 * fully shown; setupSubmenu resets it to that maximum.
	 */
	private int 			mScrollAmount;
	
	/**
	 * Built once in the constructor and added again to the container on each show().
	 */
	protected View mRootView;

	/**
	 * Describes one toolbar action: the menu item id, a drawable resource, the title, and an icon
	 * scale relative to 24dp.
	 */
	public static class MenuItemInfo {
		int id;
		int resId;
		String name;
		float scale;
		public MenuItemInfo(int id, int resid, String name, float scale) { this.id = id; this.resId = resid; this.name = name; this.scale = scale; }
	}

	// drilldown feature
	public PQFActivity.DrillDown mDrillDown;
	
	/**
	 * Shared by all controllers and created by the first controller's onCreate.
	 */
	public static FilterHandler filterHandler;
	protected Menu mMenu;
	protected int mSubMenuOptionSelected;		// which option in the submenu is selected, 0 is the leftmost / upmost option
	/**
	 * Created in the constructor. It is detached while tabs are rebuilt so that rebuilding does
	 * not count as a user selection.
	 */
	private TabLayout.OnTabSelectedListener mOnTabSelectedListener;
	/**
	 * Flipped by selectionMode(). It also gates the filter bar long click.
	 */
	public boolean 	mInSelectionMode = false;

	
	// filter top bar
	private static TextView		 			mCollapseFilterText;
	/**
	 * The filter bar views are static because every controller uses the same bar in the activity
	 * layout.
	 */
	private static LinearLayout  			mCollapseFilterColor;
	private static LinearLayout  			mCollapseFilterLayout;
	private static View  					mCollapseFilterButton;
	/**
	 * Also serves as the marker that onCreate's one-time setup has already run.
	 */
	static  PQFStackAdapter 				filterAdapter;
	/**
	 * Looked up again in each onViewCreated.
	 */
	private static LinearLayout				mFilterLayout;

	// dent counts
	private static int 						mDentCountSequence;
	/**
	 * Set to -1 while a count query is pending. Each response writes its value only if no newer
	 * query has started.
	 */
	public static int 						mDentCount;
	/**
	 * Indexed by Category ordinal. Each entry is -1 until that category's count arrives.
	 */
	public static int[] 					mDentCountPerCategory = new int[ZynappStyle.Category.values().length];
	/**
	 * Copy of the category filter taken when the counts were requested. isCategoryInResults reads
	 * it.
	 */
	private static Filter 					mDentCountCategoryFilter;

	// filter dividers
	private static Drawable 				mDividerDark;
	private static Drawable 				mDividerLight;

	// area of the current filter results
	protected static LatLngBounds mArea;
	/**
	 * The query filter string that mArea was computed for. isAreaValid compares it with the
	 * current filter.
	 */
	private static String mAreaFilterString;

	// time range of the current filter results
	protected static Long mTimeMedian;
	/**
	 * Filled together by getTime's response. mTimeStart is the field isTimeValid checks.
	 */
	private static Long mTimeStart;
	private static Long mTimeEnd;

	/**
	 * The query filter string that the time fields were computed for.
	 */
	private static String mTimeFilterString;
	
	/**
	 * Set by onDrillDownLongClick just before switching to the WHEEL controller.
	 */
	public static WheelViewV2.Content mWheelViewContent;

	@Override
	public int getContentColor() { return Color.WHITE; };
	
	/**
	 * Calls the listener at once with a null bitmap.
	 */
	@Override
	public void getContentBitmap(Response.Listener<Bitmap> responseListener) { responseListener.onResponse(null); };

	// styling
	protected abstract int getTitle();
	protected abstract PQFActivity.ViewControllerType getType();
	protected abstract boolean hasFilterLayout();
	protected int getSubMenuHorizontalPaddingInDp() { return 0; }
	protected int[] getSubMenuTextColor() { return new int[]{0xffa6a6a6, 0xff6d6d6d}; } 				// light grey, dark grey
	protected boolean hasToolBar() { return true; }
	protected int backgroundColor() { return Color.WHITE; }
	protected int subMenuHorizontalMarginInDp() { return 8; };
	protected abstract boolean hasCategoryFilter();
	protected boolean hasSubmenuBackbutton() { return false; }
	public int getExtraBottomPadding() { return 0; };													// extra padding for element on the bottom
	/**
	 * Read by setPadding to choose which paddings to apply.
	 */
	public abstract Padding needsPadding();

	// hooks into change events
	protected void onSubMenuChanged() { };																// subclass listens for submenu changes with this

	// explicit button to add filters in a category
	protected Integer getExplicitFilterButton() { return null; };										// no button if null, else it's the resource id

	// explicit filter
	protected JSONObject[] getExplicitFilter() { return null; };										// no filter if null

	// load status of view
	protected PQFActivity.LoadingState getLoading() { return PQFActivity.LoadingState.LOADED; };		// subclasses override

	/**
	 * Counterpart of getState().
	 */
	protected abstract void setState(Object state);
	protected void onResetView() { };																	// subclass can listen for reset

	// for composite filters
	public void onDrillDownClick(final JSONObject[] filters) {
		// Saves the handler before pushing, so the saved state is the one from before the
		// drill-down. If the push reports no change and another view is showing, FEED is still
		// opened, but with false as the second argument.
		filterHandler.save();
		
		if(filterHandler.push(filters)) { 
			getActivity().switchViewController(PQFActivity.ViewControllerType.FEED, true);			
		}
		else {
			// if we didn't move, recompute current view
			if((PQFActivity.getCurrentViewController().getType() != PQFActivity.ViewControllerType.FEED)) {
				getActivity().switchViewController(PQFActivity.ViewControllerType.FEED, false);							
			}
		}
	}
	
	/**
	 * The push result is ignored and the WHEEL view always opens. filters may be null, as in the
	 * filter bar long click.
	 */
	public void onDrillDownLongClick(final JSONObject[] filters, WheelViewV2.Content content) {
		mWheelViewContent = content;
		
		filterHandler.save();
		filterHandler.push(filters);
		getActivity().switchViewController(PQFActivity.ViewControllerType.WHEEL, true);			
	}

	// submenu
	protected Object[] getSubmenuOptions() { return null; }
	protected String[] getSubmenuStrings() { return null; }
	protected int getDefaultSubMenuOption() { return 0; }				
	/**
	 * Strings take priority over options. Options are used only when the array object really is a
	 * String[], so new Object[]{"a"} or an array of Integer icons gives null.
	 * mSubMenuOptionSelected must be a valid index into whichever array is used.
	 */
	public String getSubmenuString() { 
		String subview = null;
		Object[] options = getSubmenuOptions();
		String[] strings = getSubmenuStrings();
		
		if(strings != null)
			subview = strings[mSubMenuOptionSelected];
		else if(options instanceof String[])
			subview = (String)options[mSubMenuOptionSelected];
		
		return subview;
	}

	/**
	 * Only a change of position updates the selection and fires tracking. Any exception from
	 * tracking or onSubMenuChanged is swallowed after the new position has already been stored.
	 */
	private void onSubMenuTabSelected(TabLayout.Tab tab) { 
		// switch mixpanel views
		if(tab.getPosition() != mSubMenuOptionSelected) {
			mSubMenuOptionSelected = tab.getPosition();
			
			try {
				Mixpanel.trackView(getContext(), getContext().getString(getTitle()), getSubmenuString());
				onSubMenuChanged();				
			}
			catch (Exception e) {
			}			
		}			
	}	

	/**
	 * Runs on every show(). Setting the toolbar height to mViewHeight undoes any collapse left
	 * over from scrolling.
	 */
	protected void setupMenus() {
		// submenu back button
		getActivity().mSubmenuBackbutton.setVisibility(hasSubmenuBackbutton() ? View.VISIBLE: View.GONE);

		// hide/show toolbar
		getActivity().mToolbarContainer.setVisibility(hasToolBar() ? View.VISIBLE : View.GONE);
		
		// submenu tabs
		setupSubmenu();
				
		// explicit filter button
		setupExplicitFilterButton();

		// bring up filter button
		getActivity().mFilterButtonLayout.setVisibility(hasFilterLayout() ? View.VISIBLE : View.GONE);
		
		// category filter
		PQFActivity.mCategoryFilterView.setVisibility(hasCategoryFilter() ? View.VISIBLE : View.GONE);
		
		// title
		if(getTitle() != 0) {
			// getTitle() is called again here rather than cached; a title of 0 keeps the previous
			// title.
			getActivity().mTitle.setText(getTitle());
		}
		getActivity().mTitle.setTypeface(ZynappStyle.FontRegular());

		// render depending on what is showing
		renderFiltersDependingOnCurrentView();

		// menu
		getActivity().mToolbarContainer.getLayoutParams().height = mViewHeight;
		getActivity().mToolbarContainer.requestLayout();

		// back buttons for drilldown mode per view
		if (getActivity().mDrillDownStack.size() == 0) {
            // With an empty drill-down stack, all six main menu entries are shown and the home
            // button is hidden. Inside a drill-down, only feed, places and timeline stay, with a
            // back arrow on a different toolbar colour.
            getActivity().findViewById(R.id.main_menu_topics).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_feed).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_places).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_timeline).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_people).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_tags).setVisibility(View.VISIBLE);

            getActivity().mHomeButton.setVisibility(View.GONE);
			getActivity().findViewById(R.id.toolbar).setBackgroundColor(ZynappStyle.Colors("zynappBlue"));
		} else {
            getActivity().findViewById(R.id.main_menu_topics).setVisibility(View.GONE);
            getActivity().findViewById(R.id.main_menu_feed).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_places).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_timeline).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.main_menu_people).setVisibility(View.GONE);
            getActivity().findViewById(R.id.main_menu_tags).setVisibility(View.GONE);

			getActivity().mHomeButton.setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.drilldown_menu_bg));
			getActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.white_back_arrow0);
		}

		// Badges are shown only outside a drill-down. show() calls this again after setupMenus.
		getActivity().showBadges(getActivity().mDrillDownStack.size() == 0);
	}

	protected void setupSubmenu() {
		// A controller without submenu options hides the tab row and leaves the tab listener
		// detached.
		getActivity().mSubMenuTabsContainer.setVisibility(getSubmenuOptions() != null ? View.VISIBLE : View.GONE);
		
		// no list of menu options
		if(getSubmenuOptions() == null)
			return;
		
		// set margins
		getActivity().mSubMenuTabsContainer.setPadding((int)ImageUtils.pxFromDp(getSubMenuHorizontalPaddingInDp()), 0, (int)ImageUtils.pxFromDp(getSubMenuHorizontalPaddingInDp()), 0);
		getActivity().mSubMenuTabsContainer.setBackgroundColor(backgroundColor());
		// Requires the tab bar's parent layout to supply MarginLayoutParams, or this cast fails.
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)getActivity().mSubMenuTabs.getLayoutParams(); 
		p.setMargins((int)ImageUtils.pxFromDp(subMenuHorizontalMarginInDp()), 0, (int)ImageUtils.pxFromDp(subMenuHorizontalMarginInDp()), 0);

		//SCROLL AMOUNT
		mScrollAmount = mHysteresis * 2 + mViewHeight * 2;
		
		// set tab contents
		CustomTabLayout tabLayout = (CustomTabLayout) getActivity().findViewById(R.id.submenu_tabs);
		// While the listener is removed, adding or reselecting tabs below cannot reach
		// onSubMenuTabSelected.
		tabLayout.removeOnTabSelectedListener(mOnTabSelectedListener);

		// colors
		tabLayout.setTabTextColors(getSubMenuTextColor()[0], getSubMenuTextColor()[1]);
		
		// add tabs that weren't layed out in the tab bar
		Object[] submenuOptions = getSubmenuOptions();
		
		// Positions below the current tab count reuse existing tabs. Higher positions get new
		// tabs, which are added after they are filled.
		int index = 0;
		for(Object item : submenuOptions) {
			TabLayout.Tab tab = null;
			boolean newTab = false;
			
			if(index < tabLayout.getTabCount())
				tab = tabLayout.getTabAt(index);

			if(tab == null) {
				tab = tabLayout.newTab();
				newTab = true;
			}
			
			// An Integer is an icon resource, shown dimmed at alpha 75 of 255 with no text. Any
			// other item is cast to String, so options must be Integers or Strings.
			if(item instanceof Integer) {	
				tab.setIcon(((Integer)item).intValue());
				tab.getIcon().setAlpha(75);
				tab.setText(null);				
			}
			else {
				tab.setIcon(null);
				tab.setText((String)item);				
			}
			
			if(newTab)
				tabLayout.addTab(tab);
			tabLayout.setTextStyle(tab);
			index++;
		}
			
		// delete excess tabs
		while(tabLayout.getTabCount() > getSubmenuOptions().length) {
			// Trims from the end. For example, 5 existing tabs and 3 options remove index 4 and
			// then index 3.
			tabLayout.removeTabAt(tabLayout.getTabCount() - 1);
		}
		
		// Reattached only after the rebuild, so the select() below does go through the listener.
		tabLayout.setOnTabSelectedListener(mOnTabSelectedListener);
		
		// Restores the stored position. If that position is past the last tab, nothing is
		// selected.
		if(mSubMenuOptionSelected < tabLayout.getTabCount()) {
			tabLayout.getTabAt(mSubMenuOptionSelected).select();
			if(tabLayout.getTabAt(mSubMenuOptionSelected).getIcon() != null) {
				tabLayout.getTabAt(mSubMenuOptionSelected).getIcon().setAlpha(255);
			}
		}
			
		// heights
		getActivity().mToolbarContainer.getLayoutParams().height = mViewHeight;
		// Together with resetting mScrollAmount to its maximum, this shows both bars at full
		// height.
		getActivity().mSubMenuTabsContainer.getLayoutParams().height = mViewHeight;
	}
	
	/**
	 * A null resource hides the button. Otherwise the resource is shown as the button image.
	 */
	protected void setupExplicitFilterButton() {
		if(getExplicitFilterButton() == null) {
			getActivity().mExplicitFilterButton.setVisibility(View.GONE);
			return;
		}
		
		getActivity().mExplicitFilterButton.setVisibility(View.VISIBLE);
		getActivity().mExplicitFilterButton.setImageResource(getExplicitFilterButton());
	}

	/**
	 * Milliseconds since the first interaction, or 0 when none has been recorded, which keeps
	 * every timed tooltip hidden.
	 */
	static long getTimeDifference() {
		long ret = 0;
		if(PQFActivity.mFirstInteraction != null)
			ret = System.currentTimeMillis() -  PQFActivity.mFirstInteraction;
		return ret;
		
	}
	
	/**
	 * Returns without doing anything until 360000 ms (6 minutes) have passed. After that it shows
	 * the tooltip at (x, y), stores showWhoIsThisTooltip as true, and tracks the event.
	 */
	public static void showWhoIsThisToolTip(float x, float y) {
		
		// check time and SHOW tooltip
		if(getTimeDifference() < 360000)
			return;
		
		ToolTipContainerView view = (ToolTipContainerView) PQFActivity.getInstance().findViewById(R.id.tooltip_container);
		view.showWhoIsThisFilterTooltip(x,y);
		PQFActivity.putToolTipSettingBoolean("showWhoIsThisTooltip", true);		// tooltip was shown
		Mixpanel.trackTooltip(PQFActivity.getInstance(),"whoisthishint");
		
	}
	
	/**
	 * Shows at most one tooltip per call, because each branch returns after showing. Each tooltip
	 * is shown once, guarded by its stored flag. The timed thresholds are 3, 4, 5, 6 and 7
	 * minutes. For example, at 250000 ms on PLACES, with the long-press tooltip already shown, the
	 * range button tooltip appears.
	 */
	void showTooltips() {
		long timeDiff = getTimeDifference();
		
		// no tooltips in the wheel view
		if(getType() == PQFActivity.ViewControllerType.WHEEL)
			return;

		
		// show longpress tooltip
		if(timeDiff > 180000) {
			// The long-press tooltip applies to every view type except WHEEL, which has already
			// returned above.
			ToolTipContainerView view = (ToolTipContainerView) getActivity().findViewById(R.id.tooltip_container);
			boolean shownLongPressToolTip = PQFActivity.getToolTipSettingBoolean("shownLongPressTooltip");
			
			if(!shownLongPressToolTip) {
				view.showLongPressTooltip();
				PQFActivity.putToolTipSettingBoolean("shownLongPressTooltip", true);		// tooltip was shown
				Mixpanel.trackTooltip(PQFActivity.getInstance(),"longpresshint");
				return;
			}			
		}

		// show range button tooltip
		if(timeDiff > 240000 && (getType() == PQFActivity.ViewControllerType.PLACES || getType() == PQFActivity.ViewControllerType.TIMELINE)) {
			ToolTipContainerView view = (ToolTipContainerView) getActivity().findViewById(R.id.tooltip_container);
			boolean shownRangeButtonTooltip = PQFActivity.getToolTipSettingBoolean("shownRangeButtonTooltip");

			if(!shownRangeButtonTooltip) {
				view.showRangeButtonTooltip();
				PQFActivity.putToolTipSettingBoolean("shownRangeButtonTooltip", true);		// tooltip was shown
				Mixpanel.trackTooltip(getContext(),"rangebuttonhint");
				return;
			}
		}

		// show category filter tooltip
		if(timeDiff > 300000 && (getType() == PQFActivity.ViewControllerType.FEED || getType() == PQFActivity.ViewControllerType.PLACES || getType() == PQFActivity.ViewControllerType.TIMELINE)) {
			ToolTipContainerView view = (ToolTipContainerView) getActivity().findViewById(R.id.tooltip_container);
			boolean shownCategoryFilterTooltip = PQFActivity.getToolTipSettingBoolean("shownCategoryFilterTooltip");

			if(!shownCategoryFilterTooltip) {
				view.showCategoryFilterTooltip();
				PQFActivity.putToolTipSettingBoolean("shownCategoryFilterTooltip", true);		// tooltip was shown
				Mixpanel.trackTooltip(getContext(),"categorybuttonhint");
				return;
			}
		}

		// timeline tooltip
		if(timeDiff > 360000 && (getType() == PQFActivity.ViewControllerType.TIMELINE)) {
			ToolTipContainerView view = (ToolTipContainerView) getActivity().findViewById(R.id.tooltip_container);
			boolean shownCategoryFilterTooltip = PQFActivity.getToolTipSettingBoolean("shownTimelineTooltip");

			if(!shownCategoryFilterTooltip) {
				view.showTimelineTooltip();
				PQFActivity.putToolTipSettingBoolean("shownTimelineTooltip", true);		// tooltip was shown
				Mixpanel.trackTooltip(getContext(),"pinchzoomhint");
				return;
			}
		}

		// filter bar tooltip #1
		if(timeDiff > 420000 && getActivity().mDrillDownStack.size() > 0) {
			ToolTipContainerView view = (ToolTipContainerView) getActivity().findViewById(R.id.tooltip_container);
			boolean shownCategoryFilterTooltip = PQFActivity.getToolTipSettingBoolean("shownFilterBarTooltip");

			if(!shownCategoryFilterTooltip) {
				view.showFilterBarTooltip();
				PQFActivity.putToolTipSettingBoolean("shownFilterBarTooltip", true);		// tooltip was shown
				Mixpanel.trackTooltip(PQFActivity.getInstance(),"filterbarhint");
				return;
			}
		}

		// filter bar tooltip #2
		if(getActivity().mDrillDownStack.size() > 0 && (getType() == PQFActivity.ViewControllerType.FEED)) {
			// Has no time threshold. The first FEED visit with a filter only sets
			// shownFeedWithFilter, and a later visit shows the second filter bar tooltip.
			if(PQFActivity.getToolTipSettingBoolean("shownFeedWithFilter")) {
				ToolTipContainerView view = (ToolTipContainerView) getActivity().findViewById(R.id.tooltip_container);
				boolean shownCategoryFilterTooltip = PQFActivity.getToolTipSettingBoolean("shownFilterBarTooltip2");

				if(!shownCategoryFilterTooltip) {
					view.showFilterBarTooltip2();
					PQFActivity.putToolTipSettingBoolean("shownFilterBarTooltip2", true);		// tooltip was shown
					Mixpanel.trackTooltip(PQFActivity.getInstance(),"longpressstatushint");
					return;
				}
			}
			else {
				PQFActivity.putToolTipSettingBoolean("shownFeedWithFilter", true);		// feed was shown with a filter
			}
		}

	}

	/**
	 * Puts this view into the given container and sets up menus, dialogs and tooltips.
	 */
	public void show(int containerId, PQFActivity.DrillDownState drillDownState, PQFActivity.DrillDown drillDown) {
		// The tab listener is cleared before fetchData and setupMenus. It comes back only if
		// setupSubmenu finds options.
		CustomTabLayout tabLayout = (CustomTabLayout) getActivity().findViewById(R.id.submenu_tabs);
		mDrillDown = drillDown;
		tabLayout.setOnTabSelectedListener(null);

		// Runs before the root view is placed into the container.
		fetchData();

		// swap the root view into the container
		((ViewGroup)getActivity().findViewById(containerId)).removeAllViews();
		((ViewGroup)getActivity().findViewById(containerId)).addView(mRootView);

		// The root view must already be in the container at this point, since setupMenus renders
		// the filter bar for the current layout.
		setupMenus();
		getActivity().invalidateOptionsMenu();
		getActivity().findViewById(R.id.feed_view_cell_spinner).setVisibility(View.GONE);
		getActivity().showBadges(getActivity().mDrillDownStack.size() == 0);

		// storage warning
		if(Message.shouldShowStorage()) {
			// When this dialog shows, the warning time is recorded and tooltips are skipped for
			// this show().
			Storage.showDialog(getContext());
			ZynappActivity.putToolTipSettingLong("storageWarning", System.currentTimeMillis());
			return;
		}

		// Also covers storage that is used up: getLeft() of 0 with a positive limit.
		if(Message.shouldShowStorage() || (PQFActivity.getInstance().mStorage != null && PQFActivity.getInstance().mStorage.getLeft() == 0 && PQFActivity.getInstance().mStorage.getLimit() > 0)) {
			// null means no warning time has been stored yet. The interval 345600000 ms equals 4 ×
			// 86400000 ms.
			Long then = ZynappActivity.getToolTipSettingLong("storageWarning");
			long now = System.currentTimeMillis();

			// warn again after four days
			if(then == null || now > then + 345600000L) {
				Storage.showDialog(getContext());
				ZynappActivity.putToolTipSettingLong("storageWarning", now);
				return;
			}
		}

		// Reached only when no storage dialog was shown.
		showTooltips();
	}

	/**
	 * Called from the base constructor, before the subclass's own field initializers and
	 * constructor body have run.
	 */
	protected abstract View onCreateView(LayoutInflater inflater);
	
	/**
	 * The order matters. onCreate sets up the shared statics first, then the view is inflated and
	 * onViewCreated binds mFilterLayout. PQFActivity.getInstance() must already be set, including
	 * for the mViewHeight initializer.
	 */
	public PQFViewController() {
		onCreate();

		mRootView = onCreateView((LayoutInflater)getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mRootView.setTag(getTitle());
		onViewCreated(mRootView, null);
		
		mSubMenuOptionSelected = getDefaultSubMenuOption();
		
		// Selected tabs show their icon at full alpha and unselected ones at 75, matching the
		// dimming in setupSubmenu.
		mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				onSubMenuTabSelected(tab);
				if(tab.getIcon() != null)
					tab.getIcon().setAlpha(255);
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				if(tab.getIcon() != null)
					tab.getIcon().setAlpha(75);
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) { }
		};

	}

	/**
	 * Assumes low <= high. x is returned unchanged when it lies within the range.
	 */
	private int clamp(int x, int low, int high) {
		if(x < low)
			x = low;
		else if(x > high)
			x = high;
		return x;
	}

	/**
	 * Does the same arithmetic as onViewScrolled but changes no state and ignores the fractional
	 * error. The result is the change in visible bar height, negative when the bars shrink. For
	 * example, with mViewHeight 100, mHysteresis 200, mScrollAmount 600 and dy 250, the new amount
	 * is 350, the old height is 200 and the new height is 150, so it returns -50.
	 */
	public int wouldScroll(float dy) {
		// scroll amount
		int newScrollAmount = clamp((int)(mScrollAmount - dy), 0, mHysteresis * 2 + mViewHeight * 2);

		int oldheight = clamp(mScrollAmount - mHysteresis, 0, mViewHeight * 2);
		int newheight = clamp(newScrollAmount - mHysteresis, 0, mViewHeight * 2);
		return newheight - oldheight;
	}

	public void onViewScrolled(float dy_float) {
		// accumulate error
		dy_float += dy_error;
		// The cast truncates toward zero. For example, two deltas of 0.6 give 0 and then 1,
		// leaving an error of 0.2.
		int dy = (int)dy_float;
		dy_error = dy_float - dy;

		// The fractional error still accumulates for controllers without a submenu, but the bars
		// are not touched.
		if(getSubmenuOptions() == null)
			return;

		// scroll amount
		mScrollAmount = clamp(mScrollAmount - dy, 0, mHysteresis * 2 + mViewHeight * 2);

		// calculate submenu and toolbar scrolling
		int scroll = mScrollAmount;
		// With mViewHeight 100 and mHysteresis 200, the range is 0..600. From 600 down to 400
		// nothing changes. From 400 down to 300 the submenu shrinks from 100 to 0. From 300 down
		// to 200 the toolbar shrinks. Below 200 both bars stay hidden.
		scroll -= mHysteresis;
		scroll = clamp(scroll, 0, 2 * mViewHeight);
		// The toolbar takes the first mViewHeight of the remaining scroll, and the submenu gets
		// only what is left above that, so the submenu collapses first.
		int toolbar_scroll = clamp(scroll, 0, mViewHeight);
		int submenu_scroll = clamp(scroll - toolbar_scroll, 0, mViewHeight);

		// update bar positions
		getActivity().mSubMenuTabsContainer.getLayoutParams().height = submenu_scroll;
		// The new height takes effect only after requestLayout.
		getActivity().mSubMenuTabsContainer.requestLayout();

		getActivity().mToolbarContainer.getLayoutParams().height = toolbar_scroll;
		getActivity().mToolbarContainer.requestLayout();
	}

	/**
	 * Reads the root view's own visibility flag.
	 */
	protected boolean isVisible() { return mRootView.getVisibility() == View.VISIBLE; }

	/**
	 * Scales the decoded bitmap to a height of 24dp × scale and keeps its aspect ratio. For
	 * example, a 48×32 image at scale 1 becomes pxFromDp(24) high and 1.5 times that wide.
	 */
	protected void setActionButtonFromResource(MenuItem menuItem, int id, float scale) {

        Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), id);
                
        float aspectRatio = (float)icon.getWidth()/icon.getHeight();
        Bitmap new_icon = Bitmap.createScaledBitmap(icon, (int)(ImageUtils.pxFromDp(24*scale)*aspectRatio), (int)(ImageUtils.pxFromDp(24*scale)), true);
        
        Drawable d = new BitmapDrawable(getContext().getResources(), new_icon);
        menuItem.setIcon(d);
		
	}
	
	/**
	 * An empty array by default, so no action items are added.
	 */
	protected MenuItemInfo[] getMenuItems() { 
		return new MenuItemInfo[]{
		}; 
	}

	/**
	 * Adds each MenuItemInfo as an action shown when there is room, and keeps the menu for
	 * subclasses.
	 */
	protected void onCreateOptionsMenu(Toolbar toolbar, Menu menu) { 		
		// create action bar items
		for(MenuItemInfo m : getMenuItems()) {
			MenuItem i = menu.add(Menu.NONE, m.id, Menu.NONE, m.name);
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			setActionButtonFromResource(i, m.resId, m.scale);				 
		}

		mMenu = menu;
		
		// scale toolbar children, action items smaller
		int i = 0;
		// When there are action items, the last toolbar child is treated as the action area and
		// scaled to 0.8, while the others are scaled to 1.2. For example, with 4 children and some
		// items, children 0 to 2 get 1.2 and child 3 gets 0.8. With no items, all 4 get 1.2.
		for(; i < toolbar.getChildCount() - ((getMenuItems().length > 0) ? 1 : 0); i++) {
			toolbar.getChildAt(i).setScaleX(1.2f);
			toolbar.getChildAt(i).setScaleY(1.2f);
		}
		for(; i < toolbar.getChildCount(); i++) {
			toolbar.getChildAt(i).setScaleX(0.8f);
			toolbar.getChildAt(i).setScaleY(0.8f);
		}

	};
	
	/**
	 * Each call flips the mode. invalidateOptionsMenu asks the activity to rebuild the action
	 * items for the new mode.
	 */
	protected void selectionMode() {
		mInSelectionMode = !mInSelectionMode;

		// update action items
		getActivity().invalidateOptionsMenu();
			    	
    	if(mInSelectionMode) {
    		getActivity().mTitle.setAllCaps(false);
    		// A fixed title, with all-caps turned off while selecting.
    		getActivity().mTitle.setText("Select");
    	
    		// hide menu - back toggle button
    		getActivity().setDrawerIndicatorEnabled(PQFActivity.toggle, false);
    		getActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.white_back_arrow0);
    		getActivity().mHomeButton.setVisibility(View.GONE);
    	}
    	else {
    		// show hamburger menu - back button
    		getActivity().mTitle.setAllCaps(true);
    		getActivity().mTitle.setText(getTitle());

            // The drawer toggle is restored only outside a drill-down. Inside one, the home button
            // stays as the back control.
            if (getActivity().mDrillDownStack.size() == 0) {
                getActivity().setDrawerIndicatorEnabled(PQFActivity.toggle, true);
                PQFActivity.toggle.syncState();
            }
       		getActivity().mHomeButton.setVisibility(getActivity().mDrillDownStack.size() == 0 ? View.GONE : View.VISIBLE);
    	}
    	
    	// hide main menu in selection mode
    	ViewGroup mainMenu = (ViewGroup)getActivity().findViewById(R.id.main_menu);
    	// The main menu is hidden for the whole of selection mode.
    	mainMenu.setVisibility(mInSelectionMode == false ? View.VISIBLE : View.GONE);

    	// clear the select button bar listener
    	getActivity().findViewById(R.id.select_button_bar).setOnClickListener(null);
	};

	/**
	 * Empty by default.
	 */
	public void selectionChanged() { }
	
	/**
	 * Hook into the fragment's onViewCreated().
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Rebinds the shared static layout each time a controller is constructed.
		mFilterLayout = (LinearLayout)getActivity().findViewById(R.id.expanded_filter_linear_layout);
	}

	/**
	 * Execute search with full text search tokens
	 */
	public void onExcecuteSearchFTS(String[] searchTokens) {
		// An empty token array does nothing. Otherwise each token becomes its own inTextTokens
		// filter with a one-element array, and they are combined with AND. For example, ["a","b"]
		// becomes and(inTextTokens[a], inTextTokens[b]).
		if (searchTokens.length == 0) {
			return;
		}

		try {
			ArrayList<Filter> intokens = new ArrayList<Filter>();
			for (String token : searchTokens) {
				JSONObject search_token = new JSONObject();
				search_token.putOpt("operation", "inTextTokens");
				JSONArray token_array = new JSONArray();
				token_array.put(token);
				search_token.put("tokens", token_array);
				intokens.add(new Filter(search_token));
			}
			Filter f = new Filter(Filter.Operator.and, intokens.toArray(new Filter[0]));

			filterHandler.save();
			// The view switches to FEED only when the push reports a change, but the search is
			// tracked either way.
			if (filterHandler.push(f)) {
				getActivity().switchViewController(PQFActivity.ViewControllerType.FEED, true);
			}

			Mixpanel.trackFilter(getContext(), "search", false, "search");
		}
		catch(JSONException e) {
			Log.e("FTS", e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onExecuteSearch(Collection<JSONObject> searchTokens) {
		// Unlike the full-text path, all tokens go into a single inSearchTokens filter.
		if (searchTokens.isEmpty()) {
			return;
		}

		try {
			JSONObject search_token_filter = new JSONObject();
			search_token_filter.putOpt("operation", "inSearchTokens");
			// The JSONObjects are placed in the array as they are, one element per search token.
			search_token_filter.put("tokens", new JSONArray(searchTokens));

			filterHandler.save();
			if (filterHandler.push(search_token_filter)) {
				getActivity().switchViewController(PQFActivity.ViewControllerType.FEED, true);
			}

			Mixpanel.trackFilter(getContext(), "search", false, "search");
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSearchFinished(Collection<JSONObject> searchTokens) {
	}

	// state of the view
	protected abstract Object getState();	
	
	/**
	 * The view created in the constructor.
	 */
	public View getRootView() { return mRootView; }
	
	public int getSubMenuOptionSelected() { return mSubMenuOptionSelected; }

	/**
	 * Every controller works against the single activity instance returned by
	 * PQFActivity.getInstance().
	 */
	protected PQFActivity getActivity() {
		return PQFActivity.getInstance();
	}
	
	protected Context getContext() {
        return PQFActivity.getInstance();
	}

	/**
	 * Fetch data for the current view
	 */
	public void fetchData() {
	}

	protected void paddingMayHaveChanged() { }

	// top, bottom padding specified in pixels
	protected void setPadding(ViewGroup mainViewContainer, int topPadding, int bottomPadding) {
		// Nothing happens when the container or its first child is missing. Only that first child
		// is padded, and its left and right padding are kept.
		if(mainViewContainer == null)
			return;

		View main_view = mainViewContainer.getChildAt(0);
		if(main_view == null)
			return;

		switch (needsPadding()) {
			case NONE:
				main_view.setPadding(main_view.getPaddingLeft(), 0, main_view.getPaddingRight(), 0);
				break;
			case BOTTOM:
				// The passed paddings are ignored here. The bottom padding equals one toolbar
				// height.
				main_view.setPadding(main_view.getPaddingLeft(), 0, main_view.getPaddingRight(), mViewHeight);
				break;
			// FULL and VARIABLE set the same paddings here.
			case FULL:
				main_view.setPadding(main_view.getPaddingLeft(), topPadding, main_view.getPaddingRight(), getExtraBottomPadding() + bottomPadding);
				break;
			case VARIABLE:
				main_view.setPadding(main_view.getPaddingLeft(), topPadding, main_view.getPaddingRight(), getExtraBottomPadding() + bottomPadding);
				break;
		}
	}
	
	/**
	 * Makes every filter chip white and visible, then builds the collapsed summary from chips
	 * whose text and color views both carry tags. For example, tagged chips A, B and C give "A , B
	 * , C" plus three equal-width color strips.
	 */
	public void renderFiltersDependingOnCurrentView() {
		if(mFilterLayout != null) {
			mFilterLayout.setDividerDrawable(mDividerLight);
			mCollapseFilterLayout.setBackgroundColor(Color.WHITE);
	        String filterText = "";
	        int visibleItems = 0;
	        
	        mCollapseFilterColor.removeAllViews();

	        
	        for(int i = 0; i < mFilterLayout.getChildCount(); i++){
	        	View v = mFilterLayout.getChildAt(i);
	        		
	        	v.setBackgroundColor(Color.WHITE);
	        	// Forcing each child visible means the visibility test below passes for every
	        	// child.
	        	v.setVisibility(View.VISIBLE);
	        	
	        	if(v.getVisibility() == View.VISIBLE && v.findViewById(R.id.filter_text).getTag() != null && v.findViewById(R.id.filter_color).getTag() != null){ 
		            filterText += v.findViewById(R.id.filter_text).getTag().toString() + (i == mFilterLayout.getChildCount() - 1 ? "" : " , ");
		            visibleItems++;
		            
		            View colorStrip = new View(PQFActivity.getInstance());
		            colorStrip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		            // The color tag must be an Integer, because it is unboxed as the strip colour.
		            colorStrip.setBackgroundColor((Integer) v.findViewById(R.id.filter_color).getTag());
		            
		            mCollapseFilterColor.addView(colorStrip);
	        	}
	        }
	        
	        mCollapseFilterText.setText(filterText);
	                
	        // Stays expanded when the user chose expansion or when at most one chip was
	        // summarised. Otherwise it collapses to the one-line summary.
	        if(getActivity().isUserExpandedFilter || visibleItems <= 1){
	        	filterLayoutExpand();
	        }
	        else{
	        	filterLayoutCollapse();
	        }
		}
		
		if(mCollapseFilterButton != null){
			// The tag is reset to -1 on every render.
			mCollapseFilterButton.setTag(Integer.valueOf(-1));
		}
		
	}
	
	/**
	 * Swaps the summary row out for the full chip list.
	 */
	protected static void filterLayoutExpand(){
		mCollapseFilterLayout.setVisibility(View.GONE);
        mFilterLayout.setVisibility(View.VISIBLE);
		PQFActivity.getInstance().findViewById(R.id.filter_relative).requestLayout();
	}
	/**
	 * Does nothing when fewer than two chips are visible, so a single chip is never hidden behind
	 * a summary row.
	 */
	protected static void filterLayoutCollapse(){
		int visibleViews = 0;
    	for(int i = 0; i < mFilterLayout.getChildCount(); i++){
    		if(mFilterLayout.getChildAt(i).getVisibility() == View.VISIBLE){
    			visibleViews++;
    		}
    	}
    	if(visibleViews < 2){
    		return;
    	}
    	
        mCollapseFilterLayout.setVisibility(View.VISIBLE);
        mFilterLayout.setVisibility(View.GONE);
        
        PQFActivity.getInstance().findViewById(R.id.filter_relative).requestLayout();
	}

	/**
	 * Callback for when the filter was successfully changed.
	 */
	public void onFilterChanged() {
		// fragment might override this
	}

	/**
	 * Callback for when the dent count was successfully changed.
	 */
	protected void onDentCountChanged(String category) {
		// fragment might override this
	}
	
	/**
	 * Answers true when there is no category filter snapshot or it is empty. Otherwise it does a
	 * substring test of the category against the filter's string form.
	 */
	public static boolean isCategoryInResults(String category) {
		if(category == null || mDentCountCategoryFilter == null || mDentCountCategoryFilter.isEmpty())
			return true;
		return mDentCountCategoryFilter.toString().contains(category);
	}
	
	/**
	 * Queries the dent counts per category and in total.
	 */
	private static void getDentCounts() {
		// Each call takes a new sequence number. A response whose captured number no longer
		// matches belongs to an older call and is dropped.
		final int dentCountSequence = ++mDentCountSequence;

		// reset dent counts
		mDentCount = -1;
		// All counts are marked pending (-1) before any query is sent, so stale numbers are not
		// shown while new ones load.
		for(int i = 0; i < mDentCountPerCategory.length; i++) {
			mDentCountPerCategory[i] = -1;
		}
		
		// category filtering
		mDentCountCategoryFilter = filterHandler.filterCategories.copy();
		
		// process
		Filter filter = filterHandler.getFilter();

		// get dents per category
		for(final ZynappStyle.Category category : ZynappStyle.Category.values()) {
			// One query per category, combining the current filter AND that category.
			String categoryFilterString = new Filter(Filter.Operator.and, filter, new Filter(category)).toString();

			QueryCount.get(categoryFilterString, new Response.Listener<QueryCount.QueryCountEntry>() {
				@Override
				public void onResponse(QueryCount.QueryCountEntry response) {
					if(dentCountSequence != mDentCountSequence)
						return;

					// Each category response fills only its own slot, then notifies every
					// controller with the category name.
					mDentCountPerCategory[category.ordinal()] = response.getCount();
					for(PQFViewController f : PQFActivity.getAllViewControllers().values()) {
						f.onDentCountChanged(category.name());
					}
				}
			});
		}

		// get total dents
		String filterString = filterHandler.queryFilter().toString();

		// The total uses queryFilter(), while the per-category queries build on getFilter(). Its
		// notification uses the name "total".
		QueryCount.get(filterString, new Response.Listener<QueryCount.QueryCountEntry>() {
			@Override
			public void onResponse(QueryCount.QueryCountEntry response) {
				if(dentCountSequence != mDentCountSequence)
					return;

				mDentCount = response.getCount();
				Log.d("DIDX", String.format("dent count %d", mDentCount));
				for(PQFViewController f : PQFActivity.getAllViewControllers().values()) {
					f.onDentCountChanged("total");
				}
			}
		});

	}
	
	protected void onAreaChanged() {
		
	}
	
	/**
	 * The area counts as valid only while the filter string it was computed for equals the current
	 * query filter string.
	 */
	protected static boolean isAreaValid() {
		return mArea != null && mAreaFilterString != null && mAreaFilterString.equals(filterHandler.queryFilter().toString()); 
	}
	
	/**
	 * A response is applied only if the query filter string is unchanged since the request.
	 * Otherwise it is ignored, and mArea keeps its old value.
	 */
	private static void getArea() {
		final String filterString = filterHandler.queryFilter().toString();
		
		QueryArea.get(filterString, new Response.Listener<QueryArea.QueryAreaEntry>(){

			@Override
			public void onResponse(QueryArea.QueryAreaEntry response) {
				if (!filterString.equals(filterHandler.queryFilter().toString())) {
					return;
				}

				mArea = response.getBounds();
				mAreaFilterString = filterString;
				for(PQFViewController f : PQFActivity.getAllViewControllers().values()) {
					f.onAreaChanged();
				}
			}
		});

	}

	protected void onTimeChanged() {
		
	}
	
	/**
	 * Checks only mTimeStart among the time fields, plus the matching filter string.
	 */
	protected static boolean isTimeValid() {
		return mTimeStart != null && mTimeFilterString != null && mTimeFilterString.equals(filterHandler.queryFilter().toString()); 
	}
	
	/**
	 * Uses the same staleness rule as getArea. All three time values and their filter string are
	 * written together before onTimeChanged fans out.
	 */
	private static void getTime() {
		final String filterString = filterHandler.queryFilter().toString();

		QueryTime.get(filterString, new Response.Listener<QueryTime.QueryTimeEntry>() {
			@Override
			public void onResponse(QueryTime.QueryTimeEntry response) {
				if (!filterString.equals(filterHandler.queryFilter().toString())) {
					return;
				}

				mTimeStart = response.mTimeStart;
				mTimeMedian = response.mTimeMedian;
				mTimeEnd = response.mTimeEnd;
				mTimeFilterString = filterString;
				for(PQFViewController f : PQFActivity.getAllViewControllers().values()) {
					f.onTimeChanged();
				}				
			}
		});

	}

	/**
	 * Updates dent counts for all views. Should be called when filter gets updated.
	 */
	public static void updateAllFragmentFilters() {
		// Dent counts are always requested. Area and time are requested only for a non-empty
		// filter, so their validity checks then fail against the new filter string.
		getDentCounts();

		if (!filterHandler.isEmpty()) {
			getArea();
			getTime();
		}

		// notify all view controllers that the filter has changed
		for(PQFViewController f : PQFActivity.getAllViewControllers().values()) {
			f.onFilterChanged();
		}
	}
	
	/**
	 * Rebuilds the filter bar from the current filters.
	 */
	public static void updateData() {
		
		// The adapter is refreshed even when there is no filter layout to fill.
		PQFViewController.filterAdapter.updateData(filterHandler.toArrayOfJsonObjects());
		
		if(mFilterLayout == null)
			return;
		
        // The new chip views are appended after the old ones, and then that many views are removed
        // from the front. For example, 2 old and 3 new views give 5, and removing index 0 twice
        // leaves the 3 new ones.
        int childCount = mFilterLayout.getChildCount();
        
        //ask the adapter how many children we need and create views to fill the linear layout
        for(int i = 0; i < PQFViewController.filterAdapter.getItemCount(); i++){
        	// Builds and binds views through the RecyclerView-style adapter calls directly, then
        	// places them in the plain LinearLayout.
        	PQFStackAdapter.InCategoriesFilterHolder viewHolder = PQFViewController.filterAdapter.createViewHolder(mFilterLayout, PQFViewController.filterAdapter.getItemViewType(i));
        	PQFViewController.filterAdapter.bindViewHolder(viewHolder, i);
            mFilterLayout.addView(viewHolder.itemView);
        }

        //remove the original children
        for(int i = childCount; i > 0; i--){
        	mFilterLayout.removeViewAt(0);
        }
		
		// update UI
		if(PQFActivity.getCurrentViewController() != null)
			PQFActivity.getCurrentViewController().renderFiltersDependingOnCurrentView();
	}
	
	/**
	 * Initializes the shared filter views once.
	 */
	protected void onCreate() {
		// Only the first controller constructed runs the shared setup. Later ones return here.
		if(filterAdapter != null)
			return;

		// dividers
		mDividerDark = getActivity().getResources().getDrawable(R.drawable.divider_dark);
		mDividerLight = getActivity().getResources().getDrawable(R.drawable.divider_light);

		// filters
		filterHandler = new FilterHandler();
		filterAdapter = new PQFStackAdapter();
		// Starts the first count query while the first controller is still being constructed.
		PQFViewController.updateAllFragmentFilters();
		
		mCollapseFilterButton = getActivity().findViewById(R.id.expand_filter_check);
		mCollapseFilterLayout = (LinearLayout)getActivity().findViewById(R.id.collapse_filter_row);
		mCollapseFilterText = (TextView)mCollapseFilterLayout.findViewById(R.id.collapse_filter_text);
		mCollapseFilterText.setTypeface(ZynappStyle.FontRegular());
		mCollapseFilterText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zynapp_blue));
		mCollapseFilterColor = (LinearLayout)getActivity().findViewById(R.id.collapse_filter_color);
		
		// The expand/collapse and long-click handlers are attached only when the activity layout
		// has this button.
		if(mCollapseFilterButton != null){
			View.OnClickListener filterExpandCollapseListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// expand/ collapse filter button
			    	if(mFilterLayout.getVisibility() == View.VISIBLE){
			        	getActivity().isUserExpandedFilter = false;
						filterLayoutCollapse();
			        }
			        else{
			        	getActivity().isUserExpandedFilter = true;
						filterLayoutExpand();
			        }
				}};

			View.OnLongClickListener filterLongClickListener = new View.OnLongClickListener() {
				@Override
	            public boolean onLongClick(View v) {		
					// The inner class reads mInSelectionMode from the controller whose onCreate
					// ran, which is the first one constructed. The wheel view is then opened from
					// the current controller.
					if (!mInSelectionMode) { 
						// move to wheelviewfragment
						PQFActivity.getCurrentViewController().onDrillDownLongClick(null, PQFActivity.getCurrentViewController());
					}
					
	                return true;
	            }};
				
			mCollapseFilterButton.setOnClickListener(filterExpandCollapseListener);
			mCollapseFilterButton.setOnLongClickListener(filterLongClickListener);
			
			
			// add handler to new bar
			getActivity().findViewById(R.id.filter_complete_layout).setOnClickListener(filterExpandCollapseListener);
			getActivity().findViewById(R.id.filter_complete_layout).setOnLongClickListener(filterLongClickListener);
		}
	}
}
