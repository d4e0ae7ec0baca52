/*
 * Collects the Bluetooth devices currently connected to the phone, tags each against the
 * bonded-device list, and pushes them as a JSON list under "bt" to the filter engine. Scans run on
 * a dedicated HandlerThread driven by messages: a start message scans at once and queues one more
 * scan, a stop message removes pending scans, and a piggyback message scans only when no schedule
 * is active and the last scan is older than RESCAN_THRESHOLD_MS. Every message first requires an
 * authenticated user and enabled Bluetooth device logging, otherwise the queue is emptied. A scan
 * gathers devices both synchronously and from asynchronous profile callbacks into a list guarded
 * by the monitor's lock.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.tuple.BluetoothDeviceTuple;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.TagUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DistractionBtMonitor {

    private static final String TAG = "DistractionBtMonitor";

    /**
     * Delay before the scan queued by the start message.
     */
    public static final long PERIODIC_SCAN_DELAY_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Staleness limit of three hours for piggyback scans.
     */
    public static final long RESCAN_THRESHOLD_MS = TimeUnit.HOURS.toMillis(3);

    public ScanHandler handler;
    public static DistractionBtMonitor instance;

    public final CoreEnv env;

    /**
     * Filled during a scan from both the handler thread and profile callbacks, so every access is
     * synchronized on this.
     */
    public List<BluetoothDeviceTuple> devices = new ArrayList<>();

    public DistractionBtMonitor(CoreEnv env) {
        this.env = env;
    }

    /**
     * Addresses stored lowercase with Locale.US so the tuple lookup does not depend on letter
     * case.
     */
    public final Set<String> bondedAddresses = new HashSet<>();
    public BluetoothAdapter bluetoothAdapter;

    /**
     * The timestamp is written before the permission check, so even a scan that returns early
     * resets the staleness clock read by getTimeSinceLastScan.
     */
    private void scanDevices() {
        long now = Clock.now();

        env.getSp().edit().putLong("last_distraction_bt_scan_ts", now).apply();

        if (ContextCompat.checkSelfPermission(env.getContext(), "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
            // Bluetooth permission not granted
            return;
        }
        try {
            synchronized (this) {
                // Cleared so the pushed JSON holds only this scan's devices.
                devices.clear();
            }

            BluetoothManager btManager = (BluetoothManager) env.getContext()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = TagUtils.getAdapter(env.getContext());

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                bondedAddresses.clear();
                if (bondedDevices.size() > 0) {
                    for (BluetoothDevice device : bondedDevices) {
                        bondedAddresses.add(device.getAddress().toLowerCase(Locale.US));
                    }
                }

                // query the connected devices of each profile; the results arrive asynchronously
                BluetoothProfile.ServiceListener profileListener = new ProfileListener();

                // getProfileProxy returns at once; the listener receives the proxy later and adds
                // that profile's devices.
                for (int profile : new int[]{BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEALTH}) {
                    bluetoothAdapter.getProfileProxy(env.getContext(), profileListener, profile);
                }

                int[] deviceTypes = new int[]{BluetoothProfile.GATT_SERVER, BluetoothProfile.GATT};
                // GATT connections are read directly from BluetoothManager, which answers
                // synchronously.
                for (int deviceType : deviceTypes) {
                    List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(deviceType);
                    for (BluetoothDevice connectedDevice : connectedDevices) {
                        addConnectedDevice(connectedDevice, deviceType);
                    }
                }

                // wait a bit for the profile callbacks to fill in the tuples
                Thread.sleep(2000);

                // Devices added by callbacks after the two-second wait are left out of this JSON
                // and are cleared by the next scan.
                String json;
                synchronized (this) {
                    Type listType = new com.google.gson.reflect.TypeToken<List<BluetoothDeviceTuple>>() {}.getType();
                    json = GsonHelper.getGson().toJson(devices, listType);
                }
                env.getFilterEngine().pushJSON("bt", json);
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, is logged and the scan ends without
            // pushing.
            CLog.e(TAG, "record", e);
        }
    }

    /**
     * Message codes understood by ScanHandler.
     */
    private static final int SCAN_MSG = 1000;
    private static final int SCAN_SCHEDULE_START_MSG = 1001;
    private static final int SCAN_SCHEDULE_STOP_MSG = 1002;
    private static final int PIGGYBACK_MSG = 1003;

    /**
     * Synchronized together with ensureHandler so only one HandlerThread is ever created.
     */
    public synchronized void startPeriodicScan() {
        ensureHandler();
        handler.sendEmptyMessage(SCAN_SCHEDULE_START_MSG);
    }

    public synchronized void stopPeriodicScan() {
        ensureHandler();
        handler.sendEmptyMessage(SCAN_SCHEDULE_STOP_MSG);
    }

    /**
     * Lazily starts the scan thread; callers hold the monitor lock.
     */
    private void ensureHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("DistractionBtMonitor");
            handlerThread.start();
            handler = new ScanHandler(handlerThread.getLooper());
        }
    }

    /**
     * Asks for a scan only when data is stale; the decision is made on the handler thread.
     */
    public synchronized void scanIfStale() {
        ensureHandler();
        handler.sendEmptyMessage(PIGGYBACK_MSG);
    }

    synchronized public static DistractionBtMonitor getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new DistractionBtMonitor(env);
        }
        return instance;
    }

    /**
     * With no stored timestamp the default 0 makes the result the full current clock value, far
     * above the threshold, so the first piggyback request scans.
     */
    public long getTimeSinceLastScan() {
        long lastTs = env.getSp().getLong("last_distraction_bt_scan_ts", 0);
        long now = Clock.now();
        return now - lastTs;
    }

    /**
     * Adds the connected devices of each profile it is given, then closes the proxy.
     */
    private class ProfileListener implements BluetoothProfile.ServiceListener {
        public ProfileListener() {
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                if (connectedDevices != null) {
                    for (BluetoothDevice device : connectedDevices) {
                        addConnectedDevice(device, profile);
                    }
                }
                if (bluetoothAdapter != null) {
                    // Closing uses the adapter stored by the scan that requested the proxy.
                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                } else {
                    CLog.e(TAG, "Cannot access BluetoothAdapter", null);
                }
            } catch (Exception e) {
                CLog.e(TAG, "onServiceConnected profile=" + profile, e);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {}
    }

    /**
     * Builds the tuple outside the lock and appends it under the lock shared with scanDevices.
     */
    private void addConnectedDevice(BluetoothDevice device, int profileType) {
        BluetoothDeviceTuple deviceTuple = BluetoothDeviceTuple.getTuple(device, profileType, bondedAddresses);
        synchronized (this) {
            devices.add(deviceTuple);
        }
    }

    class ScanHandler extends Handler {
        /**
         * Read and written only on the handler thread.
         */
        public boolean periodicScanActive = false;

        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // An unauthenticated user or disabled logging removes every queued message, including
            // a pending SCAN_MSG, which ends the schedule. periodicScanActive is cleared with it.
            if (!env.getUserManager().isAuthenticated()) {
                removeCallbacksAndMessages(null);
                periodicScanActive = false;
                return;
            }

            if (!env.getInternalConfiguration().isBluetoothDevicesLoggingEnabled()) {
                removeCallbacksAndMessages(null);
                periodicScanActive = false;
                return;
            }

            switch (msg.what) {
                case SCAN_SCHEDULE_START_MSG:
                    periodicScanActive = true;
                    // One delayed SCAN_MSG is queued and the case falls through to scan
                    // immediately; the SCAN_MSG case itself queues nothing.
                    sendEmptyMessageDelayed(SCAN_MSG, PERIODIC_SCAN_DELAY_MS);
                    // fall-thru to starting immediately
                case SCAN_MSG:
                    scanDevices();
                    break;
                case SCAN_SCHEDULE_STOP_MSG:
                    // Removes a pending delayed scan so none runs after stopping.
                    removeMessages(SCAN_MSG);
                    periodicScanActive = false;
                    break;
                case PIGGYBACK_MSG:
                    if (periodicScanActive) {
                        // rely on the periodic scan
                        return;
                    }
                    // short-circuit if we are not stale
                    long millis = DistractionBtMonitor.this.getTimeSinceLastScan();
                    // A last scan two hours ago gives 7,200,000 < 10,800,000 and is skipped; one
                    // four hours ago gives 14,400,000 and triggers a scan.
                    if (millis < RESCAN_THRESHOLD_MS) {
                        return;
                    }
                    scanDevices();
                    break;
            }
        }
    }
}
