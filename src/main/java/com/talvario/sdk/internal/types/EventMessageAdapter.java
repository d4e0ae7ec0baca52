package com.talvario.sdk.internal.types;

/**
 * Tells EventUploader where a kind of EventMessage is posted. Implementations are created by
 * class name, so they need a public no-argument constructor.
 */
public interface EventMessageAdapter {
    String getPath();
}
