package com.talvario.sdk.types;

/**
 * Quality of the connection to the tag: POOR_CONNECTION until data has come through, and again
 * when it stops coming.
 */
public enum TagConnectionStatus {
    CONNECTED,
    POOR_CONNECTION,
    DISCONNECTED
}
