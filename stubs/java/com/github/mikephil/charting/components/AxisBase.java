/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** An axis: its grid lines, range, label count and label formatter. */
public abstract class AxisBase extends ComponentBase {
    private boolean mDrawGridLines = true;
    private int mGridColor = Color.GRAY;
    private boolean mCustomMinimum;
    private boolean mCustomMaximum;
    private float mMinimum;
    private float mMaximum;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private IAxisValueFormatter mValueFormatter;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /** Fixes the lower end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        mCustomMinimum = true;
        mMinimum = min;
    }

    /** Fixes the upper end of the axis instead of taking it from the data. */
    public void setAxisMaximum(float max) {
        mCustomMaximum = true;
        mMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return mCustomMinimum;
    }

    public boolean isAxisMaxCustom() {
        return mCustomMaximum;
    }

    public float getAxisMinimum() {
        return mMinimum;
    }

    public float getAxisMaximum() {
        return mMaximum;
    }

    /**
     * The count is kept between 2 and 25. With force set, exactly that many labels are drawn,
     * evenly spread from the minimum to the maximum; otherwise it is an upper limit that gives way
     * when the labels would not fit.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public boolean isForceLabelsEnabled() {
        return mForceLabels;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** The label for an axis position: the formatter's, or the value itself. */
    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value, this);
        }
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
