package com.talvario.sdk.types;

/**
 * A command to the tag could not be carried out, e.g. because no tag is connected.
 */
public class TagException extends Exception {
    public TagException(String message) {
        super(message);
    }
}
