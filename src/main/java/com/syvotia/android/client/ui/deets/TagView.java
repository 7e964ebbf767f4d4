/*
 * Supplies the tag list's specifics to the shared DeetView: the empty-list wording, an icon and
 * typeface per group name, the request parameters, the main color and the index route.
 */
package com.syvotia.android.client.ui.deets;

import android.content.Context;
import android.graphics.Typeface;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ZynappStyle;

public class TagView extends DeetView {
	
	/* ****************************************************************
	 * RENDER UTILS
	 * ****************************************************************/
	
	// Wording differs based on which screen you are on.
	@Override
	String getNoResultsText() {
		return "No Tags";
	}
	
	// Images should be included (on this page specifically)
	@Override
	boolean hasDrawable() {
		return true;
	}
	
	// Returns the appropriate drawable image
	@Override
	int getDrawable(String groupName, int status) {
		// A null group gets the plain tag icon, and music groups share one icon whatever the
		// status. For the other groups status 2 picks the auto variant: "person" with status 2
		// gives tag_icon_contact_auto, and any other status gives tag_icon_person.
		if (groupName == null) return R.drawable.tag_icon;
		switch(groupName) {
		case "name":
		case "playlist":
		case "artist":
			return R.drawable.search_music_icon;
		case "person":
			return status != 2 ? R.drawable.tag_icon_person : R.drawable.tag_icon_contact_auto;
		case "event":
			return status != 2 ? R.drawable.tag_icon_event : R.drawable.tag_icon_event_auto;
		default:
			return status != 2 ? R.drawable.tag_icon : R.drawable.tag_icon_auto;
		}
	}

	@Override
	Typeface getTypeface(String groupName) {
		if (groupName != null && groupName.equals("tagmalte"))
			return ZynappStyle.FontBold();
		return ZynappStyle.FontRegular();
	}	
	
	/* ****************************************************************
	 * INTERFACE FOR DEET VIEW
	 * ****************************************************************/

	@Override
	String[] getDeetJsonRequestParams(int startIndex, int numParts, String sorting,	String requestFilter) {
		// The filter is a fixed empty "and" conjunction, so requestFilter does not change the
		// request. Only the paging window and sort key vary: start 0, 50 parts and "count" end the
		// array with "0", "50", "count".
		return new String[]{
				"which",
				"list",
				"{\"operation\":\"and\",\"conjuncts\":[]}",
				String.valueOf(startIndex),
				String.valueOf(numParts),
				sorting
			};
	}
	
	/* ****************************************************************
	 * Fields
	 * ****************************************************************/
	
	@Override
	int getMainViewColor() {
		return 0xFF347591;
	}
	
	public TagView(Context context, String sort_order, DeetViewController viewController) {
		super(context, sort_order, viewController);
	}
	
	@Override
	String getIndexRequestRoute() {
		return "gettagindex";
	}
}
