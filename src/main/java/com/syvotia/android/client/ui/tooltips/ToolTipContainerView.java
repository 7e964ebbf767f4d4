/*
 * Shows one hint bubble at a time over the screen: a colored speech bubble with HTML text, a close
 * mark and an optional looping gesture animation, on top of a translucent white veil. Each show
 * method builds a ToolTipView and passes it to showTooltip, which replaces any current bubble. The
 * container's Choreographer loop then fades the bubble in once its WebView text has a height,
 * fades it out after a tap through hideToolTip, and finally hides the container. Layout goes from
 * the container's onLayout into ToolTipView's onMeasure and onLayout, which size the text, build
 * the bubble outline with the nested Path helper, and place the animation and close mark. The
 * animation views run their own frame loops while attached and move white CircleViews only through
 * alpha, translation and scale derived from the wall clock.
 */
package com.syvotia.android.client.ui.tooltips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;

/**
 * Holds at most one bubble in mToolTip. mState and mToolTipStateChangeTime together drive the fade
 * in doFrame, and the frame loop stops by itself once mToolTip is null.
 */
public class ToolTipContainerView extends FrameLayout implements Choreographer.FrameCallback {
    /**
     * Selects the vertical placement in getToolTipTop; TIMELINE and LONG_PRESS have no case there
     * and fall to the centered default.
     */
    enum Type {
        RANGE_BUTTON,
        LONG_PRESS,
        CONTENT_FILTERING,
        TIMELINE,
        FILTER_BAR,
    }

    /**
     * LATENT holds only until the first show; after a fade-out completes the state stays HIDING
     * with mToolTip null, and it is doFrame's null check, not the state, that stops the loop.
     */
    enum State {
        LATENT,
        SHOWING,
        HIDING,
    }

    /**
     * Added first in the constructor, so it is drawn beneath every bubble added later; it is
     * stretched over the container only when a bubble is being laid out.
     */
    View mBackgroundView;

    ToolTipView mToolTip;
    Type        mType;
    State       mState = State.LATENT;

    /**
     * Turns mType into the bubble's top edge in container pixels. For example, a 400 px
     * RANGE_BUTTON bubble in a 2000 px container, with pxFromDp(131) returning 393, gets 2000 -
     * 393 - 400 = 1207, which anchors it above the bottom. The default reads the measured height
     * directly, which matches the argument at the one call site: (2000 - 400) * 0.5 = 800.
     */
    float getToolTipTop(float toolTipHeight) {
        switch (mType) {
            case FILTER_BAR:
                return ImageUtils.pxFromDp(96);
            case RANGE_BUTTON:
            case CONTENT_FILTERING:
                return getHeight() - ImageUtils.pxFromDp(131) - toolTipHeight;
            default:
                return (getHeight() - mToolTip.getMeasuredHeight()) * 0.5f;
        }
    }

