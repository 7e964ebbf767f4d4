package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The merge-contacts overlay of the main screen. Its rows and buttons are filled in by the People
 * view; while shown it takes the touches meant for the screen below.
 */
public class MergeContactsView extends FrameLayout {

    public MergeContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
