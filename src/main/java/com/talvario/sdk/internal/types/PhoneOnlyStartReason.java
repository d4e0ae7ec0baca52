package com.talvario.sdk.internal.types;

/**
 * Why the phone-only drive detector started a trip. The name is recorded as the trigger of the
 * start tuple, and the value travels as a serializable intent extra.
 */
public enum PhoneOnlyStartReason {
    GEOFENCE,
    USER_ACTIVITY,
    UA_TRANSITION,
    BT_AUTO,
    DOCKED_AUTO,
    PASSIVE_GPS,
    GPS_BURST,
    TEST,
    UNKNOWN
}
