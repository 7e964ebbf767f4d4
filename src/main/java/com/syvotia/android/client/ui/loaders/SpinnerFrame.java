/*
 * Hosts one Spinner built with the same attributes, stretches it over the whole container on each
 * layout, and lets callers resize it on screen through view scaling.
 */
package com.syvotia.android.client.ui.loaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpinnerFrame extends FrameLayout {
    Spinner mSpinner;

    public SpinnerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(mSpinner = new Spinner(context, attrs));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mSpinner.layout(0, 0, getWidth(), getHeight());
    }

    public void setScale(float scale) {
        mSpinner.setScaleX(scale);
        mSpinner.setScaleY(scale);
    }
}
