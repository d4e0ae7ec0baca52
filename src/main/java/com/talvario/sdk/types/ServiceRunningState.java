package com.talvario.sdk.types;

/**
 * Posted on the bus when the telematics service starts or stops running.
 */
public enum ServiceRunningState {
    RUNNING,
    NOT_RUNNING
}
