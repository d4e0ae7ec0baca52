package com.talvario.sdk.internal.types;

/**
 * Provider a location came from: satellite fix or network location.
 */
public enum LocationSource {
    GPS,
    NETLOC
}
