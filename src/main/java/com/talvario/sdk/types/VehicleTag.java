/*
 * Holds one tag's link to a vehicle together with its battery level and two session keys with
 * their hashes. It is an immutable, deprecated value type whose seven fields are final and set
 * once in the constructor.
 */
package com.talvario.sdk.types;

@Deprecated
public class VehicleTag {
    public final String vehicleId;
    public final String tagMacAddress;
    public final int batteryLevel;
    public final String primarySessionKey;
    public final String primarySessionKeyHash;
    public final String secondarySessionKey;
    public final String secondarySessionKeyHash;

    /**
     * Values are stored as given with no checks, so null strings pass through and batteryLevel is
     * not range-checked.
     */
    public VehicleTag(final String vehicleId,
                      final String tagMacAddress,
                      final int batteryLevel,
                      final String primarySessionKey,
                      final String primarySessionKeyHash,
                      final String secondarySessionKey,
                      final String secondarySessionKeyHash) {
        this.vehicleId = vehicleId;
        this.tagMacAddress = tagMacAddress;
        this.batteryLevel = batteryLevel;
        this.primarySessionKey = primarySessionKey;
        this.primarySessionKeyHash = primarySessionKeyHash;
        this.secondarySessionKey = secondarySessionKey;
        this.secondarySessionKeyHash = secondarySessionKeyHash;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints every field in declaration order; vehicleId is unquoted, while the string fields
        // after it are wrapped in single quotes.
        return new StringBuilder()
                .append("VehicleTag{vehicleId=")
                .append(vehicleId)
                .append(", tagMacAddress='")
                .append(tagMacAddress)
                .append('\'')
                .append(", batteryLevel=")
                .append(batteryLevel)
                .append(", primarySessionKey='")
                .append(primarySessionKey)
                .append('\'')
                .append(", primarySessionKeyHash='")
                .append(primarySessionKeyHash)
                .append('\'')
                .append(", secondarySessionKey='")
                .append(secondarySessionKey)
                .append('\'')
                .append(", secondarySessionKeyHash='")
                .append(secondarySessionKeyHash)
                .append('\'')
                .append('}')
                .toString();
    }

}
