/*
 * Hands out one shared ThreadedBus, typed as Otto's Bus, to every caller.
 */
package com.talvario.sdk.bus;

import com.squareup.otto.Bus;

public class BusProvider {

    public static final ThreadedBus bus = new ThreadedBus();

    public static Bus getInstance() {
        return bus;
    }
}
