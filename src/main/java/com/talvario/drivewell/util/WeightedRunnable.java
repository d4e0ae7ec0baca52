/*
 * A Runnable with a mutable float weight whose natural ordering puts higher weights first, for use
 * in sorted or priority collections.
 */
package com.talvario.drivewell.util;

import java.util.Comparator;

/**
 * Runnable carrying a weight; higher weights sort first.
 */
public abstract class WeightedRunnable implements Runnable, Comparable<WeightedRunnable> {

    public float mWeight;

    public WeightedRunnable(final float weight) {
        mWeight = weight;
    }

    public float getWeight() {
        return mWeight;
    }

    public WeightedRunnable setWeight(final float weight) {
        mWeight = weight;
        return this;
    }

    @Override
    public abstract void run();

    @Override
    public int compareTo(final WeightedRunnable o) {
        // Comparing the other object against this one reverses the order: weights 2 and 5 give a
        // positive result, so 5 sorts first.
        return Float.compare(o.mWeight, mWeight);
    }

    public static Comparator<WeightedRunnable> getComparator() {
        return new Comparator<WeightedRunnable>() {
            @Override
            public int compare(final WeightedRunnable lhs, final WeightedRunnable rhs) {
                // Delegates to the natural ordering, so this comparator also sorts by descending
                // weight.
                return lhs.compareTo(rhs);
            }
        };
    }
}
