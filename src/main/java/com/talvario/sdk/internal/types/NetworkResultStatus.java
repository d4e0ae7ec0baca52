package com.talvario.sdk.internal.types;

/**
 * Outcome of a call to the app server or of a transfer. Only NETWORK_FAILURE counts against the
 * circuit breaker; CLIENT_ERROR is a 4xx rejection that a retry cannot fix.
 */
public enum NetworkResultStatus {
    SUCCESS,
    CLIENT_ERROR,
    NETWORK_FAILURE,
    LOCAL_FAILURE,
    NO_NETWORK,
    NO_ACTION,
    CREDENTIALS_EXPIRED
}
