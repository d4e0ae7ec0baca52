package com.talvario.sdk.types;

/**
 * Callback of a request that goes through RemoteTaskScheduler: {@link #enqueued()} when the
 * scheduler queues it, {@link #skipped()} when the scheduler drops it (already queued or run
 * recently), and on completion {@link #deauthorized(Object)} (the server revoked the
 * authorization) before {@link #post(Object)} with the response.
 */
public abstract class QueuedNetworkCallback<T> implements Callback<T> {

    @Override
    public abstract void post(T response);

    public abstract void deauthorized(T response);

    public abstract void enqueued();

    public abstract void skipped();
}
