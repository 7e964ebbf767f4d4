/*
 * Builds the contacts screen and its merge flow on top of the shared deet controller. onCreateView
 * stacks one PeopleView per sort key and shows only the current one. In selection mode,
 * clickPerson toggles contacts into mSelected, keyed by id, and prepares a MergeContactItemView
 * for each. Tapping the select bar with two or more selected fills the merge dialog with those
 * rows, where the user ticks one contact in the left column and one in the right. The OK button is
 * enabled only when both columns have a pick; it calls mergeContacts, which sends every selected
 * id plus the two picks to the server and refreshes all views on an "ok" reply.
 */
package com.syvotia.android.client.ui.deets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.PendingPresleyStringRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.MergeContactsView;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappButton;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * PeopleViewController implements methods specific to the People DeetViewController that are not
 * handled by the abstract DeetViewController. The MergeContactRequest passes information between
 * client and server to handle the JSON side of things.
 */

public class PeopleViewController extends DeetViewController {
	
	@Override
	protected int getTitle() {
		return R.string.title_contacts;
	}

	@Override
	protected PQFActivity.ViewControllerType getType() {
		return PQFActivity.ViewControllerType.PEOPLE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		// A fresh map on each inflation, so fetchData and onSubMenuChanged only reach the views
		// built here.
		mViews = new HashMap<String, DeetView>();
		mRootView = new FrameLayout(getContext());
		mRootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Keys are the sort strings that getSortOrder and onSubMenuChanged use for lookups, so
		// every sort order gets its own PeopleView. All of them are stacked in the same
		// FrameLayout and start invisible.
		for (String s : getSubmenuStrings()) {
			PeopleView v = new PeopleView(getContext(), s, this);
			v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			v.setVisibility(View.INVISIBLE);
			mViews.put(s, v);
			((ViewGroup)mRootView).addView(v);
		}

		// Only the view for the selected sort order is shown; for example, option 0 shows the
		// "count" view.
		mViews.get(getSortOrder()).setVisibility(View.VISIBLE);
		
		return mRootView;
	}

	/* ****************************************************************
	 * MERGING
	 * ****************************************************************/
	
