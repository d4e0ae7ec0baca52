/*
 * Holds a GPS likelihood flag with a list of SNR readings and their count, plus a mutable lock
 * flag.
 */
package com.talvario.sdk.tuple;

import java.util.List;

public class GpsEstimateTuple extends Tuple {
    public final boolean isLikely;
    public final List<Float> snrs;
    public final int count;

    /**
     * The constructor does not set this, so it stays false until a caller assigns it.
     */
    public boolean lock;

    public GpsEstimateTuple(boolean likely, List<Float> snrs) {
        this.snrs = snrs;
        isLikely = likely;
        // count is fixed from the list size at construction; a null list throws here.
        count = snrs.size();
    }

    @Override
    public String toString() {
        return "GpsEstimateTuple{" +
                "isLikely=" + isLikely +
                ", snr=" + snrs +
                ", count=" + count +
                ", lock=" + lock +
                '}';
    }
}
