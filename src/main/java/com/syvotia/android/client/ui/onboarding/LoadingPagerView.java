/*
 * Runs the onboarding pager shown while loading: four pages, each a coloured backdrop with a
 * screenshot bitmap and a tooltip, plus dot indicators and a Skip label. As the pages scroll,
 * onPageScrolled moves the indicator dot and rotates the slides of the current and next page. Each
 * frame, doFrame fades in the current page's tooltip. It also advances the pager to match the
 * parent LoadingView's progress fraction. Nothing advances until mParent is set and pagerStart()
 * has been called, and pages are found by the view id equal to their position, which
 * instantiateItem assigns.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappButton;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

import java.lang.reflect.Field;

public class LoadingPagerView extends FrameLayout implements Choreographer.FrameCallback {

  /**
   * Draws one dot per page, evenly spaced. mPosition is written by onPageScrolled and drawn larger
   * in the selected colours.
   */
  class PageIndicatorView extends View {

    Paint mPaint;

    float mRadius;
    int mSelectFill;
    int mUnselectFill;
    int mSelectStroke;
    int mUnselectStroke;

    PageIndicatorView(ViewGroup parent, float radius, int selectFill, int unSelectFill, int selectStroke, int unselectStroke) {
      super(parent.getContext());
      mPaint = new Paint();
      mPaint.setColor(Color.WHITE);
      mPaint.setAntiAlias(true);
      mRadius = radius;
      mSelectFill = selectFill;
      mUnselectFill = unSelectFill;
      mSelectStroke = selectStroke;
      mUnselectStroke = unselectStroke;

      parent.addView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {

      // A position equal to the page count hides all dots.
      if (mPosition == mBitmapsFree.length) {
        return;
      }
      for (int i = 0; i < mBitmapsFree.length; i++) {
        // Each dot sits at the centre of its equal share of the width. With a width of 300 and
        // four pages, the centres are 37.5, 112.5, 187.5 and 262.5.
        float x = getWidth() * (i + 0.5f) / mBitmapsFree.length;
        mPaint.setColor(mPosition == i ? mSelectFill : mUnselectFill);
        mPaint.setStrokeWidth(0.5f);
        mPaint.setStyle(Paint.Style.FILL);
        // The same circle is drawn twice, first filled and then stroked, and the selected dot is
        // drawn 10% larger.
        canvas.drawCircle(x, getHeight() * 0.5f, mRadius * (mPosition == i ? 1.1f : 1f), mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mPosition == i ? mSelectStroke : mUnselectStroke);
        canvas.drawCircle(x, getHeight() * 0.5f, mRadius * (mPosition == i ? 1.1f : 1f), mPaint);
      }
    }

    int mPosition;
  }

  /**
   * A child laid out around its own origin, so that translation places its centre and scaling and
   * rotation act about that centre. The mScale and mTrans fields keep the applied transform so
   * that getBottomEdge can find the drawn position.
   */
  abstract class SlideView extends ViewGroup {

    SlideView(ViewGroup parent) {
      super(parent.getContext());
      if (Build.VERSION.SDK_INT >= 21) {
        setElevation(10f);
        setOutlineProvider(createOutlineProvider());
      }
      parent.addView(this);
    }

    private void setScale(float scaleX, float scaleY) {
      setScaleX(scaleX);
      setScaleY(scaleY);
    }
    private void setTrans(float x, float y) {
      setTranslationX(x);
      setTranslationY(y);
    }

    float mScaleX;
    float mScaleY;
    float mTransX;
    float mTransY;

    abstract int getContentWidth();
    abstract int getContentHeight();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    void doLayout(int width, int height) {
      // The bounds are centred on (0,0), so the default pivot, which is half the width and height,
      // is the view's centre.
      layout(-getContentWidth()/2, -getContentHeight()/2, getContentWidth()/2, getContentHeight()/2);
      // The content is scaled to 70% of the display width. A 1000 px wide bitmap on a 1080 px
      // display gives a scale of 0.756.
      mScaleX = mScaleY = (ZynappActivity.getMetrics().widthPixels * 0.7f) /getContentWidth();
      setScale(mScaleX,mScaleY);
      mTransX = ZynappActivity.getMetrics().widthPixels * 0.5f;
      mTransY = height/ 2;
      setTrans(mTransX, mTransY);
    }
    abstract void recycle();
    /**
     * Returns the on-screen y of the scaled bottom edge: half the content height times the scale,
     * plus the vertical translation.
     */
    float getBottomEdge() {
      return getBottom() * mScaleY + mTransY;
    }
    abstract ViewOutlineProvider createOutlineProvider();
  }

  class BitmapSlideView extends SlideView {

    Paint mPaint;

    BitmapSlideView(ViewGroup parent, Bitmap bitmap) {
      super(parent);
      mPaint = new Paint();
      mBitmap = bitmap;
      mPaint.setAntiAlias(true);
      mPaint.setColor(0xff36314c);
    }

    Bitmap mBitmap;

    @Override
    protected void dispatchDraw(Canvas canvas) {
      // Fills a 100 px square in each corner with the paint colour before the bitmap is drawn over
      // them.
      canvas.drawRect(0,0,100,100,mPaint);
      canvas.drawRect(getWidth() - 100,0,getWidth(),100,mPaint);
      canvas.drawRect(0,getHeight() - 100,100,getHeight(),mPaint);
      canvas.drawRect(getWidth() - 100,getHeight() - 100,getWidth(),getHeight(),mPaint);

      canvas.drawBitmap(mBitmap, 0,0, mPaint);
    }

    @Override
    void recycle() {
      mBitmap.recycle();
    }

    @Override
    int getContentWidth() {
      return mBitmap.getWidth();
    }

    @Override
    int getContentHeight() {
      return mBitmap.getHeight();
    }

    @Override
    public ViewOutlineProvider createOutlineProvider() {
      if (Build.VERSION.SDK_INT < 21) {
        return null;
      }
      return new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
          if (Build.VERSION.SDK_INT < 21) {
            return;
          }
          // The outline that casts the shadow begins 34 px below the top of the view.
          outline.setRect(0,34,view.getWidth(), view.getHeight());
        }
      };
    }
  }

  /**
   * Paints its whole area in one colour. It serves as the page backdrop.
   */
  class SolidView extends View {

    SolidView(ViewGroup parent, int color) {
      super(parent.getContext());
      mPaint = new Paint();
      mColor = color;
      mPaint.setColor(color);
      parent.addView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.drawRect(0,0,getWidth(),getHeight(), mPaint);
    }

    Paint mPaint;
    int mColor;
  }

  /**
   * One pager page: the backdrop, the slide and the tooltip that matches the drawable resource. It
   * handles its own layout and the scroll-driven animation.
   */
  class PageViewGroup extends FrameLayout {
    PageViewGroup(Context context, int color, int resourceId) {
      super(context);
      mColor = color;
      mSolidView = new SolidView(this, color);
      mSlideView = new BitmapSlideView(this, ImageUtils.getBitmapFromResource(resourceId));
      mResourceId = resourceId;

      // Each of the four drawables in mBitmapsFree has a tooltip, so every page built by the
      // adapter gets one.
      switch (resourceId) {
        case R.drawable.ob_topics_new:
          mToolTipView = new ToolTipView(this, mColor, "In this section you can experience topics we have created for you. They are based on your life and your digital content.",20);
          break;
        case R.drawable.ob_feed_new:
          mToolTipView = new ToolTipView(this, mColor, "In the Feed you can view your content in detail.",20);
          break;
        case R.drawable.ob_places_new:
          mToolTipView = new ToolTipView(this, mColor, "In Places you can find things based on where you were when it happened.",20);
          break;
        case R.drawable.ob_timeline_new:
          mToolTipView = new ToolTipView(this, mColor, "Zynappp puts everything on a timeline for you to explore by date and time.",20);
          break;
      }
      if (mToolTipView == null) {
        return;
      }
    }
    int mColor;
    int mResourceId;
    SolidView mSolidView;
    SlideView mSlideView;
    ToolTipView mToolTipView;
    ZynappButton mStartButton;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // The backdrop is sized to the outer LoadingPagerView rather than to this page.
      mSolidView.layout(0,0,LoadingPagerView.this.getWidth(),LoadingPagerView.this.getHeight());

      mSlideView.doLayout(getWidth(), getHeight());

      // The button gets the gap between the slide's bottom edge and the page bottom. Its height is
      // 40dp, capped at the gap less 10dp, and it is centred in the gap. With a gap of 100 px and
      // 40dp equal to 80 px, the button runs from 10 px to 90 px into the gap, provided 10dp is at
      // most 20 px.
      if (mStartButton != null) {
        float startButtonSpace = getHeight() - mSlideView.getBottomEdge();
        float startButtonHeight = ImageUtils.pxFromDp(40);
        if (startButtonHeight > startButtonSpace - ImageUtils.pxFromDp(10)) {
          startButtonHeight = startButtonSpace - ImageUtils.pxFromDp(10);
        }
        float startButtonTop = mSlideView.getBottomEdge() + (startButtonSpace - startButtonHeight)/2f;
        float startButtonBottom = getHeight() - (startButtonSpace - startButtonHeight)/2f;
        mStartButton.layout( (int)ImageUtils.pxFromDp(100), (int)startButtonTop, getWidth() - (int)ImageUtils.pxFromDp(100), (int)startButtonBottom);
      }
      if (mToolTipView == null) {
        return;
      }
      // Centres the tooltip using its measured size, which the FrameLayout measure pass fills in.
      int ttl = (getWidth()  - mToolTipView.getMeasuredWidth())/2;
      int ttt = (getHeight() - mToolTipView.getMeasuredHeight())/2;
      mToolTipView.layout(ttl,ttt,ttl + mToolTipView.getMeasuredWidth(), ttt + mToolTipView.getMeasuredHeight());
    }

    /**
     * t0 is the pager's scroll offset, from 0 to 1. Page 0 is the current page and page 1 is the
     * one coming in. For an offset of 0.2, the current slide turns -9° and the next one turns -45
     * × (0.2 - 1) = 36°, so the incoming page straightens as it arrives.
     */
    void setPageAnimation(float t0, int page) {
      float t = t0;
      if (page == 1) {
        t = t0 - 1;
      }

      final float angle = -45 * t;
      mSlideView.setRotationY(angle);
      float offset = 0;
      if (mResourceId == R.drawable.ob_places_new) {
        // The Places tooltip is pushed down by a quarter of the page height.
        offset = 0.25f * getHeight();
      }
      if (mToolTipView != null) {
        if (page == 0) {
          mToolTipView.setTranslationY(-t0 * ImageUtils.pxFromDp(40) + offset);
        } else {
          mToolTipView.setTranslationY(t * ImageUtils.pxFromDp(40) + offset);
        }
      }

      if (Build.VERSION.SDK_INT < 21)
        return;
      // Below 5° the shadow fades linearly from elevation 10 at 0° to 0 at 5°, so 2° gives 6. At
      // larger angles the elevation is held at 0.5, and it is set only if it differs, which avoids
      // repeated invalidation.
      if (Math.abs(angle) < 5) {
        mSlideView.setElevation( (1 - Math.abs(angle)/5f) * 10);
        mSlideView.invalidate();
      }

      else if (Math.abs(angle) >= 5 && mSlideView.getElevation() != 0.5f) {
        mSlideView.setElevation(0.5f);
        mSlideView.invalidate();
      }
    }

    void recycle() {
      mSlideView.recycle();
    }
  }

  class OnboardingViewPager extends ViewPager {


    /**
     * Creates the adapter and stores it in the outer mAdapter, which doFrame and LoadingView use,
     * then adds itself to the parent.
     */
    OnboardingViewPager(ViewGroup parent, AttributeSet attributeSet) {
      super(parent.getContext(), attributeSet);

      mAdapter = new CustomPagerAdapter();
      setAdapter( mAdapter);

      parent.addView(this);

      // Swap in a scroller with a fixed duration, keeping ViewPager's interpolator
      try {
        // Uses reflection on ViewPager's private fields to replace its scroller with
        // FixedSpeedScroller, which keeps the existing interpolator. If a field is missing or not
        // accessible, the exception is swallowed and the stock scroller stays.
        Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
        sInterpolator.setAccessible(true);
        Field mScroller = ViewPager.class.getDeclaredField("mScroller");
        mScroller.setAccessible(true);
        FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(), (Interpolator)sInterpolator.get(this) );
        mScroller.set(this, scroller);
      }
      catch (NoSuchFieldException e) {
      }
      catch (IllegalArgumentException e) {
      }
      catch (IllegalAccessException e) {
      }
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
      super.onPageScrolled(position, offset, offsetPixels);

      // Each position is tracked once. In full free onboarding, the first scroll onto positions 1
      // to 3 logs events loadingscreen4 to loadingscreen6. seenArray has 20 entries, which limits
      // position to 0 to 19.
      if (!seenArray[position]) {
        if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING && position > 0) {

          Mixpanel.trackOnboarding(getContext(), String.format("loadingscreen%d", position + 3));

        }
        seenArray[position] = true;
      }


      // The lookup works because instantiateItem gave each page an id equal to its position.
      PageViewGroup view = (PageViewGroup) findViewById(position);

      // Rounds to the nearest page, so the dot switches halfway through a swipe. Position 1 with
      // an offset of 0.6 gives (int) 2.1, which is 2. The view is invalidated only when the dot
      // changes.
      if ((int) (position + 0.5f + offset) != mPageIndicatorView.mPosition) {
        mPageIndicatorView.mPosition = (int) (position + 0.5f + offset );
        mPageIndicatorView.invalidate();
      }
      if (view == null) {
        return;
      }
      view.setPageAnimation(offset, 0);

      view = (PageViewGroup) findViewById(position + 1);
      if (view == null) {
        return;
      }
      // Animates the incoming page only when it is a real page within the page count.
      if (position + 1 < mBitmapsFree.length) {
        view.setPageAnimation(offset,1);
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      // Records the time of the last touch, so that doFrame waits 4000 ms after any touch before
      // it moves the pager itself.
      mLastInteraction = System.currentTimeMillis();
      return super.onTouchEvent(ev);
    }

    long mLastInteraction;

    class CustomPagerAdapter extends PagerAdapter {

      @Override
      public boolean isViewFromObject(View view, Object object) {
        return view == object;
      }

      @Override
      public int getCount() {

        return mBitmapsFree.length;
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        // Builds the page from the colour and drawable at the same index in the two arrays, which
        // must stay the same length.
        View view = new PageViewGroup(container.getContext(), mColorsFree[position], mBitmapsFree[position]);
        container.addView(view);
        // Sets the id to the position. onPageScrolled and doFrame find pages by this id.
        view.setId(position);
        return view;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
        ( (PageViewGroup)object).recycle();
        container.removeView((View) object);
      }
    }

    /**
     * Makes every programmatic scroll last 1000 ms, whatever the distance or the duration asked
     * for.
     */
    class FixedSpeedScroller extends Scroller {

      private int mDuration = 1000;

      FixedSpeedScroller(Context context, Interpolator  interpolator) {
        super(context,interpolator);
      }

      @Override
      public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, mDuration);
      }

      @Override
      public void startScroll(int startX, int startY, int dx, int dy) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, mDuration);
      }
    }

    boolean[] seenArray = new boolean[20];
  }

  OnboardingViewPager.CustomPagerAdapter mAdapter;

  /**
   * The page colours, in the same order as mBitmapsFree, which also sets the page count.
   */
  final private int[] mColorsFree = {0xff337691,  0xffd53668, 0xfff2b845,  0xff147461 };

  final private int[] mBitmapsFree = {R.drawable.ob_topics_new, R.drawable.ob_feed_new,  R.drawable.ob_places_new , R.drawable.ob_timeline_new};

  OnboardingViewPager mViewPager;
  PageIndicatorView mPageIndicatorView;

  /**
   * Set by LoadingView after inflation. doFrame does nothing while it is null.
   */
  LoadingView mParent;
  AttributeSet mAttributeSet;


  public LoadingPagerView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    mAttributeSet = attributeSet;
    // The pager is added first, then the indicator, then Skip. FrameLayout draws children in the
    // order they were added, so the indicator and Skip appear over the pages.
    mViewPager = new OnboardingViewPager(this, attributeSet);
    mViewPager.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    mPageIndicatorView = new PageIndicatorView(this, ImageUtils.pxFromDp(5f), 0xffffffff, 0x60ffffff, 0xffa0a0a0, 0x60a0a0a0);

    mSkip = new TextView(context);
    addView(mSkip);
    mSkip.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen._16sdp));
    mSkip.setTextColor(0xffffffff);
    mSkip.setTypeface(ZynappStyle.FontRegular());
    mSkip.setText("Skip");
    mSkip.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    mSkip.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Inside this listener, setVisibility resolves to the enclosing LoadingPagerView, so a tap
        // hides the whole pager, not just the label.
        setVisibility(GONE);
        if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING) {
          Mixpanel.trackOnboarding(getContext(), "loadingscreen7");
        }
      }
    });
  }

  /**
   * The frame callback reposts itself every frame while the view is attached, and is removed when
   * it is detached.
   */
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
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // The indicator is laid out a third of the width wide and then shifted right by a third, which
    // puts it in the middle third.
    int pageIndicatorWidth = getWidth()/3;

    mPageIndicatorView.layout(0, getHeight() - (int) ImageUtils.pxFromDp(55f), pageIndicatorWidth, getHeight());
    mPageIndicatorView.setTranslationX(pageIndicatorWidth);

    // Measures Skip with unspecified constraints to get its natural size, then positions it with
    // translations so that its centre sits at 5.2/6 of the width, near the bottom.
    mSkip.measure(0,0);
    mSkip.layout(0, 0, mSkip.getMeasuredWidth(), mSkip.getMeasuredHeight());
    mSkip.setTranslationX(5.2f*getWidth()/6f - mSkip.getMeasuredWidth()/2);
    mSkip.setTranslationY(getHeight() - (int)ImageUtils.pxFromDp(50) + mSkip.getMeasuredHeight()/2);

  }

  TextView mSkip;


  boolean mDoPagerStart;

  public void pagerStart() {
    // Lets doFrame start the tooltip fade and the automatic paging.
    mDoPagerStart = true;
  }

  @Override
  public void doFrame(long frameTimeNanos) {
    // Reposts first, so the callback keeps running on every frame even when one of the checks
    // below returns early.
    Choreographer.getInstance().postFrameCallback(this);

    if (mParent == null)
      return;

    if (!mDoPagerStart)
      return;

    long now = System.currentTimeMillis();
    PageViewGroup pvg = (PageViewGroup) findViewById(mViewPager.getCurrentItem());

    if (pvg == null)
      return;

    ToolTipView toolTipView = pvg.mToolTipView;

    // The tooltip's alpha grows by 0.015 each frame once it is above zero, or once it has been
    // counted for more than 90 frames and is still below 1. From 0, a full fade takes about 67
    // frames.
    if (toolTipView != null) {
      toolTipView.mFramesVisible++;
      if (toolTipView.getAlpha() > 0.0f || toolTipView != null && toolTipView.mFramesVisible > 90 && toolTipView.getAlpha() < 1.0f) {
          toolTipView.setAlpha(toolTipView.getAlpha() + 0.015f);
      }
    }

    // Advance the pager in step with the loading progress unless the user touched it recently
    int currentItem = mViewPager.getCurrentItem();
    // Maps progress to a page index. A fraction of 0.6 over four pages gives (int) 2.4, which is
    // 2. A fraction of 1.0 gives 4, which is clamped to the last index, 3. The pager only moves
    // forward.
    int expectedItem = (int)(mParent.getFraction() * mBitmapsFree.length);
    if (expectedItem > mAdapter.getCount() - 1) {
      expectedItem = mAdapter.getCount() - 1;
    }
    if (currentItem < expectedItem && now > mViewPager.mLastInteraction + 4000) {
      mViewPager.setCurrentItem(expectedItem, true);
    }
  }

}
