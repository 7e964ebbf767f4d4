/*
 * Gives a tab's text the app's semi-bold typeface without all caps by walking the layout's view
 * tree, taking the first child as the strip that holds one view per tab, in tab order.
 */
package com.syvotia.android.client;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.ui.ZynappStyle;

/**
 * The submenu tab bar. Tabs show their text in the app's own font.
 */
public class CustomTabLayout extends TabLayout {

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the app font on the text of a tab that was already added.
     */
    public void setTextStyle(TabLayout.Tab tab) {
        ViewGroup strip = (ViewGroup) getChildAt(0);
        // A tab not yet added reports a negative position and is ignored, as is a position past
        // the strip's children.
        if (strip == null || tab.getPosition() < 0 || tab.getPosition() >= strip.getChildCount())
            return;
        ViewGroup tabView = (ViewGroup) strip.getChildAt(tab.getPosition());
        // Only direct children of the tab view are checked; a TextView nested deeper keeps its
        // font.
        for (int i = 0; i < tabView.getChildCount(); i++) {
            View child = tabView.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(ZynappStyle.FontSemiBold());
                ((TextView) child).setAllCaps(false);
            }
        }
    }
}
