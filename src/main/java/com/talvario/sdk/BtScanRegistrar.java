package com.talvario.sdk;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A registrar that registers or unregisters a single BT LE scan callback.
 * After a failure it allows registering again once the backoff has elapsed.
 * Register and unregister are synchronous and block until the BT scan operation occurs, with a 30s timeout.
 */

public abstract class BtScanRegistrar {
    public final BtScan5Callback scanCallback;
    public final BtScanner scanner;
    /**
     * null means unknown: never started or unregister failed. false means not registered, true
     * means registered.
     */
    public Boolean registered = null;

    public BtScanRegistrar(BtScan5Callback callback, BtScanner scanner) {
        this.scanCallback = callback;
        this.scanner = scanner;
    }

    public abstract BtScanType getScanType();

    private synchronized Boolean getRegistered() {
        return registered;
    }

    private synchronized void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public BtScan5Callback getScanCallback() {
        return scanCallback;
    }

    public void start(final int requestId) throws InterruptedException {
        Boolean r = getRegistered();
        // Skips registering while registered, unless a failure was reported and the backoff has
        // elapsed.
        if (r!=null && r && (!scanCallback.isFailureReported() || !scanCallback.isBackoffElapsed())) {
            // Under the outer condition this is true only when no failure was reported, so it only
            // picks the log message.
            if (!scanCallback.isFailureReported() || scanCallback.isBackoffElapsed()) {
                CLog.di(getRegistrarName(), "start", "already registered "+scanner.scanType);
            } else {
                CLog.di(getRegistrarName(), "start", "cannot reregister yet");
            }
            return;
        }

        // wait for completion synchronously using a countdown latch...
        final CountDownLatch latch = new CountDownLatch(1);
        scanner.register(requestId, new BtScanSetupCallback() {
            @Override
            public void onFailure(Exception e) {
                CLog.w(getRegistrarName(), requestId + "start: failed to register "+(e==null ? "" : e.getMessage()));
                setRegistered(false);
                latch.countDown();
            }

            @Override
            public void onSuccess() {
                String tag = getRegistrarName();
                // Must read the failure flag before onRetryScheduled clears it.
                CLog.i(tag, requestId +" start: registered "+scanner.scanType+" "+(scanCallback.isFailureReported() ? " due to previous failure" : ""));
                // Runs on every successful register, so the backoff grows with each registration.
                scanCallback.onRetryScheduled();
                setRegistered(true);
                latch.countDown();
            }
        });
        // never block for more than 30 seconds
        latch.await(30, TimeUnit.SECONDS);
    }

    public abstract String getRegistrarName();

    /**
     * Sends a synthesized scan failure to the callback.
     */
    public void notifyScanFailed() {
        scanner.notifyScanFailed();
    }

    public void stop(final int requestId, boolean enableBluetooth) throws InterruptedException {
        // Marks the scan unregistered without stopping it.
        if (!enableBluetooth) {
            setRegistered(false);
            return;
        }
        Boolean r = getRegistered();
        // An unknown state is reset to false without calling unregister.
        if (r==null) {
            setRegistered(false);
            return;
        }
        if (!r) {
            return;
        }
        // wait for completion synchronously using a countdown latch...
        final CountDownLatch latch = new CountDownLatch(1);
        scanner.unregister(requestId, new BtScanSetupCallback() {
            @Override
            public void onFailure(Exception e) {
                CLog.w(getRegistrarName(), requestId + " stop: failed to unregister "+(e==null ? "" : e.getMessage()));
                // A failed unregister leaves the state unknown, so the next start registers again.
                setRegistered(null);
                latch.countDown();
            }

            @Override
            public void onSuccess() {
                setRegistered(false);
                CLog.i(getRegistrarName(), requestId + " stop: unregistered " + scanner.scanType);
                latch.countDown();
            }
        });
        // never block for more than 30 seconds
        latch.await(30, TimeUnit.SECONDS);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BtScanRegistrar{");
        sb.append(getScanType());
        sb.append("}");
        return sb.toString();
    }
}