	// Merges the selected contacts.
	protected void mergeContacts(){
		getActivity().mTitle.setAllCaps(false);
		getActivity().mTitle.setText(String.format("Merging %d contacts...", mSelected.size()));
		// The ids and both picks are copied into finals before the request starts, so the request
		// and its listeners use the values from the moment of the tap.
		final String mergeIds = getSelectedIdsAsCommaDelimitedList();
		final String keepId = mLeftChecked;
		final String killId = mRightChecked;
		// Argument order matters: getUri reads them as merged ids, then the right pick, then the
		// left pick.
		MergeContactRequest mergeRequest = new MergeContactRequest(new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				// Only a body equal to "ok", in any letter case, counts as success; any other body
				// leaves the title at the merging message and the selection untouched.
				if("ok".equalsIgnoreCase(result)){
					// The reply can arrive after the controller has left the screen, so no UI is
					// touched then.
					if(!isVisible()) return;
					if(mInSelectionMode){
						getActivity().mTitle.setText("Merge contacts successful!");
					}
					//Re-render all views for new merge
					for (final DeetView dv : mViews.values()) {
						dv.refresh();
					}
					//act as if a reset happened
					mSelected.clear();
					// With the selection emptied, the size check always yields half alpha here.
					View mergeButton = getActivity().findViewById(R.id.merge_icon);
					mergeButton.setAlpha(mSelected.size() >= 2 ?  1.f : 0.5f);
				}
			}			
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				Log.d("contactmerge", "error!");
				// As on success, the merging message gives way to the outcome.
				if(isVisible() && mInSelectionMode){
					getActivity().mTitle.setText("Merge contacts failed!");
				}
			}			
		}, new String[] {
				mergeIds,
				killId,
				keepId
			});
		mergeRequest.addToQueue();
	}
	
	// Merging
	class MergeContactRequest extends PendingPresleyStringRequest {

		public MergeContactRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, String[] presleyArguments) {
			super(listener, errorListener, presleyArguments);
		}

		@Override
		public String getUri(String sessionId) {
			// The index walks presleyArguments in order. With ids "a,b,c", right pick "c" and left
			// pick "a", the path ends in mergecontacts/<session>/a,b,c/c/a. The first argument
			// goes through appendEncodedPath so its commas stay literal, while the two single ids
			// are encoded.
			int i=0;
			Uri.Builder builder = Uri.parse(getDarcyUrl()).buildUpon().
					appendPath("mergecontacts").
					appendPath(sessionId).
					appendEncodedPath(presleyArguments[i++]).
					appendPath(presleyArguments[i++]).
					appendPath(presleyArguments[i++]);
				return builder.build().toString();
		}
	}

	// Append commas to the contacts, to then trim
	String getSelectedIdsAsCommaDelimitedList(){
		// Each key gets a trailing comma and the last character is then cut off. Keys x and y
		// build "x," then "x,y,", which is returned as "x,y", in the HashMap's iteration order. It
		// is reached through mergeContacts only after the dialog opened with two or more
		// selections.
		String s = "";
		for(String key : mSelected.keySet()){
			s += key + ",";
		}
		return s.substring(0, s.length()-1);
	}

	// Need to specify when in selection mode what's allowed and what's not
	@Override
	protected void selectionMode() {
		super.selectionMode();

		// Every entry into or out of selection mode starts with an empty selection, and each
		// PeopleView is told the current mode.
		mSelected.clear();

		for (DeetView personView : mViews.values()) {
			personView.setSelectionMode(mInSelectionMode);
		}

		// Topic and feed action buttons share the bar with the merge icon, so they are hidden and
		// only the merge icon stays.
		getActivity().findViewById(R.id.topics_share_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.topics_edit_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.topics_save_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.topics_delete_button).setVisibility(View.GONE);
		getActivity().findViewById(R.id.merge_icon).setVisibility(View.VISIBLE);
		
		getActivity().findViewById(R.id.feed_select_share_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_create_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_tag_icon).setVisibility(View.GONE);
		getActivity().findViewById(R.id.feed_select_hide_icon).setVisibility(View.GONE);
		
		View mergeButton = getActivity().findViewById(R.id.merge_icon);
		mergeButton.setVisibility(View.VISIBLE);
		// Half alpha marks the merge icon as inactive until clickPerson counts two selections.
		mergeButton.setAlpha(0.5f);
		// The listener is replaced on each call. The dialog opens only in selection mode with at
		// least two contacts selected; otherwise the tap does nothing.
		getActivity().findViewById(R.id.select_button_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mInSelectionMode && mSelected.size() >= 2){
					//set up merge contacts view
					final MergeContactsView mergeView = (MergeContactsView)getActivity().findViewById(R.id.merge_contacts_view);
					TextView summary = (TextView)mergeView.findViewById(R.id.merge_contacts_text_summary);
					summary.setTypeface(ZynappStyle.FontSemiBold());
					summary.setText(String.format("%d contacts selected", mSelected.size()));
					
					TextView helpText = (TextView)mergeView.findViewById(R.id.merge_contacts_help_text);
					helpText.setTypeface(ZynappStyle.FontRegular());
					
					View closeButton = mergeView.findViewById(R.id.merge_contacts_close_button);
					
					TextView mergeText = (TextView)mergeView.findViewById(R.id.merge_contacts_merge_text);
					mergeText.setTypeface(ZynappStyle.FontRegular());
					
					ok_button = (ZynappButton)mergeView.findViewById(R.id.merge_ok_button);
					// The OK button's alpha doubles as its enabled state. doLeftCheck and
					// doRightCheck raise it to 1 only when both columns have a pick, and the click
					// handler below acts only at exactly 1.0.
					ok_button.setAlpha(0.3f);
					ok_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getAlpha() == 1.0f) {
								mergeView.setVisibility(View.GONE);
								mergeContacts();
							}
						}
					});
					
					ZynappButton cancel_button = (ZynappButton)mergeView.findViewById(R.id.merge_cancel_button);
					
					insideScroll = (LinearLayout)mergeView.findViewById(R.id.merge_contacts_insidescroll);
					// Rows from an earlier opening are removed first, since each
					// MergeContactItemView is reused from mSelected and a view can have only one
					// parent.
					insideScroll.removeAllViews();
					// Row backgrounds alternate. -1 is the ARGB int 0xFFFFFFFF, so the rows go
					// white, light grey, white, and so on.
					int color = -1;
					for (Object o : mSelected.values()) {
						MergeContactItemView m = (MergeContactItemView)o;
						m.mColor = color;
						insideScroll.addView(m);
						color = (color == -1) ? 0xFFf0f0f0 : -1;
					}
					
					cancel_button.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							mergeView.setVisibility(View.GONE);
						}
					});
					
					//add listener to close button
					closeButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							mergeView.setVisibility(View.GONE);
						}
					});
					mergeView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/* ****************************************************************
	 * INTERFACE FOR DEET VIEW
	 * ****************************************************************/
	
	// For merging.
	void clickPerson(final DeetView.ItemView person) {
		// Contacts without an id can never be selected or merged.
		if(person.mItem.mId == null) return;
		
		// A second tap on a selected contact deselects it. The check state is mirrored in every
		// sort view, so the contact looks the same whichever list is shown.
		if(((mSelected.get(person.mItem.mId)) != null)) {
			mSelected.remove(person.mItem.mId);
			for (DeetView dv : mViews.values()) {
				dv.setChecked(person.mItem.mId, false);
			}
		}
		else {
			// The merge row is built from the item view's data at selection time. It is stored as
			// the map value, which the dialog later casts back to MergeContactItemView.
			final MergeContactItemView mergeView = new MergeContactItemView(getContext());
			mergeView.bind(person);
			mSelected.put(person.mItem.mId, mergeView);
			for (DeetView dv : mViews.values()) {
				dv.setChecked(person.mItem.mId, true);
			}
		}

		final View mergeButton = getActivity().findViewById(R.id.merge_icon);
		// Alpha reaches 1 only from two selections up, matching the two-contact minimum the select
		// bar checks.
		mergeButton.setAlpha(mSelected.size() >= 2 ?  1.f : 0.5f);
				
		if(mSelected.size() == 0){					
			getActivity().mTitle.setText("Select");
		}
		else{
			// The plural s is added only above one: 1 gives "1 contact selected" and 3 gives "3
			// contacts selected".
			getActivity().mTitle.setText(String.format("%d contact%s selected", mSelected.size(), mSelected.size()>1?"s" : ""));
		}

	}
	
	@Override
	protected MenuItemInfo[] getMenuItems() {
		// Shows a close icon while in selection mode, the select button otherwise.
		if (mInSelectionMode) {
			return new PQFViewController.MenuItemInfo[]
					{
							new PQFViewController.MenuItemInfo(R.id.selection_mode, R.drawable.mapviewcloseicon, "Select", 1f),
					};			
		}
		else {
			return new PQFViewController.MenuItemInfo[]
					{
							new PQFViewController.MenuItemInfo(R.id.selection_mode, R.drawable.select_button, "Select", 1.5f),
					};
		}
	}
	
	// For Mixpanel.
	public void onDrillDownClick(JSONObject[] mRecord){
		// The base behavior runs first, then the Mixpanel event records a tap on the contacts
		// list, flagged false.
		super.onDrillDownClick(mRecord);
		Mixpanel.trackFilter(getContext(), "taglist", false, "contacts");
	}
	
	// For Mixpanel.
	public void onDrillDownLongClick(JSONObject[] mRecord, WheelViewV2.Content content){
		super.onDrillDownLongClick(mRecord, content);
		// Same event as a tap, with the flag set to true for a long press.
		Mixpanel.trackFilter(getContext(), "taglist", true, "contacts");
	}
	
	// Edit this to include anything you'd like in the merge page from the contact 
	class MergeContactItemView extends FrameLayout { 
		Paint mPaint = new Paint();

		Bitmap mBitmap;
		TextView mAbbreviatedName;
		TextView mFullName;
		TextView mDetails;
		CheckBox mLeftCheckBox;
		CheckBox mRightCheckBox;
		View mLeftView;
		View mRightView;

		/**
		 * Background fill drawn by dispatchDraw, set per row when the dialog is filled.
		 */
		int mColor;
		String mId;

		/**
		 * Geometry computed in onLayout and read by dispatchDraw, so drawing uses the values from
		 * the latest layout pass.
		 */
		float circle_x;
		float circle_y;
		float circle_radius;
		float linePos;
		
		/**
		 * Makes the left column a single choice across all dialog rows. This row's id becomes
		 * mLeftChecked, or null when unticked, and left boxes on the other rows are cleared.
		 * mRightChecked is rebuilt by scanning for the row whose right box is ticked.
		 */
		void doLeftCheck()
		{
			mLeftChecked = mLeftCheckBox.isChecked() ? mId : null;
			mRightChecked = null;
			for (int i = 0; i < PeopleViewController.this.insideScroll.getChildCount(); ++i) {
				MergeContactItemView view = (MergeContactItemView)PeopleViewController.this.insideScroll.getChildAt(i);
				if (view.mRightCheckBox.isChecked())
					mRightChecked = view.mId;
				if (view != this) {
					view.mLeftCheckBox.setChecked(false);
				}
			}
			ok_button.setAlpha((mLeftChecked == null || mRightChecked == null) ? 0.3f : 1.f);
		}
		
		/**
		 * Mirror of doLeftCheck for the right column, clearing right boxes elsewhere and
		 * rebuilding mLeftChecked by scanning.
		 */
		void doRightCheck()
		{
			mRightChecked = mRightCheckBox.isChecked() ? mId : null;
			mLeftChecked = null;
			for (int i = 0; i < PeopleViewController.this.insideScroll.getChildCount(); ++i) {
				MergeContactItemView view = (MergeContactItemView)PeopleViewController.this.insideScroll.getChildAt(i);
				if (view.mLeftCheckBox.isChecked())
					mLeftChecked = view.mId;
				if (view != this) {
					view.mRightCheckBox.setChecked(false);
				}
			}
			ok_button.setAlpha((mLeftChecked == null || mRightChecked == null) ? 0.3f : 1.f);
		}
		
		MergeContactItemView(Context context) {
			super(context);

			// Invisible tap areas cover each half of the row and are laid out in onLayout. A tap
			// anywhere on a side toggles that side's box, then runs the same check logic as
			// tapping the box itself.
			mLeftView = new View(context);
			addView(mLeftView);
			mRightView = new View(context);
			addView(mRightView);

			mLeftView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mLeftCheckBox.setChecked(!mLeftCheckBox.isChecked());
					doLeftCheck();
				}
			});
			mRightView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mRightCheckBox.setChecked(!mRightCheckBox.isChecked());
					doRightCheck();
				}
			});
			
			mAbbreviatedName = new TextView(context);
			mAbbreviatedName.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mAbbreviatedName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			mAbbreviatedName.setTextColor(0xFFFFFFFF);
			mAbbreviatedName.setTypeface(ZynappStyle.FontSemiBold());
			addView(mAbbreviatedName);
			
			mLeftCheckBox = new CheckBox(context);
			// The selector drawable replaces the standard checkbox graphic, whose button drawable
			// is removed.
			mLeftCheckBox.setBackground(ContextCompat.getDrawable(context, R.drawable.contacts_checkbox_selector));
			mLeftCheckBox.setButtonDrawable(null);
			mLeftCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					doLeftCheck();
				}
			});
			addView(mLeftCheckBox);

			mRightCheckBox = new CheckBox(context);
			mRightCheckBox.setBackground(ContextCompat.getDrawable(context, R.drawable.contacts_checkbox_selector));
			mRightCheckBox.setButtonDrawable(null);
			mRightCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					doRightCheck();
				}
			});
			addView(mRightCheckBox);
			
			mFullName = new TextView(context);
			mFullName.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mFullName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			mFullName.setTextColor(0xFF7CB93C);
			mFullName.setMaxLines(1);
			mFullName.setTypeface(ZynappStyle.FontRegular());
			addView(mFullName);
			
			mDetails = new TextView(context);
			mDetails.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			mDetails.setTextColor(0xFF36314C);
			mDetails.setTypeface(ZynappStyle.FontRegular());
			mDetails.setMaxLines(3);
			addView(mDetails);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// Painted before super.dispatchDraw so the text and checkboxes land on top of the
			// background, divider and avatar.
			mPaint.setColor(mColor);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			mPaint.setColor(0xFF36314C);
			canvas.drawRect(linePos, 0, linePos + ImageUtils.pxFromDp(4), getHeight(), mPaint);
			// The avatar is full green when the row has an id and faint without one. A bitmap,
			// when present, replaces the circle and is placed at the circle's top-left corner.
			mPaint.setColor(mId == null ? 0x307CB93C : 0xFF7CB93C);
			if (mBitmap == null)
				canvas.drawCircle(circle_x, circle_y, circle_radius, mPaint);
			else 
				canvas.drawBitmap(mBitmap, circle_x-circle_radius, circle_y-circle_radius, mPaint);
			super.dispatchDraw(canvas);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			// Everything scales from the row height. For a height of 100 px, separation is 12, the
			// radius 0.5*(100-24)=38, linePos 24+76=100 and the circle center (50,50). The left
			// box sits at (12,12) and is 25 dp square.
			int separation = (int)(getHeight()*0.125f);
			mLeftCheckBox.layout(separation, separation, (int)ImageUtils.pxFromDp(25) + separation, (int)ImageUtils.pxFromDp(25) + separation);
			circle_radius = 0.5f * (getHeight() - 2*separation);
			linePos = 2*separation + (2*circle_radius);
			// The right box starts past the 4 dp divider plus one separation, with the same size
			// and top as the left box.
			mRightCheckBox.layout((int)(linePos + ImageUtils.pxFromDp(4) + separation), separation, (int)(linePos + ImageUtils.pxFromDp(4) + separation + ImageUtils.pxFromDp(25)), (int)ImageUtils.pxFromDp(25) + separation);
			// The tap areas split the row at the divider, which belongs to neither side.
			mLeftView.layout(0, 0, (int)linePos, getHeight());
			mRightView.layout((int)(linePos + ImageUtils.pxFromDp(4)), 0, getWidth(), getHeight());
			circle_x = separation + circle_radius;
			circle_y = 0.5f * getHeight();

			// The initials are centered on the circle using their measured size.
			float at_width = mAbbreviatedName.getMeasuredWidth();
			float at_height = mAbbreviatedName.getMeasuredHeight();
			float at_left = circle_x - 0.5f * at_width;
			float at_top = circle_y - 0.5f * at_height;
			mAbbreviatedName.layout((int)at_left, (int)at_top, (int)(at_left + at_width), (int)(at_top + at_height));

			float fn_width = mFullName.getMeasuredWidth();
			float fn_height = mFullName.getMeasuredHeight();
			// The full name sits 4 dp right of the right box and is centered on it vertically. The
			// details start under that box at its left edge.
			float fn_left = mRightCheckBox.getRight() + ImageUtils.pxFromDp(4);
			float fn_top = 0.5f * (mRightCheckBox.getTop() + mRightCheckBox.getBottom()) - 0.5f * fn_height;
			mFullName.layout((int)fn_left, (int)fn_top, (int)(fn_left + fn_width), (int)(fn_top + fn_height));

			float d_width = mDetails.getMeasuredWidth();
			float d_height = mDetails.getMeasuredHeight();
			float d_left = mRightCheckBox.getLeft();
			float d_top = mRightCheckBox.getBottom();
			mDetails.layout((int)d_left, (int)d_top, (int)(d_left + d_width), (int)(d_top + d_height));
		}

		void bind(DeetView.ItemView person) {
			mBitmap = person.mBitmap;

			mId = person.mItem.mId;

			mAbbreviatedName.setText(person.mAbbreviatedName.getText().toString());
			// Initials show only when there is no bitmap to draw in the circle.
			mAbbreviatedName.setVisibility(mBitmap == null ? View.VISIBLE : View.GONE);

			mFullName.setText(person.mItem.mFullName);

			// Phones come first, then emails, each followed by a newline; mDetails shows at most
			// three lines.
			String detailsText = "";
			if (person.mItem.mPhones != null) {
				for (String d : person.mItem.mPhones) {
					detailsText += d;
					detailsText += "\n";
				}
			}
			if (person.mItem.mEmails != null) {
				for (String d : person.mItem.mEmails) {
					detailsText += d;
					detailsText += "\n";
				}
			}
			mDetails.setText(detailsText);

			// Each row is full width and a fixed 100 dp high, which is the height onLayout scales
			// from.
			setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ImageUtils.pxFromDp(100)));
		}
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
