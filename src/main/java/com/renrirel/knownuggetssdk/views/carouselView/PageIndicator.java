/*
 * Contract for a page indicator that gets a ViewPager's page-change callbacks and can bind to a
 * pager, optionally at a start position, jump to an item, forward events and refresh.
 */
package com.renrirel.knownuggetssdk.views.carouselView;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void notifyDataSetChanged();

    void onPageScrollStateChanged(int state);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void setCurrentItem(int position);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void setViewPager(ViewPager viewPager);

    void setViewPager(ViewPager viewPager, int position);
}
