package com.talvario.sdk.types;

/**
 * The line drawn beside the main line of a trip map, marking distracted driving.
 */
public enum MapSecondaryLineType {
    DEFAULT,
    DISTRACTED
}
