package com.talvario.sdk.types;

/**
 * A {@link QueuedNetworkCallback} for callers that only want the response: queueing, skipping and
 * deauthorization are ignored unless a subclass overrides them.
 */
public abstract class NetworkCallback<T> extends QueuedNetworkCallback<T> {
    public static final String TAG = "NetworkCallback";

    @Override
    public void deauthorized(T response) {
    }

    @Override
    public void enqueued() {
    }

    @Override
    public void skipped() {
    }
}
