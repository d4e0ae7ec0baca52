package com.talvario.drivewell.indicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows which page of a ViewPager is current. It follows the pager as its page change
 * listener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    // binds the indicator to the pager; the pager must already have its adapter
    void setViewPager(ViewPager view);
}
