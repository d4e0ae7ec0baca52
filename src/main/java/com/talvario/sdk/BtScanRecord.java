/*
 * Holds one scan hit for the tag handlers: device address, the raw advertisement record bytes and
 * signal strength, with a toString that prints every byte.
 */
package com.talvario.sdk;

import java.util.Arrays;

/**
 * Bluetooth scan result.
 */
public class BtScanRecord {
    public final String macAddress;
    public final byte[] scanRecordBytes;
    public final int rssi;

    public BtScanRecord(String macAddress, byte[] scanRecordBytes, int rssi) {
        this.macAddress = macAddress;
        // The array is stored as passed, so later changes by the caller show here.
        this.scanRecordBytes = scanRecordBytes;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BtScanRecord{");
        sb.append("tagMacAddress='").append(macAddress).append('\'');
        sb.append(", scanRecord=").append(Arrays.toString(scanRecordBytes));
        sb.append(", rssi=").append(rssi);
        sb.append('}');
        return sb.toString();
    }
}
