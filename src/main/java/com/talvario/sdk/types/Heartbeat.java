package com.talvario.sdk.types;

/**
 * Posted on the bus by the heartbeat of the app model while the app is in the foreground.
 */
public enum Heartbeat {
    FOREGROUND
}
