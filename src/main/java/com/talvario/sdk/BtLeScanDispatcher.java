/*
 * Matches legacy LE scan records against each pending dispatch's byte patterns and stores a
 * BtScanRecord on every dispatch that matches. notifyListeners later asks each dispatch to deliver
 * what it holds.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.List;
import java.util.Locale;

/**
 * Passes legacy LE scan results to every callback with a pattern matching the scan record.
 */
@Deprecated
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtLeScanDispatcher implements BluetoothAdapter.LeScanCallback {
    public final List<PendingTagDispatch> callbacks;

    public BtLeScanDispatcher(List<PendingTagDispatch> callbacks) {
        this.callbacks = callbacks;
    }

    public void notifyListeners() {
        for (PendingTagDispatch callback : callbacks) {
            callback.dispatch();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null || scanRecord == null) {
            return;
        }
        for (PendingTagDispatch callback : callbacks) {
            // Reset for each callback; an empty pattern list leaves it false, so that callback
            // gets nothing.
            boolean found = false;
            for (byte[] pattern : callback.patterns) {
                found = true;
                // compare the 16 pattern bytes starting at offset 9 of the scan record
                for (int i = 0; i < 16; i++) {
                    // Compares bytes 9 through 24 of the record with bytes 0 through 15 of the
                    // pattern; the first full match ends the pattern loop.
                    if (scanRecord[i + 9] != pattern[i]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                String deviceAddress = device.getAddress().toLowerCase(Locale.US);
                // Each matching callback gets its own BtScanRecord with the lowercased address,
                // the whole record and the RSSI.
                callback.setTag(new BtScanRecord(deviceAddress, scanRecord, rssi));
            }
        }
    }
}
