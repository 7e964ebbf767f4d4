/*
 * Configures a DeetView for the People screen. It supplies the empty-state text, the "who" list
 * request with an empty "and" filter, a green main color and the getpeopleindex route.
 */
package com.syvotia.android.client.ui.deets;

import android.content.Context;

public class PeopleView extends DeetView {

	/* ****************************************************************
	 * RENDER UTILS
	 * ****************************************************************/

	// Wording differs based on which screen you are on.
	@Override
	String getNoResultsText() {
		return "No Contacts";
	}

	/* ****************************************************************
	 * INTERFACE FOR DEET VIEW
	 * ****************************************************************/

	@Override
	String[] getDeetJsonRequestParams(int startIndex, int numParts, String sorting, String requestFilter) {
		// Same order as the tag list, on the "who" dimension.
		return new String[]{
				"who",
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
		// Opaque ARGB: alpha FF, then red 7C, green B9, blue 3C.
		return 0xFF7CB93C;
	}

	public PeopleView(Context context, String sort_order, DeetViewController viewController) {
		super(context, sort_order, viewController);
	}

	@Override
	String getIndexRequestRoute() {
		// The route that DeetView uses when it asks for this screen's index.
		return "getpeopleindex";
	}
}
