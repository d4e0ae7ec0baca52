/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** The data sets a chart draws, their combined value range and the value label formatter. */
public abstract class ChartData<S extends IDataSet<? extends Entry>> {
    private final List<S> mDataSets;
    private IValueFormatter mValueFormatter;
    private float mXMin;
    private float mXMax;
    private float mYMin;
    private float mYMax;

    /** The list is used as it is, not copied; null gives an empty list. */
    protected ChartData(List<S> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<>();
        notifyDataChanged();
    }

    public List<S> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /** Null when there is no data set at that index. */
    public S getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(index);
    }

    /** Used for the value labels of every data set. */
    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** Null when none was set. */
    public IValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /** Recomputes the combined range from the data sets' ranges; empty sets do not count. */
    public void notifyDataChanged() {
        boolean first = true;
        for (S set : mDataSets) {
            if (set == null || set.getValues().isEmpty()) {
                continue;
            }
            if (first) {
                mXMin = set.getXMin();
                mXMax = set.getXMax();
                mYMin = set.getYMin();
                mYMax = set.getYMax();
                first = false;
            } else {
                mXMin = Math.min(mXMin, set.getXMin());
                mXMax = Math.max(mXMax, set.getXMax());
                mYMin = Math.min(mYMin, set.getYMin());
                mYMax = Math.max(mYMax, set.getYMax());
            }
        }
        if (first) {
            mXMin = mXMax = mYMin = mYMax = 0f;
        }
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}