    /**
     * A previous bubble is removed at once, without a fade. Alpha 0 keeps the new one invisible
     * until doFrame sees its text measured, the timestamp marks the start of the one-second
     * fade-in, and the posted callback restarts a loop that ended when the last bubble was
     * removed.
     */
    public void showTooltip(Type type, ToolTipView tooltip) {
        if (mToolTip != null) {
            removeView(mToolTip);
            mToolTip = null;
        }
        mType     = type;
        mState    = State.SHOWING;
        setVisibility(View.VISIBLE);
        mToolTip = tooltip;
        tooltip.setAlpha(0);
        addView(mToolTip);
        mToolTipStateChangeTime = System.currentTimeMillis();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * The show helpers share a 24dp padding. A left padding of 0 goes with an animation view,
     * whose 80dp slot provides the space; the two floats are the pointer positions on the top and
     * bottom edges as fractions of the width, and -1 means no pointer. Here both pointers sit
     * mid-width and the bubble is centered vertically.
     */
    public void showTimelineTooltip() {
        int pv = (int)ImageUtils.pxFromDp(24);
        showTooltip(Type.TIMELINE, new ToolTipView(getContext(), 0xff147461, "<b>Pinch and zoom</b> in the timeline to find what you are looking for.", 0, pv, pv, pv, 0.5f, 0.5f, new PinchAndZoomAnimation(getContext())));
    }

    /**
     * Bottom-anchored through CONTENT_FILTERING, with no pointers and padding on all four sides.
     */
    public void showWhoIsThisFilterTooltip(float x, float y) {
        int pv = (int)ImageUtils.pxFromDp(24);
        showTooltip(Type.CONTENT_FILTERING, new ToolTipView(getContext(), 0xff37738e, "We found some photos of people! Click on <b>Who?</b> to let Zynapp know who they are.", pv, pv, pv, pv, -1, -1, null));
    }

    /**
     * Bottom-anchored like the previous hint, with a single pointer on the bottom edge whose tip
     * is at 85% of the bubble's width.
     */
    public void showCategoryFilterTooltip() {
        int pv = (int)ImageUtils.pxFromDp(24);
        showTooltip(Type.CONTENT_FILTERING, new ToolTipView(getContext(), getResources().getColor(R.color.category_message), "<b>Press</b> this button to filter on specific categories.", pv, pv, pv, pv, -1, 0.85f, null));
    }

    /**
     * Placed 96dp below the container's top, with one pointer centered on the top edge.
     */
    public void showFilterBarTooltip() {
        int pv = (int)ImageUtils.pxFromDp(24);
        showTooltip(Type.FILTER_BAR, new ToolTipView(getContext(), 0xfff2b845, "The <b>filter bar</b> shows you the different selections you have made. You can always fold it out for more details.", pv, pv, pv, pv, 0.5f, -1, null));
    }

    /**
     * Same placement as showFilterBarTooltip. The left padding is kept even with an animation, so
     * the text starts 24dp past the 80dp animation slot.
     */
    public void showFilterBarTooltip2() {
        int pv = (int)ImageUtils.pxFromDp(24);
        showTooltip(Type.FILTER_BAR, new ToolTipView(getContext(), getResources().getColor(R.color.feed), "<b>Long press</b> the filter bar to share, create a Topic &amp; more.", pv, pv, pv, pv, 0.5f, -1, new LongPressAnimation(getContext())));
    }

    /**
     * A bottom pointer at mid-width; the animation stacks the short-press and long-press loops in
     * one slot.
     */
    public void showRangeButtonTooltip() {
        int pv = (int)ImageUtils.pxFromDp(24);
        showTooltip(Type.RANGE_BUTTON, new ToolTipView(getContext(), 0xfff2b845, "<b>Shortpress or longpress</b> the select button to explore the content connected to the selected area.", 0, pv, pv, pv, -1, 0.5f, new ShortPressAndLongPressAnimation(getContext())));
    }

    /**
     * Centered vertically, with a top pointer at 15% and a bottom pointer at 85% of the width.
     */
    public void showLongPressTooltip() {
        int pv = (int)ImageUtils.pxFromDp(24);
        showTooltip(Type.LONG_PRESS, new ToolTipView(getContext(), 0xffd53668, "<b>Longpress</b> any of your content and see what happens!", 0, pv, pv, pv, 0.15f, 0.85f, new LongPressAnimation(getContext())));
    }

    /**
     * The raw width and height are passed as measure specs. Their mode bits are zero, and
     * ToolTipView.onMeasure reads only the size, so the bubble measures to exactly w wide and is
     * laid out from x = 0.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mToolTip == null) { return; }
        int w = getWidth();
        int h = getHeight();

        mBackgroundView.layout(0,0, w, h);

        mToolTip.measure(w, h);
        mToolTip.layout(0,(int)getToolTipTop(mToolTip.getMeasuredHeight()),mToolTip.getMeasuredWidth(),(int)getToolTipTop(mToolTip.getMeasuredHeight())+mToolTip.getMeasuredHeight());

    }

    /**
     * Wall-clock milliseconds of the last show or hide request; both fade formulas in doFrame
     * measure elapsed time from it.
     */
    long mToolTipStateChangeTime;
    /**
     * Runs once per display frame while posted. It uses System.currentTimeMillis rather than
     * frameTimeNanos, so fades follow the same clock as the timestamps set in showTooltip and
     * hideToolTip.
     */
    @Override public void doFrame(long frameTimeNanos) {
        if (mToolTip == null) { return; }
        switch (mState) {
            case SHOWING:
                // The WebView text reports zero height until its page is laid out, so the bubble
                // stays at alpha 0 until then instead of appearing at its padding-only size.
                if (mToolTip.mTextView.getMeasuredHeight() != 0) {
                    // Elapsed time since showTooltip, not since the text got a height. At 0.25 s
                    // the alpha is 0.25; if the text first measures at 0.6 s, the bubble appears
                    // at 0.6 and reaches 1 at 1 s.
                    float t = (System.currentTimeMillis() - mToolTipStateChangeTime) / 1000f;
                    if (t > 1) { t = 1; }
                    mToolTip.setAlpha(t);
                }
                break;
            case HIDING:
                // A 500 ms fade-out: 250 ms after hideToolTip the alpha is 1 - 250/500 = 0.5, and
                // from 500 ms on the clamp holds it at 0.
                float t = 1 - (System.currentTimeMillis() - mToolTipStateChangeTime) / 500f;
                if (t < 0) { t = 0; }
                mToolTip.setAlpha(t);
                // The clamp makes t exactly 0, so this branch is reached. GONE stops the
                // intercepting container from taking touches, and returning before the repost ends
                // the frame loop.
                if (t == 0) {
                    removeView(mToolTip);
                    mToolTip = null;
                    setVisibility(View.GONE);
                    return;
                }
        }
        // SHOWING keeps reposting every frame even after the alpha reaches 1, so the loop runs
        // until the tooltip is hidden or the container is detached.
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * The main screen's views are reused by the next main activity, so a hint still up when the
     * container was detached goes on once it is attached again; with none, doFrame ends at once.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * removeFrameCallback drops every pending post of this callback, so no frame runs while
     * detached; onAttachedToWindow starts the loop again.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    /**
     * Requires alpha of exactly 1, which only the clamped fade-in sets. Taps during the fade-in
     * are therefore ignored, and so are taps during the fade-out, which stops a second tap from
     * restarting the hide timer.
     */
    public void hideToolTip() {
        if (mToolTip != null && mToolTip.getAlpha() == 1) {
            mState = State.HIDING;
            mToolTipStateChangeTime = System.currentTimeMillis();
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Setting a click listener makes the container clickable, so it consumes the taps it
     * intercepts rather than letting them reach views behind it.
     */
    public ToolTipContainerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                hideToolTip();
            }
        });
        mBackgroundView = new View(context);
        mBackgroundView.setBackgroundColor(0x4dffffff);
        addView(mBackgroundView);
    }

