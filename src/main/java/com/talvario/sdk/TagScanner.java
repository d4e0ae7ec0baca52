package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.internal.types.TagScannerCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Performs BLE scanning to discover nearby tags.
 *
 * Detected tags are reported to handleTag().
 *
 */
public class TagScanner {

    public final Context context;
    public final BluetoothAdapter bluetoothAdapter;
    public final LeScanHandler scanCallback;
    public Thread dutyCycleThread;
    public final Handler handler;
    public final TagStatusManager statusManager;
    public final TagScannerCallback callback;

    // cache of tag addresses that we've reported via handleTag() -
    // used to avoid over-reporting
    public final Set<String> seenAddresses = new HashSet<>();

    // The list of tag UUIDs to search for.
    public final List<byte[]> tagUuids;

    // true if the generic UUID is among the UUIDs to search for
    public final boolean hasGenericUuid;

    public TagScanner(Context ctx, List<byte[]> uuids, TagScannerCallback callback) {
        context = ctx;
        this.callback = callback;
        statusManager = TagStatusManager.get(context);
        scanCallback = new LeScanHandler();
        dutyCycleThread = new Thread(new DutyCycleRunnable(), "BluetoothDutyCycleThread");
        // new Handler() binds to the Looper of the constructing thread, so the scanner must be
        // built on a thread that has one; handleTag later runs there.
        handler = new Handler();
        Object managerObj = context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothManager mgr = (BluetoothManager) managerObj;
        bluetoothAdapter = mgr.getAdapter();

        // A null or empty list falls back to the generic and LINKME UUIDs; otherwise the caller's
        // list is kept as given and checked once here for the generic UUID.
        if (uuids == null || uuids.size() == 0) {
            tagUuids = new ArrayList<>();
            tagUuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);
            tagUuids.add(TagConstants.LINKME_UUID);
            hasGenericUuid = true;
        } else {
            this.tagUuids = uuids;
            boolean foundGenericFlag = false;
            for (byte[] tagUuid : tagUuids) {
                if (Arrays.equals(tagUuid, TagConstants.DRIVEWELL_GENERIC_UUID)) {
                    foundGenericFlag = true;
                    break;
                }
            }
            hasGenericUuid = foundGenericFlag;
        }
    }

    /**
     * Only the report cache is cleared, so a tag reported before reset() is reported again on its
     * next sighting.
     */
    public synchronized void reset() {
        seenAddresses.clear();
    }

    public synchronized void startTagScan() {
        CLog.i("TagScanner", "startTagScan");
        // A thread starts only once, so a later scan runs on a new one and the earlier one stops.
        if (dutyCycleThread.getState() != Thread.State.NEW) {
            dutyCycleThread.interrupt();
            dutyCycleThread = new Thread(new DutyCycleRunnable(), "BluetoothDutyCycleThread");
        }
        dutyCycleThread.start();
    }

    public synchronized void stopTagScan() {
        CLog.i("TagScanner", "stopTagScan");
        dutyCycleThread.interrupt();
        // If the thread is interrupted during its 14-second sleep, it exits before its own stop
        // call, so the scan is stopped here too.
        setLeScanning(false);
    }

    private void setLeScanning(boolean enable) {
        // Without a granted result, neither start nor stop is issued and the adapter keeps
        // whatever scan state it had.
        if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (enable) {
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    private void checkConnectedTag() {
        String tagAddress = statusManager.getConnectedTagMacAddress();
        if (tagAddress != null) {
            CLog.i("TagScanner", "Connected to " + tagAddress);
            notifyTagFound(tagAddress);
        }
    }

    private class DutyCycleRunnable implements Runnable {

        @Override
        public void run() {
            try {
                // Each pass scans for 14 s and pauses for 1 s, a 15 s cycle. The connected tag is
                // offered every pass, but notifyTagFound drops it after the first report.
                while (!Thread.interrupted()) {
                    checkConnectedTag();
                    synchronized (TagScanner.this) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        setLeScanning(true);
                    }
                    Thread.sleep(14 * 1000);  // give 14 seconds for BLE scan
                    setLeScanning(false);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    private class LeScanHandler implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // the UUID occupies 16 bytes starting at offset 9 of the scan record
            if (scanRecord == null || scanRecord.length < 9 + 16) {
                // Offsets 9 to 24 are read, so at least 25 bytes are needed.
                return;
            }

            boolean uuidFoundFlag = false;
            // checking if the uuid is matching
            for (int i = 0; i < tagUuids.size(); i++) {
                // Assume this UUID matches until a byte differs. Each entry must hold at least 16
                // bytes. An empty list leaves the flag false.
                uuidFoundFlag = true;
                for (byte bit = 0; bit < 16; bit++) {
                    // the UUID starts at offset 9 of the scan record
                    if (scanRecord[bit + 9] != tagUuids.get(i)[bit]) {
                        uuidFoundFlag = false;
                        break;
                    }
                }
                if (uuidFoundFlag) {
                    break;
                }
            }

            // If no UUID matched but the list of tag uuids includes the generic Tag Uuid,
            // then check for it in the ScanRecord as well.
            if (!uuidFoundFlag && hasGenericUuid) {
                boolean genericUuidFound = true;
                // Byte 0 is compared, then bit jumps to 2 and the increment moves it to 3, so only
                // bytes 0 and 3 to 15 must match the generic UUID.
                for (byte bit = 0; bit < 16; bit++) {
                    if (scanRecord[bit + 9] != TagConstants.DRIVEWELL_GENERIC_UUID[bit]) {
                        genericUuidFound = false;
                        break;
                    }

                    if (bit == 0) {
                        // skipping bytes 1 and 2
                        bit = 2;
                    }
                }

                if (genericUuidFound) {
                    uuidFoundFlag = true;
                }
            }


            if (uuidFoundFlag) {
                // Lower-casing with Locale.US gives the seen-set one spelling per scanned device.
                String address = device.getAddress().toLowerCase(Locale.US);
                notifyTagFound(address);
            }
        }
    }

    private void notifyTagFound(final String mac) {
        // Check and add share one lock so scan callbacks and the duty-cycle thread report an
        // address at most once until reset().
        synchronized (this) {
            if (seenAddresses.contains(mac)) {
                // already reported, so skip it
                return;
            }
            seenAddresses.add(mac);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.handleTag(mac);
            }
        });
    }
}
