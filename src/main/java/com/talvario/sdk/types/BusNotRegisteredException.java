package com.talvario.sdk.types;

/**
 * Thrown when a manager is used before it has been registered on the event bus.
 */
public class BusNotRegisteredException extends RuntimeException {
    public BusNotRegisteredException() {
        super("Not registered on the bus");
    }
}
