/*
 * Wraps a fixed array of views in an anonymous PagerAdapter, so the ViewPager shows them in array
 * order. Each page's key object is the view itself.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages through the views handed to setPages, one view per page.
 */
public class OnboardingPager extends ViewPager {

    public OnboardingPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPages(final View[] pages) {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // This identity check works because instantiateItem returns the page view as its
                // key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages[position];
                // A page may still have a parent when it is instantiated again, so it is detached
                // first. addView throws for a child that already has a parent.
                if (page.getParent() != null)
                    ((ViewGroup) page.getParent()).removeView(page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
