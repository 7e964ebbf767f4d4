/*
 * Draws one topic as a circular bubble holding a title, optional check box, divider, up to four
 * provider icons, a "+N" overflow count, a badge and a grey-out disc, and supplies the topic's
 * name, colour and image to a wheel view. bind attaches a Topic, clears the old image, loads the
 * new one from the disk cache or the network, and later hands itself to the topic's getProviders;
 * gotProviders then turns the topic's provider list into icons. Position, velocity and anchor
 * fields hold the bubble's place: doSpiralLayout computes an anchor on hexagonal rings,
 * moveToAnchor snaps to it, and getSmoothRadius eases a size toward one that shrinks with distance
 * from the view centre. Both read TopicsContainerView's static scroll and zoom. Children are
 * placed in doLayout on every onLayout, mostly by translating them over fixed bounds.
 */
package com.syvotia.android.client.ui.topics;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.DiskCache;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.ArrayList;

class TopicBubbleView extends ViewGroup implements WheelViewV2.Content {

    int mColor;
    CheckBox mCheckBox;
    TextView mTitleView;
    View mDivider;
    /**
     * Four fixed slots; gotProviders shows at most this many providers and doIconLayout positions
     * only the visible ones.
     */
    View[] mIcons = new View[4];
    TextView mPlusView;
    BadgeView mBadgeView;
    GreyOutView mGreyOutView;
    int mIndex;
    Topic mItem;
    Topic.State mState;
    Bitmap mBitmap;

    /**
     * Current position; getSmoothRadius subtracts the container's static scroll from it before
     * measuring distance.
     */
    float mPosition_x;   // position
    float mPosition_y;   // position
    float mVelocity_x;   // velocity
    float mVelocity_y;   // velocity
    /**
     * Target written by setAnchor from doSpiralLayout, with mAnchor_r the radius for that spot;
     * moveToAnchor copies all three into the live state.
     */
    float mAnchor_x;
    float mAnchor_y;
    float mAnchor_r;

    @Override
	public String getContentProperty(String prop) {
    	// Every property name yields null.
    	return null;
	}
	
