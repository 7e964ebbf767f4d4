/*
 * Turns a RecyclerView into a pull-down list: when the list is at its top, dragging down
 * translates the view and draws a growing spinner above the content, and a long enough release
 * calls mOnSwipeDown. onTouchEvent feeds a GestureDetector whose onScroll moves the state from
 * NORMAL to SWIPING, onUp switches to SPRINGING_BACK, and doFrame animates the return. mScrollY is
 * shared by all of them. One Choreographer callback, posted on attach and removed on detach, runs
 * every frame while the view is displaced and about once a second otherwise.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.loaders.SpinnerFrame;

public class SwipeDownView extends RecyclerView implements GestureDetector.OnGestureListener, Choreographer.FrameCallback {
    private GestureDetectorCompat mDetector;
    enum State { NORMAL, SWIPING, SPRINGING_BACK, LOADING };
    State mState = State.NORMAL;

    public interface OnSwipeDownListener {
        public void onSwipe();
    }

    public OnSwipeDownListener mOnSwipeDown;

    final int mSpinnerLength = 128;
    SpinnerFrame mSpinner;
    long mAttachedTime;
    public Choreographer.FrameCallback mFrameCallback;

    /**
     * Raw finger distance while SWIPING; after onUp it holds the actual translation in pixels,
     * which the spring-back animates to zero.
     */
    float mScrollY = 0;
    float mScrollY_velocity = 0;
    float mScroll_force;
    final int mSpinnerViewHeight = (int) ImageUtils.pxFromDp(200);
    final float mMaxSpinnerWidth = ImageUtils.pxFromDp(64);

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A new touch during spring-back snaps the view to rest at once.
        if(mState == State.SPRINGING_BACK) {
            mScrollY = 0;
            setTranslationY(mScrollY);
            mState = State.NORMAL;
        }
        // Release is handled here because the gesture listener has no general up callback.
        if(ev.getAction() == MotionEvent.ACTION_UP)
            onUp(ev);

        // prevent list scrolling while swiping
        if(mState == State.SWIPING) {
            ev.offsetLocation(0, getTranslationY());
        }
        mDetector.onTouchEvent(ev);
        // Outside NORMAL the list never sees the event, so content does not scroll under the drag.
        if(mState == State.NORMAL)
            return super.onTouchEvent(ev);
        else
            return true;
    }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    void onUp(MotionEvent ev) {
        if(mScrollY  == 0) {
            mState = State.NORMAL;
            return;
        }
        if(mState == State.SWIPING) {
            mState = State.SPRINGING_BACK;
            mScrollY_velocity = -1;
            // Uses the raw drag distance, before mScrollY becomes the translation below; a 250 px
            // drag gives 0.002.
            mScroll_force = 0.5f / mScrollY;

            mScrollY = getTranslationY();

            // The listener fires only when the visible translation exceeds mMaxSpinnerWidth; the
            // view springs back either way.
            if(mScrollY > mMaxSpinnerWidth) {
                if(mOnSwipeDown != null)
                    mOnSwipeDown.onSwipe();
            }
        }
    }

    /**
     * Inclusive check against the visible range; requires a LinearLayoutManager or the cast
     * throws.
     */
    public boolean isItemVisible(int position) {
        return position >= ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition() && position <= ((LinearLayoutManager)getLayoutManager()).findLastVisibleItemPosition();
    }

    @Override
    public void onLongPress(MotionEvent e) { }

    /**
     * Damps the drag as d = mSpinnerViewHeight · p · (1.5 − 0.5p) with p = mScrollY / height: half
     * the view height gives 0.625 · mSpinnerViewHeight, a full height exactly mSpinnerViewHeight.
     */
    float scrollAttenuate() {
        float p = mScrollY / getHeight();

        float d = mSpinnerViewHeight * ((1.5f - p) * p + 0.5f * p * p);

        return d;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Pulling is possible only while the list is scrolled to its very top.
        if(computeVerticalScrollOffset() > 0) return false;
        switch (mState) {
            case LOADING:
                break;
            case SWIPING:
                // distanceY is negative when the finger moves down, so this grows the pull.
                mScrollY -= distanceY;
                setTranslationY(mScrollY < 0 ? 0 : scrollAttenuate());
                if(mScrollY < 0) {
                    mScrollY = 0;
                    mState = State.NORMAL;
                    setTranslationY(mScrollY);
                    return false;
                }
                Choreographer.getInstance().postFrameCallback(this);

                return true;
            case NORMAL:
                if(distanceY > 0) return false; // if we are scrolling content, don't intercept
                mState = State.SWIPING;
                return true;
            case SPRINGING_BACK:
                return  false; // don't intercept, just swallow the remaining touch events till we stop bouncing
        }
        return false;
    }

    public SwipeDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetectorCompat(context,this);
        mSpinner = new SpinnerFrame(context, attrs);
        mSpinner.layout(0, 0, mSpinnerLength, mSpinnerLength);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if(mState != State.SWIPING && mState != State.SPRINGING_BACK)
            return;

        float scale;
        float sl;
        if (mState == State.SWIPING)
            scale = scrollAttenuate();
        else
            scale = mScrollY;
        sl = scale / mSpinnerLength;

        canvas.save();
        // Centers the spinner and puts its bottom edge at the activity's top padding; sl scales
        // the 128 px spinner to scale pixels.
        canvas.translate((getWidth() - scale) * 0.5f, PQFActivity.getInstance().mMainViewTopPadding - scale);
        canvas.scale(sl, sl);

        // Beyond mMaxSpinnerWidth the spinner gets the ratio max/scale, e.g. 0.5 at twice the
        // maximum.
        if(scale > mMaxSpinnerWidth)
            mSpinner.setScale(mMaxSpinnerWidth/scale);
        else
            mSpinner.setScale(1);
        mSpinner.draw(canvas);

        canvas.restore();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if(mState == State.SWIPING || mState == State.SPRINGING_BACK) {
            Choreographer.getInstance().postFrameCallback(this);
            invalidate();
        }

        if(mState == State.SPRINGING_BACK) {
            // Damped spring: with mScrollY 100, force 0.005 and velocity −1, velocity becomes
            // −1.5, mScrollY 98.5, then velocity −1.425.
            mScrollY_velocity -= mScrollY * mScroll_force;
            mScrollY += mScrollY_velocity;
            mScrollY_velocity *= 0.95f;
            // Snaps to rest below one pixel; the NORMAL branch then runs in this same frame.
            if(mScrollY < 1)
                mScrollY = 0;
            setTranslationY(mScrollY);
            if(mScrollY == 0) {
                mState = State.NORMAL;
            }
        }

        if(mState == State.NORMAL) {
            // While idle the callback polls about once a second and forwards each tick to
            // mFrameCallback. The other callbacks that swiping posted are dropped first, so one
            // loop remains.
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallbackDelayed(this, 1000); // keep waking up
            if(mFrameCallback != null)
                mFrameCallback.doFrame(frameTimeNanos);
        }
    }

    protected void onAttachedToWindow() {
        mAttachedTime = System.currentTimeMillis();
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

}
