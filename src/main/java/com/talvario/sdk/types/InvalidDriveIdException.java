package com.talvario.sdk.types;

/**
 * Thrown when an external trip is started with a drive id that cannot be used.
 */
public class InvalidDriveIdException extends Exception {
    public InvalidDriveIdException(String message) {
        super(message);
    }
}
