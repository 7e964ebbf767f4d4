/*
 * Draws one timeline cluster in a 64-pixel square. It shows up to four circular image children
 * that crossfade in turn, or, when the cluster has no images, a category icon with a coloured
 * ring. bind loads the images for the cluster's current granularity. dispatchDraw rebinds when
 * that granularity has changed and adds a music overlay and a count label. doFrame, re-posted on
 * each frame while the view is attached, drives the fading. The view also serves as wheel view
 * content, giving its category colour and its first image as a circular bitmap.
 */
package com.syvotia.android.client.ui.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.data.TimelineData;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.wheelviewv2.WheelViewV2;

import java.util.ArrayList;

public class ClusterView extends ViewGroup implements WheelViewV2.Content,Choreographer.FrameCallback {
    @Override
    public String getContentDisplayValue() {
        return null;
    }

    @Override
    public String getContentProperty(String name) {
        return null;
    }

    @Override
    public int getContentColor() {
        // Colours are indexed by the category's ordinal; the same lookup colours the rings.
        return ZynappStyle.mColorsArray[mCluster.mCategory.ordinal()];
    }

    /**
     * Reports null at once when there are no images. Otherwise it fetches the first image, passes
     * it through getCircularBitmap with 512, and hands it on when loaded.
     */
    @Override
    public void getContentBitmap(final Response.Listener<Bitmap> listener) {
        TimelineData.Block.Cluster.Image[] images = mCluster.getImages(mCluster.mGranularity);
        if (images.length==0) {
            listener.onResponse(null);
            return;
        }
        final TimelineData.Block.Cluster.Image os= images[0];
        OS.i().getBitmap(os.mDigest, os.mURL, new Presley.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response, boolean fromFile) {
                listener.onResponse(response);
            }
        }, new OS.BitmapProcess() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                return ImageUtils.getCircularBitmap(bitmap,512);
            }
        },OS.BitmapType.WheelViewBitmap,true);
    }

    /**
     * One image slot. It keeps the digest it shows so bind can skip reloading, and it starts
     * transparent at 64 by 64 until doFrame fades it in.
     */
    class ClusterViewChild extends View {
        String mDigest;
        int mBindSequence;
        Bitmap mBitmap;


        ClusterViewChild(Context context) {
            super(context);
            layout(0,0,64,64);
            setAlpha(0);
        }

        void bind(String digest, int sequence, Bitmap bitmap) {
            mDigest = digest;
            mBindSequence = sequence;
            mBitmap=bitmap;
        }

        /**
         * Draws the image, then a translucent fill, then a ring in the category colour. setColor
         * also replaces the alpha, so each setAlpha must follow its setColor. With radius half the
         * width minus 2, a 4-pixel stroke on a 64-pixel child spans radii 28 to 32 and ends at the
         * edge. The last setAlpha restores full alpha on the shared paint.
         */
        protected void onDraw(Canvas canvas) {
            if (mBitmap == null) return;
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x342f49);
            mPaint.setAlpha(0x55);
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth()*0.5f, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
            mPaint.setColor(ZynappStyle.mColorsArray[mCluster.mCategory.ordinal()]);

            mPaint.setAlpha(0x33);
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth()*0.5f - 2, mPaint);
            mPaint.setAlpha(0xff);
        }
    }

    ArrayList<ClusterViewChild> mChildren = new ArrayList<ClusterViewChild>();
    /**
     * Shared by every ClusterView and child, so each draw sets the style, colour and alpha it
     * needs.
     */
    static Paint mPaint = new Paint();
    int mGranularity;
    int mFrameCount;
    int mChildCount;
    private TimelineData.Block.Cluster mCluster;
    int mBindSequence;

    /**
     * Built once, by the first ClusterView constructed.
     */
    private static ArrayList<Bitmap> mSmallIcons;
    private static ArrayList<Bitmap> mLargeIcons;
    private static Bitmap mMusicTransparent;


    public ClusterView(Context context) {
        super(context);
        // Icons are looked up by category ordinal, so the add order in both lists must match the
        // order of the Category values.
        if (mSmallIcons==null) {
            mPaint.setFilterBitmap(true);
            mPaint.setAntiAlias(true);

            mSmallIcons = new ArrayList<Bitmap>();
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.media, false), 64, 64, true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.event, false), 64, 64, true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.document, false), 64, 64, true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.message, false), 64, 64, true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.contact, false), 64, 64, true));
            mSmallIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.music, false), 64, 64, true));

            mLargeIcons = new ArrayList<Bitmap>();
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.media, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.event, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.document, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.message, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.contact, true), 64, 64, true));
            mLargeIcons.add(Bitmap.createScaledBitmap(ZynappStyle.getCategoryBitmap(ZynappStyle.Category.music, true), 64, 64, true));

            mMusicTransparent = Bitmap.createScaledBitmap(ImageUtils.getBitmapFromResource(R.drawable.music_icon_transparent),64,64,true);
        }
        // Fixed 64-by-64 bounds. onLayout is empty, so neither these bounds nor the children's,
        // set in their constructors, are changed by layout.
        layout(0, 0, 64, 64);
        mChildren.add(new ClusterViewChild(getContext()));
        mChildren.add(new ClusterViewChild(getContext()));
        mChildren.add(new ClusterViewChild(getContext()));
        mChildren.add(new ClusterViewChild(getContext()));
        for (View child:mChildren) {
            addView(child);
        }
    }

    /**
     * Shows at most the first four images. When each slot already holds its image's digest,
     * nothing is reloaded. With no images the check passes at once and the slots keep their old
     * bitmaps, which doFrame keeps hidden because mChildCount is zero.
     */
    void bind(TimelineData.Block.Cluster cluster) {
        mCluster =cluster;
        mGranularity=cluster.mGranularity;
        TimelineData.Block.Cluster.Image[] images = mCluster.getImages(mCluster.mGranularity);
        mChildCount=images.length>4?4:images.length;

        boolean allEqual=true;

        for (int i=0;i<mChildCount;i++) {
            if (!images[i].mDigest.equals(mChildren.get(i).mDigest)) {
                allEqual=false;
                break;
            }
        }

        if (allEqual) {
            return;
        }

        // Each reload gets a new sequence number. A response from an earlier bind finds the number
        // changed and is dropped, so a late image never lands in a slot meant for a newer binding.
        final int bindSequence = ++mBindSequence;

        for (int i=0;i<mChildCount;i++) {
            final int ii=i;
            final TimelineData.Block.Cluster.Image os = images[i];

            OS.i().getBitmap(os.mDigest, os.mURL, new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, boolean fromFile) {
                    if (bindSequence != mBindSequence) return;

                    mChildren.get(ii).bind(os.mDigest, bindSequence, response);
                    mChildren.get(ii).invalidate();
                    invalidate();
                }
            }, new OS.BitmapProcess() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    return ImageUtils.getCircularBitmap(bitmap, 64);
                }
            },OS.BitmapType.TimelineBitmap,true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Re-posts itself first, so it runs every frame until onDetachedFromWindow removes it. Each
     * slot gets 256 frames. In frames 0 to 63 it shows alone, in 64 to 191 it fades to the next
     * slot with alpha (count-64)*2, and in 192 to 255 the next slot shows alone. For example,
     * count 416 with three images gives slot 1 and alpha (160-64)*2 = 192, so slot 1 is at about
     * 0.25 and slot 2 at 0.75. When the slot index reaches mChildCount, the count restarts at 0.
     */
    public void doFrame(long frameTimeNanos) {
        Choreographer.getInstance().postFrameCallback(this);

        int viewIndex=++mFrameCount/256;
        if (viewIndex>=mChildCount) {
            mFrameCount=0;
            viewIndex=0;
        }

        // Every slot is hidden first, so only the one or two set below are visible.
        for (int i=0;i<getChildCount();i++) {
            getChildAt(i).setAlpha(0);
        }

        if (mChildCount==0) return;
        if (mChildCount==1) {
            getChildAt(0).setAlpha(1);
            return;
        }

        View currentView=getChildAt(viewIndex);
        View nextView=getChildAt((viewIndex+1)%mChildCount);
        int alpha=(mFrameCount%256);
        if (alpha<64) alpha=0;
        else
        if (alpha> 191) alpha=255;
        else {
            alpha=(alpha-64)*2;
        }
        currentView.setAlpha((255-alpha)/255.0f);
        nextView.setAlpha(alpha/255.0f);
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

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The cluster's granularity can change without a new bind call; this catches the change
        // before drawing.
        if (mCluster.mGranularity!=mGranularity) {
            bind(mCluster);
        }

        // With no images, clusters counting more than one use the large icon and others the small
        // one, drawn under a ring in the category colour.
        if (mCluster.getImages(mCluster.mGranularity).length==0) {
            Bitmap bmp = (mCluster.getCount(mCluster.mGranularity)>1?mLargeIcons:mSmallIcons).get(mCluster.mCategory.ordinal());
            canvas.drawBitmap(bmp, 0, 0, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
            mPaint.setColor(ZynappStyle.mColorsArray[mCluster.mCategory.ordinal()]);
            canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f - 2, mPaint);
        }

        // Children are drawn after the fallback icon and before the overlays.
        super.dispatchDraw(canvas);
        // Music clusters with images get the transparent music icon drawn at 32 by 32 over the
        // centre of the children.
        if (mCluster.mCategory== ZynappStyle.Category.music && mCluster.getImages(mCluster.mGranularity).length>0) {
            RectF dst=new RectF();
            dst.left=14;
            dst.right=46;
            dst.top=12;
            dst.bottom=44;
            canvas.drawBitmap(mMusicTransparent,null,dst,mPaint);
        }
        // The count label is white and centred, with its baseline at 0.835 of the width, about 53
        // pixels down in a 64-pixel view. Its text size is 1 over the target radius at 1; for
        // example, a radius of 0.05 gives size 20.
        if (mCluster.getCount(mCluster.mGranularity)>1) {
            mPaint.setTypeface(ZynappStyle.FontRegular());

            mPaint.setColor(0xffffffff);
            mPaint.setStyle(Paint.Style.FILL);
            float radius=mCluster.getTargetRadius(1);
            float factor=1.0f/radius;
            mPaint.setTextSize(factor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.format("%d",mCluster.getCount(mCluster.mGranularity)),getWidth()*0.5f,getWidth()*0.835f,mPaint);
        }
    }
}
