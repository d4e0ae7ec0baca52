/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** What a chart reads from a data set to draw it. */
public interface IDataSet<E extends Entry> {

    List<E> getValues();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    boolean isDrawValuesEnabled();

    /** In pixels. */
    float getValueTextSize();

    int getValueTextColor();

    boolean isHighlightEnabled();

    int getHighLightColor();
}
