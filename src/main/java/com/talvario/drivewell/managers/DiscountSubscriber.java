package com.talvario.drivewell.managers;

/**
 * Told by the DiscountManager when new discount data has been stored.
 */
public interface DiscountSubscriber {

    void notifyOnDiscountDataUpdated();
}
