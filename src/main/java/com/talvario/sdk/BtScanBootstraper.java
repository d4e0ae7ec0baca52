/*
 * Decides when the SVR and tag Bluetooth scanners should run, based on login, configuration,
 * stillness, tag connection state, linking and UI foreground. Public methods and a local broadcast
 * receiver mostly post message codes to a ScanHandler on one dedicated HandlerThread, so every
 * decision runs in order in evaluateScan. evaluateScan records the two scan flags, starts or stops
 * the lazily created registrars, may start BtScan4Service, and may schedule a Bluetooth off/on
 * toggle. A stop turns scanning off and queues a restart 5 s later, and requestStartIfIdle does
 * the same at most once per two minutes after a restart. Flags read on both the caller threads and
 * the handler thread go through synchronized accessors.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * Bootstrap and start Bluetooth scanning. These can be either the svr registrar or the Tag registrar.
 */
public class BtScanBootstraper {

    private static final String TAG = "BtScanBootstraper";

    public final CoreEnv env;
    public final TagDependencies btScanHelper;
    public BroadcastReceiver receiver;

    /**
     * Process-wide singleton set by either get overload; the first call wins, and later calls with
     * other dependencies get the existing instance back.
     */
    public static BtScanBootstraper instance;
    /**
     * Both registrars stay null until the handler first wants to start one; isSvrInitialized and
     * isTagInitialized test these fields so a stop does not create a registrar.
     */
    public BtSvrRegistrar svrScanner = null;
    public BtTagRegistrar tagScanner = null;
    /**
     * Created on first use by ensureHandler, which every message-posting path calls before
     * touching it.
     */
    public ScanHandler h;
    public boolean uiInForeground = false;
    /**
     * SystemClock.uptimeMillis of the last toggle request accepted by scheduleBtToggle, used for
     * its throttle.
     */
    public long lastToggleTime = 0;

    /**
     * Last decision made by evaluateScan; written on the handler thread and read through the
     * synchronized getters.
     */
    public boolean svrScanning = false;
    public boolean tagScanning = false;

    /**
     * 120000 ms: after a MSG_RESTART, requestStartIfIdle is ignored for this long.
     */
    private final static int THROTTLE_WINDOW_MSEC = 2 * 60 * 1000;
    /**
     * 30000 ms: scheduleBtToggle accepts at most one request per window.
     */
    private final static int THROTTLE_WINDOW_TOGGLE_MSEC = 30 * 1000;

    /**
     * Message codes handled in ScanHandler.handleMessage, one case each.
     */
    private final static int MSG_PING = 1000;
    private final static int MSG_REQUEST_START_IF_IDLE = 1001;
    private final static int MSG_STOP = 1002;
    private final static int MSG_RESTART = 1003;
    private final static int MSG_TOGGLE_OFF = 1004;
    private final static int MSG_TOGGLE_ON = 1005;
    private final static int MSG_REFRESH_TAG = 1006;
    private final static int MSG_TAG_LINKING_STARTED = 1007;
    private final static int MSG_TAG_LINKING_ENDED = 1008;
    private final static int MSG_SERVICE_RUNNING = 1009;

