/*
 * Shows one image dent full-size and lets horizontal flings step through the filter's images. bind
 * must come first: it stores the spinner and a DentEnumerator over the filter, which showNeighbour
 * then queries by offset from the current dent. Each load is tagged with a sequence number, so
 * only the newest request's bitmap is applied even if replies arrive out of order.
 */
package com.syvotia.android.client.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.loaders.Spinner;

/**
 * Shows an image dent whole. A fling to the left shows the next older image of the filter, to the
 * right the next newer one.
 */
public class SlideshowView extends FrameLayout {
    private ImageView mImageView;
    private Spinner mSpinner;
    private DentEnumerator mEnumerator;
    private DentEntry mDentEntry;
    /**
     * show increments this for each load. A reply whose captured number no longer matches belongs
     * to a superseded load and is dropped, and the spinner is left for the newer load.
     */
    private int mSequenceNumber = 0;
    private GestureDetectorCompat mDetector;

    public SlideshowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector follow the rest of the gesture
                // and report a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mostly vertical flings are ignored. A leftward fling has a negative velocityX
                // and gives direction 1, the next higher offset; a rightward one gives -1.
                if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
                showNeighbour(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
    }

    public void bind(DentEntry dentEntry, Spinner spinner, String filter) {
        mSpinner = spinner;
        mEnumerator = new DentEnumerator(filter);
        show(dentEntry);
    }

    private void show(DentEntry dentEntry) {
        // The current entry is replaced before its bitmap arrives. A quick second fling therefore
        // steps on from this dent even while it is still loading.
        mDentEntry = dentEntry;
        final int sequenceNumber = ++mSequenceNumber;
        mSpinner.setVisibility(View.VISIBLE);
        OS.i().getBitmap(dentEntry.getDigest(), dentEntry.getUrl(), new Presley.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap, boolean fromCache) {
                if (sequenceNumber != mSequenceNumber) return;
                mSpinner.setVisibility(View.GONE);
                if (bitmap != null) mImageView.setImageBitmap(bitmap);
            }
        }, null, OS.BitmapType.RawBitmap, false);
    }

    /**
     * Steps through the filter's dents by offset, skipping all but images.
     */
    private void showNeighbour(int direction) {
        mEnumerator.getValidatedEntry(mDentEntry.getOffset() + direction, direction, new DentEnumerator.Listener<DentEntry>() {
            @Override
            public void onResponse(DentEntry dentEntry, boolean isSynchronous) {
                if (dentEntry != null) show(dentEntry);
            }

            @Override
            public boolean onValidate(DentEntry dentEntry) {
                return "image".equals(dentEntry.getCategory());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }
}
