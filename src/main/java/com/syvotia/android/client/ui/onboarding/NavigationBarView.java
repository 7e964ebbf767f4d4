/*
 * Builds an onboarding header bar entirely in code: a dark background, a centred title with an
 * optional icon to its left, a page-number label at the right edge, and a drawn back chevron. The
 * constructor reads the title, icon resource, page text and icon size from styled XML attributes,
 * then init creates and adds the children. onLayout positions every child on each pass, measuring
 * the two labels at their natural size. setText, setIcon and setPageNumber update the children
 * afterwards, with -1 meaning no icon.
 */
package com.syvotia.android.client.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappStyle;

public class NavigationBarView extends ViewGroup
{
    View mBackground;
    LeftArrowView mBackArrow;
    View mBackArrowClickHandler;
    TextView mTextView;
    TextView mPageNumberView;

    int mTitleIconId;
    View mTitleIconView;

    /**
     * Title icon size in pixels, taken from the styled attributes with a default of 24dp each;
     * onLayout uses it for the icon's frame even when the icon is hidden.
     */
    int iconWidth;
    int iconHeight;

    public void setText(String text)
    {
        mTextView.setText(text);
    }

    public void setIcon(int iconResource)
    {
        // -1, the XML default, means no icon; GONE also removes the icon width and gap from the
        // title centring in onLayout.
        if (iconResource > -1)
        {
            mTitleIconView.setVisibility(VISIBLE);
            mTitleIconView.setBackgroundResource(iconResource);
        }
        else
        {
            mTitleIconView.setVisibility(GONE);
        }
    }

    public void setPageNumber(String pageNumberText)
    {
        mPageNumberView.setText(pageNumberText);
    }

    private void init(String title, int titleIcon, String pageNumber)
    {
        mBackground = new View(getContext());
        mBackground.setBackgroundColor(0xff36314c);
        addView(mBackground);

        mTitleIconId = titleIcon;

        mTextView = new TextView(getContext());
        mTextView.setText(title);
        mTextView.setTypeface(ZynappStyle.FontLight());
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mTextView);

        mPageNumberView = new TextView(getContext());
        mPageNumberView.setText(pageNumber);
        mPageNumberView.setTypeface(ZynappStyle.FontLight());
        mPageNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mPageNumberView.setTextColor(Color.WHITE);
        mPageNumberView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mPageNumberView);

        mBackArrow = new LeftArrowView(getContext());
        addView(mBackArrow);
        // This separate view is added after the arrow, so it sits above it and gets the taps over
        // a larger square than the thin arrow.
        mBackArrowClickHandler = new View(getContext());
        mBackArrow.setBackgroundColor(Color.TRANSPARENT);
        addView(mBackArrowClickHandler);

        // The tap casts the context straight to Activity, so this view must be inflated with an
        // Activity context.
        mBackArrowClickHandler.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((Activity)(getContext())).onBackPressed();
            }
        });

        mTitleIconView = new View(getContext());
        addView(mTitleIconView);

        if (titleIcon > -1)
        {
            mTitleIconView.setBackgroundResource(titleIcon);
        }
        else
        {
            mTitleIconView.setVisibility(View.GONE);
        }
    }

    public NavigationBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Indices into R.styleable.NavigationBarView
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavigationBarView, 0, 0);
        // Attribute indices follow the styleable array: 1 is width, 0 height, 4 title, 5 icon and
        // 2 page number; sizes fall back to 24dp converted to pixels.
        iconWidth = a.getDimensionPixelSize(1, (int) ImageUtils.pxFromDp(24.f));
        iconHeight = a.getDimensionPixelSize(0, (int)ImageUtils.pxFromDp(24.f));

        init(a.getString(4), a.getResourceId(5, -1), a.getString(2));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mBackground.layout(0, 0, getWidth(), getHeight());

        // measure(0, 0) passes UNSPECIFIED specs, so the label reports its natural text size.
        mPageNumberView.measure(0, 0);
        mPageNumberView.layout(0, 0, mPageNumberView.getMeasuredWidth(), mPageNumberView.getMeasuredHeight());
        // The label is laid out at the origin and then moved by translation: it is centred
        // vertically and placed 8dp in from the right edge.
        mPageNumberView.setTranslationY((getHeight() - mPageNumberView.getHeight()) * 0.5f);
        mPageNumberView.setTranslationX(getWidth() - mPageNumberView.getWidth() - ImageUtils.pxFromDp(8));

        int iconTop = (getHeight() - iconHeight) / 2;

        // A hidden title icon takes no room, so the title alone is centred.
        int iconTextGap = 0;
        int titleIconWidth = 0;
        if (mTitleIconView.getVisibility() != GONE)
        {
            iconTextGap = (int) ImageUtils.pxFromDp(6);
            titleIconWidth = iconWidth;
        }


        mTextView.measure(0, 0);
        int textWidth = mTextView.getMeasuredWidth();

        int textHeight =  mTextView.getMeasuredHeight();

        // Icon, gap and text are centred as one group. For example, with width 360, text 100, icon
        // 24 and gap 6, iconLeft is (360-130)/2 = 115: the icon spans 115–139 and the text starts
        // at 145. With the icon hidden, the text starts at 130.
        int iconLeft = (getWidth() - textWidth - titleIconWidth - iconTextGap) / 2;
        int textTop = (getHeight() - textHeight) / 2;

        if (mTitleIconView != null)
        {
            mTitleIconView.layout(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
        }

        mTextView.layout(iconLeft + titleIconWidth + iconTextGap, textTop, iconLeft + textWidth + titleIconWidth + iconTextGap, textTop + textHeight);

        // The arrow box is 15 by 25dp, set 10dp from the left and centred vertically.
        int arrowWidth = (int)ImageUtils.pxFromDp(15);
        int arrowHeight = (int)ImageUtils.pxFromDp(25);
        int arrowLeft = (int)ImageUtils.pxFromDp(10);
        int arrowTop =  (getHeight() - arrowHeight) / 2;
        mBackArrow.layout(arrowLeft, arrowTop, arrowLeft + arrowWidth, arrowTop + arrowHeight);
        // The tap area is a square as wide as the bar is high, anchored at the left edge so it
        // covers the arrow.
        mBackArrowClickHandler.layout(0, 0, getHeight(), getHeight());
    }

    /**
     * Draws a left-pointing chevron as two white lines from the middle of the left edge to the
     * top-right and bottom-right corners.
     */
    class LeftArrowView extends View
    {
        Paint mPaint = new Paint();

        LeftArrowView(Context context)
        {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            float lineWeight = ImageUtils.pxFromDp(2);

            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(lineWeight);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // Endpoints are inset by the stroke width so the round caps are not clipped at the
            // view's bounds.
            canvas.drawLine(lineWeight, getHeight() * .5f, getWidth() - lineWeight, lineWeight, mPaint);
            canvas.drawLine(lineWeight, getHeight() * .5f, getWidth() - lineWeight, getHeight() - lineWeight, mPaint);
        }
    }
}
