package com.talvario.sdk;

/**
 * An exception due to an abort operation on the tag connection.
 */
public class TagConnectionAbortedException extends Exception {
    /**
     * Carries only a message; no underlying cause is attached.
     */
    public TagConnectionAbortedException(String message) {
        super(message);
    }
}