    /**
     * Intercepting every event sends each gesture to the container's own click handling, so no
     * child, including the close mark, gets touches; any tap on the visible container requests
     * hiding.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * An inner, non-static class, so it is built through a container instance, as the show methods
     * do. The outline is drawn inset by mPadding so the shadow and the pointers fit inside the
     * view's bounds.
     */
    public class ToolTipView extends FrameLayout {
        /**
         * Outer margin around the bubble rectangle. The 14dp-deep pointers and the shadow, which
         * reaches 5dp beyond the outline, are both drawn inside it.
         */
        int         mPadding       = (int)ImageUtils.pxFromDp(24);
        Paint       mPaint         = new Paint();
        RichTextView mTextView;
        final float  roundedRadius = ImageUtils.pxFromDp(10);

        /**
         * Extra space inside the bubble. Left and right add to the measured width, and left also
         * shifts the text right; top and bottom add to the height, which onLayout splits evenly
         * above and below the text.
         */
        int mInternalPadding_left;
        int mInternalPadding_top;
        int mInternalPadding_right;
        int mInternalPadding_bottom;
        int mColor;
        View mAnimationView;
        View mCloseIcon;
        /**
         * Fractions of the view width where each pointer tip lands; a negative value skips that
         * pointer.
         */
        float mTopPointer;
        float mBottomPointer;
        /**
         * 80dp when there is an animation view, else 0; it serves as both the width and the height
         * of the animation slot.
         */
        int   mAnimationWidth;

        /**
         * Children are added in the order text, animation, close mark, which is also the order
         * they are drawn over the bubble.
         */
        ToolTipView(Context context, int color, String richText, int pleft, int ptop, int pright, int pbottom, float topPointer, float bottomPointer, View animationView) {
            super(context);
            mInternalPadding_left   = pleft;
            mInternalPadding_top    = ptop;
            mInternalPadding_right  = pright;
            mInternalPadding_bottom = pbottom;
            mColor = color;

            // Formatted with %06x into the page's CSS as #ffffff; no alpha byte reaches the CSS.
            int fontColor = 0xffffff;
            mTextView = new RichTextView(context, richText, fontColor);
            // The zero width here does not matter, because onMeasure measures the text with an
            // exact width spec.
            mTextView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));

            addView(mTextView);

            setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            mAnimationView = animationView;
            if (animationView != null) {
                addView(mAnimationView);
            }

            mTopPointer    = topPointer;
            mBottomPointer = bottomPointer;
            mAnimationWidth = (int)(mAnimationView == null ? 0 : ImageUtils.pxFromDp(80));

