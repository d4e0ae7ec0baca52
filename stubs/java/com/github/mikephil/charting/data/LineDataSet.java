/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line through the entries in list order. */
public class LineDataSet extends BaseDataSet<Entry> implements ILineDataSet {
    private float mLineWidthPx = dpToPx(1f);
    private int mCircleColor = Color.rgb(140, 234, 255);
    private float mCircleRadiusPx = dpToPx(4f);
    private boolean mDrawCircleHole = true;
    private boolean mDrawFilled;
    private int mFillColor = Color.rgb(140, 234, 255);
    private Drawable mFillDrawable;
    private boolean mVerticalHighlightIndicator = true;
    private boolean mHorizontalHighlightIndicator = true;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /** The width is given in dp. */
    public void setLineWidth(float width) {
        mLineWidthPx = dpToPx(width);
    }

    @Override
    public float getLineWidth() {
        return mLineWidthPx;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    /** The radius is given in dp. */
    public void setCircleRadius(float radius) {
        mCircleRadiusPx = dpToPx(radius);
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadiusPx;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }

    /** Whether the area between the line and the bottom of the chart is filled. */
    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    /** A plain fill colour; it replaces any fill drawable. */
    public void setFillColor(int color) {
        mFillColor = color;
        mFillDrawable = null;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    /** A drawable (e.g. a gradient) to fill with instead of the colour; null for the colour. */
    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
    }

    @Override
    public Drawable getFillDrawable() {
        return mFillDrawable;
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        mVerticalHighlightIndicator = enabled;
    }

    @Override
    public boolean isVerticalHighlightIndicatorEnabled() {
        return mVerticalHighlightIndicator;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        mHorizontalHighlightIndicator = enabled;
    }

    @Override
    public boolean isHorizontalHighlightIndicatorEnabled() {
        return mHorizontalHighlightIndicator;
    }
}
