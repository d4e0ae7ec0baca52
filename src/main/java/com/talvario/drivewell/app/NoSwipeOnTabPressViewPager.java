/*
 * A ViewPager that makes every page change, whether requested with or without a smooth-scroll
 * flag, jump straight to the target page, so tapping a tab switches pages without the swipe
 * animation.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class NoSwipeOnTabPressViewPager extends ViewPager {

    public NoSwipeOnTabPressViewPager(Context context) {
        super(context);
    }

    public NoSwipeOnTabPressViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // always switch pages without smooth scrolling
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }

}
