package com.talvario.sdk.types;

/**
 * Thrown when a call that must run on the main thread is made from another thread.
 */
public class NotMainThreadException extends RuntimeException {
    public NotMainThreadException() {
        super("Must be called on the main thread");
    }
}
