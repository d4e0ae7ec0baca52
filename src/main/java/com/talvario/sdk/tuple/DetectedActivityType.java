package com.talvario.sdk.tuple;

/**
 * UNKNOWN mirrors the Play Services UNKNOWN code. UNMATCHED marks a code this SDK does not map.
 */
public enum DetectedActivityType {
    UNKNOWN,
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    STILL,
    TILTING,
    RUNNING,
    WALKING,
    UNMATCHED
}
