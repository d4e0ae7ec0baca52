package com.talvario.sdk;

/**
 * Result of performing network communication to fetch a configuration
 * from the servers.
 */
public class ConfigFetchResult {
    // Did server respond with a configuration that we did not already have?
    // Our cached configuration would have been changed, and listeners will
    // be notified of the change via Intent Broadcast.
    public final Boolean isChanged; // null when the fetch failed

    // Network operation failed with an error other than a 4xx rejection;
    // please retry later.
    public final boolean needsReschedule;

    /**
     * The argument order is the reverse of the field order. Success gives (false, changed), a 4xx
     * gives (false, null) and any other failure gives (true, null).
     */
    public ConfigFetchResult(boolean needsReschedule, Boolean isChanged) {
        this.isChanged = isChanged;
        this.needsReschedule = needsReschedule;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ConfigFetchResult{");
        sb.append("needsReschedule=").append(needsReschedule).append(", isChanged=").append(isChanged).append('}');
        return sb.toString();
    }
}
