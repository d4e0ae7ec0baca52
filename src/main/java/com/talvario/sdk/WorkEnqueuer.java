package com.talvario.sdk;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;

/**
 * A component that hands its work to WorkManager and can tell which request it enqueued last.
 */
public interface WorkEnqueuer {
    /**
     * Null until the first request has been enqueued.
     */
    EnqueuedWorkRequest getLastWorkRequest();
}
