package com.talvario.drivewell.managers;

/**
 * Told by the SummaryNetworkHandler when new summary data has been stored.
 */
public interface SummarySubscriber {

    void notifyOnSummaryDataChanged();
}
