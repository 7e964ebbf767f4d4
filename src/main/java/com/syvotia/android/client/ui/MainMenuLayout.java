package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The bottom menu. Its items are the children; the item of the current view is shown selected,
 * and an item can carry a badge dot (alpha 0 hides it).
 */
public class MainMenuLayout extends LinearLayout {
    SparseArray<Float> mBadgeAlpha = new SparseArray<>();
    Paint mPaint = new Paint();

    public MainMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFFE5484D);
    }

    /**
     * -1 selects no item.
     */
    public void selectMenuItem(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(child.getId() == id);
            child.setAlpha(child.getId() == id ? 1f : 0.6f);
        }
    }

    public void setBadgeAlpha(int id, float alpha) {
        mBadgeAlpha.put(id, alpha);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float radius = ImageUtils.pxFromDp(4);
        for (int i = 0; i < mBadgeAlpha.size(); i++) {
            View child = findViewById(mBadgeAlpha.keyAt(i));
            float alpha = mBadgeAlpha.valueAt(i);
            if (child == null || child.getVisibility() != VISIBLE || alpha <= 0)
                continue;
            mPaint.setAlpha((int) (255 * Math.min(alpha, 1f)));
            canvas.drawCircle(child.getLeft() + 0.5f * child.getWidth() + ImageUtils.pxFromDp(18),
                    child.getTop() + ImageUtils.pxFromDp(8), radius, mPaint);
        }
    }
}
