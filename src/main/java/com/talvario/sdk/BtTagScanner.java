/*
 * Supplies vehicle tag scan filters, asking TagController for the manufacturer data on every call,
 * so each register uses the current list.
 */
package com.talvario.sdk;

import android.bluetooth.le.ScanCallback;

import java.util.List;

/**
 * Class for vehicle tag scanner.
 */
public class BtTagScanner extends BtScanner {
    public BtTagScanner(CoreEnv env, ScanCallback callback) {
        super(env, BtScanType.TAG, callback);
    }

    @Override
    public List<byte[]> getManufacturerDataList() {
        return TagController.getManufacturerData(env.getContext(), "BtScan5TagScanner");
    }
}
