package com.talvario.sdk.types;

/**
 * What the SDK knows about a tag from its tag table: connection state, versions, battery and
 * counters.
 */
public class TagSummary {
    public final String mac;
    public final boolean isConnected;
    public final Version hardwareVersion;
    public final Version firmwareVersion;
    /**
     * Battery level in percent, negative when not known.
     */
    public final int batteryLevel;
    public final long lastConnectionTs;
    /**
     * Trips the tag has counted.
     */
    public final int tripCount;
    /**
     * Connections the tag has counted (with any phone).
     */
    public final int tagConnectionCount;
    /**
     * Connections of this phone to the tag.
     */
    public final int phoneConnectionCount;
    public final boolean isBlacklisted;

    public TagSummary(String mac, boolean isConnected, Version hardwareVersion, Version firmwareVersion,
                      int batteryLevel, long lastConnectionTs, int tripCount, int tagConnectionCount,
                      int phoneConnectionCount, boolean isBlacklisted) {
        this.mac = mac;
        this.isConnected = isConnected;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.batteryLevel = batteryLevel;
        this.lastConnectionTs = lastConnectionTs;
        this.tripCount = tripCount;
        this.tagConnectionCount = tagConnectionCount;
        this.phoneConnectionCount = phoneConnectionCount;
        this.isBlacklisted = isBlacklisted;
    }

    /**
     * Hardware and firmware version for display, e.g. "2.1 : 3.4" or "2.1 : 3.4b2" for a beta
     * firmware.
     */
    public String getVersion() {
        StringBuilder sb = new StringBuilder();
        if (hardwareVersion != null) {
            sb.append(hardwareVersion.major).append('.').append(hardwareVersion.minor);
        }
        sb.append(" : ");
        if (firmwareVersion != null) {
            sb.append(firmwareVersion.major).append('.').append(firmwareVersion.minor);
            if (firmwareVersion.beta != 0) {
                sb.append('b').append(firmwareVersion.beta);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "TagSummary{mac='" + mac + "', isConnected=" + isConnected + ", hardwareVersion=" + hardwareVersion
                + ", firmwareVersion=" + firmwareVersion + ", batteryLevel=" + batteryLevel
                + ", lastConnectionTs=" + lastConnectionTs + ", tripCount=" + tripCount
                + ", tagConnectionCount=" + tagConnectionCount + ", phoneConnectionCount=" + phoneConnectionCount
                + ", isBlacklisted=" + isBlacklisted + '}';
    }
}
