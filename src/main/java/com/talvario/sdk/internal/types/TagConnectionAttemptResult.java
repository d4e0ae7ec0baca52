package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;

/**
 * The milestones of one tag connection attempt, written to the filter engine when the attempt
 * ends. Times are epoch ms; a milestone not reached stays 0. The duration counts from the moment
 * the connection was fully set up.
 */
public class TagConnectionAttemptResult {
    public String tagMacAddress;
    public long startTs;
    public long servicesDiscoveredTs;
    public long initializedTs;
    public long connectedTs;
    public long endTs;
    public boolean failed;

    /**
     * Starts a new attempt; everything recorded for the previous one is dropped.
     */
    public synchronized void startConnection(String mac) {
        tagMacAddress = mac;
        startTs = Clock.now();
        servicesDiscoveredTs = 0;
        initializedTs = 0;
        connectedTs = 0;
        endTs = 0;
        failed = false;
    }

    public synchronized void onServicesDiscovered() {
        servicesDiscoveredTs = Clock.now();
    }

    public synchronized void onInitialized() {
        initializedTs = Clock.now();
    }

    public synchronized void onConnected() {
        connectedTs = Clock.now();
    }

    public synchronized void onFailure() {
        failed = true;
        endTs = Clock.now();
    }

    /**
     * Milliseconds since the connection was set up, or up to the failure if one was recorded; 0
     * when it never got that far.
     */
    public synchronized long getConnectionDuration() {
        if (connectedTs == 0) {
            return 0;
        }
        long end = (endTs != 0) ? endTs : Clock.now();
        return Math.max(0, end - connectedTs);
    }

    public synchronized boolean isSuccess() {
        return connectedTs != 0 && !failed;
    }

    @Override
    public synchronized String toString() {
        return "TagConnectionAttemptResult{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", startTs=" + startTs +
                ", servicesDiscoveredTs=" + servicesDiscoveredTs +
                ", initializedTs=" + initializedTs +
                ", connectedTs=" + connectedTs +
                ", endTs=" + endTs +
                ", failed=" + failed +
                '}';
    }
}
