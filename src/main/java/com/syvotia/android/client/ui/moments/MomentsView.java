/*
 * Runs the moments sheet with a per-frame spring and a gesture detector. While attached, a frame
 * callback moves mAnimateT towards 1 or 0 according to mState and maps it to the blur's alpha and
 * the sheet's offset. Touches switch to SCROLLING, drags set mAnimateT directly, and the release
 * picks a direction. Button taps call createPlaylist, which chains getTrackUris and the Spotify
 * calls and reports the outcome with toasts.
 */
package com.syvotia.android.client.ui.moments;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.spotify.SpotifyWebApi;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.DentEnumerator;
import com.syvotia.android.client.ui.loaders.Spinner;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The moments chooser: a bottom sheet over the blurred snapshot with a cover carousel. Share makes
 * a Spotify playlist of the songs in the filter with the centre image as its cover; open does the
 * same and then plays it.
 */
public class MomentsView extends FrameLayout implements Choreographer.FrameCallback, GestureDetector.OnGestureListener {
    /**
     * Set by MomentsActivity.onCreate; finish goes through it.
     */
    MomentsActivity mMomentsActivity;

    View mBlurred;
    View mChooser;
    View mChooserClose;
    View mOpenButton;
    View mShareButton;
    TextView mDescription;
    ImageChooser mImageChooser;

    /**
     * In DOWN, doFrame applies no pull and mAnimateT stays 0. The sheet therefore stays below the
     * view until the state is set to POPPING_UP or a touch moves it.
     */
    State mState = State.DOWN;
    /**
     * mAnimateT is 0 with the sheet fully down and 1 with it raised by 0.6 of the view height.
     * mAnimateV is its change per frame.
     */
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

    public MomentsView(Context context, AttributeSet attr) {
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
        // MomentsActivity.startActivity sets the filter before the layout is inflated.
        mImageChooser = findViewById(R.id.image_chooser);
        mImageChooser.bindToPlaylist((Spinner) findViewById(R.id.spinner), MomentsActivity.mFilter);
    }

