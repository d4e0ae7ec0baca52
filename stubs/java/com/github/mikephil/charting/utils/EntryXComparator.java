/*
 * Part of a small stand-in for MPAndroidChart v3 (com.github.PhilJay:MPAndroidChart), which is not
 * available to this build. Only the members TrendsAdapter and MetricsExpandableListAdapter call are
 * provided, written from those callers.
 */
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.data.Entry;

import java.util.Comparator;

/** Orders entries by ascending x. */
public class EntryXComparator implements Comparator<Entry> {

    @Override
    public int compare(Entry e1, Entry e2) {
        return Float.compare(e1.getX(), e2.getX());
    }
}
