package com.talvario.drivewell.types.groups;

/**
 * A server object with an id and its own URL, which also is its key in the result cache.
 */
public interface Selectable extends SerializableToJSON {

    int getId();

    String getSelfUrl();
}
