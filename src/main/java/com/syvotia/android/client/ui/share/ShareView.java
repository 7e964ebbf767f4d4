/*
 * Animates the share sheet and handles touches on it. A Choreographer frame callback, active while
 * the view is attached, moves mAnimateT toward 1 (sheet shown) or 0 (hidden) as a damped spring
 * chosen by mState, fading in the blurred background and sliding the chooser. Reaching 0 while
 * popping down finishes the activity. Drags move the chooser directly and recompute mAnimateT from
 * its position, and lifting the finger settles toward whichever side is nearer. Taps are
 * hit-tested in screen coordinates against the close, open and share buttons; open and share call
 * ShareActivity.doAction only when fully opaque.
 */
package com.syvotia.android.client.ui.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;

/**
 * A share view.
 */
public class ShareView extends FrameLayout implements Choreographer.FrameCallback, GestureDetector.OnGestureListener {
    ShareActivity mShareActivity;

    View mBlurred;
    View mChooser;
    View mChooserClose;
    View mOpenButton;
    View mShareButton;
    TextView mDescription;

    /**
     * mAnimateT is 0 when the chooser is off-screen and 1 when it is raised by 0.6 of the view
     * height; mAnimateV is its change per frame.
     */
    State mState = State.DOWN;
    float mAnimateT = 0;
    float mAnimateV = 0;

    enum State {
        DOWN,
        POPPING_UP,
        POPPING_DOWN,
        UP,
        SCROLLING,
        FINISHING,
    }

    private GestureDetectorCompat mDetector;

