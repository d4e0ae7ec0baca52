/*
 * Receives LE scan results for one scan type and wraps each as a BtScanRecord for its tag handler.
 * A failure other than already-started is logged once and may schedule a Bluetooth toggle through
 * the bootstrapper, throttled by a configured interval. BtScanRegistrar.start reads the failure
 * flag and the backoff state to decide when registering again is allowed. A scan result clears the
 * flag, and a successful registration clears it and grows the backoff.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.util.List;
import java.util.Locale;

/**
 * BT 5 scan callback: forwards scan records to the tag handler and handles scan failures.
 */
@TargetApi(21)
public class BtScan5Callback extends ScanCallback {

    public final BtScanType scanType;
    public final int instanceId;
    public TagHandler tagHandler;
    public boolean failureReported = false;
    /**
     * elapsedRealtime of the last successful registration; 0 until the first one.
     */
    public long lastAttemptMillis = 0;
    public int backoffCount = 0;
    /**
     * uptimeMillis of the last scheduled toggle, measured on a different clock from
     * lastAttemptMillis.
     */
    public long lastToggleMillis = 0;
    public final InternalConfiguration configuration;
    public final BtScanBootstraper bootstrapper;
    /**
     * Counts constructions; each callback takes the current value as its id: 0, 1, 2 and so on.
     */
    public static int instanceCount;

    public BtScan5Callback(BtScanType scanType, TagHandler tagHandler, InternalConfiguration configuration, BtScanBootstraper bootstrapper) {
        this.scanType = scanType;
        this.instanceId = instanceCount++;
        this.tagHandler = tagHandler;
        this.configuration = configuration;
        this.bootstrapper = bootstrapper;
    }

    /** 1 minute base delay, multiplied by 1.05 for each retry */
    public boolean isBackoffElapsed() {
        long currentMillis = SystemClock.elapsedRealtime();
        long delta = currentMillis-lastAttemptMillis;
        // Example: backoffCount 0 gives 60,000 ms and 10 gives about 97,734 ms; with
        // lastAttemptMillis still 0, delta is the time since boot.
        double backoffMs = Math.pow(1.05, backoffCount) * 60_000.0;
        return delta > backoffMs;
    }

    public void onRetryScheduled() {
        failureReported = false;
        // Called by BtScanRegistrar after each successful registration, so each later wait is 5%
        // longer.
        backoffCount++;
        lastAttemptMillis = SystemClock.elapsedRealtime();
    }

    public boolean isFailureReported() {
        return failureReported;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        switch (errorCode) {
            // The scan is already running, so this is not treated as a failure.
            case SCAN_FAILED_ALREADY_STARTED:
                break;
            default:
                // Stays set until onScanResult or onRetryScheduled clears it.
                if (failureReported) {
                    return; // report a failure only once until it is cleared
                }
                CLog.e("BtScan5Callback", "onScanFailed " + errorCode, null);
                failureReported = true;

                if (bootstrapper != null) {
                    long intervalMs = configuration.getToggleBluetoothOnScanFailedIntervalMs();
                    // An interval of zero or less disables toggling entirely.
                    if (intervalMs > 0) {
                        long thisToggleMillis = SystemClock.uptimeMillis();
                        // Example: with an interval of 600,000 ms and the last toggle at uptime
                        // 1,000,000, a failure at 1,500,000 is too soon, while one at 1,700,000
                        // schedules a toggle 3 s later.
                        if (thisToggleMillis - lastToggleMillis > intervalMs) {
                            bootstrapper.scheduleBtToggle("onScanFailed", 3_000L);
                            lastToggleMillis = thisToggleMillis;
                        } else {
                            CLog.di("BtScan5Callback", "onScanFailed", "Too soon since Bluetooth was toggled");
                        }
                    } else {
                        CLog.di("BtScan5Callback", "onScanFailed", "Restarting Bluetooth on scan failed not allowed");
                    }
                }
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            CLog.w("BtScan5Callback", "Scan record is null");
            return;
        }
        // A delivered result shows scanning works, so a later failure can be reported again.
        failureReported = false;
        String deviceAddress = result.getDevice().getAddress().toLowerCase(Locale.US);
        BtScanRecord btScanRecord = new BtScanRecord(deviceAddress, scanRecord.getBytes(), result.getRssi());
        tagHandler.handleTag(btScanRecord);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        // Scan type and instance id inside brackets, joined by a dash.
        sb.append(scanType).append("-");
        sb.append(instanceId).append("]");
        return sb.toString();
    }

}
