/*
 * Runs the wheel overview screen for the content held in mWheelViewContent, drawn by one
 * WheelViewV2. onCreateView builds the wheel and must come before any other call. fetchData sets
 * the centre icon's colour at once and its bitmap later, when the content delivers it. Changes to
 * dent counts and filters only re-lay the wheel out, because it reads those values while laying
 * itself out.
 */
package com.syvotia.android.client.ui.wheelviewv2;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;

/**
 * The wheel overview of the long-pressed content (PQFViewController.mWheelViewContent): the
 * content in the centre, the counts per category around it, and the actions.
 */
public class WheelViewController extends PQFViewController {

	WheelViewV2 mWheelView;

	@Override
	protected int getTitle() {
		return R.string.title_overview;
	}

	@Override
	protected PQFActivity.ViewControllerType getType() {
		return PQFActivity.ViewControllerType.WHEEL;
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
		return null;
	}

	@Override
	protected void setState(Object state) {
	}

	// Positions match WheelViewV2.State: 0 actions, 1 overview.
	@Override
	protected Object[] getSubmenuOptions() {
		return new String[] {"Actions", "Overview"};
	}

	@Override
	protected void onSubMenuChanged() {
		// The submenu position is passed through unchanged.
		mWheelView.setSubMenu(mSubMenuOptionSelected);
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		mWheelView = new WheelViewV2(getContext());
		mWheelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mRootView = mWheelView;
		return mRootView;
	}

	/**
	 * Fills the centre icon from the content; a late bitmap of an earlier content is dropped.
	 */
	@Override
	public void fetchData() {
		// The content is captured so the callback can tell whether it still belongs to the current
		// content.
		final WheelViewV2.Content content = mWheelViewContent;
		// The old bitmap is cleared first, so the new content's colour shows until its own bitmap
		// arrives.
		mWheelView.mWheelIcon.mBitmap = null;
		mWheelView.mWheelIcon.mColor = content.getContentColor();
		mWheelView.mWheelIcon.invalidate();
		content.getContentBitmap(new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				// If another content was set while the bitmap loaded, this answer is ignored, so
				// it cannot overwrite the newer icon.
				if (content != mWheelViewContent)
					return;
				mWheelView.mWheelIcon.mBitmap = bitmap;
				mWheelView.mWheelIcon.invalidate();
			}
		});
		// Requests a layout so the centre and the counts are placed for the new content.
		mWheelView.requestLayout();
	}

	// Counts and the description are read in the wheel's layout pass.
	@Override
	protected void onDentCountChanged(String category) {
		mWheelView.requestLayout();
	}

	@Override
	public void onFilterChanged() {
		mWheelView.requestLayout();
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
