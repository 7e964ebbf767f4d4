package com.syvotia.android.client.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same wrapping layout as FlowLayout, under the name the ztag screens use.
 */
public class FlowLayoutSimple extends FlowLayout {

    public FlowLayoutSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
