/*
 * Draws a flat button itself: a filled rounded rectangle, a centered text label and, when an icon
 * is set, a bitmap in the right-hand strip. Colors, text and icon come from the CustomButtom
 * styled attributes in the XML constructor or from an init call, and init must run before drawing,
 * because it sets up the paint and adds the ButtonFrame child that dispatchDraw paints on top. The
 * icon is rescaled to half the view height on every layout.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.syvotia.android.client.R;

public class ZynappButton extends FrameLayout {

    int mBackgroundColor;
    int mForegroundColor;
    Bitmap mIcon;
    Bitmap mScaledIcon;

    ButtonFrame mButtonFrame;

    private float mRoundedness = 10F;
    /**
     * Text size is in pixels: the four-argument init keeps this 20dp default, while the
     * six-argument one replaces it with a raw pixel value; roundedness, by contrast, stays in dp
     * and is converted at each use.
     */
    private float mTextSizePixels = ImageUtils.pxFromDp(20F);
    Paint mPaint = new Paint();
    public String mText = "";
    AttributeSet mAttributeSet;

    public ZynappButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAttributeSet = attrs;
        if (attrs == null)
            return;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButtom, 0, 0);

        int backgroundColor = typedArray.getColor(R.styleable.CustomButtom_backgroundColor, Color.WHITE);
        int foregroundColor = typedArray.getColor(R.styleable.CustomButtom_foregroundColor, Color.BLACK);
        int iconId = typedArray.getResourceId(R.styleable.CustomButtom_buttonIcon, -1);
        // Only initialized when a text is given
        String text = typedArray.getString(R.styleable.CustomButtom_buttonText);

        if (text != null)
            init(backgroundColor, foregroundColor, text, iconId);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The icon becomes a square with side height/2 and is rebuilt from the original bitmap on
        // each layout, so it follows size changes.
        if (mIcon != null)
            mScaledIcon = Bitmap.createScaledBitmap(mIcon, getHeight() / 2, getHeight() / 2, true);
    }

    public void init(int backgroundColor, int foregroundColor, String text, int iconId, float roundedness, float textSize) {
        mRoundedness = roundedness;
        mTextSizePixels = textSize;
        init(backgroundColor, foregroundColor, text, iconId);
    }

    public void init(int backgroundColor, int foregroundColor, String text, int iconId) {
        mIcon = iconId != -1 ? ImageUtils.getBitmapFromResource(iconId) : null;
        mText = text;

        mBackgroundColor = backgroundColor;
        mForegroundColor = foregroundColor;

        mPaint.setColor(mBackgroundColor);
        mPaint.setTextSize(mTextSizePixels);
        mPaint.setTypeface(ZynappStyle.FontSemiBold());
        mPaint.setAntiAlias(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    // The outline uses the same radius as the drawn background, so shadows and
                    // clipping match its corners.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), ImageUtils.pxFromDp(mRoundedness));
                }
            });
        }


        // ButtonFrame receives the XML attributes, or null when init is called on a button built
        // without any, and fills the whole button.
        addView(mButtonFrame = new ButtonFrame(getContext(), mAttributeSet));

        mButtonFrame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    public void getTextBounds(Rect bounds) {
        mPaint.getTextBounds(mText, 0, mText.length(), bounds);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Need a bounds rect for rest
        Rect bounds = new Rect();

        // Button area
        mPaint.setColor(mBackgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), ImageUtils.pxFromDp(mRoundedness), ImageUtils.pxFromDp(mRoundedness), mPaint);
        }
        else
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        // Fonts
        mPaint.setColor(mForegroundColor);

        getTextBounds(bounds);

        // Two alternative rendering procedures
        if (mScaledIcon == null) {
            // The baseline is placed at the text height plus half the leftover height, which
            // centers the text box vertically; e.g. a 200x60 button with 80x20 text bounds draws
            // the text at x 60, y 40.
            canvas.drawText(mText, (getWidth() - (bounds.right - bounds.left)) / 2,  bounds.bottom - bounds.top + (getHeight() - (bounds.bottom - bounds.top)) / 2, mPaint);
        } else {
            // Put the bitmap at right 1/4
            canvas.drawText(mText, (getWidth() - getHeight() * 3 / 4 - (bounds.right - bounds.left)) / 2,  bounds.bottom - bounds.top + (getHeight() - (bounds.bottom - bounds.top)) / 2, mPaint);
            // With an icon, the text is centered in the width minus a 3/4-height strip; for 200x60
            // with 80-wide text the strip is 45, the text starts at x 37 and the 30px icon sits at
            // 155,15, centered vertically.
            canvas.drawBitmap(mScaledIcon, getWidth() - getHeight() * 3 / 4, getHeight() / 4, mPaint);
        }

        // dispatchDraw never calls super, so the framework does not draw the children; the frame
        // is drawn here explicitly, last, over the background and label.
        mButtonFrame.draw(canvas);
    }
}