            mCloseIcon = new View(context);
            mCloseIcon.setBackgroundResource(R.drawable.mapviewcloseicon);
            addView(mCloseIcon);
        }

        /**
         * Rebuilt on every onLayout; dispatchDraw strokes and fills it, so it must have been laid
         * out before the first draw.
         */
        Path mPath;
        /**
         * Builds a soft shadow by stroking the outline ten times in black at alpha 3, with widths
         * from 10dp down to 1dp. A stroke spreads half its width on each side, so a pixel 0.5dp
         * outside lies under all ten layers while one 4.5dp outside lies only under the 9dp and
         * 10dp strokes. The shadow therefore darkens toward the edge and ends 5dp out.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xff000000);
            mPaint.setAlpha(3);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(10));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(9));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(8));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(7));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(6));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(5));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(4));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(3));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(2));canvas.drawPath(mPath, mPaint);
            mPaint.setStrokeWidth(ImageUtils.pxFromDp(1));canvas.drawPath(mPath, mPaint);

            // setColor replaces the paint's alpha with the color's own, so the alpha is forced
            // back to 255 afterwards for an opaque fill.
            mPaint.setColor(mColor);
            mPaint.setAlpha(255);
            mPaint.setStyle(Paint.Style.FILL);
            // The fill covers the inner half of every shadow stroke, leaving the shadow visible
            // only outside the bubble.
            canvas.drawPath(mPath, mPaint);

            // Children are drawn after the bubble, so the text, animation and close mark appear on
            // top of it.
            super.dispatchDraw(canvas);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = mTextView.getMeasuredWidth();
            int h = mTextView.getMeasuredHeight();
            // Centers the text vertically. With text 300 px tall, a padding of 72 and top and
            // bottom paddings of 72, the height is 300 + 144 + 144 = 588, so text_top = (588 -
            // 300) / 2 = 144.
            int text_top = (getHeight() - mTextView.getMeasuredHeight()) / 2;
            if (h < getHeight() - mPadding * 2) {
                getHeight();
            }
            // The text starts past the outer margin, the animation slot and the left padding, in
            // that order.
            mTextView.layout(mPadding + mAnimationWidth + mInternalPadding_left, text_top, mPadding + mAnimationWidth + w + mInternalPadding_left, text_top + h);

            // The outline runs clockwise from the top edge near the top-right corner, passing the
            // right side, the bottom edge with its optional pointer, the left side, and the top
            // edge with its optional pointer.
            mPath = new Path();
            RectF rect = new RectF(mPadding, mPadding, getWidth() - mPadding, getHeight() - mPadding);
            // This is the path's first lineTo, which Path turns into a moveTo, so no separate
            // starting move is needed.
            mPath.doCorner(rect, roundedRadius, Path.TOP_RIGHT);
            mPath.doCorner(rect, roundedRadius, Path.BOTTOM_RIGHT);
            // With mPadding at 24dp this is 14dp. Pointers are 2 * pl wide and pl deep, so they
            // stay inside the outer margin.
            float pl = mPadding - ImageUtils.pxFromDp(10);
            if (mBottomPointer >= 0) {
                // Moves leftwards along the bottom edge to pl right of the target. The LEFT
                // pointer then ends 2 * pl further left, with its tip midway. At width 1080 and
                // 0.85, the line stops at 918 + pl and the tip lands at x = 918.
                mPath.lineTo(getWidth() * mBottomPointer + pl, rect.bottom);
                mPath.doPointer(pl * 2, Path.LEFT);
            }
            mPath.doCorner(rect, roundedRadius, Path.BOTTOM_LEFT);
            mPath.doCorner(rect, roundedRadius, Path.TOP_LEFT);
            if (mTopPointer >= 0) {
                // Moves rightwards along the top edge, stopping pl short of the target. The RIGHT
                // pointer's tip lands midway, at getWidth() * mTopPointer.
                mPath.lineTo(getWidth() * mTopPointer - pl, rect.top);
                mPath.doPointer(pl * 2, Path.RIGHT);
            }
            // Closes back to the point where TOP_RIGHT's first lineTo started, completing the
            // straight top edge.
            mPath.close();

            // The square slot sits at the bubble's left edge; its top uses the animation view's
            // current height.
            if (mAnimationView != null) {
                int animation_top = (getHeight() - mAnimationView.getHeight()) / 2;
                mAnimationView.layout(mPadding, animation_top, mPadding + mAnimationWidth, animation_top + mAnimationWidth);
            }

            // A 14dp square set 10dp in from the bubble rectangle's top-right corner. It has no
            // listener of its own, and taps on it reach the container's click handler.
            mCloseIcon.layout(getWidth() - mPadding - (int)ImageUtils.pxFromDp(10) - (int)ImageUtils.pxFromDp(14),
                                     mPadding + (int)ImageUtils.pxFromDp(10),
                                     getWidth() - mPadding - (int)ImageUtils.pxFromDp(10),
                                     mPadding + (int)ImageUtils.pxFromDp(10) + (int)ImageUtils.pxFromDp(14));
        }

        /**
         * Gives the text an exact width equal to the offered width minus every horizontal margin,
         * then adds the margins back. For example, with 1080 offered, mPadding 72, an animation
         * slot of 240, left padding 0 and right padding 72, the text gets 1080 - 144 - 240 - 72 =
         * 624, and the bubble measures 624 + 144 + 240 + 72 = 1080 wide.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int max_width = MeasureSpec.getSize(widthMeasureSpec);
            int w_spec  = MeasureSpec.makeMeasureSpec(max_width - mPadding * 2 - mAnimationWidth - mInternalPadding_right - mInternalPadding_left, MeasureSpec.EXACTLY);
            // The text may grow up to the offered height; the bubble height is the text height
            // plus the outer margin and the top and bottom paddings.
            int h_spec  = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),      MeasureSpec.AT_MOST);
            mTextView.measure(w_spec, h_spec);
            int w       = mTextView.getMeasuredWidth() + mPadding * 2;
            int h       = mTextView.getMeasuredHeight() + mPadding * 2 + mInternalPadding_top + mInternalPadding_bottom;

            setMeasuredDimension(w + mAnimationWidth + mInternalPadding_left + mInternalPadding_right, h);
        }
    }

    /**
     * Runs a frame loop while attached. Because onLayout is empty, children keep the bounds their
     * constructors gave them and are moved only through translation and scale.
     */
    class AnimationView extends ViewGroup implements Choreographer.FrameCallback {
        /**
         * Linear interpolation clamped to the endpoints. interpolate(0, 1, 6, 0, 3) gives f = 0.5
         * and returns 0.5, while any t past 6 returns 0.
         */
        float interpolate(float t1, float v1, float t2, float v2, float t) {
            float f = (t - t1) / (t2 - t1);
            if (f < 0) { f = 0; }
            if (f > 1) { f = 1; }
            return (1-f) * v1 + f * v2;
        }

        AnimationView(Context context) {
            super(context);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            Choreographer.getInstance().removeFrameCallback(this);
        }

        /**
         * The base loop only reposts itself; the subclasses override this and post again at the
         * end of their own frame.
         */
        @Override public void doFrame(long frameTimeNanos) {
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }
    }

    /**
     * Plays a pinch gesture from a keyframe table: two fading circles move apart and back, scaled
     * from a 560-unit space to the view width.
     */
    class PinchAndZoomAnimation extends AnimationView {
        // 9 ints per frame: frame index, then for each of two circles its ARGB color, x, y and area
        int[] mPinchZoomAnimationPoints = new int[] {
                0,-1,197,359,32878,-1,357,199,32878,
                1,-33554433,195,361,32703,-33554433,359,197,32696,
                2,-134217729,189,367,31799,-134217729,365,191,31858,
                3,-285212673,180,376,30560,-285212673,375,182,30543,
                4,-503316481,166,390,28658,-503316481,389,168,28691,
                5,-788529153,150,406,26621,-788529153,407,151,26547,
                6,-1006632961,136,420,24865,-1006632961,421,137,24892,
                7,-1157627905,127,429,23696,-1157627905,431,127,23743,
                8,-1258291201,121,435,23022,-1258291201,437,121,23069,
                9,-1291845633,119,437,22864,-1291845633,439,119,22814,
                10,-1258291201,121,435,22983,-1258291201,437,121,23022,
                11,-1191182337,125,431,23472,-1191182337,432,126,23508,
                12,-1056964609,133,423,24434,-1056964609,424,134,24505,
                13,-872415233,144,412,25964,-872415233,413,145,25768,
                14,-637534209,158,398,27670,-637534209,398,159,27654,
                15,-419430401,172,384,29532,-419430401,383,174,29531,
                16,-234881025,183,373,31068,-234881025,372,185,30934,
                17,-100663297,191,365,32112,-100663297,364,193,32090,
                18,-33554433,195,361,32688,-33554433,359,198,32712,
                19,-1,197,359,32878,-1,357,199,32878,
                20,-1,197,359,32878,-1,357,199,32878,
                21,-1,197,359,32878,-1,357,199,32878,
                22,-1,197,359,32878,-1,357,199,32878,
                23,-1,197,359,32878,-1,357,199,32878,
                24,-1,197,359,32878,-1,357,199,32878,
                25,-1,197,359,32878,-1,357,199,32878,
                26,-1,197,359,32878,-1,357,199,32878,
                27,-1,197,359,32878,-1,357,199,32878,
                28,-1,197,359,32878,-1,357,199,32878,
                29,-1,197,359,32878,-1,357,199,32878,
                30,-1,197,359,32878,-1,357,199,32878,
                31,-1,197,359,32878,-1,357,199,32878,
                32,-1,197,359,32878,-1,357,199,32878,
                33,-1,197,359,32878,-1,357,199,32878,
                34,-1,197,359,32878,-1,357,199,32878,
                35,-1,197,359,32878,-1,357,199,32878,
                36,-1,197,359,32878,-1,357,199,32878,
                37,-1,197,359,32878,-1,357,199,32878,
                38,-1,197,359,32878,-1,357,199,32878,
                39,-1,197,359,32878,-1,357,199,32878,
                40,-33554433,195,361,32703,-33554433,359,197,32696,
                41,-134217729,189,367,31799,-134217729,365,191,31858,
                42,-285212673,180,376,30560,-285212673,375,182,30543,
                43,-503316481,166,390,28658,-503316481,389,168,28691,
                44,-788529153,150,406,26621,-788529153,407,151,26547,
                45,-1006632961,136,420,24865,-1006632961,421,137,24892,
                46,-1157627905,127,429,23696,-1157627905,431,127,23743,
                47,-1258291201,121,435,23022,-1258291201,437,121,23069,
                48,-1291845633,119,437,22864,-1291845633,439,119,22814,
                49,-1258291201,121,435,22983,-1258291201,437,121,23022,
                50,-1191182337,125,431,23472,-1191182337,432,126,23508,
                51,-1056964609,133,423,24434,-1056964609,424,134,24505,
                52,-872415233,144,412,25964,-872415233,413,145,25768,
                53,-637534209,158,398,27670,-637534209,398,159,27654,
                54,-419430401,172,384,29532,-419430401,383,174,29531,
                55,-234881025,183,373,31068,-234881025,372,185,30934,
                56,-100663297,191,365,32112,-100663297,364,193,32090,
                57,-33554433,195,361,32688,-33554433,359,198,32712,
                58,-1,197,359,32878,-1,357,199,32878,
                59,-1,197,359,32878,-1,357,199,32878,
                60,-1,197,359,32878,-1,357,199,32878,
                61,-1,197,359,32878,-1,357,199,32878,
                62,-1,197,359,32878,-1,357,199,32878,
                63,-1,197,359,32878,-1,357,199,32878,
                64,-1,197,359,32878,-1,357,199,32878,
                65,-1,197,359,32878,-1,357,199,32878,
                66,-1,197,359,32878,-1,357,199,32878,
                67,-1,197,359,32878,-1,357,199,32878,
                68,-1,197,359,32878,-1,357,199,32878,
                69,-1,197,359,32878,-1,357,199,32878,
                70,-1,197,359,32878,-1,357,199,32878,
                71,-1,197,359,32878,-1,357,199,32878,
                72,-1,197,359,32878,-1,357,199,32878,
                73,-1,197,359,32878,-1,357,199,32878,
                74,-1,197,359,32878,-1,357,199,32878
        };
        /**
         * Reused every frame to hold one interpolated keyframe, so no array is allocated per
         * frame.
         */
        float[] mFrameData = new float[9];
        /**
         * Blends neighbouring keyframes spaced 42 ms apart. The table has 75 rows, so one cycle
         * lasts 3150 ms. At t = 3150k + 100, frame1 = 2, frame2 = 3 and blend = 16/42 ≈ 0.38;
         * after row 74 the blend wraps back to row 0.
         */
        void getPinchZoomAnimationFrame(long t, float[] result) {
            int frameCount = mPinchZoomAnimationPoints.length / 9;
            // The time is absolute wall-clock time, so the cycle's phase depends on the clock, not
            // on when the bubble appeared.
            int frame1     = (int)(  (t /    42) % frameCount);
            int frame2     = (int)((1+(t /    42)) % frameCount);
            float blend    =        (t % (42)) / 42.f;

            result[0] = (1-blend) * mPinchZoomAnimationPoints[frame1*9+0] + blend * mPinchZoomAnimationPoints[frame2*9+0];
            // The unsigned shift keeps only a color's top 8 bits as a value from 0 to 255, even
            // when the int is negative; the rest of the color is not read.
            result[1] = (1-blend) * (mPinchZoomAnimationPoints[frame1*9+1]>>>24) + blend * (mPinchZoomAnimationPoints[frame2*9+1]>>>24);
            result[2] = (1-blend) * mPinchZoomAnimationPoints[frame1*9+2] + blend * mPinchZoomAnimationPoints[frame2*9+2];
            result[3] = (1-blend) * mPinchZoomAnimationPoints[frame1*9+3] + blend * mPinchZoomAnimationPoints[frame2*9+3];
            result[4] = (1-blend) * mPinchZoomAnimationPoints[frame1*9+4] + blend * mPinchZoomAnimationPoints[frame2*9+4];
            result[5] = (1-blend) * (mPinchZoomAnimationPoints[frame1*9+5]>>>24) + blend * (mPinchZoomAnimationPoints[frame2* 9+5]>>>24);
            result[6] = (1-blend) * mPinchZoomAnimationPoints[frame1*9+6] + blend * mPinchZoomAnimationPoints[frame2*9+6];
            result[7] = (1-blend) * mPinchZoomAnimationPoints[frame1*9+7] + blend * mPinchZoomAnimationPoints[frame2*9+7];
            result[8] = (1-blend) * mPinchZoomAnimationPoints[frame1*9+8] + blend * mPinchZoomAnimationPoints[frame2*9+8];
        }

        Paint mPaint = new Paint();
        CircleView mCircle1;
        CircleView mCircle2;

        PinchAndZoomAnimation(Context context) {
            super(context);
            mCircle1 = new CircleView(context);
            mCircle2 = new CircleView(context);
            addView(mCircle1);
            addView(mCircle2);

            // Bounds of -32 to 31 give a 63 px box centered near the origin, so translating it to
            // (x, y) puts the circle's center there, and scaling about the default center pivot
            // keeps it in place.
            mCircle1.layout(-32,-32,31,31);
            mCircle2.layout(-32,-32,31,31);
        }

        /**
         * Places both circles from the interpolated frame: the shared alpha comes from the first
         * circle's color byte, and positions and radii are multiplied by scale.
         */
        @Override public void doFrame(long frameTimeNanos) {
            long t = System.currentTimeMillis();
            getPinchZoomAnimationFrame(t, mFrameData);

            mPaint.setColor(0xff000000);
            mPaint.setColor(0xffffffff);
            mPaint.setAlpha((int)mFrameData[1]);

            // Table coordinates assume a 560-unit wide view; at a width of 240 px, scale is about
            // 0.43.
            float scale = getWidth() / 560.f;

            float x1 = mFrameData[2] * scale;
            float y1 = mFrameData[3] * scale;
            // The table stores area, so the radius is sqrt(area / π). An area of 31416 gives a
            // radius of 100 units before scaling.
            float radius1 = (float)Math.sqrt(mFrameData[4] / Math.PI) * scale;

            float x2 = mFrameData[6] * scale;
            float y2 = mFrameData[7] * scale;
            float radius2 = (float)Math.sqrt(mFrameData[8] / Math.PI) * scale;

            float alpha = mFrameData[1] / 255.f;

            mCircle1.setAlpha(alpha);
            mCircle1.setTranslationX(x1);
            mCircle1.setTranslationY(y1);
            // The unscaled circle's radius is about 32 px, so dividing by 32 makes the drawn
            // radius match radius1.
            mCircle1.setScaleX(radius1 / 32);
            mCircle1.setScaleY(radius1 / 32);

            mCircle2.setAlpha(alpha);
            mCircle2.setTranslationX(x2);
            mCircle2.setTranslationY(y2);
            mCircle2.setScaleX(radius2 / 32);
            mCircle2.setScaleY(radius2 / 32);

            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Flashes one circle that fades out at the start of each cycle, standing for a quick tap.
     */
    class ShortPressAnimation extends AnimationView implements Choreographer.FrameCallback {
        CircleView mCircleView;

        ShortPressAnimation(Context context) {
            super(context);
            mCircleView = new CircleView(context);
            mCircleView.layout(-32,-32,31,31);
            addView(mCircleView);
        }

        @Override public void doFrame(long frameTimeNanos) {
            final long timePerFrame = 42;

            long now = System.currentTimeMillis();

            long bigFrame = now / timePerFrame;
            long rest     = now %  timePerFrame;
            // Frame-unit time within a 24-frame cycle of 42 ms, about 1008 ms, kept fractional so
            // the fade stays smooth.
            float t = bigFrame % 24 + rest / (float)timePerFrame;

            // The width is used for both axes, so the circle is centered in a square slot.
            mCircleView.setTranslationX(getWidth() * 0.5f);
            mCircleView.setTranslationY(getWidth() * 0.5f);
            // Scales the 63 px circle to a diameter of about 40% of the view width.
            mCircleView.setScaleX(getWidth() * 0.4f / 64.f);
            mCircleView.setScaleY(getWidth() * 0.4f / 64.f);

            // Fades from 1 to 0 over the first 6 frames, about 252 ms; at t = 3 the alpha is 0.5,
            // and the circle stays hidden for the rest of the cycle.
            if (t < 6) {
                mCircleView.setAlpha(interpolate(0,1,6,0,t));
            } else {
                mCircleView.setAlpha(0);
            }

            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Shows a held press: a half-transparent disc, with a solid disc growing inside it until it
     * fills the disc and fades.
     */
    class LongPressAnimation extends AnimationView {
        CircleView mCircle1;
        CircleView mCircle2;

        LongPressAnimation(Context context) {
            super(context);
            mCircle1 = new CircleView(context);
            addView(mCircle1);
            mCircle1.layout(-32,-32,31,31);

            mCircle2 = new CircleView(context);
            addView(mCircle2);
            mCircle2.layout(-32,-32,31,31);
        }

        @Override public void doFrame(long frameTimeNanos) {
            final long timePerFrame = 42;

            long now = System.currentTimeMillis();

            long bigFrame = now / timePerFrame;
            long rest     = now %  timePerFrame;
            // A 42-frame cycle of 42 ms, about 1764 ms.
            float t = bigFrame % 42 + rest / (float)timePerFrame;

            // mCircle1 gets a fixed diameter of about half the width; the scale set here on
            // mCircle2 is overwritten later in the same frame.
            mCircle1.setScaleX(getWidth() * 0.5f / 64.f);
            mCircle1.setScaleY(getWidth() * 0.5f / 64.f);

            mCircle2.setScaleX(getWidth() * 0.5f / 64.f);
            mCircle2.setScaleY(getWidth() * 0.5f / 64.f);

            float alpha1, alpha2, radius1;
            // The half-transparent outer disc shows for the first 30 frames and is hidden once the
            // inner disc starts fading.
            if (t < 30) {
                alpha1 = 0.5f;
            } else {
                alpha1 = 0;
            }
            mCircle1.setAlpha(alpha1);
            alpha2 = 1;
            // The inner disc grows from nothing to the outer disc's size over 30 frames; at t = 15
            // its scale is half the final value.
            radius1 = interpolate(0,0,30,getWidth() * 0.5f / 64.f,t);
            if (t > 30) {
                // Fades from 1 at frame 31 to 0 at frame 36. Between 30 and 31 the clamp keeps it
                // at 1, and after 36 it stays hidden until the cycle restarts.
                alpha2  = interpolate(31, 1,36, 0,t);
            }

            mCircle2.setAlpha(alpha2);
            mCircle2.setScaleX(radius1);
            mCircle2.setScaleY(radius1);

            Choreographer.getInstance().postFrameCallback(this);
        }

        /**
         * Centers both circles; this is recomputed only on layout, and it uses the width for both
         * axes.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mCircle1.setTranslationX(getWidth() * 0.5f);
            mCircle1.setTranslationY(getWidth() * 0.5f);

            mCircle2.setTranslationX(getWidth() * 0.5f);
            mCircle2.setTranslationY(getWidth() * 0.5f);
        }
    }

    /**
     * Stacks the short-press and long-press loops in one slot: the short one is shifted up and
     * shrunk, and the long one is shifted down.
     */
    class ShortPressAndLongPressAnimation extends FrameLayout {
        View mShortPressAnimation;
        View mLongPressAnimation;

        ShortPressAndLongPressAnimation(Context context) {
            super(context);
            mShortPressAnimation = new ShortPressAnimation(context);
            mLongPressAnimation  = new LongPressAnimation(context);
            addView(mShortPressAnimation);
            addView(mLongPressAnimation);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mShortPressAnimation.layout(0,0, getWidth(), getHeight());
            // A quarter of the height; in the 80dp slot that is 20dp up, with the long-press loop
            // 20dp down.
            mShortPressAnimation.setTranslationY(getHeight() * -0.25f);
            mShortPressAnimation.setScaleX(0.8f);
            mShortPressAnimation.setScaleY(0.8f);
            mLongPressAnimation.setTranslationY(getHeight() * 0.25f);
            mLongPressAnimation.layout(0,0, getWidth(), getHeight());
        }
    }

    /**
     * A white anti-aliased disc filling its box; the animations change only its alpha, translation
     * and scale.
     */
    class CircleView extends View {
        Paint mPaint = new Paint();
        CircleView(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            mPaint.setAntiAlias(true);
            mPaint.setColor(0xffffffff);
            // The radius is half the width, 31.5 px for the 63 px boxes used by the animations.
            canvas.drawCircle(this.getWidth() * 0.5f, this.getHeight() * 0.5f, this.getWidth() * 0.5f, mPaint);
        }
    }

    /**
     * Adds centerX(t) and centerY(t), which interpolate between opposite edges.
     */
    class RectF extends android.graphics.RectF {
        RectF(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }
        /**
         * 0 gives top, 1 gives bottom and 0.5 the middle; for top 10 and bottom 30, centerY(0.75)
         * = 25.
         */
        float centerY(float t) {
            return (1-t) * top + t * bottom;
        }
        float centerX(float t) {
            return (1-t) * left + t * right;
        }
    }

    /**
     * Records the current point in mX and mY, because corner and doPointer build their curves
     * relative to it.
     */
    class Path extends android.graphics.Path {
        boolean mInitialized;

        /**
         * Corner and direction constants share values and double as the rotation in degrees passed
         * to corner; which meaning applies depends only on whether doCorner or doPointer receives
         * the value.
         */
        final static int LEFT = 180;
        final static int TOP_LEFT = 180;
        final static int BOTTOM_LEFT = 90;
        final static int DOWN = 90;
        final static int RIGHT = 0;
        final static int BOTTOM_RIGHT = 0;
        final static int UP = 270;
        final static int TOP_RIGHT = 270;

        float mX, mY;

        @Override public void moveTo(float x, float y) {
            mX = x;
            mY = y;
            super.moveTo(x,y);
        }

        /**
         * On an empty outline the first lineTo becomes a moveTo, so the outline can begin directly
         * from doCorner.
         */
        @Override public void lineTo(float x, float y) {
            if (!mInitialized) {
                moveTo(x, y);
                mInitialized = true;
                return;
            }
            mX = x;
            mY = y;
            super.lineTo(x,y);
        }

        @Override public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            mX = x3;
            mY = y3;
            super.cubicTo(x1,y1,x2,y2,x3,y3);
        }

        class Point {
            float x,y;
            Point(float x, float y) {
                this.x = x;
                this.y = y;
            }
            /**
             * Rotates by a in radians about (cx, cy). With y pointing down on screen, a positive
             * angle turns clockwise.
             */
            void rotate(float a, float cx, float cy) {
                float sin = (float)Math.sin(a);
                float cos = (float)Math.cos(a);
                x -= cx;
                y -= cy;
                float x0 = x * cos - y * sin;
                float y0 = x * sin + y * cos;
                this.x = x0 + cx;
                this.y = y0 + cy;
            }
        }
        /**
         * Draws a quarter-turn clockwise around (cx, cy), starting from the current point. At 0°
         * the arc runs from (cx + r, cy) to (cx, cy + r), and the three points are rotated by deg.
         * For example, at 270° the end point (0, r) becomes (r, 0), which takes TOP_RIGHT from the
         * top edge to (right, top + r).
         */
        public void corner(float cx, float cy, float deg) {
            // Converts degrees to radians for Point.rotate.
            deg = (float)(deg * 2 * Math.PI / 360.f);
            final float kCornerConstant = 0.5522848f;

            // The radius is the distance from the current point to the center, so the caller's
            // lineTo must end exactly one radius away, as doCorner's do.
            float radius = (float)Math.sqrt((mX - cx) * (mX - cx) + (mY - cy) * (mY - cy));
            // Control points use 0.5522848, the usual factor for approximating a quarter circle
            // with a cubic Bézier curve, with the outer coordinate at 0.99 r instead of r.
            Point p1 = new Point(cx + 0.99f * radius, cy +              kCornerConstant * radius);
            Point p2 = new Point(cx +              kCornerConstant * radius, cy + 0.99f * radius);
            Point p3 = new Point(cx,                                         cy +              radius);

            p1.rotate(deg, cx, cy);
            p2.rotate(deg, cx, cy);
            p3.rotate(deg, cx, cy);

            this.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
        }

        /**
         * Draws a straight line to where the corner's arc starts, then the arc. The four cases are
         * laid out for the clockwise order used in ToolTipView.onLayout.
         */
        public void doCorner(RectF rect, float radius, int corner) {
            switch (corner) {
                case BOTTOM_RIGHT:
                    lineTo(rect.right, rect.bottom - radius);
                    corner(rect.right - radius, rect.bottom - radius, 0);
                    break;
                case BOTTOM_LEFT:
                    lineTo(rect.left + radius, rect.bottom);
                    corner(rect.left + radius, rect.bottom - radius, 90);
                    break;
                case TOP_LEFT:
                    lineTo(rect.left, rect.top + radius);
                    corner(rect.left + radius, rect.top + radius, 180);
                    break;
                case TOP_RIGHT:
                    lineTo(rect.right - radius, rect.top);
                    corner(rect.right - radius, rect.top + radius, 270);
                    break;
            }
        }

        public void doPointer(float radius, int direction) {
            switch (direction) {
                case LEFT:
                {
                    // Draws a rounded bump below the bottom edge while moving left. The first
                    // curve reaches the tip at (mX - radius/2, mY + radius/2), and the second
                    // returns to the edge at mX - radius.
                    RectF rect = new RectF(mX - radius, mY, mX, mY + radius * 0.5f);
                    cubicTo(rect.centerX(0.75f), rect.centerY(0),    rect.centerX(0.75f), rect.centerY(1),    rect.centerX(0.5f), rect.centerY(1));
                    cubicTo(rect.centerX(0.25f), rect.centerY(1),    rect.centerX(0.25f), rect.centerY(0),    rect.left,          rect.top);
                }
                break;
                case DOWN:
                {
                    // DOWN and UP draw a straight segment of length radius instead of a bump.
                    lineTo(mX, mY + radius);
                }
                break;
                case RIGHT:
                {
                    // Mirrors LEFT above the top edge while moving right: the tip is at (mX +
                    // radius/2, mY - radius/2), and the curve returns to the edge at mX + radius.
                    RectF rect = new RectF(mX, mY - radius * 0.5f, mX + radius, mY);
                    cubicTo(rect.centerX(0.25f), rect.centerY(1),    rect.centerX(0.25f), rect.centerY(0),    rect.centerX(0.5f), rect.centerY(0));
                    cubicTo(rect.centerX(0.75f), rect.centerY(0),    rect.centerX(0.75f), rect.centerY(1),    rect.right,         rect.bottom);
                }
                break;
                case UP:
                {
                    lineTo(mX, mY - radius);
                }
                break;
            }
        }
    }

    /**
     * Renders the bubble text as an HTML page in a WebView, so tags such as <b> display as
     * formatting.
     */
    class RichTextView extends WebView {
        RichTextView(Context context, String text, int color) {
            super(context);

            // The font URLs are relative and resolve against the base URL given to
            // loadDataWithBaseURL.
            String html = "<html><head><style>@font-face {font-family: 'MyFont';src: url('proximanova_regular.ttf'),url('proximanova_bold.ttf');}";
            // %06x writes the color as six hex digits, and %% produces a literal percent sign for
            // line-height.
            html += String.format("body {color: #%06x; font-family: 'MyFont';line-height:125%%; margin:0px; padding: 0px;}", color);
            html += "</style></head>";
            String closing = "</html>";

            // The text is inserted as raw HTML, so tags like <b> render and a literal & has to be
            // written as &amp;.
            String page = html + text + closing;

            // The android_res base URL lets the relative font names load from the app's font
            // resources.
            this.loadDataWithBaseURL("file:///android_res/font/", page, "text/html", "UTF-8", null);
            // Fixes the text zoom at 100%, so the user's text-size setting does not change the
            // measured height that the bubble size and fade-in depend on.
            this.getSettings().setTextZoom(100);
            // A transparent background lets the bubble's fill show behind the text.
            this.setBackgroundColor(0x00000000);
        }
    }
}
