/*
 * Holds a UUID together with an androidx.work Operation in one immutable object, so both can be
 * passed or returned as a single value.
 */
package com.talvario.sdk.internal.types;

import androidx.work.Operation;

import java.util.UUID;

public class EnqueuedWorkRequest {
    public final UUID id;
    public final Operation operation;

    public EnqueuedWorkRequest(UUID id, Operation operation) {
        this.id = id;
        this.operation = operation;
    }
}
