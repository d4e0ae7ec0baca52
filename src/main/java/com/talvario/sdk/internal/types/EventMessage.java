package com.talvario.sdk.internal.types;

/**
 * A message that EventUploader stores on disk and uploads in order. The adapter names the server
 * path it goes to.
 */
public interface EventMessage {
    String getId();

    int getCounter();

    boolean isLast();

    String toJson();

    EventMessageAdapter getAdapter();
}