    /**
     * Same spring as ShareView: towards 1 while popping up, towards 0 while popping down, and the
     * activity finishes once it is down.
     */
    public void doFrame(long frameTimeNanos) {
        // Posting again first keeps the callback running every frame until onDetachedFromWindow
        // removes it.
        Choreographer.getInstance().postFrameCallback(this);

        switch (mState) {
            case POPPING_UP:
                // Popping up from rest, the first frame gives V 0.1 and T 0.1, then damping leaves
                // V at 0.06. The next frame adds 0.09, for V 0.15 and T 0.25, so T climbs and
                // settles around 1.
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
        // At T 0 the sheet sits a full height down, out of sight. At T 1 on a 2000-pixel view, its
        // translationY is 2000 - 1200 = 800.
        mChooser.setTranslationY(getHeight() - mAnimateT * 0.6f * getHeight());

        // FINISHING has no case in the switch, so after finish the spring only coasts with
        // damping, and finish is called once.
        if (mState == State.POPPING_DOWN && mAnimateT <= 0.0f) {
            mMomentsActivity.finish();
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

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // Restores the backgrounds that onDown changed, whether or not the release landed on a
            // button.
            mChooserClose.setBackgroundColor(0xffd8d8d8);
            mOpenButton.setBackgroundColor(0xffffffff);
            mShareButton.setBackgroundColor(0xffffffff);
            // A released drag settles towards the nearer end. Above the halfway value of T it pops
            // back up; otherwise it pops down, and the activity finishes.
            if (mState == State.SCROLLING)
                mState = mAnimateT > 0.5f ? State.POPPING_UP : State.POPPING_DOWN;
        }

        // The detector runs after the release handling, so a tap's onSingleTapUp can still
        // override the state chosen above. For example, close sets POPPING_DOWN. Returning true
        // keeps every event coming to this view.
        this.mDetector.onTouchEvent(event);
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is positive when the finger moves up, so subtracting it raises the sheet. The
        // clamp at 0 stops it at the top of the view.
        float y = mChooser.getTranslationY() - distanceY;
        if (y < 0.0f)
            y = 0.0f;
        mChooser.setTranslationY(y);
        float h = getHeight();
        // Inverts the doFrame mapping, so the spring resumes from wherever the finger leaves the
        // sheet. A y of 800 on a 2000-pixel view gives (2000 - 800) / 1200 = 1.
        mAnimateT = (h - y) / (0.6f * h);
        return true;
    }

    /**
     * Whether the event, relative to this view, falls inside the child's global rect.
     */
    boolean hits(View v, MotionEvent event) {
        Rect parent_rect = new Rect();
        this.getGlobalVisibleRect(parent_rect);
        // Event coordinates are local to this view, so its own global offset is added before they
        // are compared with the child's global rect.
        float x = event.getX() + parent_rect.left;
        float y = event.getY() + parent_rect.top;

        Rect r = new Rect();
        // A view that is gone has no visible rect, so it is never hit.
        if (!v.getGlobalVisibleRect(r))
            return false;
        return r.contains((int) x, (int) y);
    }

    /**
     * Every touch-down stops the spring by entering SCROLLING; the release in onTouchEvent picks
     * the direction.
     */
    public boolean onDown(MotionEvent event) {
        mState = State.SCROLLING;
        mAnimateV = 0;
        if (hits(mChooserClose, event))
            mChooserClose.setBackgroundColor(0xffe0e0e0);
        if (hits(mOpenButton, event))
            mOpenButton.setBackgroundColor(0xffd8d8d8);
        if (hits(mShareButton, event))
            mShareButton.setBackgroundColor(0xffd8d8d8);
        return false;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        if (hits(mChooserClose, event))
            mState = State.POPPING_DOWN;
        if (hits(mOpenButton, event))
            createPlaylist(true);
        if (hits(mShareButton, event))
            createPlaylist(false);
        return false;
    }

    public void onShowPress(MotionEvent event) {
    }

    public void onLongPress(MotionEvent event) {
    }

    /**
     * Makes a private playlist named after the filter description from the filter's songs, in
     * feed order, with the centre carousel image as cover, then plays it if asked. The sheet pops
     * down at once; the result is told in a toast.
     */
    void createPlaylist(final boolean play) {
        // Name and cover are read now, while the views are still live.
        final String name = mDescription.getText().toString();
        final String jpeg = mImageChooser.getJpeg();
        // The activity finishes once the sheet is down, which usually happens before the replies
        // arrive. Toasts in the callbacks therefore use the application context.
        final Context context = getContext().getApplicationContext();
        mState = State.POPPING_DOWN;

        getTrackUris(new Response.Listener<String[]>() {
            @Override
            public void onResponse(final String[] uris) {
                SpotifyWebApi.createPlaylist(name, false, false, name, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String playlistId) {
                        if (playlistId == null) {
                            Toast.makeText(context, "Could not create the playlist", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Songs are added before the cover upload and the play request. The
                        // upload's reply is ignored, and the toast reports only whether adding the
                        // songs returned a snapshot id.
                        SpotifyWebApi.addTracksToPlaylist(playlistId, uris, true, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String snapshotId) {
                                if (jpeg != null) {
                                    SpotifyWebApi.uploadCustomPlaylistCoverImage(playlistId, jpeg, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                        }
                                    });
                                }
                                if (play)
                                    SpotifyWebApi.playTrack("spotify:playlist:" + playlistId);
                                Toast.makeText(context, snapshotId == null ? "Could not add the songs to the playlist" : "Playlist \"" + name + "\" created", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Walks the filter's dents from offset 0 to the end and collects the track uri of each Spotify
     * dent, keyed by offset so the order stays the feed's whatever order the data arrives in.
     */
    void getTrackUris(final Response.Listener<String[]> listener) {
        final DentEnumerator dents = new DentEnumerator(MomentsActivity.mFilter);
        final TreeMap<Integer, String> uris = new TreeMap<>();

        dents.getDentEntry(0, new DentEnumerator.Listener<DentEntry>() {
            int mPending = 1; // the walk itself, plus one per Spotify lookup still out

            // For example, with the walk still running and two lookups out, mPending is 3. The
            // listener fires only after the end of the walk and both replies have each called
            // done.
            void done() {
                if (--mPending == 0)
                    listener.onResponse(uris.values().toArray(new String[0]));
            }

            @Override
            public void onResponse(final DentEntry dent, boolean isSynchronous) {
                // A null dent marks the end of the walk and releases the walk's own count.
                if (dent == null) {
                    done();
                    return;
                }
                // Counted before the lookup starts, so a lookup that answers synchronously cannot
                // bring the count to zero early.
                mPending++;
                dent.getSpotifyData(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject track = response == null ? null : response.optJSONObject("track");
                        if (track != null && !track.optString("uri").isEmpty())
                            uris.put(dent.getOffset(), track.optString("uri"));
                        done();
                    }
                });
                // Requests the next offset with this same listener, so the walk goes on one dent
                // at a time.
                dents.getDentEntry(dent.getOffset() + 1, this);
            }

            @Override
            public boolean onValidate(DentEntry dent) {
                return true;
            }
        });
    }
}
