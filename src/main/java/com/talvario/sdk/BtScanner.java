/*
 * Starts and stops low-power LE scans, filtered by manufacturer data that subclasses supply, and
 * reports the outcome through a BtScanSetupCallback. Both operations check permission and adapter
 * state on the calling thread. They then post the platform calls to the main looper and run them
 * while holding this scanner's lock. On Android O and later a PendingIntent scan addressed to
 * BtScan8Receiver is started as well, and a configuration flag can skip the plain ScanCallback
 * scan; unregister stops both kinds. notifyScanFailed feeds a synthetic failure into the same
 * callback path.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal Bluetooth scanner, which needs a permission to run.
 */

@TargetApi(21)
public abstract class BtScanner {
    private static final String TAG = "BtScan5Scanner";
    public final CoreEnv env;
    public final BtScanType scanType;
    public final ScanSettings settings;
    /**
     * Every filter uses this manufacturer id, paired with one data entry from
     * getManufacturerDataList.
     */
    public final int manufacturerId;
    /**
     * The ScanCallback given to startScan and stopScan; in register and unregister the
     * BtScanSetupCallback parameter shadows this name.
     */
    public final ScanCallback callback;

    public BtScanner(CoreEnv env, BtScanType scanType, ScanCallback callback) {
        this.env = env;
        this.scanType = scanType;
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        manufacturerId = 76;
        this.callback = callback;
    }

    public void register(final int requestId, final BtScanSetupCallback callback) {
        List<ScanFilter> filters = new ArrayList<>();
        // One filter per data entry; a device that satisfies any one filter is reported.
        for (byte[] data : getManufacturerDataList()) {
            ScanFilter filter = new ScanFilter.Builder().setManufacturerData(manufacturerId, data).build();
            filters.add(filter);
        }
        if (!TagUtils.hasScanPermissions(env.getContext())) {
            callback.onFailure(new Exception("Cannot register: missing permission"));
            return;
        }
        // true requires an enabled adapter; with Bluetooth off no scanner is returned and
        // registration fails at once.
        final BluetoothLeScanner scanner = getScanner(env.getContext(), true);
        if (scanner == null) {
            callback.onFailure(new Exception("Cannot register: no scanner"));
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        // Register and unregister both lock this object, so their platform calls never interleave.
        final BtScanner lock = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean bt8Only = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The flag is read only where the PendingIntent scan exists, so older releases
                    // always use the callback scan.
                    bt8Only = env.getInternalConfiguration().isBt8ScanOnly();
                }

                synchronized (lock) {
                    // IllegalStateException may be thrown if bluetooth is off
                    try {
                        // Register the PendingIntent receiver where available:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            scanner.startScan(filters, settings, createPendingIntent());
                        }

                        // Don't register conventional callback if BT8-only flag is set:
                        if(!bt8Only) {
                            // BtScanner.this.callback is the ScanCallback field, not the setup
                            // callback parameter.
                            scanner.startScan(filters, settings, BtScanner.this.callback);
                        }

                        // Success is reported only after every startScan call returned; any
                        // exception goes to onFailure instead.
                        callback.onSuccess();
                    } catch (IllegalStateException e) {
                        CLog.w(TAG, requestId +" Bluetooth is not turned on");
                        callback.onFailure(e);
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    public abstract List<byte[]> getManufacturerDataList();

    public void unregister(final int requestId, final BtScanSetupCallback callback) {
        if (!TagUtils.hasScanPermissions(env.getContext())) {
            callback.onFailure(new Exception("Cannot unregister: missing permission"));
            return;
        }
        // false lets stopping proceed even while the adapter is disabled.
        final BluetoothLeScanner scanner = getScanner(env.getContext(), false);
        if (scanner == null) {
            callback.onFailure(new Exception("Cannot unregister: no scanner"));
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        final BtScanner lock = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        // Use PendingIntent if available
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // stopScan needs a PendingIntent equal to the one used at start;
                            // createPendingIntent rebuilds the same receiver and action, so it
                            // matches. The callback scan is then stopped whatever the BT8-only
                            // flag says.
                            scanner.stopScan(createPendingIntent());
                        }

                        // Stop the scan callback:
                        scanner.stopScan(BtScanner.this.callback);

                        // Success is reported only after both stop calls returned.
                        callback.onSuccess();
                    } catch (IllegalStateException e) {
                        CLog.w(TAG, requestId + " Bluetooth is not turned on");
                        callback.onFailure(e);
                    } catch (Exception e) {
                        CLog.e(TAG, requestId + " unregister", e);
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT yield the same PendingIntent for the same receiver
     * and action, which lets unregister stop the scan that register started; SVR and tag scanners
     * differ only in the action.
     */
    private PendingIntent createPendingIntent() {
        // Broadcast to BtScan8Receiver, with the action chosen by scan type
        return PendingIntent.getBroadcast(env.getContext(),
                                               0,
                                               new Intent(env.getContext(), BtScan8Receiver.class)
                                                       .setAction((scanType==BtScanType.SVR)?"com.talvario.btscan.action.ACTION_SVR_CALLBACK":"com.talvario.btscan.action.ACTION_TAG_CALLBACK"),
                                               PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Delivers a synthesized internal-error scan failure to the callback on the main thread.
     */
    public void notifyScanFailed() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // BtScan5Callback handles this code in its default branch, so it is logged once
                // and may schedule a Bluetooth toggle, just like a real failure.
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
        });
    }

    /**
     * Returns null when there is no adapter, when enabled is true and the adapter is off, or when
     * the adapter gives no LE scanner; only the last case is logged as an error.
     */
    private BluetoothLeScanner getScanner(Context context, boolean enabled) {
        BluetoothAdapter adapter = TagUtils.getAdapter(context);
        if (adapter == null) {
            return null;
        }
        if (enabled && !adapter.isEnabled()) {
            return null;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            CLog.e(TAG, "Failed to getBluetoothLeScanner", null);
            return null;
        }
        return scanner;
    }
}