	@Override
	public String getContentDisplayValue() {
		return mItem.mDisplayName;
	}
	@Override
	public int getContentColor() {
		return mColor;
	}
	@Override
	public void getContentBitmap(final Response.Listener<Bitmap> listener) {
        // Only topics with an image digest answer; without one the listener is never called. The
        // wheel gets a circular crop of size 512, unlike the 248 one bind draws.
        if (mItem.mImageDigest != null) {
            OS.i().getBitmap(mItem.mImageDigest, mItem.mImageUrl,
                    new Presley.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response, boolean immediate) {
                            listener.onResponse(response);
                        }
                    }, new OS.BitmapProcess() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            return ImageUtils.getCircularBitmap(bitmap,512);
                        }
                    },OS.BitmapType.WheelViewBitmap, true);
        }
	}

    /**
     * moveToAnchor replaces this outright; after that, getSmoothRadius only drifts it toward a
     * target.
     */
    float mSmoothRadius = 150;

    static final float RADIUS_FALLOFF_DISTANCE = 450;

    /**
     * Linear blend from min to max with t clamped to 0..1, so an out-of-range t yields an end
     * value instead of extrapolating.
     */
    private static float clamped_interpolate(float min, float max, float t)
    {
        if (t>1) t = 1;
        else if (t<0) t = 0;
        return (1-t)*min + t*max;
    }

    /**
     * Radius falls linearly with distance from the centre: 0 gives 150, 225 gives 112.5, and 450
     * or more gives 75.
     */
    static float getRadius(float distance)
    {
        float t = distance/RADIUS_FALLOFF_DISTANCE;
        return clamped_interpolate(150, 75, t);
    }

    /**
     * Measures the distance of (x, y) from the middle of a width by height area, then maps it
     * through getRadius.
     */
    float getRadius(int width, int height, float x, float y)
    {
        x -= width*0.5f;
        y -= height*0.5f;

        return getRadius((float)Math.sqrt(x*x + y*y));
    }

    float getSmoothRadius(int width, int height)
    {
        // Each call keeps 99.9% of the stored radius, adds 0.1% of the target for the scrolled
        // position, and stores the sum. From 150 toward 75 one call gives 149.925; the gap shrinks
        // by 0.999 per call, so the speed depends on how often this runs.
        return mSmoothRadius = mSmoothRadius*0.999f + getRadius(width, height, mPosition_x-TopicsContainerView.mScrollX, mPosition_y-TopicsContainerView.mScrollY)*0.001f;
    }

    /**
     * Per hexagon side, the corner it starts from (scaled by ring size n+1) and the step per node
     * along it. With x later scaled by sqrt(3)/2 of 312 and y by 312, every corner lies 312 per
     * ring unit from the centre.
     */
    static float[][] sideStart = new float[][]{{0,-1},{1,-0.5f},{1,0.5f},{0,1},{-1,0.5f},{-1,-0.5f}};
    static float[][] sideDelta = new float[][]{{1,0.5f},{0,1},{-1,0.5f},{-1,-0.5f},{0,-1},{1,-0.5f}};

    // Places bubbles on hexagonal rings around the center, shrinking the spacing on outer rings.
    void doSpiralLayout(final int width, final int height)
    {
        // Index 0 sits at the centre with the full 150 radius.
        if (mIndex == 0) {
            setAnchor(0.5f*width,0.5f*height, 150);
            return;
        }
        // Ring n holds 6(n+1) nodes and starts at index 3n²+3n+1, so n inverts that formula and
        // floors: index 1 gives sqrt(9)=3, n=0; index 6 gives about 8.31, still n=0; index 7 gives
        // sqrt(81)=9, n=1.
        int n = (int)((Math.sqrt(mIndex*12-3)-3)/6);
        int index_on_ring = mIndex - (3*n*n+3*n+1);
        int nodes = 6*(n+1);
        // The +1 shift rotates the ring so its last node takes side 0, index 0, the top corner.
        // Index 1 gives index_at_ring 1, side 1, index_on_side 0, so x_delta 1 and y_delta -0.5,
        // the upper-right corner.
        int index_at_ring = ((index_on_ring+1) % nodes);
        int side = index_at_ring/(n+1);
        int index_on_side = index_at_ring - side*(n+1);

        float x_delta = sideStart[side][0]*(n+1)+sideDelta[side][0]*index_on_side;
        float y_delta = sideStart[side][1]*(n+1)+sideDelta[side][1]*index_on_side;

        // Each ring is pulled in by 0.85 per ring: ring 0 corners sit about 265 from the centre
        // and ring 1 corners about 451. Index 1 lands about 229.7 right of and 132.6 above the
        // centre.
        float factor = (float)Math.pow(0.85f, n+1);
        float x = 0.5f*factor*x_delta*(float)Math.sqrt(3)*312+width*0.5f;
        float y = factor*y_delta*312+height*0.5f;

        // The radius comes from where the anchor appears after the container's zoom and scroll,
        // not from the raw anchor.
        float zoomx = TopicsContainerView.calcTranslationX(TopicsContainerView.mZoom, x, TopicsContainerView.mScrollX, width);
        float zoomy = TopicsContainerView.calcTranslationY(TopicsContainerView.mZoom, y, TopicsContainerView.mScrollY, height);

        setAnchor(x,y, getRadius(width, height, zoomx, zoomy));
    }

    private void setAnchor(float x, float y, float r)
    {
        mAnchor_x = x;
        mAnchor_y = y;
        mAnchor_r = r;
    }

    public void moveToAnchor()
    {
        mPosition_x = mAnchor_x;
        mPosition_y = mAnchor_y;

        // Resetting the smoothed radius keeps it from easing in from the previous spot's value.
        mSmoothRadius = mAnchor_r;

        mVelocity_x = 0;
        mVelocity_y = 0;
    }

    class GreyOutView extends View{

        /**
         * Starts fully transparent, so the white disc shows only once its alpha is raised.
         */
        GreyOutView(Context context){
            super(context);
            setAlpha(0);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            canvas.drawCircle(getWidth()*0.5f,getWidth()*0.5f,getWidth()*0.5f, paint);
        }
    }

    class BadgeView extends View {
        BadgeView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Filled disc at 90% of the radius, then a white ring on the same circle whose width
            // is 8% of the view width, 2.56 for the 32-wide bounds the constructor gives.
            Paint paint = new Paint();
            paint.setColor(0xfff65334);
            paint.setStrokeWidth(getWidth() * 0.08f);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(getWidth() * 0.5f, getWidth() * 0.5f, getWidth() * 0.5f * 0.9f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xffffffff);
            canvas.drawCircle(getWidth() * 0.5f, getWidth() * 0.5f, getWidth() * 0.5f * 0.9f, paint);
        }
    }

    /**
     * Icon edge and gap in pixels; the title's text size also reuses iconSize.
     */
    final float iconSize = 36;
    final float iconSpace = 8;

    TopicBubbleView(Context context) {
        super(context);

        // The check box has no button drawable and ignores clicks; bind supplies its background
        // and visibility.
        mCheckBox = new CheckBox(context);
        mCheckBox.setButtonDrawable(null);
        mCheckBox.setClickable(false);
        mCheckBox.setVisibility(GONE);
        addView(mCheckBox);

        mTitleView = new TextView(context);
        mTitleView.setTypeface(ZynappStyle.FontSemiBold());
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,iconSize);
        mTitleView.setTextColor(0xffffffff);
        mTitleView.setMaxLines(2);
        mTitleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTitleView.setLineSpacing(0,0.85f);
        mTitleView.setGravity(Gravity.CENTER);

        addView(mTitleView);

        mDivider = new View(context);
        mDivider.setBackgroundColor(0xeeffffff);
        addView(mDivider);

        for (int j = 0; j< mIcons.length; j++) {
            // Each slot is a plain FrameLayout whose background later becomes the provider bitmap.
            // Its fixed 36 bounds match iconSize, and it stays GONE until an image arrives.
            mIcons[j] = new FrameLayout(context);
            addView(mIcons[j]);
            mIcons[j].layout(0, 0, 36, 36);
            mIcons[j].setVisibility(View.GONE);
        }

        mPlusView = new TextView(context);

        mPlusView.setText("+1");
        mPlusView.setTypeface(ZynappStyle.FontSemiBold());
        mPlusView.setTextSize(TypedValue.COMPLEX_UNIT_PX,28);
        mPlusView.setTextColor(0xffffffff);
        mPlusView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mPlusView.setGravity(Gravity.CENTER);
        addView(mPlusView);



        mBadgeView = new BadgeView(context);
        // Badge bounds straddle the origin and translation moves it; scale 0 keeps it invisible
        // until it is scaled up.
        mBadgeView.layout(-16,-16,16,16);
        addView(mBadgeView);

        mBadgeView.setTranslationX(39.68f);
        mBadgeView.setTranslationY(39.68f);
        mBadgeView.setScaleX(0);
        mBadgeView.setScaleY(0);

        mGreyOutView = new GreyOutView(context);
        mGreyOutView.layout(0,0,256,256);
        addView(mGreyOutView);

        // Animates children appearing and disappearing, such as icons turning VISIBLE.
        setLayoutTransition(new LayoutTransition());
    }

    void bind(final Topic item, boolean showCheckBox, int index)
    {
        mIndex = index;
        mState = item.mState;
        mItem = item;
        mCheckBox.setBackgroundResource(R.drawable.topics_checkbox_selector);
        mCheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);

        // Fill colour is chosen by topic type and is also what getContentColor reports.
        mColor = ZynappStyle.Colors(mItem.mTopicType);

        mTitleView.setText(mItem.mDisplayName);
        if(mItem.mImageDigest == null) {
            mBitmap = null;
            invalidate();
        } else {
            // An earlier topic's image is cleared first, so a miss shows the plain colour circle
            // until the fetch arrives. The disk cache is tried first. Only when it reports no hit
            // is the image fetched, circled and stored back.
            mBitmap = null;
            invalidate();
            if (!DiskCache.getBitmap(mItem.mImageDigest, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap, boolean cached) {
                    mBitmap = bitmap;
                    invalidate();
                }
            })) {
                OS.i().getBitmap(mItem.mImageDigest, mItem.mImageUrl,
                        new Presley.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap, boolean cached) {
                                // A null result leaves whatever mBitmap already held. The image
                                // is stored under its own topic's digest, and shown only while
                                // the bubble is still bound to that topic.
                                if (bitmap == null) return;
                                DiskCache.storeBitmap(item.mImageDigest,bitmap);
                                if (mItem != item) return;
                                mBitmap = bitmap;

                                invalidate();
                            }
                        }, new OS.BitmapProcess() {
                            @Override
                            public Bitmap process(Bitmap bitmap) {
                                return TopicsContainerView.getCircularBitmap(bitmap, 248);
                            }
                        },OS.BitmapType.TopicBitmap, true);
            }
        }

        // mItem is read when the runnable runs, not when it is posted, so a bubble rebound before
        // then asks for its newer topic's providers.
        RateLimit.post(new Runnable() {
            @Override
            public void run() {
                mItem.getProviders(TopicBubbleView.this);
            }
        },200);

        // Fixed 256 square around the origin; the drawing code and the 248 image drawn at an
        // offset of 4 rely on this size.
        layout(-128, -128, 128, 128);
    }

    void gotProviders()
    {
        Log.d("GOT_PROVIDERS","GOT_PROVIDERS");
        int items = (mItem.mProviders.length > 4) ? 4 : mItem.mProviders.length;

        // All slots are hidden first, so a topic with fewer providers than the last one leaves no
        // stale icons.
        for (int i=0;i<4;i++) {
            mIcons[i].setVisibility(View.GONE);
        }

        for (int i=0;i<items;i++) {
            final Provider p = mItem.mProviders[i];
            final int iconIndex = i;
            // A slot whose tag already holds this provider's digest keeps its background and is
            // shown without a refetch.
            if ((mIcons[i].getTag() != null)&&(mIcons[i].getTag().equals(p.digest))) {
                mIcons[i].setVisibility(VISIBLE);
            } else {
                // Slot index and provider are captured as finals, so the delayed callback fills
                // the slot chosen here. A null bitmap leaves the slot hidden.
                RateLimit.post(new Runnable() {
                    @Override
                    public void run() {
                        OS.i().getBitmap(p.digest, p.url, new Presley.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap, boolean cached) {
                                if (bitmap == null) return;
                                mIcons[iconIndex].setBackground(new BitmapDrawable(getResources(), bitmap));
                                mIcons[iconIndex].setVisibility(VISIBLE);
                                mIcons[iconIndex].setTag(p.digest);
                                // Each arrival lays out the row again, re-centring every visible
                                // icon.
                                doIconLayout();
                            }
                        }, null, OS.BitmapType.RawBitmap, true);
                    }
                },250);
            }

        }
    }

    /**
     * Scratch list of visible icons, cleared and refilled on each doIconLayout.
     */
    ArrayList<View> icons = new ArrayList<>();

    void doIconLayout()
    {
        icons.clear();

        for (View ic : mIcons) {
            if (ic.getVisibility() == View.VISIBLE) {
                icons.add(ic);
            }
        }
        // Centres the row. With 3 icons it spans 3*36+2*8=124, so in a 256-wide bubble the icons
        // start at x 66, 110 and 154, all at 65% of the height, 166.4.
        for (int i=0;i<icons.size();i++) {
            View ic = icons.get(i);
            ic.setTranslationY(getHeight() * 0.65f);
            float gap = iconSpace;
            float w = iconSize;
            ic.setTranslationX(getWidth() * 0.5f + i * (w + gap) - (icons.size() * w + (icons.size() - 1) * gap) * 0.5f);
        }


        // Providers beyond four are counted, so 6 providers show "+2". The count sits one icon
        // plus one gap below the icon row, 210.4 in a 256 bubble.
        if (mItem.mProviders != null && mItem.mProviders.length > 4) {
            int plus = mItem.mProviders.length - 4;
            mPlusView.setText(String.format("+%d", plus));
            mPlusView.measure(0,0);
            mPlusView.layout(0,0,mPlusView.getMeasuredWidth(),mPlusView.getMeasuredHeight());
            mPlusView.setTranslationX((getWidth() - mPlusView.getMeasuredWidth()) * 0.5f);
            mPlusView.setTranslationY(getHeight() * 0.65f + iconSize + iconSpace);
            mPlusView.setVisibility(View.VISIBLE);
        } else {
            mPlusView.setVisibility(View.GONE);
        }
    }

    void doLayout()
    {
        // The check box is 48 square, centred across and 24 down, spanning 104..152 in a 256
        // bubble. The title may be 24 narrower than the bubble, 232 here.
        float checkBoxSize = 48;
        float checkBoxTopMargin = 24;
        mCheckBox.layout((int)((getWidth()-checkBoxSize)*0.5f), (int)checkBoxTopMargin, (int)((getWidth()-checkBoxSize)*0.5f+checkBoxSize), (int)(checkBoxTopMargin+checkBoxSize));
        mTitleView.setMaxWidth((int) (getWidth() - (16) * 1.5f));
        // measure(0,0) leaves both directions unspecified, so the title takes its natural size
        // within its max width and two lines.
        mTitleView.measure(0,0);
        mTitleView.layout(0,0,mTitleView.getMeasuredWidth(),mTitleView.getMeasuredHeight());

        mTitleView.setTranslationX((getWidth()-mTitleView.getWidth())*0.5f);
        // mCheckBox has a layout even when GONE, so the title always starts 72 px down.
        mTitleView.setTranslationY(mCheckBox.getBottom());

        // A 3 px line inset 32 on each side, at 57.5% of the height (147.2 in a 256 bubble), just
        // above the icons at 65%.
        mDivider.layout(32,0,getWidth()-32,3);
        mDivider.setTranslationY(getHeight() * 0.575f);

        doIconLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {doLayout();}

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The background is painted before super.dispatchDraw, so the children draw over it.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(mColor);

        if (mBitmap != null) {
            // A recycled bitmap can't be drawn, so it is dropped and the plain colour circle
            // returns.
            if (mBitmap.isRecycled())
                mBitmap = null;
        }
        if (mBitmap == null) {
            // Both centre coordinates use the width, which matches the square bounds bind sets.
            canvas.drawCircle(getWidth() * 0.5f, getWidth() * 0.5f, getWidth() * 0.5f, paint);
        } else {
            // The 248 circular image at offset 4 fills 4..252 of the 256 box; the 2 px white ring
            // at radius 124 sits on its edge.
            canvas.drawBitmap(mBitmap, 4, 4, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xffffffff);
            canvas.drawCircle(getWidth() * 0.5f, getWidth() * 0.5f, getWidth() * 0.5f - 4, paint);
        }
        super.dispatchDraw(canvas);

    }
}
