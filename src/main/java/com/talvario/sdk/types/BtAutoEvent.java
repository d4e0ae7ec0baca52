package com.talvario.sdk.types;

import android.content.Intent;

/**
 * A known vehicle's Bluetooth connected or disconnected, as carried by the ACTION_BT_AUTO
 * broadcast (extras EXTRA_BT_AUTO_CONNECTED and EXTRA_BT_AUTO_DEVICE). mac is the shortened hash
 * of the vehicle's Bluetooth address, not the address itself.
 */
public class BtAutoEvent {
    public static final String EXTRA_CONNECTED = "EXTRA_BT_AUTO_CONNECTED";
    public static final String EXTRA_DEVICE = "EXTRA_BT_AUTO_DEVICE";

    public final boolean isConnected;
    public final String mac;

    public BtAutoEvent(boolean isConnected, String mac) {
        this.isConnected = isConnected;
        this.mac = mac;
    }

    /**
     * Null when the intent carries no BT auto event.
     */
    public static BtAutoEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_CONNECTED)) {
            return null;
        }
        return new BtAutoEvent(intent.getBooleanExtra(EXTRA_CONNECTED, false), intent.getStringExtra(EXTRA_DEVICE));
    }

    public Intent toIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CONNECTED, isConnected);
        intent.putExtra(EXTRA_DEVICE, mac);
        return intent;
    }

    @Override
    public String toString() {
        return "BtAutoEvent{isConnected=" + isConnected + ", mac='" + mac + "'}";
    }
}
