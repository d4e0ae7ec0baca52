package com.talvario.sdk.types;

/**
 * How the main line of a trip map is drawn at a waypoint.
 */
public enum MapPrimaryLineType {
    DEFAULT,
    ESTIMATED,
    SPEEDING_LOW,
    SPEEDING_MEDIUM,
    SPEEDING_HIGH
}
