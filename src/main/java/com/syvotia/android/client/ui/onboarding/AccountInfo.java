/*
 * Builds a composite view that shows a description next to a large icon, both read from XML
 * attributes. The constructor reads the two attributes through the theme and hands them to init,
 * which inflates the layout, adds it as a child and fills the text and image views.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.account.RichTextView;

/**
 * The pieced together screen that will show an account description + icon.
 */
public class AccountInfo extends FrameLayout {

    View mRootView;
    TextView mRichTextView;
    ImageView mBigIcon;

    /**
     * Inflates without a parent root, then adds the result as a child of this FrameLayout, so the
     * description and icon views are reached through mRootView.
     */
    void init(String description, int big_icon) {
        mRootView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.accountinfo, null);
        addView(mRootView);

        mRichTextView = (RichTextView)mRootView.findViewById(R.id.description);
        mRichTextView.setBackgroundColor(0xffffff);

        mRichTextView.setText(description);

        mBigIcon = (ImageView) mRootView.findViewById(R.id.icon);
        mBigIcon.setImageResource(big_icon);
    }


    public AccountInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 1 of the AccountIntro styleable array supplies the description and index 0 the
        // icon resource ID; these positions follow the attribute order declared in that styleable.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AccountIntro, 0,0);
        String description= typedArray.getString(1);
        int big_icon= typedArray.getResourceId(0, R.drawable.onboarding_account_big_vault_icon); // default is vault


        init(description, big_icon);


    }
}
