/*
 * Records one tag seen in a Bluetooth scan: its MAC string, a flag, the Android BluetoothDevice
 * and the signal strength.
 */
package com.talvario.sdk.types;

import android.bluetooth.BluetoothDevice;

public class ScannedTag {
    public final String mac;
    public final boolean isNewInactiveUUID;
    /**
     * device and rssi are not final, so holders can replace them after construction, while mac and
     * the flag stay fixed.
     */
    public BluetoothDevice device;
    public int rssi;

    public ScannedTag(String mac, boolean isNewInactiveUUID, BluetoothDevice device, int rssi) {
        this.mac = mac;
        this.isNewInactiveUUID = isNewInactiveUUID;
        this.device = device;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "ScannedTag{" +
                "mac='" + mac + '\'' +
                ", isNewInactiveUUID=" + isNewInactiveUUID +
                ", device=" + device +
                ", rssi=" + rssi +
                '}';
    }
}
