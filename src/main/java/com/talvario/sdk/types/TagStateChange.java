package com.talvario.sdk.types;

/**
 * Posted when the connection to the tag changes.
 */
public enum TagStateChange {
    CONNECTED,
    DISCONNECTED
}
