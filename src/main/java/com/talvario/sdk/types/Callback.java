package com.talvario.sdk.types;

/**
 * Receives a result of the SDK (AbstractManager.postCallback delivers it on the main thread).
 */
public interface Callback<T> {
    void post(T result);
}
