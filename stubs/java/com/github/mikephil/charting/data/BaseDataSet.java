/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.data;

import android.content.res.Resources;
import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries and how to draw them. */
public abstract class BaseDataSet<E extends Entry> implements IDataSet<E> {
    private final List<E> mValues;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSizePx = dpToPx(10f);
    private boolean mDrawValues = true;
    private boolean mDrawIcons = true;
    private boolean mHighlightEnabled = true;
    private int mHighLightColor = Color.rgb(255, 187, 115);
    private float mXMin;
    private float mXMax;
    private float mYMin;
    private float mYMax;

    /** The list is used as it is, not copied; null gives an empty list. */
    public BaseDataSet(List<E> values, String label) {
        mValues = values != null ? values : new ArrayList<>();
        mLabel = label;
        notifyDataSetChanged();
    }

    @Override
    public List<E> getValues() {
        return mValues;
    }

    public boolean addEntry(E entry) {
        if (entry == null) {
            return false;
        }
        mValues.add(entry);
        include(entry, mValues.size() == 1);
        return true;
    }

    /** Recomputes the value range after the entries were changed directly. */
    public void notifyDataSetChanged() {
        for (int i = 0; i < mValues.size(); i++) {
            include(mValues.get(i), i == 0);
        }
        if (mValues.isEmpty()) {
            mXMin = mXMax = mYMin = mYMax = 0f;
        }
    }

    private void include(E entry, boolean first) {
        if (first) {
            mXMin = mXMax = entry.getX();
            mYMin = mYMax = entry.getY();
            return;
        }
        mXMin = Math.min(mXMin, entry.getX());
        mXMax = Math.max(mXMax, entry.getX());
        mYMin = Math.min(mYMin, entry.getY());
        mYMax = Math.max(mYMax, entry.getY());
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    /** The size is given in dp. */
    public void setValueTextSize(float size) {
        mValueTextSizePx = dpToPx(size);
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSizePx;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    @Override
    public int getValueTextColor() {
        return mValueTextColor;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    /** Entries carry no icons in this stand-in, so the flag is only kept. */
    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return mHighLightColor;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mLabel + ", " + mValues.size() + " entries)";
    }

    static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
