package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.talvario.FilterEngine.FilterEngineIF;

/**
 * All invocations to System.currentTimeMillis() should be diverted to {@link #now()} unless it's only for logging.
 * All invocations to SystemClock.elapsedRealTime() should be diverted to {@link #elapsedRealtime()}
 * All invocations to SystemClock.uptimeMillis() should be diverted to {@link #uptimeMillis()}
 *
 */
public class Clock {
    public long mockElapsedNanos = -1;
    public static Clock instance;

    public long elapsedBaseNanos;
    public long wallClockBaseMillis;

    public Clock() {
        wallClockBaseMillis = System.currentTimeMillis();
        elapsedBaseNanos = currentElapsedNanos();
    }

    /**
     * Returns current milliseconds. This does NOT reset whenever the Application is killed(and restarted again)
     */

    public static synchronized long elapsedRealtime() {
        if (instance == null) {
            instance = new Clock();
        }

        return instance.currentElapsedMillis();
    }

    /**
     * Returns time in milliseconds since the phone booted
     */
    public static synchronized long uptimeMillis() {
        if (instance == null) {
            instance = new Clock();
        }

        if (instance.mockElapsedNanos >= 0) {
            return instance.currentElapsedMillis();
        }

        return SystemClock.uptimeMillis();
    }

    /*
        Returns current system time in milliseconds
     */
    public static synchronized long now() {
        if (instance == null) {
            instance = new Clock();
        }

        return instance.toWallClock(instance.currentElapsedNanos());
    }

    public static synchronized void setTimeFromServer(final long serverMillis) {
        final long oldTime = now();

        if (instance == null) {
            instance = new Clock();
        }
        instance.wallClockBaseMillis = serverMillis;
        instance.elapsedBaseNanos = instance.currentElapsedNanos();

        CLog.i("Clock", "setTimeFromServer old=" +
                oldTime + " new=" + now());
    }

    @SuppressLint("NewApi")
    private long currentElapsedNanos() {
        if (mockElapsedNanos >= 0) {
            return mockElapsedNanos;
        }

        return SystemClock.elapsedRealtimeNanos();
    }

    private long currentElapsedMillis() {
        if (mockElapsedNanos >= 0) {
            return (mockElapsedNanos / 1_000_000);
        }

        return SystemClock.elapsedRealtime();
    }

    private long toWallClock(long timestampNanos) {
        long elapsedTimeNanos = timestampNanos - elapsedBaseNanos;
        long elapsedTimeMillis = elapsedTimeNanos / 1_000_000;
        return wallClockBaseMillis + elapsedTimeMillis;
    }

    /**
     * Returns the clock used by the FilterEngine, or {@link #now()} when no FilterEngine is available
     * or the elapsed time is mocked.
     */
    public static long getFilterEngineClock() {
        final boolean mocked;
        synchronized (Clock.class) {
            if (instance == null) {
                instance = new Clock();
            }
            mocked = instance.mockElapsedNanos >= 0;
        }

        final FilterEngineIF feif = FilterEngineManager.peekFilterEngine();

        if (feif != null && !mocked) {
            return feif.getClock();
        }

        return now();
    }

    public static void addMockElapsedRealTimeMillis(long mockElapsedRealTimeMillis) {
        synchronized (Clock.class) {
            if (instance == null) {
                instance = new Clock();
            }

            if (instance.mockElapsedNanos == -1) {
                instance.mockElapsedNanos = mockElapsedRealTimeMillis * 1_000_000;
            } else {
                //@@@ check the magnitude of mockElapsedRealTimeMillis to avoid overflow of the
                // multiplication with 1_000_000?
                instance.mockElapsedNanos += mockElapsedRealTimeMillis * 1_000_000;
            }
        }
    }

    public static synchronized void setMockElapsedRealTimeMillis(long mockElapsedRealTimeMillis) {
        if (instance == null) {
            instance = new Clock();
        }

        instance.elapsedBaseNanos = 0;
        instance.wallClockBaseMillis = System.currentTimeMillis();
        instance.mockElapsedNanos = mockElapsedRealTimeMillis * 1_000_000;
    }
}
