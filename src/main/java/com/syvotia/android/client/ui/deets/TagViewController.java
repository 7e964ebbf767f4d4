/*
 * Drives the Tags screen. It builds one full-size TagView for each sort key, stacks them in a
 * FrameLayout and shows only the view for the current sort. A tap or long tap on a tag drills down
 * through the base controller, then logs a Mixpanel filter event labelled "taglist"/"tags".
 */
package com.syvotia.android.client.ui.deets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The Tags screen: the tag grid in the three sort orders. Unlike People it has no selection
 * mode, so a tap always drills down.
 */
public class TagViewController extends DeetViewController {

	@Override
	protected int getTitle() {
		return R.string.title_tags;
	}

	@Override
	protected PQFActivity.ViewControllerType getType() {
		return PQFActivity.ViewControllerType.TAGS;
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		// One TagView per sort key, stacked full size; only the current sort's view is shown.
		mViews = new HashMap<String, DeetView>();
		mRootView = new FrameLayout(getContext());
		mRootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		for (String s : getSubmenuStrings()) {
			TagView v = new TagView(getContext(), s, this);
			v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Every view starts hidden. The line after the loop shows the current one, and
			// switching sorts changes only visibility, so the other views stay built.
			v.setVisibility(View.INVISIBLE);
			mViews.put(s, v);
			((ViewGroup)mRootView).addView(v);
		}

		// getSortOrder() must be one of getSubmenuStrings(); otherwise get returns null and this
		// line throws.
		mViews.get(getSortOrder()).setVisibility(View.VISIBLE);

		return mRootView;
	}

	// Tags are not selected; a tap drills down.
	void clickPerson(DeetView.ItemView tag) {
		// Wraps the tag's single filter in the array form that onDrillDownClick expects.
		onDrillDownClick(new JSONObject[]{ tag.getFilter() });
	}

	// For Mixpanel.
	public void onDrillDownClick(JSONObject[] mRecord){
		super.onDrillDownClick(mRecord);
		// The false flag marks a short click; the long-click path below passes true.
		Mixpanel.trackFilter(getContext(), "taglist", false, "tags");
	}

	// For Mixpanel.
	public void onDrillDownLongClick(JSONObject[] mRecord, WheelViewV2.Content content){
		super.onDrillDownLongClick(mRecord, content);
		Mixpanel.trackFilter(getContext(), "taglist", true, "tags");
	}

	@Override
	public String getContentDisplayValue() {
		// The Tags screen has no content value or properties to show, so both getters return null.
		return null;
	}

	@Override
	public String getContentProperty(String property) {
		return null;
	}
}
