/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The area of a chart view in which the data is drawn, in pixels. The chart updates it before
 * every draw and hands it to value formatters.
 */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();

    /** The live rectangle; the owning chart sets it. */
    public RectF getContentRect() {
        return mContentRect;
    }
}
