/*
 * Receives Bluetooth LE scan deliveries that arrive as broadcasts, the PendingIntent form of
 * BluetoothLeScanner scanning available from Android O, and passes them to the matching
 * registrar's ScanCallback. The intent action picks the tag or the SVR scanner from
 * BtScanBootstraper. A failure goes to onScanFailed and each result in the list to onScanResult,
 * so the registrar sees the same calls as in a callback-based scan.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talvario.sdk.util.TagUtils;

import java.util.List;

@TargetApi(Build.VERSION_CODES.O)
public class BtScan8Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Sdk.init(context, "BtScan8Receiver", intent);
        final String action = intent.getAction();
        BtScanBootstraper bootstraper = BtScanBootstraper.get(context);
        BtScanRegistrar registrar;
        if ("com.talvario.btscan.action.ACTION_TAG_CALLBACK".equals(action) ) {
            registrar = bootstraper.getTagScanner();
        } else if ("com.talvario.btscan.action.ACTION_SVR_CALLBACK".equals(action)) {
            registrar = bootstraper.getSvrScanner();
        } else {
            CLog.e("BtScan8Receiver", "onReceive unexpected " + action, null);
            return;
        }

        // A null registrar means the bootstrapper returned no scanner for this action, so the
        // delivery is dropped.
        if (registrar == null) {
            CLog.di("BtScan8Receiver", "onReceive", "Could not access registrar for " + action);
            return;
        }

        // according to the docs, "ERROR_xxx constants are used for onScanFailed
        // (int), LIST_SCAN_RESULT and CALLBACK_TYPE constants are used for
        // onScanResult (int, java.util.List)."
        int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        // Only positive codes count as failures. A missing extra reads as 0, and ScanCallback
        // failure codes start at 1.
        if (errorCode > 0) {
            CLog.w("BtScan8Receiver", "error code=" + errorCode);
            registrar.getScanCallback().onScanFailed(errorCode);
            return;
        }
        // Results that arrive while Bluetooth scanning is not possible are dropped instead of
        // forwarded.
        if (!TagUtils.canBtScan(context)) {
            CLog.di("BtScan8Receiver", "onReceive", "Received while BT is off");
            return;
        }
        if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
            List<ScanResult> results =
                    intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            // Every result in one delivery is forwarded with the same callback type, and a missing
            // callback type reads as 0.
            int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 0);
            if (results != null) {
                for (ScanResult result : results) {
                    registrar.getScanCallback().onScanResult(callbackType, result);
                }
            }
            // An intent with neither an error code nor a result list falls through and is ignored.
            return;
        }
    }
}
