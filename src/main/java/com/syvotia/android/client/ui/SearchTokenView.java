/*
 * Builds and lays out one search token chip by hand: an icon square, a text label and, in edit
 * mode, a delete button square, all sized from the label's measured height. setSearchToken picks
 * the icon, background drawable, label text, color and typeface from the token's "name",
 * "category" and "displayValue" fields, records edit mode, and then runs doLayout at once.
 * onMeasure, calcMeasuredWidth and calcMeasuredHeight must agree with the positions doLayout
 * assigns, so a change to padding or part order in one needs the same change in the others.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;

import org.json.JSONObject;

/*
Icon and text view of a search token, e.g. in the list of suggestions popped up under a text field
NOT used in the tokenized text field
 */
public class SearchTokenView extends ViewGroup {
    View mIconView;
    View mDeleteTagButton;

    TextView mTextView;
    /**
     * Gap used around and between the parts; it is converted from 3dp once, when the view is
     * constructed.
     */
    int mPaddingInPixels = (int)ImageUtils.pxFromDp(3F);
    /**
     * Decides whether the delete button is shown, placed by doLayout and counted in
     * calcMeasuredWidth; only setSearchToken sets it.
     */
    boolean mEditMode;
    /**
     * The context comes from ZynappActivity.getInstance(), so an activity must have been
     * attached first.
     */
    public static SearchTokenView create(JSONObject tag, boolean isFeed, boolean editMode) {
        SearchTokenView stv = new SearchTokenView(ZynappActivity.getInstance());
        stv.setTag(tag);
        stv.setSearchToken(tag, isFeed, editMode);

        return stv;
    }

    public SearchTokenView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mTextView = new TextView(getContext());
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The three children are added once here and never removed; setSearchToken only changes
        // their content, backgrounds and visibility.
        addView(mTextView);

        mIconView = new ImageView(getContext());
        addView(mIconView);

        mDeleteTagButton = new View(getContext());
        addView(mDeleteTagButton);
        mDeleteTagButton.setBackgroundResource(R.drawable.tag_delete_tag_button);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        doLayout();
    }
    void doLayout() {
        // A zero spec is UNSPECIFIED, so the text is measured at its natural size, replacing the
        // size onMeasure gave it, and every square and position below follows that unconstrained
        // label.
        mTextView.measure(0, 0);
        // The icon is a square whose side equals the text height, inset by the padding from the
        // top and left edges.
        mIconView.layout(mPaddingInPixels, mPaddingInPixels, mTextView.getMeasuredHeight() + mPaddingInPixels, mTextView.getMeasuredHeight() + mPaddingInPixels);
        int tv_left = mIconView.getRight() + mPaddingInPixels;
        int tv_top = mPaddingInPixels;
        mTextView.layout(tv_left, tv_top, mTextView.getMeasuredWidth() + tv_left, mTextView.getMeasuredHeight() + tv_top);
        if (mEditMode) {
            int l =  mTextView.getRight() + mPaddingInPixels;
            int t = mPaddingInPixels;
            // The delete button is a second text-height square placed after the text; outside edit
            // mode it keeps its old bounds but is GONE, so it is not drawn.
            mDeleteTagButton.layout(l, t, mTextView.getMeasuredHeight() + l, mTextView.getMeasuredHeight() + t);
        }
    }

    int calcMeasuredHeight() {
        return mTextView.getMeasuredHeight() + mPaddingInPixels * 2;
    }

    int calcMeasuredWidth() {
        // The icon square plus padding and, in edit mode, the delete square; e.g. padding 6, text
        // 100x40 gives height 52 and width 6+52+100 = 158, or 158+46 = 204 in edit mode, leaving 6
        // after the last part doLayout places.
        return mPaddingInPixels + calcMeasuredHeight() + mTextView.getMeasuredWidth() + (mEditMode ? calcMeasuredHeight() - mPaddingInPixels : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mTextView.measure(widthMeasureSpec, heightMeasureSpec);

        // The text alone may take all the offered size, so the total is held to the spec.
        setMeasuredDimension(resolveSize(calcMeasuredWidth(), widthMeasureSpec), resolveSize(calcMeasuredHeight(), heightMeasureSpec));
    }

    public void setSearchToken(JSONObject searchToken, boolean isFeed, boolean editMode) {
        mEditMode = editMode;
        mDeleteTagButton.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        boolean whoIsThis = false;
        // The token's "name" field picks the icon set, with "name", "artist" and "playlist"
        // sharing the music icon; for person, event and the default case, category 2 together with
        // isFeed picks the auto icon variant.
        switch (DarcyUtils.optString(searchToken,"name")) {
            case "name":
            case "artist":
            case "playlist": {
                mIconView.setBackgroundResource(R.drawable.search_music_icon);
                setBackgroundResource(R.drawable.search_token_white);
                break;
            }
            case "person": {
                int category = searchToken.optInt("category");
                if (category  == 2 && isFeed) {
                    mIconView.setBackgroundResource(R.drawable.tag_icon_contact_auto);
                } else {
                    mIconView.setBackgroundResource(R.drawable.tag_icon_person);
                }
                setBackgroundResource(R.drawable.search_token_white);
                break;
            }
            case "event": {
                int category = searchToken.optInt("category") ;
                if (category  == 2 && isFeed) {
                    mIconView.setBackgroundResource(R.drawable.tag_icon_event_auto);
                } else {
                    mIconView.setBackgroundResource(R.drawable.tag_icon_event);
                }
                setBackgroundResource(R.drawable.search_token_white);
                break;
            }
            case "tag":
                // unless we are editing, the placeholder tag is shown as a "Who is this?" link
                if (!editMode &&
                        DarcyUtils.optString(searchToken,"displayValue").equals("zynapp:who-is-this?") &&
                        searchToken.optInt("category") != 3) {
                    mIconView.setBackgroundResource(R.drawable.tag_whoisthis_tag_icon);
                    whoIsThis = true;
                    setBackgroundResource(R.drawable.search_token_blue);
                    break;
                }
                // otherwise shown like any other tag
            default: {
                int category = searchToken.optInt("category");
                if ( category == 2 &&  isFeed) {
                    mIconView.setBackgroundResource(R.drawable.tag_icon_auto);
                } else {
                    mIconView.setBackgroundResource(R.drawable.tag_icon);
                }
                setBackgroundResource(R.drawable.search_token_white);
                break;
            }
        }
        // The placeholder case replaces the raw display value with fixed text in white on the blue
        // background; every other token shows its displayValue in the app blue.
        mTextView.setText(whoIsThis ? "Who is this?" : DarcyUtils.optString(searchToken,"displayValue"));
        mTextView.setTextColor(whoIsThis ? Color.WHITE : ZynappStyle.Colors("zynappBlue"));
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTypeface(DarcyUtils.optString(searchToken,"name").equals("tagmalte") ? ZynappStyle.FontBold() : ZynappStyle.FontRegular());

        // Storing the token as the view's tag lets holders of the view read the JSONObject back;
        // doLayout then repositions the children for the new text and edit mode straight away.
        setTag(searchToken);
        doLayout();
    }
}
