/*
 * Full-screen black overlay around a VideoView. play makes it visible and starts the URL;
 * completion or close stops playback and hides it again. onLayout sizes and rotates the video by
 * the angle last given to scaleVideo.
 */
package com.syvotia.android.client.ui.help;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * Full-size overlay that plays a video from a URL. It is hidden until play, and hides again when
 * the video ends or close is called. scaleVideo turns the video to the device's rotation.
 */
public class VideoPlayer extends ViewGroup {
    private final VideoView mVideoView;
    /**
     * Rotation in degrees applied in onLayout; it is 0 until scaleVideo is called.
     */
    private int mDegrees;

    public VideoPlayer(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
        mVideoView = new VideoView(context);
        addView(mVideoView);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                close();
            }
        });
        setVisibility(GONE);
    }

    public void play(String url) {
        setVisibility(VISIBLE);
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.start();
    }

    /**
     * Returns true when a video was showing.
     */
    public boolean close() {
        // Visibility is the only record of playing. A second close, or a close after completion
        // has already closed, returns false.
        if (getVisibility() != VISIBLE)
            return false;
        mVideoView.stopPlayback();
        setVisibility(GONE);
        return true;
    }

    public void scaleVideo(int degrees) {
        mDegrees = degrees;
        // Only requests a layout; the new size and rotation take effect in the next onLayout.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Turned a quarter, the video is laid out with width and height swapped around the centre.
        boolean sideways = mDegrees % 180 != 0;
        int w = sideways ? height : width;
        int h = sideways ? width : height;
        mVideoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // For example, a 1080 by 1920 overlay at 90 degrees gives w 1920 and h 1080. These are
        // laid out from (-420, 420) to (1500, 1500), centred so the turned video exactly covers
        // the overlay.
        mVideoView.layout((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        mVideoView.setRotation(mDegrees);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While showing, the overlay takes every touch.
        return true;
    }
}
