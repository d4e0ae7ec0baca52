/*
 * Handles OS broadcasts for boot, power connect and disconnect, battery low and okay, and
 * Bluetooth headset or A2DP connection changes. Each valid broadcast first initializes the SDK,
 * then adjusts battery monitoring, stillness detection, trip detection or Bluetooth scanning.
 * Actions not listed in the switch stop after initialization.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OsStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Guards the switch below, which would throw on a null action string.
        if (null == intent || null == context || null == intent.getAction()) {
            return;
        }

        // Runs for every valid broadcast, including actions the switch ignores.
        Sdk.init(context, "OsStateChangeReceiver", intent);

        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                // forget any stored discharge profiles
                BatteryMonitor.get(context).discardBatteryPoint();
                break;

            case Intent.ACTION_POWER_DISCONNECTED:
                // immediately set the movement detector to assume motion
                StillnessDetector.get(context).setNotStill(StillnessDetector.Trigger.POWER);
                // Unplugging and plugging in both wake trip detection and request a Bluetooth scan
                // if it is idle.
                BgTripReceiver.poke("OsStateChangeReceiver", context);
                BtScanBootstraper.get(context).requestStartIfIdle();

                // forget any stored discharge profiles
                BatteryMonitor.get(context).discardBatteryPoint();
                break;

            case Intent.ACTION_POWER_CONNECTED:
                // immediately set the movement detector to assume motion
                StillnessDetector.get(context).setNotStill(StillnessDetector.Trigger.POWER);
                BgTripReceiver.poke("OsStateChangeReceiver", context);
                BtScanBootstraper.get(context).requestStartIfIdle();
                break;

            case Intent.ACTION_BATTERY_LOW:
                // The low flag is set before the evaluation, so the evaluation sees the new
                // battery state; the okay branch below mirrors this with false.
                BatteryMonitor.get(context).setPhoneBatteryLow(true);
                BatteryMonitor.get(context).evaluateBatteryOk(true);
                BtScanBootstraper.get(context).requestStartIfIdle();
                break;

            case Intent.ACTION_BATTERY_OKAY:
                BatteryMonitor.get(context).setPhoneBatteryLow(false);
                BatteryMonitor.get(context).evaluateBatteryOk(true);
                BtScanBootstraper.get(context).requestStartIfIdle();
                break;

            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
            case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                // This branch builds its own CoreEnv and TagDependencies and passes the same pair
                // to the scan bootstrapper and BtAutoManager.
                CoreEnv env = new DefaultCoreEnv(context);
                TagDependencies tdeps = new TagDependencies(context);
                BtScanBootstraper.get(env, tdeps).requestStartIfIdle();
                StillnessDetector.get(context).setNotStill(StillnessDetector.Trigger.BT_AUTO);
                try {
                    // A missing state extra reads as -1; only connected and disconnected reach
                    // BtAutoManager, and transitional states are ignored.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
                        BluetoothDevice device = (BluetoothDevice) intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (null != device) {
                            BtAutoManager.getInstance(env, tdeps).onVehicleConnection(state, device);
                        } else {
                            CLog.w("OsStateChangeReceiver", action + " null device state="+ state);
                        }
                    }
                } catch (Exception ex) {
                    // Errors while reading extras or handling the connection are logged and not
                    // rethrown, so onReceive still returns normally.
                    CLog.e("OsStateChangeReceiver", action, ex);
                }
                break;

            default:
        }
    }
}
