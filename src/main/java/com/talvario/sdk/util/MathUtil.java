/*
 * Computes a population standard deviation over an array, and hands out one lazily created Random
 * that every caller shares.
 */
package com.talvario.sdk.util;

import java.util.Random;

public class MathUtil {
    public static final String TAG = "MathUtil";
    public static Random sRandom;

    public static boolean DEBUG = false;

    public static double calculateStddev(double[] a, int numSamples) {
        double sum = 0.0;
        double mean = 0.0;
        double sumSq = 0.0;
        double var = 0.0;
        double stddev = 0.0;

        for (double x:a) {
            sum += x;
        }
        // Every element of a is summed, but both mean and variance divide by numSamples, so the
        // result is the population figure only when numSamples equals a.length. Example:
        // {2,4,4,4,5,5,7,9} with 8 gives mean 5, squared deviations summing to 32, variance 4 and
        // stddev 2.
        mean = sum / numSamples;


        StringBuilder sb = null;
        if (DEBUG) {
            sb = new StringBuilder();
        }

        for (double x:a) {
            sumSq += Math.pow(x - mean, 2);

            if (DEBUG) {
                sb.append(x);
                sb.append(",");
            }
        }
        var = sumSq / numSamples;
        stddev = Math.sqrt(var);

        if (DEBUG) {
            sb.insert(0, "sum=" + sum + " mean=" + mean + " var=" + var + " stddev=" + stddev + " ");
        }
        return stddev;
    }

    /**
     * Returns thread-safe instance of {@link Random}
     *
     * @return sRandom
     */
    public synchronized static Random getRandom() {
        // Because the method is synchronized, the null check and the creation happen as one step,
        // so concurrent first calls get the same instance.
        if (sRandom == null) {
            sRandom = new Random();
        }
        return sRandom;
    }
}
