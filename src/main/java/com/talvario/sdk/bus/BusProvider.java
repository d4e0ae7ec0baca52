package com.talvario.sdk.bus;

import d.g.a.d_2;

/**
 * Always returns the single static ThreadedBus, which is created when this class loads.
 */
public class BusProvider {

    public static final ThreadedBus bus = new ThreadedBus();

    public static d_2 getInstance() {
        return bus;
    }
}
