/*
 * A rounded, solid-colored box holding white text, which adds itself to the given parent on
 * construction and starts fully transparent. onMeasure makes the box 18/30 of the offered width
 * and sizes the text inside it minus the margins. onLayout places the text at the margin offsets,
 * and dispatchDraw paints the background before the text. On API 21 and above, an elevation and a
 * matching rounded outline give it a shadow.
 */
package com.syvotia.android.client.ui.onboarding;

import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;

public class ToolTipView extends FrameLayout {
    int mColor, mFramesVisible;
    TextView mTextView;
    Paint mPaint;
    
    
    /**
     * Both margins are in dp and are converted with pxFromDp at each use.
     */
    final int mHorizontalMargin = 20;
    final int mVerticalMargin = 20;
    
    ToolTipView(ViewGroup parent, int color, String text, int elevation) {
        super(parent.getContext());
        mPaint = new Paint();
        mColor = color;
        mTextView = new TextView(parent.getContext());
        mTextView.setText(text);
        mTextView.setTypeface(ZynappStyle.FontRegular());
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._16sdp));
        mTextView.setTextColor(0xffffffff);
        // The zero width is never used for sizing, because onMeasure measures the text with an
        // exact width of its own.
        mTextView.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mTextView);
        // The view attaches itself to parent here, and with alpha 0 it stays invisible until its
        // alpha is raised.
        parent.addView(this);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setAlpha(0);
        
        if (Build.VERSION.SDK_INT >= 21) {
	        setElevation(elevation);
	        setOutlineProvider(new ViewOutlineProvider() {
	            
	            @Override
	            public void getOutline(View view, Outline outline) {
	                if (Build.VERSION.SDK_INT < 21)
	                    return;
	                
	                // This uses the same 10dp radius as dispatchDraw, so the shadow follows the
	                // painted shape.
	                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ImageUtils.pxFromDp(10));
	            }
	        });
        }
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The background is painted before super.dispatchDraw so that the text is drawn on top of
        // it.
        mPaint.setColor(mColor);
        if (Build.VERSION.SDK_INT >= 21)
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), ImageUtils.pxFromDp(10) , ImageUtils.pxFromDp(10), mPaint);
        else
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        super.dispatchDraw(canvas);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // These are the sizes set in onMeasure, and the text is offset from the top-left corner by
        // the margins.
        int textwidth = mTextView.getMeasuredWidth();
        int textheight = mTextView.getMeasuredHeight();
        
        mTextView.layout(
        	(int)ImageUtils.pxFromDp(mHorizontalMargin), (int)ImageUtils.pxFromDp(mVerticalMargin),	
        	(int)ImageUtils.pxFromDp(mHorizontalMargin) + textwidth, (int)ImageUtils.pxFromDp(mVerticalMargin) + textheight
    	);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        
        // For an offered width of 900 px, the box gets 900*18/30 = 540, and if 40dp comes to 80 px
        // the text gets exactly 460. Multiplying before dividing keeps integer precision.
        int textWidthSpec = MeasureSpec.makeMeasureSpec(width*18/30 - (int)ImageUtils.pxFromDp(mHorizontalMargin*2), MeasureSpec.EXACTLY);
        int textHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        mTextView.measure(textWidthSpec, textHeightSpec);
        // The height adds twice the horizontal margin. Since both margins are 20, this equals the
        // top offset used in onLayout plus an equal bottom gap.
        setMeasuredDimension(width*18/30, mTextView.getMeasuredHeight() + (int)ImageUtils.pxFromDp(mHorizontalMargin*2));
    }
}
