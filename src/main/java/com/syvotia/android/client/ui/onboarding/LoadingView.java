/*
 * Shows onboarding loading progress: a simulated fraction that grows a little each frame, is saved
 * to user data and is restored on the next construction. The fraction drives a two-part weighted
 * progress bar and, through getFraction, the paging of the LoadingPagerView inside it. When the
 * fraction reaches 1, onComplete switches to the full bar and logs the event. Until then, each
 * frame that advances also queues a count query, and a result of at least 5 hides the
 * still-loading message.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.query.QueryCountRequest;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.account.AccountCommon;
import com.syvotia.android.client.ui.apps.ProviderSettingsActivity;

public class LoadingView extends LinearLayout implements Choreographer.FrameCallback {

  View mProgressLeft;
  View mProgressRight;
  View mProgressFull;
  public LoadingPagerView mLoadingPagerView;
  AttributeSet mAttributeSet;
  private float mFraction;
  private float mLastFraction;
  long mStartTime;
  long mStartTimeOriginal;
  float mFluctuate = 1;
  boolean mFinishedLoading = false;

  public LoadingView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    mAttributeSet = attributeSet;
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.onboarding_loading, this);

    mProgressLeft = findViewById(R.id.onboarding_progress_left);
    mProgressRight = findViewById(R.id.onboarding_progress_right);
    mProgressFull = findViewById(R.id.onboarding_progress_full);

    mLoadingPagerView = (LoadingPagerView)findViewById(R.id.loadingpagerview);
    // Gives the pager the reference that its doFrame needs before it will advance.
    mLoadingPagerView.mParent = this;

    String savedProgress = AccountCommon.getUserData(context, "onboardingLoadingProgress");
    // Resumes from the saved fraction. A stored value that is not a number makes Float.parseFloat
    // throw here.
    mFraction = savedProgress != null ? Float.parseFloat(savedProgress) : 0.0f;

    mProgressLeft.setVisibility(VISIBLE);
    mProgressRight.setVisibility(VISIBLE);
    mProgressFull.setVisibility(GONE);

    mStartTimeOriginal = mStartTime = System.currentTimeMillis();
  }

  /**
   * The frame callback runs while the view is attached: it is removed when the screen is left.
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

  public float getFraction() {
    // Caps the result at 1 even though mFraction itself can go past 1.
    return mFraction < 1.0f ? mFraction : 1.0f;
  }

  public void addFraction(float arg) {
    mFraction += arg;
    // Persist the progress only when it has moved by at least 1%
    if (mLastFraction <= 0 || mFraction  - mLastFraction >= 0.01f) {
      mLastFraction = mFraction;
      AccountCommon.setUserData(getContext(), "onboardingLoadingProgress", Float.toString(mFraction));
    }
  }


  @Override
  public void doFrame(long frameTimeNanos) {
    Choreographer.getInstance().postFrameCallback(this);

    if (mFinishedLoading) {
      return;
    }

    long now = System.currentTimeMillis();
    long delta = now - mStartTime;

    // Waits until at least 10 ms have passed since the last advance. mStartTime is reset only
    // after an advance, so elapsed time is not lost.
    if (delta < 10)
      return;

   // The increment grows linearly with elapsed time. A 16 ms frame adds about 0.000121 before
   // mFluctuate is applied.
   float increment = delta * 7.5757575e-06f;
    mStartTime = now;

    if (Math.random() > 0.99f) {
      // On about 1% of frames, mFluctuate is redrawn uniformly from 0 up to 2, so the speed ranges
      // from stopped to doubled.
      mFluctuate = 1 + (float)(Math.random() - 0.5f) * 2;
    }
    if (Math.random() > 0.999f) {
      // On about 0.1% of frames, progress jumps by up to 0.05.
      addFraction((float)(Math.random() * 0.05f));
    }
    increment *= mFluctuate;
    addFraction(increment);

    float fraction = this.getFraction();

    if (mProgressLeft != null && mProgressRight != null) {
      int h = (int) ImageUtils.pxFromDp(7);
      // The bar is split by layout weights: left is the fraction and right is the rest. A fraction
      // of 0.3 gives weights 0.3 and 0.7.
      LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(0, h, fraction);
      LinearLayout.LayoutParams rightLayoutParams = new LinearLayout.LayoutParams(0, h, 1.0f - fraction);
      mProgressLeft.setLayoutParams(leftLayoutParams);
      mProgressRight.setLayoutParams(rightLayoutParams);
      invalidate();
    }
    else   {
      // If the bar views were not found, they are looked up again and the next frame uses them.
      mProgressLeft =  findViewById(R.id.onboarding_progress_left);
      mProgressRight = findViewById(R.id.onboarding_progress_right);
    }

    // Runs onComplete once. mFinishedLoading also makes later frames return at the top.
    if (fraction >= 1.0f && !mFinishedLoading) {
      mFinishedLoading = true;
      onComplete();
    }


    QueryCountRequest request = new QueryCountRequest(new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        // Integer.valueOf throws on a response that is not an integer.
        if (Integer.valueOf(response) >= 5) {
          hide();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e("LoadingView", "querycount - error!!");
      }
    },new String[] {(new Filter()).toString()});

    request.addToQueue();
  }

  public void hide() {
    findViewById(R.id.content_still_loading).setVisibility(GONE);
  }

  /**
   * Refreshes the pager adapter, replaces the split bar with the full-width one, and logs
   * loadingscreen7 in full free onboarding. If any bar view is missing, it is only looked up, and
   * the switch does not happen.
   */
  public void onComplete() {

    if (mLoadingPagerView != null) {
      if (mLoadingPagerView.mAdapter != null) {
        mLoadingPagerView.mAdapter.notifyDataSetChanged();
      }
    }
    else {
      mLoadingPagerView = (LoadingPagerView) findViewById(R.id.loadingpagerview);
    }

    if (mProgressLeft != null && mProgressRight != null && mProgressFull != null) {
      mProgressLeft.setVisibility(GONE);
      mProgressRight.setVisibility(GONE);
      mProgressFull.setVisibility(VISIBLE);
      int h = (int) ImageUtils.pxFromDp(7);
      LinearLayout.LayoutParams fullLayoutParams = new LinearLayout.LayoutParams(0, h, 1.0f);
      mProgressFull.setLayoutParams(fullLayoutParams);
      invalidate();
    }
    else {
      mProgressLeft = findViewById(R.id.onboarding_progress_left);
      mProgressRight = findViewById(R.id.onboarding_progress_right);
      mProgressFull = findViewById(R.id.onboarding_progress_full);
    }

    if (ProviderSettingsActivity.mMode == ProviderSettingsActivity.Mode.FULL_FREE_ONBOARDING) {
      Mixpanel.trackOnboarding(getContext(), "loadingscreen7");
    }
  }


}
