/*
 * Android service that repeatedly runs legacy Bluetooth LE scans on its own thread and hands the
 * results to the SVR and tag handlers. onCreate stamps lastActivityTime, sets running and starts
 * ScanLoopRunnable. Each pass checks authentication, configuration, stillness and tag connection
 * state, runs a 17-second scan through scanDevices, then sleeps 3 seconds. The loop ends on
 * timeout, when scanning is no longer allowed, when the device is still, or when only tag scanning
 * was wanted and the tag is connected, and it then calls stopSelf. onDestroy clears running and
 * interrupts the thread. running and lastActivityTime are shared between threads under the
 * service's monitor.
 */
package com.talvario.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * SVR and tag Bt Le scanner.
 *
 * Stopped upon timeout, or once it has been connected.
 *
 */
public class BtScan4Service extends Service {
    /**
     * The loop exits ten minutes after lastActivityTime. At about 20 seconds per scanning pass,
     * that is roughly 30 passes.
     */
    public static final long scanTimeoutMillis = TimeUnit.MINUTES.toMillis(10);
    /**
     * Incremented on each construction, giving each instance a distinct id for its logs and thread
     * name.
     */
    public static int instanceCounter = 0;
    public final int instanceId;
    public boolean running;
    public Thread scanThread;
    public long lastActivityTime;

