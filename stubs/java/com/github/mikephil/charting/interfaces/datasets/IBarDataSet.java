/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/** A set of bars. */
public interface IBarDataSet extends IDataSet<BarEntry> {

    /** Alpha (0-255) of the highlight drawn over a selected bar. */
    int getHighLightAlpha();
}
