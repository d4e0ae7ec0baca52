/*
 * Numbers eleven tag-linking failures with fixed integer keys from 1 to 11 and maps a key back to
 * its constant.
 */
package com.talvario.sdk.types;

public enum VehicleTagLinkingError {

    SCANNING_ERROR_TAG_NOT_FOUND(1),
    SCANNING_ERROR_NO_TAGS_FOUND(2),
    SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE(3),
    SERVER_ERROR_VEHICLE_ALREADY_LINKED(4),
    SERVER_ERROR_TAG_ALREADY_LINKED(5),
    SERVER_ERROR_UNKNOWN_TAG(6),
    SERVER_ERROR_UNKNOWN(7),
    ERROR_READ_FROM_TAG_FAILED(8),
    ERROR_WRITE_TO_TAG_FAILED(9),
    ERROR_UNSUPPORTED_INDICATION_MODE(10),
    ERROR_ACTIVATION_COMMANDS_FAILED(11);

    /**
     * These stable codes do not depend on declaration order, unlike ordinal().
     */
    public final int key;

    VehicleTagLinkingError(final int key) {
        this.key = key;
    }

    /**
     * Get value from key, or null if no value has that key.
     */
    public static VehicleTagLinkingError fromKey(int key) {
        // Scans all constants in declaration order. Keys are unique, so the first match is the
        // only one: fromKey(4) gives SERVER_ERROR_VEHICLE_ALREADY_LINKED, and fromKey(0) or
        // fromKey(12) gives null.
        for (VehicleTagLinkingError ev : VehicleTagLinkingError.values()) {
            if (ev.getKey() == key) {
                return ev;
            }
        }
        return null;
    }

    /**
     * Get key of this value
     */
    public int getKey() {
        return key;
    }
}
