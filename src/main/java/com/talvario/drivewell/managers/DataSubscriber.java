package com.talvario.drivewell.managers;

/**
 * Told by the MileagePlansManager when its mileage plan data has changed.
 */
public interface DataSubscriber {

    void onDataChanged();
}
