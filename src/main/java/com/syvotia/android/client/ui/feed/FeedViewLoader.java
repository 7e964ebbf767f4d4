/*
 * Draws an animated loading strip: six placeholder views cycling through three loading drawables,
 * stacked top to bottom at full width. While attached, each frame moves every view up one dp. A
 * view that leaves the top is moved down by the strip's total height, so the strip loops. It also
 * consumes every touch.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;

/*
    Standard loading screen for the feed.
 */
public class FeedViewLoader extends ViewGroup implements Choreographer.FrameCallback {
    /**
     * Field initializers run before this body, so mViews and resIds are ready even though they are
     * declared below. With i % 3, views 0 to 5 get drawables 0, 1, 2, 0, 1, 2.
     */
    public FeedViewLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        for (int i = 0; i < mViews.length; i++) {
            mViews[i] = new View(context);
            mViews[i].setBackgroundResource(resIds[i%resIds.length]);
            addView(mViews[i]);
        }
    }

    private View mViews[] = new View[6];
    private float mAnimHeight;

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int compoundHeight = 0;

        for (View view : mViews) {
            // measure(0, 0) is UNSPECIFIED, so the measured size comes from the background
            // drawable's intrinsic size.
            view.measure(0, 0);

            // Keeps the drawable's aspect ratio at full width: measured 200 wide and 100 high in a
            // 400-wide loader gives 100 * 400 / 200 = 200.
            int height = (int) ((float) (view.getMeasuredHeight() * getWidth()) / (float) view.getMeasuredWidth());

            view.layout(0, 0, getWidth(), height);
            view.setTranslationY(compoundHeight);

            compoundHeight += height;
        }

        // The total stacked height becomes the wrap distance doFrame uses.
        mAnimHeight = compoundHeight;
    }

    @Override
    public void doFrame(long l) {
        // Reposting every frame keeps the animation going until onDetachedFromWindow removes the
        // callback.
        Choreographer.getInstance().postFrameCallback(this);

        for (View view : mViews) {
            view.setTranslationY(view.getTranslationY() - ImageUtils.pxFromDp(1));

            // A view whose bottom edge has passed above 0 goes back below the others.
            if (view.getTranslationY() + view.getHeight() < 0) {
                view.setTranslationY(view.getTranslationY() + mAnimHeight);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Choreographer.getInstance().postFrameCallback(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Choreographer.getInstance().removeFrameCallback(this);
    }

    private int resIds[] = new int[] {
        R.drawable.loading_list_comm,
        R.drawable.loading_list_photos,
        R.drawable.loading_list_eventdoc
    };

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return true;
    }
}
