/*
 * Runs the Topics screen inside the PQF activity framework and hands almost all work to one
 * TopicsContainerView. onCreateView must run first, because fetchData, onSubMenuChanged,
 * onResetView and getLoading all reach the container. Selection mode is kept here: selectionMode
 * resets mSelected and the bubbles' checkboxes, selectionChanged titles the screen from its size,
 * and getSelectedFilter ORs the selected topics' query filters.
 */
package com.syvotia.android.client.ui.topics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Topics screen: the topic bubbles in TopicsContainerView, with the submenu Discover / Saved
 * and a selection mode whose selected topics are long-pressed together.
 */
public class TopicsViewController extends PQFViewController {

	TopicsContainerView mContainer;

	/**
	 * Selected topics. The map is emptied on every selectionMode toggle; its size sets the title
	 * and its values make up getSelectedFilter.
	 */
	HashMap<String, Topic> mSelected = new HashMap<String, Topic>();

	@Override
	protected int getTitle() {
		return R.string.title_topics;
	}

	@Override
	protected PQFActivity.ViewControllerType getType() {
		return PQFActivity.ViewControllerType.TOPICS;
	}

	@Override
	protected boolean hasFilterLayout() {
		return false;
	}

	@Override
	protected boolean hasCategoryFilter() {
		return false;
	}

	@Override
	public Padding needsPadding() {
		return Padding.NONE;
	}

	@Override
	protected Object getState() {
		// No state is saved, so a restored screen starts from a fresh fetch.
		return null;
	}

	@Override
	protected void setState(Object state) {
	}

	// The labels double as the category names the topics are filtered by.
	@Override
	public Object[] getSubmenuOptions() {
		return new String[] {"Discover", "Saved"};
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		// Built in code with no attribute set and sized to fill the screen below.
		mContainer = new TopicsContainerView(getContext(), null);
		mContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The container reads its controller on a submenu change, which can come before the first
		// fetch.
		mContainer.mController = this;
		mRootView = mContainer;
		return mRootView;
	}

	@Override
	public void fetchData() {
		// The container receives this controller again on every fetch.
		mContainer.fetchData(this);
	}

	@Override
	protected void onSubMenuChanged() {
		mContainer.onSubMenuChanged();
	}

	@Override
	protected void onResetView() {
		// Resets the pan and zoom first, then asks for a fresh layout with those values.
		mContainer.resetScaleAndZoom();
		mContainer.requestLayout();
	}

	@Override
	protected PQFActivity.LoadingState getLoading() {
		// While the container is loading, the activity is told the load runs in the background
		// rather than blocking.
		return mContainer.isLoading() ? PQFActivity.LoadingState.LOADING_IN_BACKGROUND : PQFActivity.LoadingState.LOADED;
	}

	@Override
	protected MenuItemInfo[] getMenuItems() {
		// Shows a close icon while in selection mode, the select button otherwise.
		if (mInSelectionMode) {
			return new MenuItemInfo[] { new MenuItemInfo(R.id.selection_mode, R.drawable.mapviewcloseicon, "Select", 1f) };
		}
		return new MenuItemInfo[] { new MenuItemInfo(R.id.selection_mode, R.drawable.select_button, "Select", 1.5f) };
	}

	@Override
	public void selectionMode() {
		super.selectionMode();

		// Selection starts empty in both directions of the toggle.
		mSelected.clear();
		for (TopicBubbleView bubble : mContainer.mBubbles) {
			bubble.mCheckBox.setChecked(false);
			// mInSelectionMode is read after super.selectionMode has run, so the checkboxes follow
			// the mode super leaves behind: shown on entry, gone on exit.
			bubble.mCheckBox.setVisibility(mInSelectionMode ? View.VISIBLE : View.GONE);
		}

		// These shared selection icons are hidden both on entering and on leaving selection mode,
		// so this screen never shows them.
		getActivity().findViewById(R.id.merge_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_share_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_create_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_tag_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_hide_icon).setVisibility(View.GONE);
	}

	@Override
	public void selectionChanged() {
		// For example, zero selected gives "Select", one gives "1 topic selected" and three give
		// "3 topics selected".
		getActivity().mTitle.setText(mSelected.size() == 0 ? "Select"
				: String.format("%d topic%s selected", mSelected.size(), mSelected.size() > 1 ? "s" : ""));
	}

	/**
	 * Any of the selected topics' filters.
	 */
	public Filter getSelectedFilter() {
		ArrayList<Filter> filters = new ArrayList<Filter>();
		for (Topic topic : mSelected.values()) {
			// Each topic's query filter is wrapped in a new Filter before it is combined.
			filters.add(new Filter(topic.mQueryFilter));
		}
		// With nothing selected, the result is an or-filter with no operands.
		return new Filter(Filter.Operator.or, filters.toArray(new Filter[0]));
	}

	@Override
	public String getContentDisplayValue() {
		return null;
	}

	@Override
	public String getContentProperty(String property) {
		return null;
	}
}
