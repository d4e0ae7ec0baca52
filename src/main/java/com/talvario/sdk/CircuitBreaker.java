/*
 * Counts consecutive network failures and refuses requests once that count reaches a configured
 * threshold, until a configured number of seconds has passed since the last recorded request or
 * result. Callers check isCircuitClosed before a request and report the outcome through
 * onServerRequestComplete, which maps HTTP codes to a result status. The count and timestamp live
 * in one FailureState guarded by its own monitor. The instance returned by get is shared through a
 * static field, and a threshold of zero or less turns blocking off.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;

public class CircuitBreaker {

    // Single system-level circuit breaker shared by all network calls
    public static CircuitBreaker instance = null;
    public final FailureState state;
    public InternalConfiguration config;
    private static final String TAG = "CircuitBreaker";

    public CircuitBreaker(final InternalConfiguration config) {
        this.config = config;
        state = new FailureState();
    }

    public static synchronized CircuitBreaker get(final InternalConfiguration config) {
        if (instance == null) {
            instance = new CircuitBreaker(config);
        } else {
            // Later calls swap in the new config but keep the existing failure state, so the count
            // survives a config change.
            instance.config = config;
        }
        return instance;
    }

    // Determines if the request can proceed
    public boolean isCircuitClosed() {
        final int minFailureCountToBlockNetwork = config.getMinFailureCountToBlockNetwork();
        // The limit is converted from seconds to milliseconds as a long.
        final long maxNetworkBlockingTimeMillis = config.getMaxSecondsNetworkCanBeBlocked() * 1_000L;
        final long nowMillis = Clock.now();

        synchronized (state) {
            if (minFailureCountToBlockNetwork > 0 && state.failureCount >= minFailureCountToBlockNetwork) {
                final long blockedTime = nowMillis - state.lastFailureTime;
                // Example: threshold 4, five failures, a 30 s limit and a last stamp 10 s ago
                // gives 10000 < 30000, so the request is blocked; at 31 s it falls through and one
                // probe is allowed.
                if (blockedTime < maxNetworkBlockingTimeMillis) {
                    return false;
                }

                CLog.i(TAG, "Polling server to check if network back online");
            }

            // Every allowed request restamps the time, so after a probe goes out, later callers
            // stay blocked for another full window unless a reported success or client error
            // clears the count.
            state.lastFailureTime = nowMillis;
            return true;
        }
    }

    public void onServerRequestComplete(final int responseCode) {
        // 2xx and 3xx count as success and 4xx as client error; everything else, including 1xx,
        // 5xx and negative codes, counts as a network failure.
        if (responseCode >= 200 && responseCode < 400) {
            onServerRequestComplete(NetworkResultStatus.SUCCESS);
        } else if (responseCode >= 400 && responseCode < 500) {
            onServerRequestComplete(NetworkResultStatus.CLIENT_ERROR);
        } else {
            onServerRequestComplete(NetworkResultStatus.NETWORK_FAILURE);
        }
    }

    // Used to increase/reset the error count, and block/unblock future network requests
    public void onServerRequestComplete(final NetworkResultStatus statusCode) {
        final int minFailureCountToBlockNetwork = config.getMinFailureCountToBlockNetwork();

        synchronized (state) {
            // Stamping on every result makes the blocking window run from the most recent
            // completion.
            state.lastFailureTime = Clock.now();

            // Server failure, so track the error
            if (statusCode == NetworkResultStatus.NETWORK_FAILURE) {
                state.failureCount++;

                // Example: threshold 10 logs at every fifth failure; threshold 1 gives max(1, 0) =
                // 1 and logs every failure, and the max keeps the modulo from dividing by zero.
                if (minFailureCountToBlockNetwork > 0 && state.failureCount % Math.max(1, minFailureCountToBlockNetwork / 2) == 0) {
                    // Infrequently spit out a log alerting the failure count
                    CLog.i(TAG, "Server failure count increased to " + state.failureCount);
                }

                if (minFailureCountToBlockNetwork > 0 && state.failureCount >= minFailureCountToBlockNetwork) {
                    CLog.i(TAG, "Request failed, server failure count now at " + state.failureCount + ", blocking off future network calls");
                }
            } else if (statusCode == NetworkResultStatus.CLIENT_ERROR || statusCode == NetworkResultStatus.SUCCESS) {
                // Server responded, so allow network calls again
                if (minFailureCountToBlockNetwork > 0 && state.failureCount >= minFailureCountToBlockNetwork) {
                    CLog.i(TAG, "Server responded successfully, allowing network calls");
                }
                // Any server response, even 4xx, clears the count; any other status only refreshes
                // the timestamp.
                state.failureCount = 0;
            }
        }
    }

    /**
     * Its fields are read and written only inside synchronized(state) blocks in this class.
     */
    private class FailureState {

        public int failureCount;
        public long lastFailureTime;

        public FailureState() {
            reset();
        }

        public void reset() {
            failureCount = 0;
            lastFailureTime = Clock.now();
        }
    }
}