    public BtScan4Service() {
        running = false;
        lastActivityTime = 0;
        instanceId = instanceCounter++;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        synchronized (this) {
            lastActivityTime = SystemClock.uptimeMillis();
        }

        // Set before the thread starts, whose loop runs only while it is true.
        synchronized (this) {
            running = true;
        }

        scanThread = new Thread(new ScanLoopRunnable());
        scanThread.start();
        CLog.i("BtScan4Service", "created id=" + instanceId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        synchronized (this) {
            running = false;
        }

        if (scanThread != null) {
            if (!scanThread.isInterrupted()) {
                // The interrupt cuts short the current 17-second scan or 3-second sleep. Both
                // catch it and carry on, and the loop then stops because running is now false.
                scanThread.interrupt();
                scanThread = null;
            }
        }

        CLog.i("BtScan4Service", "destroyed id=" + instanceId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after its process is killed. The
        // new instance runs onCreate again and gets a new id and a fresh timeout.
        return Service.START_STICKY;
    }

    private class ScanLoopRunnable implements Runnable {

        @Override
        public void run() {
            Thread.currentThread()
                    .setName(new StringBuilder("Bt4ScanService-").append(instanceId).toString());
            int loopCount = 0;
            while (isRunning()) {

                // Logs every sixth pass, which is about every two minutes while scans are running.
                if (loopCount % 6 == 0) {
                    CLog.i("BtScan4Service",
                            new StringBuilder("ScanLoopRunnable id=").append(instanceId).append(" ").append(loopCount)
                            .toString());
                }
                loopCount++;

                long activityTime;
                // Read under the service monitor because onCreate writes it on another thread.
                synchronized (BtScan4Service.this) {
                    activityTime = lastActivityTime;
                }
                if (SystemClock.uptimeMillis() - activityTime > scanTimeoutMillis) {
                    CLog.i("BtScan4Service",
                            new StringBuilder("Exiting id=").append(instanceId).append(" due to timeout").toString());
                    break;
                }

                Configuration configuration = AppConfiguration.getConfiguration(BtScan4Service.this);
                DriveDetectorType activeDetector = configuration.getActiveDriveDetector();
                boolean userAuthenticated = UserManager.get(BtScan4Service.this).isAuthenticated();
                boolean isBleScanAllowed = userAuthenticated && TagUtils.canBtScan(BtScan4Service.this);
                boolean isSvrAllowed = userAuthenticated && configuration.isSvrEnabled();
                // Tag scanning applies only when the active drive detector is TAG or
                // EXTERNAL_WITH_TAG.
                boolean isObdScanAllowed = userAuthenticated && (activeDetector == DriveDetectorType.TAG
                                || activeDetector == DriveDetectorType.EXTERNAL_WITH_TAG);
                boolean isStill = StillnessDetector.get(BtScan4Service.this).isStill();

                // Exits when BLE scanning is unavailable or when neither SVR nor tag scanning is
                // wanted.
                if (!isBleScanAllowed || (!isSvrAllowed && !isObdScanAllowed)) {
                    break;
                }

                if (isStill) {
                    break;
                }

                // While a tag connection is in progress, the pass scans nothing but still sleeps 3
                // seconds, so the loop polls until connecting ends.
                if (TagController.isConnecting()) {
                    CLog.i("BtScan4Service", "skipping scan while connecting");
                } else { // not connecting
                    // SVR scanning goes on whatever the tag connection state; the tag part is
                    // requested only while no tag is connected. Example: SVR off with the tag
                    // allowed and connected falls to the else branch and ends the service.
                    if (isSvrAllowed || (isObdScanAllowed && !TagController.isConnected())) {
                        performScan(BtScan4Service.this, BtScan4Service.this,
                                isObdScanAllowed && !TagController.isConnected(), isSvrAllowed);
                    } else {
                        CLog.i("BtScan4Service", "terminating scan: connected");
                        break;
                    }
                }

                try {
                    // An interrupt here is caught and the loop continues, because the running
                    // check at the top is what ends it. After a scan was interrupted the flag is
                    // already cleared, so this sleep runs its full 3 seconds.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    CLog.i("BtScan4Service", "interrupted while sleeping");
                }
            }
            CLog.i("BtScan4Service",
                    new StringBuilder("ScanLoopRunnable: stopping id=").append(instanceId).toString());
            // Every exit from the loop reaches stopSelf, whether by timeout, by a failed check or
            // because running was cleared.
            stopSelf();
        }
    }

    public static long getScanTimeoutMillis() {
        return scanTimeoutMillis;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * performScan's obd argument becomes the manualTag parameter of scanDevices.
     */
    public static void performScan(BtScan4Service self, Context context,
                                      boolean obd, boolean svr) {

        self.scanDevices(context, obd, svr);
    }

    private void scanDevices(Context context, boolean manualTag, boolean svr) {
        BluetoothAdapter adapter = TagUtils.getAdapter(context);
        if (adapter == null) {
            CLog.w("BtScan4Service", "Cannot access Bt adapter");
            return;
        }
        if (!TagUtils.hasScanPermissions(context)) {
            CLog.w("BtScan4Service", "Missing permissions");
            return;
        }

        // Each subscriber pairs a handler with the UUIDs it wants, and one BtLeScanDispatcher
        // receives the scan callbacks for all of them.
        List<PendingTagDispatch> subscribers = new ArrayList<>();
        if (svr) {
            List<byte[]> targets = new ArrayList<>();
            targets.add(TagConstants.SVR_UUID_ACTIVE);
            targets.add(TagConstants.SVR_UUID_PARKED);
            targets.add(TagConstants.SVR_UUID_INACTIVE);
            subscribers.add(new PendingTagDispatch("svr", SvrTagHandler.getInstance(this), targets));
        }
        if (manualTag) {
            List<byte[]> targets = TagController.getScanUuids(context, "BtScan4Service");
            subscribers.add(new PendingTagDispatch("tag", TagController.get(this), targets));
        }

        BtLeScanDispatcher callback = new BtLeScanDispatcher(subscribers);

        try {
            // startLeScan, sleep and stopLeScan make a fixed 17-second scan window. An interrupt
            // shortens the window but still reaches stopLeScan.
            adapter.startLeScan(callback);
            try {
                Thread.sleep(17000);
            } catch (InterruptedException e) {
                CLog.i("BtScan4Service", "interrupted while scanning id=" + instanceId);
            }
            adapter.stopLeScan(callback);
        } catch (NullPointerException npe) {
            CLog.w("BtScan4Service", new StringBuilder("Null adapter in Bt4Scan: ").append(npe.getMessage()).toString());
        } catch (SecurityException se) {
            CLog.w("BtScan4Service",
                    new StringBuilder("Security error in Bt4Scan: ").append(se.getMessage()).toString());
        }

        // notifyListeners runs after the window in every case, including when the scan threw a
        // NullPointerException or SecurityException.
        callback.notifyListeners();
    }
}
