package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * TagConnectionWatchdog provides time limits to the operations of TagConnectionManager.
 *
 * When the time limit expires, the connection is aborted.
 */
public class TagConnectionWatchdog implements Runnable {
    public final TagConnectionManager connection;
    public final Handler handler;
    public long expiresAt = 0;
    public String operation;
    public long timeoutMs = 20000;

    public TagConnectionWatchdog(TagConnectionManager connection) {
        this.connection = connection;
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void startWithTimeout(long timeoutMs, String operation) {
        long expiresAt = Clock.now() + timeoutMs;
        if (expiresAt < this.expiresAt) {
            return; // don't move the existing waypoint
        }
        cancel();
        this.timeoutMs = timeoutMs;
        this.operation = operation;
        this.expiresAt = expiresAt;
        handler.postDelayed(this, timeoutMs);
    }

    @Override
    public void run() {
        CLog.i("TagConnectionWatchdog", "BTLE Connection timed out during " + operation + " after " + timeoutMs + " ms. Aborting connection to " + connection.getDeviceAddress() + ". Was " + connection.getConnectionState());
        connection.abortConnection();
    }

    public synchronized void start(String operation) {
        startWithTimeout(20000, operation);
    }

    public synchronized void cancel() {
        handler.removeCallbacks(this);
        expiresAt = 0;
    }

    /**
     * Ends watching when the connection closes. Like cancel, the deadline is forgotten, so
     * the next connection's first start arms the watchdog whatever its timeout.
     */
    public synchronized void stop() {
        cancel();
        expiresAt = 0;
        operation = null;
    }
}
