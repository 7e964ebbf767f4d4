/*
 * A text label that slides along its parent so it sits just left of the point at mFraction of the
 * parent's width, or stays at the left edge when that point is less than its own width from the
 * left. onLayout and setFraction compute the same offset, but only onLayout reads the parent
 * width, so a fraction set before the first layout uses a width of 0 until layout runs. Example: a
 * parent of 400, a fraction of 0.5 and a label width of 80 give a translation of 120.
 */
package com.syvotia.android.client.premium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.syvotia.android.client.ui.account.RichTextView;

public class StorageSliderText extends RichTextView {

    float mParentWidth, mFraction;

    public StorageSliderText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mParentWidth = ((ViewGroup) getParent()).getWidth();
        float x = mParentWidth * mFraction;
        if (x < getWidth()) {
            x = 0;
        }
        else {
            x -= getWidth();
        }
        setTranslationX(x);
    }

    public void setFraction(float fraction) {
        mFraction = fraction;

        float x = mParentWidth * mFraction;
        if (x < getWidth()) {
            x = 0;
        }
        else {
            x -= getWidth();
        }
        setTranslationX(x);
    }
    
}