    /** Created/initialised in constructor. Scanners are created later, when first evaluated on the handler. */
    public BtScanBootstraper(CoreEnv env, TagDependencies btScanHelper) {
        this.env = env;
        this.btScanHelper = btScanHelper;
        // When the user manager reports a last-auth time of zero or below, a ping re-runs
        // evaluateScan so the scan decision is recomputed with the current login state.
        env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long timeLastAuth) {
                if (timeLastAuth <= 0) {
                    // if not logged in
                    ping();
                }
            }
        });
        // Registration happens once here; registerReceiver returns early if a receiver already
        // exists.
        registerReceiver();
    }

    /**
     * Synchronized so two first callers cannot create two HandlerThreads; the thread is started
     * once and then reused by every later message.
     */
    private synchronized void ensureHandler() {
        if (h == null) {
            HandlerThread ht = new HandlerThread("BtScanBootstraper");
            ht.start();
            h = new ScanHandler(ht.getLooper());
        }
    }

    /** Prefer this, unless you need to pass alternate Scanners, for integration testing or similar. */
    public synchronized static BtScanBootstraper get(Context ctx) {
        if (instance == null) {
            // Logging is set up before the instance is built, so log calls made during
            // construction go to an initialized CLog.
            CLog.initialize(ctx); // FIXME why do we do this here? That's a side effect.
            instance = new BtScanBootstraper(new DefaultCoreEnv(ctx), new TagDependencies(ctx));
        }
        return instance;
    }

    /**
     * With dependencies injected.
     */
    public synchronized static BtScanBootstraper get(CoreEnv env, TagDependencies btScanHelper) {
        if (instance == null) {
            CLog.initialize(env.getContext());
            instance = new BtScanBootstraper(env, btScanHelper);
        }
        return instance;
    }

    private void registerReceiver() {
        if (receiver != null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.talvario.ACTION_USER_ACTIVITY_STILL");
        intentFilter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        intentFilter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        intentFilter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
        intentFilter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stillness stops scanning until the queued restart, a permission change
                // re-evaluates, foreground sets the flag and re-evaluates so the service may
                // launch now, and background only clears the flag without re-evaluating.
                switch (intent.getAction()) {
                    case "com.talvario.ACTION_USER_ACTIVITY_STILL":
                        stopScanning();
                        break;
                    case "com.talvario.action.ACTION_SERVICE_RUNNING":
                        boolean isServiceRunning = intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
                        if (isServiceRunning) {
                            // The receiver posts straight to h, so the handler must exist first,
                            // as the synchronized helpers would also ensure.
                            ensureHandler();
                            // MSG_SERVICE_RUNNING evaluates with onServiceStart true, which lets
                            // evaluateScan start the service whatever the API level or foreground
                            // state.
                            h.sendEmptyMessage(MSG_SERVICE_RUNNING);
                        }
                        break;
                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                        ping();
                        break;
                    case "com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND":
                        setUiInForeground(true);
                        ping();
                        break;
                    case "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND":
                        setUiInForeground(false);
                        break;
                    default:
                }
            }
        };
        env.getLocalBroadcastManager().registerReceiver(receiver, intentFilter);
    }

    public synchronized boolean isSvrInitialized() {
        return svrScanner != null;
    }

    public synchronized boolean isTagInitialized() {
        return tagScanner != null;
    }

    public synchronized boolean isUiInForeground() {
        return uiInForeground;
    }

    public synchronized boolean isSvrScanning() {
        return svrScanning;
    }

    public synchronized boolean isTagScaning() {
        return tagScanning;
    }

    /**
     * Stop scanning until the next (delayed) ping
     */
    public synchronized void stopScanning() {
        ensureHandler();
        h.sendEmptyMessage(MSG_STOP);
    }

    /** Stops scanning and restarts it after a delay, unless scanning is stopped or was restarted recently. */
    public synchronized void requestStartIfIdle() {
        ensureHandler();
        h.sendEmptyMessage(MSG_REQUEST_START_IF_IDLE);
    }

    public synchronized void ping() {
        ensureHandler();
        h.sendEmptyMessage(MSG_PING);
    }

    /**
     * Created once under the object lock; the SVR registrar is given null as its third argument,
     * where the tag registrar is given this bootstrapper.
     */
    public synchronized BtScanRegistrar getSvrScanner() {
        if (svrScanner == null) {
            svrScanner = BtSvrRegistrar.create(env, btScanHelper, null);
        }
        return svrScanner;
    }

    public synchronized BtScanRegistrar getTagScanner() {
        if (tagScanner == null) {
            tagScanner = BtTagRegistrar.create(env, btScanHelper, this);
        }
        return tagScanner;
    }

    /**
     * Private synchronized setters pair with the synchronized getters, so the handler thread's
     * writes are seen by other threads.
     */
    private synchronized void setSvrScanning(boolean svrScanning) {
        this.svrScanning = svrScanning;
    }

    private synchronized void setTagScanning(boolean tagScanning) {
        this.tagScanning = tagScanning;
    }

    public synchronized void setUiInForeground(boolean uiInForeground) {
        // Logs and assigns only on a real change, so repeated foreground broadcasts leave no log
        // noise.
        if (uiInForeground != this.uiInForeground) {
            CLog.i(TAG, "isUiInForeground " + this.uiInForeground + "->" + uiInForeground);
            this.uiInForeground = uiInForeground;
        }
    }

    public synchronized void pauseScanning() {
        ensureHandler();
        // Clearing both pending linking messages first means only the latest pause or resume
        // request stays queued; pause then a quick resume leaves just MSG_TAG_LINKING_ENDED.
        h.removeMessages(MSG_TAG_LINKING_STARTED);
        h.removeMessages(MSG_TAG_LINKING_ENDED);
        h.sendEmptyMessage(MSG_TAG_LINKING_STARTED);
    }

    public synchronized void resumeBtScan() {
        ensureHandler();
        h.removeMessages(MSG_TAG_LINKING_STARTED);
        h.removeMessages(MSG_TAG_LINKING_ENDED);
        h.sendEmptyMessage(MSG_TAG_LINKING_ENDED);
    }

    /**
     * An event-handler artifact, to pull one-time setup and some events onto the eventloop.
     *
     * Note: much of the state handled here is not thread safe, e.g. evalCount.
     */
    class ScanHandler extends Handler {
        /**
         * Sequence number for log lines and start/stop calls, wrapping so it stays within 0..255.
         */
        public int evalCount = 0;
        /**
         * Set once scheduleIdleJob has been called; see the condition at the end of evaluateScan.
         */
        public boolean tagStarted = false;
        /**
         * True between a pause and a resume; it forces both shouldTagScan and shouldSvrScan to
         * false.
         */
        public boolean linkingActive = false;
        /**
         * True from MSG_STOP until MSG_RESTART; pings and start requests are ignored meanwhile.
         */
        public boolean stopped = false;
        /**
         * Clock.now at the last MSG_RESTART, compared with the same clock in
         * MSG_REQUEST_START_IF_IDLE.
         */
        public long lastRestartTime = 0;

        public ScanHandler(Looper looper) {
            super(looper);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message message) {
            long now = Clock.now();

            // NB: !!ALWAYS!! have a default in this switch case to avoid logic errors
            switch (message.what) {
                case MSG_PING:
                    // Drops queued duplicate pings, so a burst of pings collapses into one
                    // evaluation.
                    removeMessages(MSG_PING);
                    if (stopped) {
                        break;
                    }
                    evaluateScan(true, false);
                    break;
                // restart, unless stopped or restarted recently
                case MSG_REQUEST_START_IF_IDLE:
                    removeMessages(MSG_REQUEST_START_IF_IDLE);
                    // Example: restart at t=0, a request at t=60 s is ignored, while one at t=150
                    // s falls through to the stop, and scanning comes back at t=155 s.
                    if (stopped || now - lastRestartTime < THROTTLE_WINDOW_MSEC) {
                        break;
                    }
                    // fall through to MSG_STOP
                case MSG_STOP:
                    // Clears every pending stop, start request and ping so none of them run while
                    // stopped; the queued MSG_RESTART is the only way out.
                    removeMessages(MSG_STOP);
                    removeMessages(MSG_REQUEST_START_IF_IDLE);
                    removeMessages(MSG_PING);
                    // A stop while already stopped does nothing, so the earlier restart keeps its
                    // time and is not pushed back.
                    if (!stopped) {
                        stopped = true;
                        evaluateScan(false, false);
                        sendEmptyMessageDelayed(MSG_RESTART, 5000);
                    }
                    break;
                case MSG_RESTART:
                    // Clears stopped before evaluating, so pings and start requests work again
                    // after this point.
                    stopped = false;
                    lastRestartTime = now;
                    // TODO decide on allowBtScan in here, not outside
                    evaluateScan(true, false);
                    break;
                case MSG_TOGGLE_OFF:
                    // Turning off needs an adapter and the admin permission; if Bluetooth is
                    // already off, the on step runs at once, otherwise it runs 5 s after
                    // disabling.
                    BluetoothAdapter btAdapter = btScanHelper.getBluetoothAdapter();
                    if (btAdapter == null) {
                        CLog.w(TAG, "Toggle_off: no adapter");
                        break;
                    }
                    if (!btScanHelper.hasBluetoothAdminPermission()) {
                        CLog.w(TAG, "Toggle_off: no BLUETOOTH_ADMIN permission");
                        break;
                    }
                    if (btAdapter.isEnabled()) {
                        CLog.i(TAG, "Toggle_off: turning BT off");
                        //noinspection deprecation
                        btAdapter.disable();
                        sendEmptyMessageDelayed(MSG_TOGGLE_ON, 5000);
                    } else {
                        sendEmptyMessage(MSG_TOGGLE_ON);
                    }
                    break;
                case MSG_TOGGLE_ON:
                    btAdapter = btScanHelper.getBluetoothAdapter();
                    if (btAdapter == null) {
                        CLog.w(TAG, "Toggle_on: no adapter");
                        break;
                    }
                    CLog.i(TAG, "Toggle_on: turning BT on");
                    // Enables only when the adapter reports disabled, so a repeated on step has no
                    // effect.
                    if (!btAdapter.isEnabled()) {
                        //noinspection deprecation
                        btAdapter.enable();
                    }
                    break;
                case MSG_REFRESH_TAG:
                    refreshTagScanner();
                    break;
                case MSG_TAG_LINKING_STARTED:
                    // The flag is set before evaluating, so shouldSvrScan and shouldTagScan both
                    // come out false and both running registrars are stopped.
                    linkingActive = true;
                    evaluateScan(false, false);
                    break;
                case MSG_TAG_LINKING_ENDED:
                    linkingActive = false;
                    evaluateScan(true, false);
                    break;
                case MSG_SERVICE_RUNNING:
                    evaluateScan(true, true);
                    break;
                default:
                    break;
            }
        }

        private void evaluateScan(boolean allowBtScan, boolean onServiceStart) {
            // count holds the value before the increment: evalCount 255 gives count 255 and then
            // resets to 0.
            int count = evalCount++;
            if (evalCount >= 256) {
                evalCount = 0;
            }

            boolean logged = env.getUserManager().isAuthenticated();
            // Tag detection counts as enabled only for a logged-in user with the TAG or
            // EXTERNAL_WITH_TAG detector.
            boolean tagEnabled =
                    logged &&
                            (env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG
                                    || env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG);
            boolean svrEnabled = logged && env.getConfiguration().isSvrEnabled();
            // Whether to even attempt a scan at this point
            boolean canBtScan = logged && allowBtScan && btScanHelper.canScanBluetooth();
            boolean isStill = btScanHelper.getStillnessDetector() // Whether we're likely stationary
                    .isStill();
            boolean tripRecordingEnabled = env.isTripRecordingEnabled();
            TagConnectionState state = btScanHelper.getTagController().getConnectionState();

            // Tag scanning also needs a disconnected tag, trip recording switched on, no linking
            // and the device not still.
            boolean shouldTagScan = tagEnabled
                    && !linkingActive
                    && state == TagConnectionState.DISCONNECTED
                    && !isStill
                    && tripRecordingEnabled;

            // svr scanning is not affected by tag state or tag drive deection
            boolean shouldSvrScan = svrEnabled
                    && !linkingActive
                    && !TagController.isConnecting()
                    && !isStill;


            // Capped at 25: a configured 28 gives 25, and only devices at or below that SDK level
            // launch the service while the UI is in the background.
            int backgroundScanApi = Math.min(env.getInternalConfiguration().getBtScanBgServiceMaxApiLevel(), 25);

            boolean bt8Only = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && env.getInternalConfiguration().isBt8ScanOnly();

            boolean myUiInForeground = isUiInForeground();

            String logMsg = count + " onReceive"
                    + " isAuth=" + logged
                    + " tagEnabled=" + tagEnabled
                    + " shouldSvrScan=" + shouldSvrScan
                    + " svrEnabled=" + svrEnabled
                    + " allowBtScan=" + allowBtScan
                    + " canBtScan=" + canBtScan
                    + " shouldTagScan=" + shouldTagScan
                    + " connectionState=" + state
                    + " isStill=" + isStill
                    + " tripRecordingEnabled=" + tripRecordingEnabled
                    + " bgSrvApi=" + backgroundScanApi
                    + " bt8Only=" + bt8Only
                    + " isLinkingActive=" + linkingActive
                    + " isUiInForeground=" + myUiInForeground
                    + " onServiceStart=" + onServiceStart;

            // Logs only when a decision differs from the stored flags, so this check must come
            // before the setters below.
            if (shouldTagScan != isTagScaning() || shouldSvrScan != isSvrScanning()) {
                CLog.i(TAG, logMsg);
            }

            // Flags are stored before the start/stop attempts, so they show the intent even when
            // canBtScan is false or a start throws.
            setSvrScanning(shouldSvrScan);
            setTagScanning(shouldTagScan);

            if (!svrEnabled || !canBtScan) {
                btScanHelper.getPermissionChecker().check();
            }

            // toggle scanning on/off
            int sdkVersion = Build.VERSION.SDK_INT;
            try {
                boolean locationPermissionGranted = btScanHelper.hasScanPermissions();

                // SVR starts only when it should scan and scanning is possible; otherwise it is
                // stopped only if it already exists, so no registrar is created just to stop it.
                if (shouldSvrScan && canBtScan) {
                    getSvrScanner().start(count);
                } else {
                    if (isSvrInitialized()) {
                        getSvrScanner().stop(count, locationPermissionGranted);
                    } else {
                        CLog.di(TAG, "startStopBtScanSvr", "SVR never initialized");
                    }
                }

                if (canBtScan && shouldTagScan) {
                    // The tag controller's scanning flag is set before the registrar starts and
                    // cleared before it stops, so the two move together.
                    btScanHelper.getTagController().setScanning(true);
                    getTagScanner().start(count);
                } else {
                    btScanHelper.getTagController().setScanning(false);
                    if (isTagInitialized()) {
                        getTagScanner().stop(count, locationPermissionGranted);
                    } else {
                        CLog.di(TAG, "startStopBtScanTag", "Tag never initialized");
                    }
                }
            } catch (InterruptedException e) {
                // An interruption is only logged; the service launch and tag steps below still
                // run.
                CLog.e(TAG, "Unexpectedly interrupted", e);
            }

            // and launch/update the service
            if ((Build.VERSION.SDK_INT <= backgroundScanApi || myUiInForeground || onServiceStart) && (shouldSvrScan || shouldTagScan)) {
                Intent bService = new Intent(env.getContext(), BtScan4Service.class);

                try {
                    env.getContext().startService(bService);
                } catch (IllegalStateException ise) {
                    CLog.e(TAG, "Unable to launch service", ise);
                }
            }
            // Runs on every evaluation while tag detection is off, not only when it turns off.
            if (!tagEnabled) {
                TagController.resetTagController();
            }

            // Since && binds tighter than ||, the idle job is scheduled whenever tag detection is
            // on and either allowBtScan is false or no job has been scheduled yet, so stops and
            // linking starts schedule it again.
            if (allowBtScan && tagStarted || !tagEnabled) {
                // already started or not started at all
            } else {
                btScanHelper.getStillnessDetector().scheduleIdleJob();
                tagStarted = true;
            }

            // force Bluetooth on (by toggling it) when tag detection needs it and nothing else prevents a start
            if (tagEnabled && !canBtScan
                    && btScanHelper.getTagController().getConnectionState() == TagConnectionState.DISCONNECTED
                    && !isStill) {
                if (env.getInternalConfiguration().isToggleBluetoothForceOn()) {
                    // BT_DISABLED is removed and the list must then be empty, so the toggle only
                    // goes ahead when Bluetooth being off is the sole reason not to start.
                    List<NonStartReasons> reasons = env.getNonStartReasons();
                    reasons.remove(NonStartReasons.BT_DISABLED);
                    if (reasons.size() == 0) {
                        BluetoothAdapter bluetoothAdapter = btScanHelper.getBluetoothAdapter();
                        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                            // A 10 s delay, still subject to the 30 s throttle in
                            // scheduleBtToggle.
                            scheduleBtToggle("FORCE_BT_ON", 10 * 1000);
                        }
                    }
                }
            }
        }

        public void refreshTagScanner() {
            // getTagScanner creates the tag registrar if it does not exist yet.
            getTagScanner().notifyScanFailed();
        }
    }

    // Cycles Bluetooth off then on after the given delay; throttled to one toggle per window
    public synchronized void scheduleBtToggle(String logLabel, long delay) {
        ensureHandler();
        long timeNow = SystemClock.uptimeMillis();
        // Example: a request accepted at uptime 100000, the next at 120000 is dropped (20000 <
        // 30000), and one at 140000 is accepted and replaces a MSG_TOGGLE_OFF still pending.
        if (timeNow - lastToggleTime < THROTTLE_WINDOW_TOGGLE_MSEC) {
            return;
        }
        // The time is recorded when the toggle is scheduled, not when it runs.
        lastToggleTime = timeNow;
        CLog.i(TAG, "toggle: " + logLabel);
        h.removeMessages(MSG_TOGGLE_OFF);
        h.sendEmptyMessageDelayed(MSG_TOGGLE_OFF, delay);
    }
}
