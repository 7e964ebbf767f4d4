/*
 * Shows a row of PIN dots, one per digit, with a spacer view between each pair; setCount fills the
 * first count dots and empties the rest. init rebuilds the row, so it can be called again with a
 * new length. mIcons is cleared and refilled along with the dots, so it stays in step with
 * mNumberOfDigits.
 */
package com.syvotia.android.client.ui.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvotia.android.client.R;

import java.util.ArrayList;
import java.util.List;

public class PinEllipses extends LinearLayout {

    List<ImageView> mIcons = new ArrayList<>();
    private static final int DEFAULT_LENGTH = 6;

    public PinEllipses(Context context) {
        super(context);
        init(context);
    }

    public PinEllipses(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    public  int mNumberOfDigits = DEFAULT_LENGTH; // number of digits
    private int mMargin = 10;
    /**
     * Side length in pixels of each square dot.
     */
    private int mRadius = (int) getResources().getDimension(R.dimen._15sdp);
    /**
     * These two drawables are shared by every dot and switched as the count changes.
     */
    private final Drawable empty = getResources().getDrawable(R.drawable.pin_ellipse_empty);
    private final Drawable full = getResources().getDrawable(R.drawable.pin_ellipse_full);

    private final float sdp_1  = getResources().getDimension(R.dimen._1sdp);

    public void init(Context context) {init(context, DEFAULT_LENGTH);}
    public void init(Context context, int length) {
        setOrientation(HORIZONTAL);
        removeAllViews();
        mIcons.clear();
        mNumberOfDigits = length;
        // The cast applies to sdp_1 before multiplying, so its fraction is dropped. Example: sdp_1
        // = 1.5 gives a spacer 1*10 = 10 px wide and 1 px tall.
        final LayoutParams margin = new LayoutParams((int)sdp_1 * mMargin, (int)sdp_1);
        final LayoutParams radius = new LayoutParams(mRadius, mRadius);

        addView(createDigit(context), radius);

        for (int i = 0; i < mNumberOfDigits - 1; i++) {
            addView(new View(context), margin);
            addView(createDigit(context), radius);
        }
    }

    public ImageView createDigit(Context context) {
        ImageView ret = new ImageView(context);
        ret.setBackground(empty);
        mIcons.add(ret);
        return ret;
    }

    /**
     * Example: with 6 dots and count 2, dots 0 and 1 are full and dots 2 to 5 are empty. A count
     * of zero or less empties every dot, and a count above the length fills them all.
     */
    public void setCount(int count) {
        for (int i = 0; i < mNumberOfDigits; i++) {
            ImageView icon = mIcons.get(i);
            if (count <= i) {
                icon.setBackground(empty);
            } else {
                icon.setBackground(full);
            }
        }
    }
}
