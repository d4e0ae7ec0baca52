package com.talvario.sdk;

/**
 * Tag connections can go through a sequence of states between disconnected and connected.
 */

public enum TagConnectionState {
    /**
     * Listed in the order a connection moves through, ending at DISCONNECTED.
     */
    CONNECTING,
    DISCOVERING,
    INITIALIZING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
