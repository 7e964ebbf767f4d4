package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A small marker in the drawer and the settings that shows while something needs the user's
 * attention. Its look comes from the layout; its visibility says whether it is raised.
 */
public class Badge extends FrameLayout {

    public Badge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
