/*
 * Overrides the pager's drag test and both touch entry points; lms is false until isLms(true) is
 * called.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The image carousels' pager. A zoomed TouchImageView scrolls before the page turns; in an LMS
 * card (isLms) swipes are left to the card player and the pages turn only from code.
 */
public class ExtendedViewPager extends ViewPager {

    private boolean lms;

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void isLms(boolean lms) {
        this.lms = lms;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // Returning true tells the pager the child takes the drag, so an unzoomed image lets
            // the page change while a zoomed one pans.
            return ((TouchImageView) v).isZoomed();
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With lms true both methods return false at once, so the pager neither steals nor handles
        // touches and they pass on to other views.
        return !lms && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !lms && super.onTouchEvent(ev);
    }
}
