package com.syvotia.android.client.ui.deets;

import android.view.View;
import android.widget.LinearLayout;

import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappButton;

import java.util.HashMap;

/**
 * DeetViewController handles methods shared by all the DeetViewController's. Each DeetViewController 
 * handles those behaviors by using a DeetView.
 */

abstract public class DeetViewController extends PQFViewController {

	// The DeetView's for people, locations, etc.
	HashMap<String, DeetView> mViews; 
	
	// Container holding the contacts shown in the merge dialog
	LinearLayout insideScroll;
	
	// Last seen top padding of the main view
	int mOldPadding;

	// Ids checked in the left and right columns of the merge dialog
	String mLeftChecked;
	String mRightChecked;

	ZynappButton ok_button;
	
	@Override
	public Padding needsPadding() {
		return Padding.NONE;
	}

	/**
	 * No state is kept; this always returns null.
	 */
	protected Object getState() {
		// TODO: figure out if needed
		return null;
	}

	protected void setState(Object state) {
		// TODO: figure out if needed
	}

	@Override
	protected boolean hasCategoryFilter() {
		return false;
	}

	@Override
	protected boolean hasFilterLayout() {
		return true;
	}

	// Sort order options
	protected Object[] getSubmenuOptions() {
		return new Object[] {"Common", "Latest", "All"};
	}

	// Sort keys matching the submenu options
	protected String[] getSubmenuStrings() {
		return new String[] {"count", "time", "alphabetic"};
	}

	// Display name of the selected sort order
	public String getSubmenuString() {
		switch(mSubMenuOptionSelected) {
		case 0:
			return "most common";
		case 1:
			return "latest";
		case 2:
			return "all";
		}
		// Any index other than 0 to 2 falls back to the first option's label.
		return "most common";
	}
	
	// Used in JSON interaction
	protected String getSortOrder() {
		return getSubmenuStrings()[mSubMenuOptionSelected];
	}
	
	@Override
	protected void onSubMenuChanged() {
		// Force the re-layout of the view! :o  Could write a function to just redraw the alphabet.
		for (View v : mViews.values()) {
			v.setVisibility(View.INVISIBLE);
		}
		mViews.get(getSortOrder()).setVisibility(View.VISIBLE);
		mViews.get(getSortOrder()).refresh();
	}

	@Override
	public void fetchData() {
		// Nothing very clever -- just reloads the contents.
		for (DeetView deetView : mViews.values()) {
			deetView.refresh();
		}
	}

	@Override
	public void onFilterChanged() {
	}

	/* ****************************************************************
	 * SELECTION MODE
	 * ****************************************************************/

	HashMap<String,Object> mSelected = new HashMap<String,Object>();

	@Override
	protected void paddingMayHaveChanged() {
		// Views are redrawn only when the shared top padding really changed, and only the visible
		// ones.
		if (mOldPadding == PQFActivity.getInstance().mMainViewTopPadding) {
			return;
		}
		mOldPadding = PQFActivity.getInstance().mMainViewTopPadding;
		for (DeetView deetView : mViews.values()) {
			if (deetView.getVisibility() == View.VISIBLE) {
				deetView.invalidate();
			}
		}
	}

	/* ****************************************************************
	 * INTERFACE FOR DEET VIEW (Deet<Something>View)
	 * ****************************************************************/

	/* ABSTRACTS */
	abstract void clickPerson(DeetView.ItemView person);

	
}
