package com.talvario.sdk.internal.types;

import b.D.m;

import java.util.UUID;

/**
 * Immutable pair; both fields are set once in the constructor.
 */
public class EnqueuedWorkRequest {
    public final UUID id;
    public final m operation;

    public EnqueuedWorkRequest(UUID id, m operation) {
        this.id = id;
        this.operation = operation;
    }
}