    public ShareView(Context context, AttributeSet attr) {
        super(context, attr);

        mDetector = new GestureDetectorCompat(context, this);
    }
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBlurred = findViewById(R.id.blurred);
        mBlurred.setAlpha(0.0f);
        mChooser = findViewById(R.id.chooser);
        mChooserClose = findViewById(R.id.chooser_close);
        mOpenButton = findViewById(R.id.chooser_open);
        mShareButton = findViewById(R.id.chooser_share);
        mDescription = findViewById(R.id.description);
    }

    public void doFrame(long frameTimeNanos) {
        // The callback re-posts itself first, so it runs every frame until onDetachedFromWindow
        // removes it.
        Choreographer.getInstance().postFrameCallback(this);

        switch (mState) {
            case POPPING_UP:
                // Velocity gains one tenth of the distance to the target and then loses 40% each
                // frame. From T=0 popping up: V=0.1, T=0.1, V=0.06; the next frame gives V=0.15,
                // T=0.25, V=0.09. Other states apply no pull, and any leftover velocity decays.
                mAnimateV -= (mAnimateT - 1.0f) * 0.1f;
                break;
            case POPPING_DOWN:
                mAnimateV -= (mAnimateT - 0.0f) * 0.1f;
                break;
        }
        mAnimateT += mAnimateV;
        mAnimateV *= 0.6f;

        // Alpha is capped at 1 because the spring can overshoot past 1.
        float alpha = mAnimateT > 1.0f ? 1.0f : mAnimateT;
        mBlurred.setAlpha(alpha);
        // At T=0 the chooser sits one full height down, fully hidden; at T=1 it sits at 0.4 of the
        // height. With a height of 2000 and T=0.5 the offset is 1400.
        mChooser.setTranslationY(getHeight() - mAnimateT * 0.6f * getHeight());

        // Switching to FINISHING after the call makes finish run once, since only POPPING_DOWN
        // reaches this branch.
        if (mState == State.POPPING_DOWN && mAnimateT <= 0.0f) {
            mShareActivity.finish();
            mState = State.FINISHING;
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Choreographer.getInstance().postFrameCallback(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Lifting or cancelling a touch clears button highlights. A drag then settles: more than
        // half shown springs up, otherwise the sheet slides down and the activity finishes.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            mChooserClose.setBackgroundColor(0xffd8d8d8);
            mOpenButton.setBackgroundColor(0xffffffff);
            mShareButton.setBackgroundColor(0xffffffff);
            if (mState == State.SCROLLING)
                mState = mAnimateT > 0.5f ? State.POPPING_UP : State.POPPING_DOWN;
        }

        this.mDetector.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of each touch sequence.
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

    void setChooserY(float y) {
        // Keeps the chooser from being dragged above the top of this view.
        if (y < 0.0f)
            y = 0.0f;
        mChooser.setTranslationY(y);
    }

    float getChooserY() {
        return mChooser.getTranslationY();
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        setChooserY(getChooserY() - distanceY);
        float y = getChooserY();
        float h = getHeight();
        // Inverts the mapping in doFrame so the next frame keeps the dragged position. For
        // example, with h=2000 and y=800, T = 1200 / 1200 = 1.
        mAnimateT = (h - y) / (0.6f * h);
        return true;
    }

    void chooser_onDown(MotionEvent event) {
        Rect parent_rect = new Rect();
        this.getGlobalVisibleRect(parent_rect);
        // Event coordinates are relative to this view, so the view's on-screen offset is added to
        // compare them with the buttons' global rectangles.
        float x = event.getX() + parent_rect.left;
        float y = event.getY() + parent_rect.top;


        Rect r = new Rect();
        mChooserClose.getGlobalVisibleRect(r);
        if (r.contains((int)x, (int)y))
            mChooserClose.setBackgroundColor(0xffe0e0e0);

    }

    void chooser_onUp(MotionEvent event) {
        Rect parent_rect = new Rect();
        this.getGlobalVisibleRect(parent_rect);
        float x = event.getX() + parent_rect.left;
        float y = event.getY() + parent_rect.top;

        Rect r = new Rect();
        mChooserClose.getGlobalVisibleRect(r);
        if (r.contains((int)x, (int)y))
            mState = State.POPPING_DOWN;

    }

    void open_onDown(MotionEvent event) {
        Rect parent_rect = new Rect();
        this.getGlobalVisibleRect(parent_rect);
        float x = event.getX() + parent_rect.left;
        float y = event.getY() + parent_rect.top;

        Rect r = new Rect();
        mOpenButton.getGlobalVisibleRect(r);
        // The button highlights only when enabled, which ShareActivity signals by setting alpha to
        // 1.0.
        if (r.contains((int)x, (int)y) && mOpenButton.getAlpha() == 1.0f)
            mOpenButton.setBackgroundColor(0xffd8d8d8);
    }

    void share_onDown(MotionEvent event) {
        Rect parent_rect = new Rect();
        this.getGlobalVisibleRect(parent_rect);
        float x = event.getX() + parent_rect.left;
        float y = event.getY() + parent_rect.top;

        Rect r = new Rect();
        mShareButton.getGlobalVisibleRect(r);
        if (r.contains((int)x, (int)y) && mShareButton.getAlpha() == 1.0f)
            mShareButton.setBackgroundColor(0xffd8d8d8);
    }

    void open_onUp(MotionEvent event) {
        Rect parent_rect = new Rect();
        this.getGlobalVisibleRect(parent_rect);
        float x = event.getX() + parent_rect.left;
        float y = event.getY() + parent_rect.top;

        Rect r = new Rect();
        mOpenButton.getGlobalVisibleRect(r);
        if (r.contains((int)x, (int)y) && mOpenButton.getAlpha() == 1.0f)
            mShareActivity.doAction(Intent.ACTION_VIEW);
    }

    void share_onUp(MotionEvent event) {
        Rect parent_rect = new Rect();
        this.getGlobalVisibleRect(parent_rect);
        float x = event.getX() + parent_rect.left;
        float y = event.getY() + parent_rect.top;

        Rect r = new Rect();
        mShareButton.getGlobalVisibleRect(r);
        if (r.contains((int)x, (int)y) && mShareButton.getAlpha() == 1.0f)
            mShareActivity.doAction(Intent.ACTION_SEND);
    }
    public boolean onDown(MotionEvent event) {
        // Every press, taps included, enters SCROLLING and stops any remaining motion;
        // onTouchEvent settles the state again when the finger lifts.
        mState = State.SCROLLING;
        mAnimateV = 0;
        chooser_onDown(event);
        open_onDown(event);
        share_onDown(event);
        return false;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        // All three hit tests run on each tap, and each acts only when the tap falls inside its
        // own button.
        chooser_onUp(event);
        open_onUp(event);
        share_onUp(event);
        return false;
    }

    public void onShowPress(MotionEvent event) {
    }

    public void onLongPress(MotionEvent event) {
    }
}
