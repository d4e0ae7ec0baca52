package com.talvario.sdk.internal.types;

/**
 * Why the phone-only drive detector stopped a trip. The name is recorded as the trigger of the
 * stop tuple.
 */
public enum PhoneOnlyStopReason {
    LOW_BATTERY,
    NO_LOCATION,
    AIRPLANE_MODE,
    TOO_FAST,
    DISTANCE,
    USER_ACTIVITY,
    SPEED
}
