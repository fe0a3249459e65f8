/*
 * Wraps the support ViewPager so that swiping can be switched off and page-change animations can
 * be slowed down or sped up. At construction, postInitViewPager uses reflection to swap the
 * pager's private scroller for an inner Scroller subclass. That subclass is built with the pager's
 * own interpolator and multiplies every startScroll duration by a factor set through
 * setScrollDurationFactor. Touch events reach the superclass only while the swipable flag is true,
 * and the flag starts out false.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Class purpose: View pager used in news for the horizontal sliding.
 * Since adapter's count is relative to its size, it is used for infinite looping.
 *
 */
public class NewsViewPager extends ViewPager {

    /**
     * Stays null if the reflection in postInitViewPager fails, so setScrollDurationFactor only
     * has an effect if that setup succeeded.
     */
    private NewsViewPagerScroller viewPagerScroller = null;
    /**
     * Defaults to false, so the pager ignores swipes until setViewPagerSwipable(true) is called.
     */
    private boolean isViewPagerSwipable;

    public NewsViewPager(Context context) {
        super(context);
        postInitViewPager();
    }

    public NewsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isViewPagerSwipable) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returning false means the pager never intercepts a gesture, so child views still
            // receive it.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isViewPagerSwipable) {
            return super.onTouchEvent(ev);
        } else {
            // The event is not consumed, so it goes back to the parent views and the pager does
            // not follow the finger.
            return false;
        }
    }

    private void postInitViewPager() {
        try {
            // Both fields are private to ViewPager and are looked up by name. If either lookup or
            // the set fails, the exception is swallowed and the stock scroller stays in place.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // The static interpolator is read with a null receiver and reused, so the replacement
            // scroller eases the same way as the one it replaces.
            viewPagerScroller = new NewsViewPagerScroller(getContext(),
                                                          (Interpolator) interpolator.get(null));
            scroller.set(this, viewPagerScroller);
        } catch (Exception e) {
            // unable to set up viewpager scroller factor
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        if (viewPagerScroller != null) {
            viewPagerScroller.setScrollDurationFactor(scrollFactor);
        }
    }

    public void setViewPagerSwipable(boolean isViewPagerSwipable) {
        this.isViewPagerSwipable = isViewPagerSwipable;
    }

    private class NewsViewPagerScroller extends Scroller {

        /**
         * A factor of 1.0 keeps the stock durations until setScrollDurationFactor changes it.
         */
        private double mScrollFactor = 1.0;

        public NewsViewPagerScroller(Context context) {
            super(context);
        }

        public NewsViewPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @SuppressLint("NewApi")
        public NewsViewPagerScroller(Context context, Interpolator interpolator,
                boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        public void setScrollDurationFactor(double scrollFactor) {
            mScrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Scales the requested duration and truncates it to an int. For example, 250 ms with a
            // factor of 2.0 becomes 500, and with 0.3 becomes 75.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
        }
    }
}
