/*
 * Shows a horizontal strip of five square image tiles that the user drags or flings, and reports
 * which image sits in the center. bindToTopic or bindToPlaylist builds a DentEnumerator from a
 * filter and binds each tile to a step relative to the center. Tiles at step zero or more ask the
 * enumerator for validated dents and load their images cropped to a square. Negative steps show
 * the topic's own digest image, its color, or an end marker. doFrame runs on every frame while the
 * view is attached: it clamps scrolling at end markers, moves tiles from one end to the other,
 * springs to the nearest tile and drops duplicate images, while the de-duplication sets are shared
 * by all tiles.
 */
package com.syvotia.android.client.ui.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.syvotia.android.client.PQFFilter;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.DentEnumerator;
import com.syvotia.android.client.ui.loaders.Spinner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class ImageChooser extends ViewGroup implements Choreographer.FrameCallback,
        GestureDetector.OnGestureListener {

    /**
     * Records what a tile currently shows; getDigest reads it, and only DENT and DIGEST have a
     * digest to report.
     */
    enum Type { UNBOUND, COLOR, DENT, DIGEST }

    class Image {
        /**
         * Incremented by each bind; async callbacks capture the value at request time and drop
         * their result once it has changed, so a recycled tile never shows an image meant for an
         * earlier binding.
         */
        int mSequenceNumber;

        Type mType = Type.UNBOUND;
        View mView;

        /**
         * Set when the tile lies past the last slot in either direction; doFrame stops scrolling
         * toward such a neighbour.
         */
        boolean mIsEnd;

        /**
         * mOffset is the enumerator offset the search starts from, mStep how many validated dents
         * to move from it (negative moves back), and mStepCount the steps still to count down
         * during validation.
         */
        int mOffset;
        int mStep;
        int mStepCount;
        DentEntry mDentEntry;
        Bitmap mBitmap;

        Image() {
            mView = new View(getContext());
            // Laid out once as 512×512 around the origin; doFrame places and sizes it only through
            // translation and scale.
            mView.layout(-256, -256, 256, 256);
            addView(mView);
        }

        /**
         * The tile pitch is 0.6 of the width, matching globalScale. Example: width 1000, index 3,
         * center index 2, scroll 0 gives 500 + 600 = 1100.
         */
        float getCenter(int index, float width) {
            return 0.5f * width + 0.6f * (index - getCenterIndex()) * width - mScrollX;
        }

        /**
         * Zero counts as positive, so a step of 0 searches forward.
         */
        int sign(int x) {
            return x < 0 ? -1 : 1;
        }

        void bindToDent(int offset, int astep) {
            mDentEntry =  null;
            mType = Type.UNBOUND;

            final int sequenceNumber = mSequenceNumber;

            mDentEnumeratorImages.getValidatedEntry(offset, sign(astep), new DentEnumerator.Listener<DentEntry>() {
                @Override public void onResponse(DentEntry dent, boolean immediate) {
                    if (mSequenceNumber != sequenceNumber) return;

                    // There are no more dents in this direction. Searching back, the tile takes
                    // the slot before the dents that its remaining steps reach (digest, color or
                    // end); searching ahead, it becomes the end marker that doFrame clamps
                    // scrolling against.
                    if (dent == null) {
                        if (mStep < 0) {
                            bind(0, mStepCount - 1);
                            return;
                        }
                        mIsEnd = true;
                        mView.setBackgroundColor(Color.TRANSPARENT);
                        return;
                    }

                    // Once found, the tile is anchored at the dent's own offset with step 0, so
                    // tiles rebinding from it in doFrame (mOffset with mStep ± 1) count on from
                    // this dent.
                    mStep = 0;
                    mOffset = dent.getOffset();
                    mDentEntry = dent;

                    if (dent.getImageDigest() != null) {
                        OS.i().getBitmap(dent.getImageDigest(), dent.getImageUrl(),
                            new Presley.Listener<Bitmap>() {
                                @Override public void onResponse(Bitmap response, boolean immediate) {
                                    // A null bitmap leaves the translucent placeholder in place
                                    // and the type UNBOUND.
                                    if (response == null) return;
                                    if (mSequenceNumber != sequenceNumber) return;

                                    // Whichever tile first gets a bitmap hides the shared spinner.
                                    mSpinner.setVisibility(View.GONE);
                                    mView.setBackground(new BitmapDrawable(getResources(), response));
                                    mBitmap = response;
                                    mType = Type.DENT;
                                }
                            },
                            new OS.BitmapProcess() {
                                @Override
                                public Bitmap process(Bitmap fullScreen) {
                                    // Center-crops to 512×512: the short side is scaled to 512 and
                                    // the long side shifted so its middle lands at 256. Example:
                                    // 1024×768 gives scale 0.667, scaled width 682.7, shifted left
                                    // by 85.3 px.
                                    Bitmap squareBitmap = Bitmap.createBitmap(512, 512,
                                            Bitmap.Config.ARGB_8888);

                                    Canvas squareCanvas = new Canvas(squareBitmap);
                                    Paint paint = new Paint();
                                    paint.setAntiAlias(true);

                                    Matrix m = new Matrix();
                                    float scale, translateX, translateY;

                                    if (fullScreen.getWidth() > fullScreen.getHeight()) {
                                        scale = 512.0f / fullScreen.getHeight();
                                        m.setScale(scale, scale);
                                        translateX = fullScreen.getWidth() * 0.5f * scale - 256;
                                        m.postTranslate(-translateX, 0);
                                    } else {
                                        scale = 512.0f / fullScreen.getWidth();
                                        m.setScale(scale, scale);
                                        translateY = fullScreen.getHeight() * 0.5f * scale - 256;
                                        m.postTranslate(0, -translateY);
                                    }

                                    squareCanvas.drawBitmap(fullScreen, m, paint);

                                    return squareBitmap;
                            }}, OS.BitmapType.SpotifySquareBitmap, true);
                    }
                }
                @Override public boolean onValidate(DentEntry dent) {
                    // A lookup of an earlier binding of this tile ends here, before it counts down
                    // the new binding's steps or records dents; onResponse drops its answer.
                    if (mSequenceNumber != sequenceNumber) return true;
                    // A dent passes only with a digest, when not blacklisted, and when its album
                    // or digest is not already taken; an already whitelisted dent skips the last
                    // two checks, so a tile can find a dent that another tile took earlier.
                    String imageDigest = dent.getImageDigest();
                    String albumId = mAlbumIdsMap.get(dent.getDentId());

                    if (imageDigest == null) return false;
                    if (mDentIdBlacklist.contains(dent.getDentId())) return false;
                    if ((albumId != null) && mAlbumIds.contains(albumId) && (!mDentIdWhitelist.contains(dent.getDentId())))
                        return false;
                    if (mDigestBlacklist.contains(dent.getImageDigest()) && (!mDentIdWhitelist.contains(dent.getDentId())))
                        return false;

                    // Every accepted dent claims its digest, even one that is only skipped while
                    // counting steps, so later dents with the same image are rejected.
                    mDentIdWhitelist.add(dent.getDentId());
                    mDigestBlacklist.add(dent.getImageDigest());

                    // For view-holder type 4, a known album id blacklists every other accepted
                    // dent of that album; an unknown one is fetched asynchronously and only
                    // affects later validations.
                    if (dent.getViewHolderType() == 4) {
                        if (albumId != null) {
                            for (Long id: mDentIdWhitelist) {
                                if (id == dent.getDentId()) continue;
                                String aid = mAlbumIdsMap.get(id);
                                if (aid == null) continue;
                                if (aid.equals(albumId)) {
                                    mAlbumIdsMap.remove(id);
                                    mDentIdBlacklist.add(id);
                                }
                            }
                        }
                        if (albumId == null) {
                            dent.getSpotifyData(new Response.Listener<JSONObject>() {
                                @Override public void onResponse(JSONObject response) {
                                    try {
                                        String id = response.optJSONObject("track")
                                                .optJSONObject("album").optString("id");
                                        mAlbumIds.add(id);
                                        mAlbumIdsMap.put(dent.getDentId(), id);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }

                    // Example: step 2 skips the first two accepted dents (mStepCount 2→1→0) and
                    // the third is chosen; step -1 skips one dent going back. mStep is still the
                    // bound step here, so the final return is true only for step 0.
                    if (mStepCount == 0) return true;
                    mStepCount -= sign(mStep);
                    return (mStep == 0);
                }
            });
        }

        /**
         * Loads the topic's own image with the same square crop as dents, under a different bitmap
         * type.
         */
        void bindToDigest() {
            mType = Type.UNBOUND;
            final int sequenceNumber = mSequenceNumber;
            if (mImageDigest == null) return;
            OS.i().getBitmap(mImageDigest, mImageUrl,
                    new Presley.Listener<Bitmap>() {
                        @Override public void onResponse(Bitmap response, boolean immediate) {
                            if (response == null) return;
                            if (mSequenceNumber != sequenceNumber) return;

                            mSpinner.setVisibility(View.GONE);
                            mView.setBackground(new BitmapDrawable(getResources(),
                                    response));
                            mType = Type.DIGEST;
                        }
                    },
                    new OS.BitmapProcess() {
                        @Override
                        public Bitmap process(Bitmap fullScreen) {
                            Bitmap squareBitmap = Bitmap.createBitmap(512, 512,
                                    Bitmap.Config.ARGB_8888);

                            Canvas squareCanvas = new Canvas(squareBitmap);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);

                            Matrix m = new Matrix();
                            float scale, translateX, translateY;

                            if (fullScreen.getWidth() > fullScreen.getHeight()) {
                                scale = 512.0f / fullScreen.getHeight();
                                m.setScale(scale, scale);
                                translateX = fullScreen.getWidth() * 0.5f * scale - 256;
                                m.postTranslate(-translateX, 0);
                            } else {
                                scale = 512.0f / fullScreen.getWidth();
                                m.setScale(scale, scale);
                                translateY = fullScreen.getHeight() * 0.5f * scale - 256;
                                m.postTranslate(0, -translateY);
                            }

                            squareCanvas.drawBitmap(fullScreen, m, paint);

                            return squareBitmap;
                        }}, OS.BitmapType.SquareBitmap, true);
        }

        void bindToColor() {
            mType = Type.COLOR;
            mView.setBackgroundColor(mColor);
        }

        /**
         * Binds the tile to position offset+step: zero or more goes to the dents, negative values
         * to the slots below. Returns whether the tile became the end marker.
         */
        boolean bind(int offset, int step) {
            mSequenceNumber++;
            mIsEnd = false;
            mOffset = offset;
            mStep = step;
            mStepCount = step;
            mDentEntry  = null;
            mBitmap = null;
            mView.setBackground(null);
            // Translucent white placeholder until an image arrives.
            mView.setBackgroundColor(0x20ffffff);

            if ((offset + step) >= 0) {
                bindToDent(offset, step);
            }

            // Slots before the dents: optional digest image, optional color, then the end marker
            int slot = -1;

            // Example: with both digest and color, -1 is the digest, -2 the color and -3 the end;
            // with neither, -1 is the end.
            if (mImageDigest != null) {
                if ((offset + step) == slot) {
                    bindToDigest();
                }
                slot--;
            }

            if (mColor != Color.TRANSPARENT) {
                if ((offset + step) == slot) {
                    bindToColor();
                }
                slot--;
            }

            // Positions below the end marker match no slot and keep the placeholder.
            if ((offset + step) == slot) {
                mType = Type.UNBOUND;
                mView.setBackgroundColor(Color.TRANSPARENT);
                mIsEnd = true;
            }

            return mIsEnd;
        }
    }

    Spinner mSpinner;

    private GestureDetectorCompat mDetector;
    View mLeftGradient, mRightGradient;

    /**
     * Validation state shared by all tiles: accepted dent ids, digests taken, album ids seen, dent
     * id to album id, and dents excluded for their album. Only the map ever loses entries, so a
     * new binding keeps earlier exclusions.
     */
    HashSet<Long> mDentIdWhitelist = new HashSet();
    HashSet<String> mDigestBlacklist = new HashSet();
    HashSet<String> mAlbumIds = new HashSet<>();
    HashMap<Long, String> mAlbumIdsMap = new HashMap<>();
    HashSet<Long> mDentIdBlacklist = new HashSet();

    /**
     * Kept in left-to-right order; doFrame moves tiles between the ends instead of creating new
     * ones.
     */
    ArrayList<Image> mImages = new ArrayList<>();

    int getCenterIndex() {
        return  (mImages.size() - 1) / 2;
    }

    /**
     * True while a finger is down; the snapping spring in doFrame runs only when false.
     */
    boolean mScrolling;
    /**
     * Horizontal offset in px from the centered position, kept within about half a pitch by moving
     * tiles.
     */
    float mScrollX;
    float mScrollX_velocity;
    int   frameCount;

    /**
     * globalScale is the tile pitch as a fraction of the width, gapScale the tile size as a
     * fraction of the pitch.
     */
    final float globalScale = 0.6f;
    final float gapScale = 0.9f;

    String mImageDigest;
    String mImageUrl;

    /**
     * Color.TRANSPARENT (0) means there is no color slot.
     */
    int mColor;

    DentEnumerator mDentEnumeratorImages;

    public ImageChooser(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDetector = new GestureDetectorCompat(context,this);

        mImages.add(new Image());
        mImages.add(new Image());
        mImages.add(new Image());
        mImages.add(new Image());
        mImages.add(new Image());

        mLeftGradient = new View(context);
        mLeftGradient.setBackgroundResource(R.drawable.create_playlist_left_gradient);
        addView(mLeftGradient);

        mRightGradient = new View(context);
        mRightGradient.setBackgroundResource(R.drawable.create_playlist_right_gradient);
        addView(mRightGradient);
    }

    Bitmap mWatermark;

    public void bindToTopic(Spinner spinner, String originalFilter, String imageDigest, String imageUrl, String topicType, int offset) {
        Filter filter = new Filter(originalFilter);
        Filter op = filter.findOperator(Filter.Operator.inCategories);
        HashSet<ZynappStyle.Category> categories;

        if (op == null) {
            categories = new HashSet<ZynappStyle.Category>();
        } else {
            categories = op.getCategories();
        }

        // A filter that includes music searches music and media; any other filter searches media
        // only.
        if (categories.contains(ZynappStyle.Category.music)) {
            categories.clear();
            categories.add(ZynappStyle.Category.music);
            categories.add(ZynappStyle.Category.media);
        } else {
            categories.clear();
            categories.add(ZynappStyle.Category.media);
        }

        PQFFilter pqfImages = new PQFFilter();
        pqfImages.push(originalFilter);
        pqfImages.setCategories(categories);

        mSpinner = spinner;
        mImageDigest = imageDigest;
        mImageUrl = imageUrl;
        // A null topicType leaves the color from any earlier binding.
        if (topicType != null) {
            mColor = ZynappStyle.Colors(topicType);
        }

        mDentEnumeratorImages   = new DentEnumerator(pqfImages.toString());

        for (int i = 0; i < mImages.size(); i++) {
            // With a color, every step shifts one lower: with offset 0 the center shows slot -1
            // (the digest, or the color without one) and the right neighbour the first dent.
            mImages.get(i).bind(0, i - getCenterIndex() - (mColor == Color.TRANSPARENT ? 0 : 1) + offset);
        }
    }

    public void bindToPlaylist(Spinner spinner, String playlistFilter) {
        HashSet<ZynappStyle.Category> categories = new HashSet<>();
        categories.clear();
        categories.add(ZynappStyle.Category.music);
        categories.add(ZynappStyle.Category.media);

        PQFFilter pqfImages = new PQFFilter();
        pqfImages.push(playlistFilter);
        pqfImages.setCategories(categories);

        mSpinner = spinner;

        mDentEnumeratorImages   = new DentEnumerator(pqfImages.toString());

        for (int i = 0; i < mImages.size(); i++) {
            // The center gets the first dent; digest and color slots appear only if an earlier
            // bindToTopic set them.
            mImages.get(i).bind(0, i - getCenterIndex());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the 48dp edge gradients are laid out here; tiles keep their fixed layout and move
        // by translation.
        mLeftGradient.layout(0, 0,(int) ImageUtils.pxFromDp(48), getHeight());
        mRightGradient.layout(getWidth() - (int) ImageUtils.pxFromDp(48), 0, getWidth(), getHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the frame loop, which doFrame keeps alive by reposting itself until detach
        // removes it.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    public void doFrame(long unused) {
        // Reposted first, so the loop continues even while the width is still 0.
        Choreographer.getInstance().postFrameCallback(this);
        float width = getWidth();

        if (width == 0) return;

        // An end marker beside the center stops scrolling toward it.
        if (mImages.get(getCenterIndex() - 1).mIsEnd && (mScrollX < 0)) {
            mScrollX = 0;
        }
        if (mImages.get(getCenterIndex() + 1).mIsEnd && (mScrollX > 0)) {
            mScrollX = 0;
        }

        // Past half a pitch the leftmost tile is rebound one step after the last and moved to the
        // end. Example: width 1000, pitch 600, scroll 310 becomes -290.
        if (mScrollX > width * globalScale * 0.5f) {
            mScrollX -= globalScale * width;
            Image image = mImages.remove(0);
            Image last = mImages.get(mImages.size() - 1);
            image.bind(last.mOffset, last.mStep + 1);
            mImages.add(image);
        } else if (mScrollX < -width * globalScale * 0.5f) {
            mScrollX += globalScale * width;
            Image image = mImages.remove(mImages.size() - 1);
            Image first = mImages.get(0);
            image.bind(first.mOffset, first.mStep - 1);
            mImages.add(0, image);
        }

        for (int i = 0; i < mImages.size(); i++) {
            Image im = mImages.get(i);
            im.mView.setTranslationX(im.getCenter(i, width));
            im.mView.setTranslationY(0.5f * getHeight());
            // Example: width 1000 gives a 540 px tile, equal to the height from onMeasure.
            im.mView.setScaleX(width * gapScale * globalScale / 512.0f);
            im.mView.setScaleY(width * gapScale * globalScale / 512.0f);
        }
        frameCount++;

        if (!mScrolling) {
            // Spring toward the nearest tile: delta is the scroll wrapped into [0, pitch).
            // Example: scroll 100 adds 50 to the velocity and pulls back; scroll -100 gives delta
            // 500 and a pull forward.
            float delta = (mScrollX + globalScale * width) % (globalScale * width);

            float deltaDelta;
            if (delta < width * globalScale * 0.5f) {
                deltaDelta = delta;
            } else {
                deltaDelta = -(globalScale * width - delta);
            }

            mScrollX_velocity += 0.5f * deltaDelta;
        }

        // Velocity is applied at 1% per frame and damped by 10% per frame, and zeroed once below
        // 0.001 in size.
        mScrollX -= 0.01f * mScrollX_velocity;
        mScrollX_velocity = mScrollX_velocity * 0.9f;

        if ((mScrollX_velocity > -0.001f) && (mScrollX_velocity < 0.001f))
            mScrollX_velocity = 0.0f;


        // When two neighbouring tiles hold identical pixels, the right one is rebound after the
        // last tile; at most one is replaced per frame.
        for (int i = 0; i < mImages.size() - 1; i++) {
            Bitmap b1 = mImages.get(i).mBitmap;
            Bitmap b2 = mImages.get(i + 1).mBitmap;

            if ((b1 != null) & (b2 != null)) {
                if (b1.sameAs(b2)) {
                    Image image = mImages.remove(i + 1);
                    Image last = mImages.get(mImages.size() - 1);
                    image.bind(last.mOffset, last.mStep + 1);
                    mImages.add(image);
                    break;
                }
            }
        }
    }

    /**
     * Returns the center image as Base64 JPEG at quality 50 without padding or line breaks; a
     * color, end or unloaded tile has no BitmapDrawable, so the cast or null check throws and null
     * is returned.
     */
    public String getJpeg() {
        try {
            Bitmap jpeg = ((BitmapDrawable) mImages.get(getCenterIndex()).mView.getBackground()).getBitmap();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            jpeg.compress(Bitmap.CompressFormat.JPEG, 50, bo);
            String res = Base64.encodeToString(bo.toByteArray(),
                    Base64.NO_CLOSE|Base64.NO_WRAP|Base64.NO_PADDING);

            return res;
        } catch (Exception e) {
            return null;
        }
    }

    public String getDigest() {
        Image centerImage = mImages.get(getCenterIndex());

        switch (centerImage.mType) {
            case DENT:
                return centerImage.mDentEntry.getImageDigest();
            case DIGEST:
                return mImageDigest;
            default:
                // Color, end and unloaded tiles report "-".
                return "-";
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Lifting or cancelling the touch lets doFrame start snapping.
        if ((ev.getAction() == MotionEvent.ACTION_CANCEL) ||
            (ev.getAction() == MotionEvent.ACTION_UP)) {
            mScrolling = false;
        }

        mDetector.onTouchEvent(ev);
        // Always consumes the event so the rest of the gesture keeps arriving.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mScrollX_velocity = velocityX;
        return true;

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mScrolling = true;
        // distanceX is positive when the finger moves left, which raises mScrollX and moves the
        // tiles left.
        mScrollX += distanceX;
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Touching stops any fling and snapping at once.
        mScrollX_velocity = 0.0f;
        mScrolling = true;
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The height becomes width × 0.54, the scaled tile size, keeping the incoming height mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (desiredWidth * globalScale * gapScale), desiredHeightMode));
    }
}
