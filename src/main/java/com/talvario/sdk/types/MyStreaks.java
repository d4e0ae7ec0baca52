package com.talvario.sdk.types;

/**
 * Current and best run of consecutive drives without phone motion.
 */
public class MyStreaks {
    public final int current;
    public final int best;

    public MyStreaks(int current, int best) {
        this.current = current;
        this.best = best;
    }

    @Override
    public String toString() {
        return "MyStreaks{current=" + current + ", best=" + best + '}';
    }
}
