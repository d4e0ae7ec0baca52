package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

/**
 * Base of every record the SDK writes to the filter engine or keeps about the device. ts is the
 * record time in epoch ms; without an explicit time it is the SDK clock at construction.
 */
public abstract class Tuple {
    public final long ts;

    protected Tuple() {
        this(Clock.now());
    }

    protected Tuple(long ts) {
        this.ts = ts;
    }
}
