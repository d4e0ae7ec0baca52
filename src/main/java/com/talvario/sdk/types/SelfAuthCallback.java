package com.talvario.sdk.types;

/**
 * Result of a self-authentication: onFailure gets the HTTP status of the failed registration.
 */
public interface SelfAuthCallback {
    void onSuccess();

    void onFailure(int code);
}
