/*
 * Runs the telematics service's control loop on a dedicated HandlerThread: start commands, system
 * broadcasts and local SDK broadcasts are all turned into work on that thread through
 * ServiceHandler. The first message the looper handles performs one-time setup, and handleIntent
 * then dispatches each action, with START_STOP_CHANGE moving trips between HIGH and LOW recording
 * levels. Self-rescheduling messages keep periodic work going: a heartbeat, in-trip and
 * active-trip pings, and a background-limit check that calls stopSelf when nothing keeps the
 * service alive. Service state is computed on the service thread but handed to the listener on the
 * main thread. destroy unregisters the receivers, runs teardown on the service thread and quits
 * its looper.
 */
package com.talvario.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.util.Printer;

import com.talvario.FilterEngine.EngineEventListener;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.RootUtil;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.gson.reflect.TypeToken;

import app.helpers.Helpers;
import com.talvario.FilterEngine.DuplicateListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;

public class TelematicsManager {
    private static final String TAG = "TelematicsManager";
    /**
     * 60,000 ms; used as the spacing between repeated ACTIVE_TRIP_PING messages while a trip is
     * recording.
     */
    public static final long ONE_MINUTE = TimeUnit.MINUTES.toMillis(1);
    /**
     * Handed to the filter engine with the event listener. The engine calls it when it finds a
     * second engine thread running; the answer true makes it abort that duplicate.
     */
    public static final DuplicateListener FILTER_ENGINE_CMT_TELEMATICS_KEY = new DuplicateListener() {
        @Override
        public boolean abortDuplicateEngine() {
            // The delegate logs an error and always returns true, so every duplicate the engine
            // reports is aborted.
            return ServiceHandler.abortDuplicateEngine();
        }
    };

    /**
     * Gives access to the context, configuration, user manager, filter engine, connection manager
     * and broadcast managers used throughout the handler.
     */
    private final CoreEnv env;
    private final CmtServiceListener listener;
    /**
     * Told onStarted 15 seconds after setup and onStopSelf just before the service stops itself.
     */
    private final ServiceWatchdog configuration;
    private final AppAnalyticsManager analyticsManager;
    private final TagController tagController;
    private final DriveDb driveDb;
    private final CurrentTripRecorder tripStateTracker;
    private final DeviceStateMonitor tripPinger;
    private final DistractionBtMonitor tripTimer;
    private final PhoneOnlyStartDetector startStopLogger;
    private final PhoneOnlyStopDetector driveDetectorController;
    private final CmtLocationManager locationManager;
    private final FleetScheduleManager fleetScheduleManager;
    private final ImpactManager2 impactDetector;
    private final AnomalyChecker anomalyChecker;
    private final Syncher syncher;
    private final StillnessDetector stillnessDetector;
    private final StandbyModeManager standbyModeManager;
    private final BatteryMonitor batteryMonitor;
    private final BtScanBootstraper btScanBootstrapper;
    private final TickUploader tickUploader;
    private final LiveTracker liveTracker;
    /**
     * slowRecorder and fastRecorder follow the same cycle: reset at trip start, asked to start on
     * every in-drive heartbeat, and stopped at trip stop.
     */
    private final SensorMonitor slowRecorder;
    private final SensorMonitor fastRecorder;
    private final ServiceManager sessionScheduler;
    private final NonStartManager nonStartManager;
    /**
     * Bound to the main looper; listener callbacks are posted here so the listener is only called
     * on the main thread.
     */
    private final Handler mainHandler;

    /**
     * Owns the service thread's looper; every message code below is handled by this one handler.
     */
    private final ServiceHandler handler;
    /**
     * Attached as the looper's message logger, so it sees the start and end of every dispatched
     * message.
     */
    private final MessageLogger messageLogger;
    /**
     * Elapsed-realtime stamp of construction, used only to log how long the service ran when
     * onDestroy executes.
     */
    private long startTime = 0;
    /**
     * Updated on each non-null start command; the background-limit check measures time since this
     * value.
     */
    private long lastCommandTime = 0;
    /**
     * Guards unregisterReceivers so a second call does not unregister receivers that are already
     * gone.
     */
    private boolean receiverRegistered = false;
    /**
     * -1 cannot be a computed percentage, so the first memory reading is always reported.
     */
    private int lastMemoryPercent = -1;
    /**
     * -1 is not a trim level, so the first onTrimMemory call is never skipped as a repeat.
     */
    private int lastTrimLevel = -1;

    /**
     * Builds the manager with its default collaborators. Most are fetched through static get or
     * getInstance accessors, while TagDependencies, AppAnalyticsManager, the two SensorMonitor
     * instances and the PhoneOnlyStopDetector are created new on each call. Constructing the
     * result starts a thread and registers receivers, so each instance must later be released with
     * destroy.
     */
    public static TelematicsManager create(Context context, CmtServiceListener listener) {
        CoreEnv env = new DefaultCoreEnv(context);
        TagDependencies tagDeps = new TagDependencies(context);
        AppAnalyticsManager analyticsManager = new AppAnalyticsManager(context);
        TagController tagController = TagController.get(context);
        DriveDb driveDb = DriveDb.get(context);
        CurrentTripRecorder tripStateTracker = CurrentTripRecorder.getInstance(context);
        DeviceStateMonitor tripPinger = DeviceStateMonitor.getInstance(context);
        PhoneOnlyStartDetector startStopLogger = PhoneOnlyStartDetector.getInstance(context);
        Syncher syncher = Syncher.get(context);
        StillnessDetector stillnessDetector = StillnessDetector.get(context);
        StandbyModeManager standbyModeManager = StandbyModeManager.get(context);
        BatteryMonitor batteryMonitor = BatteryMonitor.get(context);
        CmtLocationManager locationManager = CmtLocationManager.get(env);
        FleetScheduleManager fleetScheduleManager = FleetScheduleManager.get(context);
        ImpactManager2 impactDetector = ImpactManager2.getInstance(env);
        AnomalyChecker anomalyChecker = AnomalyChecker.get(context);
        BtScanBootstraper btScanBootstrapper = BtScanBootstraper.get(env, tagDeps);
        TickUploader tickUploader = TickUploader.get(context);
        LiveTracker liveTracker = LiveTracker.get(env);
        SensorMonitor slowRecorder = new SensorMonitor(context, 1, env.getEventsManager());
        SensorMonitor fastRecorder = new SensorMonitor(context, 4, env.getEventsManager());
        // The stop detector is wired to the same start detector instance that is stored as
        // startStopLogger, so both share its state.
        PhoneOnlyStopDetector driveDetectorController = new PhoneOnlyStopDetector(startStopLogger,
                BtAutoManager.getInstance(env, tagDeps),
                batteryMonitor,
                env.getConnectionManager(),
                LocationUtils2.getInstance(context),
                env.getLocalBroadcastManager(),
                env.getEventsManager(),
                DriveDetectorConfig.getInstance(context));
        ServiceWatchdog configuration = ServiceWatchdog.getInstance(context);
        ServiceManager sessionScheduler = ServiceManager.getInstance(env);
        NonStartManager nonStartManager = NonStartManager.get(env);

        return new TelematicsManager(env,
                listener,
                configuration, analyticsManager,
                tagController,
                driveDb,
                tripStateTracker,
                tripPinger,
                DistractionBtMonitor.getInstance(env),
                startStopLogger,
                driveDetectorController,
                locationManager,
                fleetScheduleManager,
                impactDetector,
                anomalyChecker,
                syncher,
                stillnessDetector,
                standbyModeManager,
                batteryMonitor,
                btScanBootstrapper,
                tickUploader,
                liveTracker,
                slowRecorder,
                fastRecorder,
                sessionScheduler,
                nonStartManager);
    }

    public TelematicsManager(CoreEnv env,
                      CmtServiceListener listener,
                      ServiceWatchdog configuration,
                      AppAnalyticsManager analyticsManager,
                      TagController tagController,
                      DriveDb driveDb,
                      CurrentTripRecorder tripStateTracker,
                      DeviceStateMonitor tripPinger,
                      DistractionBtMonitor tripTimer,
                      PhoneOnlyStartDetector startStopLogger,
                      PhoneOnlyStopDetector driveDetectorController,
                      CmtLocationManager locationManager,
                      FleetScheduleManager fleetScheduleManager,
                      ImpactManager2 impactDetector,
                      AnomalyChecker anomalyChecker,
                      Syncher syncher,
                      StillnessDetector stillnessDetector,
                      StandbyModeManager standbyModeManager,
                      BatteryMonitor batteryMonitor,
                      BtScanBootstraper btScanBootstrapper,
                      TickUploader tickUploader,
                      LiveTracker liveTracker,
                      SensorMonitor slowRecorder,
                      SensorMonitor fastRecorder,
                      ServiceManager sessionScheduler,
                      NonStartManager nonStartManager) {
        this.env = env;
        this.listener = listener;
        this.configuration = configuration;
        this.analyticsManager = analyticsManager;
        this.tagController = tagController;
        this.driveDb = driveDb;
        this.tripStateTracker = tripStateTracker;
        this.tripPinger = tripPinger;
        this.tripTimer = tripTimer;
        this.startStopLogger = startStopLogger;
        this.driveDetectorController = driveDetectorController;
        this.locationManager = locationManager;
        this.fleetScheduleManager = fleetScheduleManager;
        this.impactDetector = impactDetector;
        this.anomalyChecker = anomalyChecker;
        this.syncher = syncher;
        this.stillnessDetector = stillnessDetector;
        this.standbyModeManager = standbyModeManager;
        this.batteryMonitor = batteryMonitor;
        this.btScanBootstrapper = btScanBootstrapper;
        this.tickUploader = tickUploader;
        this.liveTracker = liveTracker;
        this.slowRecorder = slowRecorder;
        this.fastRecorder = fastRecorder;
        this.sessionScheduler = sessionScheduler;
        this.nonStartManager = nonStartManager;
        // Created before the service thread so it is ready before any message can post a listener
        // notification.
        mainHandler = new Handler(Looper.getMainLooper());

        // Clock.elapsedRealtime keeps counting through deep sleep, so the run time logged at
        // destroy includes sleep.
        startTime = Clock.elapsedRealtime();

        // HandlerThread.getLooper waits until the started thread has prepared its looper, so start
        // must come before the handler is built.
        HandlerThread thread = new HandlerThread("CmtServiceThread");
        thread.start();
        messageLogger = new MessageLogger();
        handler = new ServiceHandler(thread.getLooper());
        // Android's Looper prints a ">>>>> Dispatching" line before each message and a "<<<<<
        // Finished" line after it; MessageLogger uses those lines to time every message.
        handler.getLooper().setMessageLogging(messageLogger);
        // Registration comes last because both receivers send their intents to the handler, which
        // must already exist.
        registerReceivers();
    }

    private void registerReceivers() {
        // Screen, power, shutdown and unlock broadcasts from the system.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Passing the handler as scheduler makes systemReceiver.onReceive run on the service
        // thread itself, which is why that receiver can call handleIntent directly.
        env.getContext().registerReceiver(systemReceiver, filter, null, handler);

        final IntentFilter localFilter = new IntentFilter();
        // SDK-internal actions delivered through the local broadcast manager; each is wrapped in
        // an ON_INTENT_RECEIVED message before it is handled.
        localFilter.addAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
        localFilter.addAction("com.talvario.action.ACTION_TRIP_START_DETECTED");
        localFilter.addAction("action.ACTION_BATTERY_STATUS");
        localFilter.addAction("com.talvario.action.CONFIGURATION_CHANGED");
        localFilter.addAction("com.talvario.action.ACTION_UI_SETTING_CHANGED");
        localFilter.addAction("com.talvario.action.CURRENT_DRIVE_LABELED");
        localFilter.addAction("com.talvario.action.APP_FOREGROUND");
        localFilter.addAction("com.talvario.action.LOG_USER_ACTION");
        localFilter.addAction("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
        localFilter.addAction("com.talvario.action.START_STOP_CHANGE");
        localFilter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
        localFilter.addAction("com.talvario.action.ACTION_NOTIFY_LISTENER");
        localFilter.addAction("com.talvario.action.ACTION_STOP_SERVICE");
        localFilter.addAction("com.talvario.action.ACTION_BT_AUTO");
        localFilter.addAction("com.talvario.action.TAG_CONNECTED");
        env.getLocalBroadcastManager().registerReceiver(localReceiver, localFilter);

        // Set only after both registrations succeed.
        receiverRegistered = true;
    }

    private void unregisterReceivers() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag keeps repeated destroy calls from failing.
        if (receiverRegistered) {
            env.getLocalBroadcastManager().unregisterReceiver(localReceiver);
            env.getContext().unregisterReceiver(systemReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Receivers are unregistered first so no new intents are queued. Pending messages are then
     * discarded, and onDestroy is posted to the service thread so it runs after the message in
     * progress, before the looper quits.
     */
    public void destroy() {
        unregisterReceivers();
        // The null token matches every message and callback, including pending heartbeats, trip
        // pings, limit checks and queued intents.
        handler.removeCallbacksAndMessages(null);
        // A posted Runnable is run by dispatchMessage without going through handleMessage, so
        // onDestroy neither triggers first-message setup nor is dropped by the destroyed check.
        handler.post(() -> handler.onDestroy());
        handler.getLooper().quitSafely();
    }

    private String getMemorySummary() {
        try  {
            // Reads system-wide memory figures from ActivityManager; the result is a log line, or
            // null when nothing changed.
            ActivityManager am = (ActivityManager) env.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mestats = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mestats);


            // Integer percentage of memory still available, truncated by the cast; for example
            // 1,500 MiB free of 4,000 MiB gives 0.375 * 100 = 37.
            int percent = (int) ((float) mestats.availMem / mestats.totalMem * 100.0F);
            // Unchanged percentage returns null, so the trim log shows null instead of repeating
            // the same figures.
            if (percent == lastMemoryPercent) {
                return null;
            }
            this.lastMemoryPercent = percent;

            // Byte counts are divided by 1,048,576 to report MiB.
            return "avail=" + (mestats.availMem / 1048576L) +
                " lowMemory=" + mestats.lowMemory +
                " threshold=" + (mestats.threshold / 1048576L) +
                " totalMem=" + (mestats.totalMem/1048576L) +
                " pct=" + percent;

        } catch (Exception ex) {
            // On any failure the exception message becomes the summary, so the trim log still
            // carries a reason.
            CLog.e(TAG, "getMemorySummary", ex);
            return ex.getMessage();
        }
    }


    public void onTrimMemory(int level) {
        // Repeated calls at the same level are ignored; only a change of level is logged.
        if (level == lastTrimLevel) {
            return;
        }
        lastTrimLevel = level;
        // The summary is computed for every level, so even TRIM_MEMORY_BACKGROUND updates
        // lastMemoryPercent although it logs nothing.
        String memSummary = getMemorySummary();
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                Helpers.logVerbose("onTrimMemory TRIM_MEMORY_COMPLETE ", memSummary, TAG);
                break;
            case TRIM_MEMORY_MODERATE:
                Helpers.logVerbose("onTrimMemory TRIM_MEMORY_MODERATE ", memSummary, TAG);
                break;
            case TRIM_MEMORY_BACKGROUND:
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                Helpers.logVerbose("onTrimMemory TRIM_MEMORY_UI_HIDDEN ", memSummary, TAG);
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Helpers.logVerbose("onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL ", memSummary, TAG);
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                Helpers.logVerbose("onTrimMemory TRIM_MEMORY_RUNNING_LOW ", memSummary, TAG);
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                Helpers.logVerbose("onTrimMemory TRIM_MEMORY_RUNNING_MODERATE ", memSummary, TAG);
                break;
            default:
                // Levels outside the known constants are only warned about.
                CLog.w(TAG, "onTrimMemory unknown level=" + level);
                break;
        }
    }

    public void handleStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action is logged and dropped, and lastCommandTime
        // is left untouched.
        if (intent == null || intent.getAction() == null) {
            Helpers.logWarning("onStartCommand: ", intent, TAG);
            return;
        }

        // Recorded on the caller's thread before queuing, so the background-limit check counts
        // from when the command arrived, not from when it was processed.
        lastCommandTime = Clock.elapsedRealtime();
        Message message = Message.obtain();
        // The intent travels as the message payload and is handled by handleIntent on the service
        // thread.
        message.what = ServiceHandler.ON_START_COMMAND;
        message.obj = intent;
        handler.sendMessage(message);
    }


    /**
     * Collects the names recorded while one message is dispatched and logs them when that dispatch
     * takes longer than one second. It is driven only by the looper's println calls and the
     * handler's recordEvent calls.
     */
    private class MessageLogger implements Printer {
        private final List<String> messages = new ArrayList<>();
        private long eventStartTime;

        @Override
        public void println(String s) {
            long now = Clock.uptimeMillis();

            // A dispatch-start line begins a new record: earlier names are cleared and the start
            // time is reset.
            if (s.startsWith(">>>")) {
                messages.clear();
                eventStartTime = Clock.uptimeMillis();
            } else if (s.startsWith("<<<")) {
                // For example, a message that starts at uptime 50,000 and finishes at 51,500 gives
                // 1,500 ms, which is over the 1,000 ms limit and logs every name recorded during
                // that message.
                long delta = now - eventStartTime;
                if (delta > 1000) {
                    CLog.w(TAG, "Long running event: " + delta + " ms: " + messages);
                }
            } else {
                // Any line that is neither a start nor an end marker is logged as an error.
                CLog.e(TAG, "Unexpected msg: " + s, null);
            }
        }

        public void addMessage(String action) {
            messages.add(action);
        }
    }

    /**
     * Processes every service message on the service thread. Message codes select timers and
     * lifecycle steps, and ON_START_COMMAND and ON_INTENT_RECEIVED carry intents that handleIntent
     * dispatches by action. State flags live here and are read and written on this thread, except
     * destroyed, which is guarded by the outer instance's lock.
     */
    public class ServiceHandler extends Handler {
        /**
         * Private message codes; each periodic one re-posts itself or is re-posted by a handler
         * step, and removeMessages with the same code cancels it.
         */
        private static final int HEARTBEAT = 9001;
        private static final int BACKGROUND_SERVICE_LIMIT_TIMEOUT = 9002;
        private static final int IN_TRIP_PING = 9003;
        private static final int ACTION_TAG_SENSED_TIMEOUT = 9004;
        private static final int ON_START_COMMAND = 9005;
        private static final int ON_INTENT_RECEIVED = 9006;
        private static final int ON_AUTH = 9007;
        private static final int ON_NO_AUTH = 9008;
        private static final int NOTIFY_WATCHDOG = 9009;
        private static final int ACTIVE_TRIP_PING = 9010;

        /**
         * Not reference counted, so a single release frees it however many acquire calls came
         * before; timed acquires bound how long the CPU is kept awake.
         */
        private final PowerManager.WakeLock wakeLock;

        /**
         * Set after onLooperPrepared runs on the first message, so that setup happens exactly
         * once.
         */
        private boolean initialized = false;
        /**
         * Set once by onDestroy under the outer lock; afterwards handleMessage drops every
         * message.
         */
        private boolean destroyed = false;
        /**
         * Seeded from the user manager, then changed only by ON_AUTH and ON_NO_AUTH; while false,
         * handleIntent ignores most actions.
         */
        private boolean authenticated = false;
        /**
         * Set true by checkApiKey when a stored key exists and never cleared; in this class it
         * only appears in the launch log.
         */
        private boolean hasApiKey = false;
        /**
         * Starts true, is updated by the heartbeat's country check, and is reset to true after
         * every accepted start or stop.
         */
        private boolean validCountry = true;
        /**
         * Set by a UI setting change; while true, the background-limit check skips its grace
         * period for recent commands. Cleared after each limit check that keeps the service alive.
         */
        private boolean foregroundRequested = false;
        /**
         * The reasons sent with the last listener notification; read and written only inside
         * notifyListener on the main thread.
         */
        private List<NonStartReasons> nonStartReasons = null;
        /**
         * Tracks whether high-rate mode is on, not whether the wake lock is held; it keeps
         * activateHighRate and deactivateHighRate from repeating their work.
         */
        private boolean wakeHeld;
        /**
         * A DriveManager that sets the recording level for each start or stop, supplies the
         * drive's raw-mode tuple, and receives GPS fixes during a drive.
         */
        private final DriveManager locationFilter;

        public ServiceHandler(Looper looper) {
            super(looper);
            PowerManager pm = (PowerManager)env.getContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelematicsManager:SERVICE");
            wakeLock.setReferenceCounted(false);

            // Read at construction so handleIntent can gate actions correctly before any auth
            // message arrives.
            authenticated = env.getUserManager().isAuthenticated();
            locationFilter = new DriveManager(env, tripStateTracker, driveDb, InterruptedTripManager.getInstance(env.getContext()));
            // Each user id emitted by the user manager is compared with the current flag; only a
            // change queues ON_AUTH or ON_NO_AUTH, and the flag itself is updated later on the
            // service thread.
            env.getUserManager().subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(Long user) {
                    // A user id above zero counts as signed in; for example 0 gives false, and 42
                    // gives true.
                    boolean nowAuthenticated = user > 0;
                    boolean oldAuthenticated = authenticated;
                    if (nowAuthenticated != oldAuthenticated) {
                        handler.sendEmptyMessage(nowAuthenticated ? ON_AUTH : ON_NO_AUTH);
                    }
                }
            });
        }

        public static boolean abortDuplicateEngine() {
            String msg = "Duplicate engine thread detected.. aborting";
            Log.e(TAG, msg);
            return true;
        }

        /**
         * One-time setup run on the first message. It registers engine listeners, resets raw mode,
         * checks the network, the API key and the drive detector, starts the 60-second heartbeat,
         * kicks off a sync, logs the launch, starts a 60-second background-limit check, publishes
         * state, and queues the watchdog notification. Everything runs on the service thread
         * before the triggering message's own case.
         */
        private void onLooperPrepared() {
            // The duplicate listener is registered together with the event listener; onDestroy
            // clears both by passing nulls.
            env.getFilterEngine().setListeners(FILTER_ENGINE_CMT_TELEMATICS_KEY,
                    new EngineEventListener() {

                @Override
                public int onEngineEvent(int type, int value) {
                    String message = "Engine event type: " + type + " value:" + value + " received.";
                    if (type == 7) {
                        CLog.i(TAG, "phone-only impact event " + value);
                    }
                    return 0;
                }

                @Override
                public int onPhoneImpactEvent(String data) {
                    Helpers.logVerbose("Impact data: ", data, TAG);
                    if (env.getConfiguration().getActiveDriveDetector() != DriveDetectorType.EXTERNAL_WITH_TAG &&
                            env.getConfiguration().getActiveDriveDetector() != DriveDetectorType.TAG) {
                        if(InternalConfiguration.get().isPhoneImpactServerNotificationEnabled()){
                            CLog.i(TAG, "Received phone impact event and sending data to server.");
                            Intent intent = new Intent("com.talvario.action.ACTION_PHONE_ONLY_IMPACT");
                            intent.putExtra("com.talvario.EXTRA_PHONE_ONLY_IMPACT_DATA", data);
                            env.getLocalBroadcastManager().sendBroadcast(intent);
                        }else{
                            CLog.i(TAG, "Received phone impact event, not sending data to server.");
                        }
                    } else {
                        CLog.i(TAG, "Received phone impact event but muting because tag user.");
                    }
                    Helpers.logVerbose("onPhoneImpactEvent ", data, TAG);
                    return 0;
                }

                @Override
                public int onTagImpactEvent(String data) {
                    CLog.i(TAG, "onTagImpactEvent****");
                    // do nothing
                    return 0;
                }
            });
            // Raw mode starts off and is turned on per trip from the drive's raw-mode tuple when a
            // HIGH start is accepted.
            env.getFilterEngineWrapper().setRawMode(false);
            anomalyChecker.checkNetworkEnvironmentNow(false);
            // Must come before the launch log, which prints hasApiKey.
            checkApiKey();
            // Enables the phone or tag detector to match the current configuration, or forces a
            // stop when detection is off.
            reinitializeDriveDetector();
            // First heartbeat; each HEARTBEAT then re-posts itself every 60 seconds.
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000L);
            stillnessDetector.setNotStill(StillnessDetector.Trigger.SERVICE_LAUNCH);
            syncher.poke(new SyncCallback() {
                @Override
                public void finished(boolean needsReschedule) {
                    CLog.i(TAG, "syncher finished needsReschedule=" + needsReschedule);
                }
            });
            final String appVersionString = "app_version=" + env.getConfiguration().getAppVersion();
            final String sdkVersionString = " sdk_version=" + env.getConfiguration().getSdkVersion();
            final String macAddrString = " userid=" + env.getUserManager().getUserID();
            final String deviceIdString = " deviceid=" + StringUtils.getShortenedString(env.getConfiguration().getDeviceID());
            final String passcodedString = " isPasscoded=" + hasApiKey;
            final String standbyString = " standby=" + standbyModeManager.isInStandby();
            final String stillString = " still=" + stillnessDetector.isStill();
            final String userString = " " + (authenticated ? "AUTH" : "NOAUTH");
            CLog.i(TAG, "onLooperPrepared " + appVersionString + sdkVersionString + macAddrString + deviceIdString + passcodedString + standbyString + stillString + userString);
            // true selects the 60-second timeout for the first background-limit check.
            scheduleLimitCheck(true);
            BgTripReceiver.poke(TAG, env.getContext());
            anomalyChecker.checkNow("looper");

            // State is published only when the listener is not already showing ACTIVE_RECORDING or
            // ACTIVE_SEARCHING, so a restart does not replace those states with a recomputed one.
            ServiceState state = listener.getServiceState();
            if (state != ServiceState.ACTIVE_RECORDING && state != ServiceState.ACTIVE_SEARCHING) {
                publishState();
            }
            // Tells local listeners the service is up; onDestroy sends the matching false.
            broadcastServiceRunning(true);
            btScanBootstrapper.ping();
            sessionScheduler.recordForegroundTime();
            // The watchdog is told about the start 15 seconds after setup rather than immediately.
            sendEmptyMessageDelayed(NOTIFY_WATCHDOG, 15000L);
        }

        /**
         * Resends the listener's current state unchanged, bypassing notifyListener's change test;
         * when no state was ever set there is nothing to resend and a warning is logged.
         */
        private void notifyRedisplay() {
            ServiceState state = listener.getServiceState();
            if (state != null) {
                CLog.i(TAG, "notifyListener: redisplay " + state);
                listener.onStateChanged(state);
            } else {
                CLog.w(TAG, "notifyListener: redisplay failure because no prior state" );
            }
        }

        /**
         * The state is computed on the service thread and the reasons are captured now; the
         * comparison and callback run later on the main thread.
         */
        private void publishState() {
            postNotifyListener(computeServiceState(), nonStartManager.getNonStartReasons());
        }


        /**
         * Tears down trip recording, location, broadcasts and engine listeners. The destroyed flag
         * is checked and set under the same lock handleMessage uses, so teardown happens once and
         * later messages are dropped.
         */
        private void onDestroy() {
            synchronized (TelematicsManager.this) {
                if (destroyed) {
                    return;
                }
                destroyed = true;
            }
            final long now = Clock.elapsedRealtime();
            CLog.i(TAG, "onDestroy start, ran for " + (now - startTime));
            // Deactivating high rate may take the wake lock for 60 seconds, so the release below
            // comes after it.
            handler.deactivateHighRate();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // activateRecordingLevel reads CmtService.isInDrive itself, so it runs after
            // clearStartMethod and sees the state after the clear; FORCED is passed to the
            // location manager's stopTrip.
            if (CmtService.isInDrive()) {
                CmtService.clearStartMethod();
                activateRecordingLevel(DriveStartStopMethod.FORCED);
            }
            locationManager.onServiceStop();
            broadcastServiceRunning(false);
            // Background jobs are scheduled so detection can continue once this service is gone.
            ServiceUtils.scheduleBackgroundJobs(TAG, env.getContext());

            TagController.resetTagController();
            // Clearing both engine listeners stops the engine from calling back into a destroyed
            // handler.
            env.getFilterEngine().setListeners(null, null);
            DebugUtils.toast(env.getContext(), TAG, "Stopped Driving Monitor", false);
            CLog.i(TAG, "onDestroy finished");
        }

        /**
         * notifyRedisplay reads and calls the listener, so it is posted to the main thread.
         */
        private void postRedisplay() {
            mainHandler.post(() -> {
                notifyRedisplay();
            });
        }

        /**
         * The state and reasons are captured as arguments so the main thread uses the values
         * computed here.
         */
        private void postNotifyListener(ServiceState state, List<NonStartReasons> nonStartReasons) {
            mainHandler.post(()->{
                notifyListener(state, nonStartReasons);
            });
        }

        /**
         * Detection active: PHONE_ONLY enables only the phone detector, TAG or EXTERNAL_WITH_TAG
         * enables only the tag controller, and any other type disables both. Detection inactive:
         * both are disabled, and an ongoing trip is interrupted first.
         */
        private void reinitializeDriveDetector() {
            DriveDetectorType detector = env.getConfiguration().getActiveDriveDetector();
            boolean isDetectionActive = env.getUserManager().isDriveDetectionActive();
            final String isDetectionActivString = " isDetectionActive=" + isDetectionActive;
            final String detectorString = "detector=" + detector;
            final String inDriveString = " inDrive=" + CmtService.isInDrive() + " ";
            final String userString = (authenticated ? "AUTH" : "NOAUTH");
            Helpers.logInfo(new StringBuilder().append("reinitializeDrivingDetector ").append(detectorString)
                    .append(isDetectionActivString).append(inDriveString), userString, TAG);
            if (isDetectionActive) {
                if (detector == DriveDetectorType.PHONE_ONLY) {
                    driveDetectorController.setEnabled(true);
                    tagController.setEnabled(false);
                } else if (detector == DriveDetectorType.TAG || detector == DriveDetectorType.EXTERNAL_WITH_TAG) {
                    driveDetectorController.setEnabled(false);
                    tagController.setEnabled(true);
                } else {
                    driveDetectorController.setEnabled(false);
                    tagController.setEnabled(false);
                }
            } else {
                // The stop is queued rather than applied now, so it runs later as an ordinary
                // START_STOP_CHANGE with all of its checks.
                if (CmtService.isInDrive()) {
                    CLog.i(TAG, "Stopping active trip");
                    env.getEventsManager().record(DeviceEvent.TRIP_INTERRUPTED);
                    sendStartStop(DriveStartStopMethod.FORCED);
                }
                driveDetectorController.setEnabled(false);
                tagController.setEnabled(false);
            }
        }

        /**
         * Holds the wake lock for up to 240 seconds (4 minutes) and raises the engine rate to 1
         * when AppConfiguration.useHighSensorRate is set, otherwise leaves it at 0. Synchronized
         * with deactivateHighRate so the flag and the rate change together.
         */
        private synchronized void activateHighRate() {
            if (!wakeHeld) {
                wakeLock.acquire(240000L);
                env.getFilterEngine().setRate(
                        AppConfiguration.useHighSensorRate ? 1 : 0);
                wakeHeld = true;
            }
        }
        private synchronized void deactivateHighRate() {
            if (wakeHeld) {
                // Keeps the CPU awake for up to another 60 seconds after leaving high rate, and
                // drops the engine rate back to 0.
                wakeLock.acquire(60000L);
                env.getFilterEngine().setRate(0);
                wakeHeld = false;
            }
        }

        /**
         * Reads the stored api_key preference; hasApiKey becomes true when the stored value is not
         * the empty default.
         */
        private void checkApiKey() {
            SharedPreferences sp = Sp.get();
            String apiKey = sp.getString("api_key", "");
            if (!apiKey.equals("")) {
                hasApiKey = true;
            }
        }

        /**
         * Runs every message on the service thread: drop if destroyed, run one-time setup, then
         * handle by code. Intent-carrying messages end in handleIntent.
         */
        @Override
        public void handleMessage(Message msg) {
            // The destroyed flag is shared with onDestroy, so it is read under the same lock.
            // Messages after destroy are dropped.
            synchronized (TelematicsManager.this) {
                if (destroyed) {
                    CLog.i(TAG, "Dropping " + msg + " because aborting");
                    return;
                }
            }

            // set up listeners and state on the first message handled by the looper
            if (!initialized) {
                onLooperPrepared();
                initialized = true;
            }

            switch (msg.what) {
                case ON_AUTH: {
                    // recordEvent adds the name to the MessageLogger's list for this dispatch, so
                    // slow messages are logged with what they did.
                    recordEvent("ON_AUTH");
                    authenticated = true;
                    break;
                }
                case ON_NO_AUTH: {
                    recordEvent("ON_NO_AUTH");
                    authenticated = false;
                    // Losing the user stops any trip, re-evaluates the detectors and publishes
                    // NO_AUTH.
                    deregisterDevice();
                    break;
                }
                // Every heartbeat cancels any duplicate and re-arms itself for 60 seconds, then
                // re-checks the country and, while driving in a valid country, refreshes trip
                // resources.
                case HEARTBEAT: {
                    recordEvent("HEARTBEAT");
                    handler.removeMessages(HEARTBEAT);
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60000L);

                    boolean isValidCountry = env.getConnectionManager().isValidCountry();
                    // A change in either direction is logged and recorded; while a trip is active
                    // it also queues a stop with method INVALID_LOCATION.
                    if (validCountry != isValidCountry) {
                        CLog.i(TAG, Helpers.newBuilder("isValidCountry ").append(validCountry)
                                .append("->").append(isValidCountry).toString());
                        validCountry = isValidCountry;
                        if (CmtService.isInDrive()) {
                            CLog.i(TAG, "Stopping drive because we have left a valid country");
                            sendStartStop(DriveStartStopMethod.INVALID_LOCATION);
                        }
                        if (validCountry) {
                            env.getEventsManager().record(DeviceEvent.VALID_COUNTRY);
                        } else {
                            env.getEventsManager().record(DeviceEvent.INVALID_COUNTRY);
                        }
                    }
                    // This block is skipped once validCountry is false, so trip upkeep stops at
                    // the heartbeat that sees the change.
                    if (CmtService.isInDrive() && validCountry) {
                        // Extends the location trip by 120 seconds and the wake lock by 240
                        // seconds, both longer than the 60-second heartbeat interval.
                        locationManager.continueTrip(120000L);
                        wakeLock.acquire(240000L);

                        TupleWriter.pushWifiSnapshot(env.getContext(), "heartbeat");
                        slowRecorder.onStartRequested();
                        fastRecorder.onStartRequested();

                        // Manually started trips skip the automatic in-drive checks.
                        if (CmtService.getStartMethod() != DriveStartStopMethod.MANUAL) {
                            driveDetectorController.performInDriveChecks();
                        }
                    }
                    break;
                }
                // Fires 5 minutes after the last tag sensing; only the not-in-drive case lowers
                // the sensor rate.
                case ACTION_TAG_SENSED_TIMEOUT: {
                    recordEvent("ACTION_TAG_SENSED_TIMEOUT");
                    if (!CmtService.isInDrive()) {
                        CLog.i(TAG, "Trip not started after sensing tag; returning to " +
                                "low recording level for sensor data.");
                        deactivateHighRate();
                    } else {
                        CLog.i(TAG, "Trip was started after sensing tag, so continuing to " +
                                "record sensor data at a high rate");
                    }
                    break;
                }
                // While a trip is active this re-arms itself for 10 seconds, so device checks run
                // every 10 seconds until the trip ends.
                case IN_TRIP_PING: {
                    recordEvent("IN_TRIP_PING");
                    tripPinger.checkAll();
                    if (CmtService.isInDrive()) {
                        scheduleInTripPing();
                    }
                    break;
                }
                // Each branch names a reason to stay alive and falls through to a new check; only
                // when no reason applies does the service stop itself, returning without
                // rescheduling.
                case BACKGROUND_SERVICE_LIMIT_TIMEOUT: {
                    recordEvent("BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                    // lastCommandTime is 0 until the first start command, so elapsed then equals
                    // time since boot and the grace period does not apply.
                    final long elapsed = Clock.elapsedRealtime() - lastCommandTime;
                    final String TIMEOUT = "bgtimeout";
                    if (CmtService.isInDrive()) {
                        CLog.di(TAG, TIMEOUT, "in drive");
                    } else if (env.getConfiguration().isRunningServiceInForegroundPreferred()) {
                        CLog.di(TAG, TIMEOUT, "isRunningServiceInForegroundPreferred");
                    } else if (elapsed < 30000L && !foregroundRequested) {
                        CLog.di(TAG, TIMEOUT, "elapsed");
                    } else if (impactDetector.isImpactActive()) {
                        CLog.di(TAG, TIMEOUT, "impact");
                    } else if (env.getConfiguration().isFleetUser() &&
                            !fleetScheduleManager.isOffDuty()) {
                        CLog.di(TAG, TIMEOUT, "fleet");
                    } else if (TagController.isConnected()) {
                        CLog.di(TAG, TIMEOUT, "tagConnected");
                    } else if (TagController.isConnecting()) {
                        CLog.di(TAG, TIMEOUT, "tagConnecting");
                    } else {
                        //We're not in drive, running in background long enough and no field
                        // requesting the service remain active. Uncouple from the service.
                        stopSelfWithTrigger("BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                        return;
                    }

                    // Clearing the request restores the grace period for later checks; the next
                    // check uses the 30-second timeout.
                    foregroundRequested = false;
                    scheduleLimitCheck(false);
                    break;
                }
                case NOTIFY_WATCHDOG:
                    recordEvent("NOTIFY_WATCHDOG");
                    // Reaches the watchdog 15 seconds after setup, through the message queued in
                    // onLooperPrepared.
                    configuration.onStarted();
                    break;


                case ACTIVE_TRIP_PING: {
                    recordEvent("ACTIVE_TRIP_PING");

                    // The StartStopTuple of the trip start is broadcast again each time, so
                    // receivers always see which trip is still active.
                    env.getLocalBroadcastManager().sendBroadcast(
                            new Intent("com.talvario.action.ACTIVE_TRIP_PING")
                                    .putExtra("com.talvario.extra.START_STOP_CHANGE",
                                            (StartStopTuple)msg.obj));

                    // A fresh message is needed because the looper recycles the one being handled
                    // once handleMessage returns; the payload is carried over.
                    Message message = Message.obtain();
                    message.what = ACTIVE_TRIP_PING;
                    message.obj = msg.obj;
                    sendMessageDelayed(message, ONE_MINUTE);
                    break;
                }

                case ON_START_COMMAND:
                    recordEvent("ON_START_COMMAND");
                    // Start commands and received intents share one path and differ only in the
                    // name recorded for the message log.
                    handleIntent((Intent) msg.obj);
                    break;

                case ON_INTENT_RECEIVED:
                    recordEvent("ON_INTENT_RECEIVED");
                    handleIntent((Intent) msg.obj);
                    break;

                default: {
                    recordEvent("UNKNOWN");
                    CLog.w(TAG, "received unhandled message");
                    break;
                }
            }
        }

        /**
         * Any pending ping is removed first, so repeated calls leave exactly one ping due in 10
         * seconds.
         */
        public void scheduleInTripPing() {
            removeMessages(IN_TRIP_PING);
            sendEmptyMessageDelayed(IN_TRIP_PING, 10000L);
        }

        /**
         * Local broadcast of whether the service is running: true at setup and false at destroy.
         */
        public void broadcastServiceRunning(boolean isRunning) {
            Intent intent = new Intent("com.talvario.action.ACTION_SERVICE_RUNNING");
            intent.putExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", isRunning);
            env.getLocalBroadcastManager().sendBroadcast(intent);
        }
        private void recordEvent(String action) {
            messageLogger.addMessage(action);
        }

        /**
         * When a trip is active, the start method is cleared and the level is applied with a null
         * method, then detectors are re-evaluated and the resulting state is published.
         */
        private void deregisterDevice() {
            CLog.i(TAG, "DeregisterDevice start");

            if(CmtService.isInDrive()) {
                CmtService.clearStartMethod();
                activateRecordingLevel(null);
                CLog.i(TAG, "Stopped drive");
            }

            reinitializeDriveDetector();
            publishState();
        }


        /**
         * The watchdog is told first. With a Service context, stopSelf ends the service and
         * teardown follows from the service lifecycle; with any other context onDestroy runs
         * directly, which only sets destroyed, and the looper stays alive.
         */
        private void stopSelfWithTrigger(String trigger) {
            configuration.onStopSelf();
            Context context = env.getContext();
            if (context instanceof Service) {
                Helpers.logVerbose("stopSelf: ", trigger, TAG);
                ((Service)context).stopSelf();
            } else {
                CLog.w(TAG, "Cannot stopSelf because context is not a Service, trigger=" + trigger);
                onDestroy();
            }
        }

        /**
         * Replaces any pending check: 60 seconds when called with true, 30 seconds otherwise.
         */
        public void scheduleLimitCheck(boolean runningForeground) {
            removeMessages(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
            final long timeout = runningForeground ? 60000L : 30000L;
            sendEmptyMessageDelayed(BACKGROUND_SERVICE_LIMIT_TIMEOUT, timeout);
        }

        /**
         * Wraps a stop tuple for the given method in a START_STOP_CHANGE intent and queues it, so
         * it passes through the same checks as an external stop.
         */
        private void sendStartStop(DriveStartStopMethod method) {
            Message message = Message.obtain();
            message.what = ON_INTENT_RECEIVED;
            Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
            intent.putExtra("com.talvario.extra.START_STOP_CHANGE", StartStopTuple.getStop(method));
            message.obj = intent;
            handler.sendMessage(message);
        }

        /**
         * Dispatches one intent by action on the service thread. Without a user only
         * NOTIFY_LISTENER and STOP_SERVICE are accepted; START_STOP_CHANGE carries the trip
         * lifecycle, and the other actions feed detectors, monitors, timers and listener state.
         */
        private void handleIntent(Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                CLog.e(TAG, "onReceiveIntent: null action", null);
                return;
            }

            recordEvent(action);

            // NOTIFY_LISTENER is answered here and returns; STOP_SERVICE falls through to the main
            // switch so a signed-out service can still stop.
            if (!authenticated) {
                // without a user only these two actions are handled
                switch (action) {
                    case "com.talvario.action.ACTION_NOTIFY_LISTENER":
                        publishState();
                        return;
                    case "com.talvario.action.ACTION_STOP_SERVICE":
                        break;
                    default:
                        CLog.di(TAG, "onReceiveIntent", "NOAUTH");
                        return;
                }
            }

            switch (action) {
                case "com.talvario.action.ACTION_NOTIFY_LISTENER": {
                    publishState();
                    break;
                }


                case "com.talvario.action.ACTION_STOP_SERVICE": {
                    // A missing extra means 0. With 0 the limit check runs at once and may still
                    // keep the service alive; with 1 the service stops immediately; with 2 a check
                    // is scheduled in 30 seconds. Any other value does nothing.
                    int delay = intent.getIntExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", 0);
                    CLog.i(TAG, "Received intent to stop service, delay=" + delay);
                    switch (delay) {
                        case 0:
                            handler.removeMessages(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                            handler.sendEmptyMessage(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                            break;
                        case 1:
                            stopSelfWithTrigger("ACTION_STOP_SERVICE");
                            break;
                        case 2:
                            scheduleLimitCheck(false);
                            break;
                    }
                    break;
                }

                // Accepts, filters and applies one trip start (HIGH) or stop (LOW). Rejections
                // return early without touching state. Accepted changes set the drive level,
                // update the start method, recording rates, uploads, pings and broadcasts, and
                // forward the intent to BgTripReceiver.
                case "com.talvario.action.START_STOP_CHANGE": {
                    final StartStopTuple tuple = intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
                    TagStatus tagStatus = null;
                    // The tag status arrives as JSON and is parsed with Gson into TagStatus;
                    // without the extra it stays null.
                    if (intent.hasExtra("com.talvario.extra.TAG_STATUS")) {
                        String json = intent.getStringExtra("com.talvario.extra.TAG_STATUS");
                        Type dt = new TypeToken<TagStatus>() {}.getType();
                        tagStatus = GsonHelper.getGson().fromJson(json, dt);
                    }
                    if (tuple.method == DriveStartStopMethod.TAG && tagStatus == null && tuple.level == RecordingLevel.HIGH) {
                        CLog.e(TAG, "OOOPS! No tag status was available at trip start!", null);
                    }
                    // The phone-only start detector is reset for every start or stop before any
                    // rejection is decided.
                    startStopLogger.reset("TelematicsManager", "START_STOP");
                    final RecordingLevel nextLevel = tuple.level;
                    // Automatic and tag starts are refused while any non-start reason exists;
                    // manual starts ignore those reasons.
                    if (nextLevel == RecordingLevel.HIGH &&
                            tuple.method != DriveStartStopMethod.MANUAL) {
                        List<NonStartReasons> reasons = nonStartManager.getNonStartReasons();
                        if (!reasons.isEmpty()) {
                            DebugUtils.toast(env.getContext(), TAG, Helpers.newBuilder("start trip rejected: ")
                                            .append(StringUtils.getString(reasons)).toString(),
                                    false);
                            return;
                        }
                    }

                    // Only AUTOMATIC and TAG stops count as automatic; they cannot end a trip
                    // whose start method was MANUAL.
                    final boolean mayStop =
                            tuple.method == DriveStartStopMethod.AUTOMATIC ||
                                    tuple.method == DriveStartStopMethod.TAG;
                    if (nextLevel == RecordingLevel.LOW && mayStop &&
                            CmtService.getStartMethod() == DriveStartStopMethod.MANUAL) {
                        // an automatic stop does not end a manually started trip
                        CLog.i(TAG, "last start was manual so not stopping");
                        return;
                    }

                    // Compares (nextLevel == HIGH) with isInDrive: HIGH while already driving
                    // gives true == true, and LOW while not driving gives false == false; both are
                    // dropped as duplicates.
                    if (nextLevel == RecordingLevel.HIGH == CmtService.isInDrive()) {
                        //Discard double start/stop events.
                        CLog.w(TAG, "Received " + nextLevel + " when already " + nextLevel);
                        return;
                    }

                    // Anomaly checking is active only for the duration of a trip.
                    anomalyChecker.setActive(nextLevel == RecordingLevel.HIGH);
                    if (nextLevel == RecordingLevel.HIGH) {
                        // A start records the current battery drain rate in the tuple; a stop
                        // discards the battery monitor's stored point.
                        tuple.batteryDrainRate = batteryMonitor.getBatteryDrainRate();
                    } else {
                        batteryMonitor.discardBatteryPoint();
                    }
                    // The drive id returned here is used by the raw-mode lookup, analytics, the
                    // toast and the uploaded tuple, so this call must come first.
                    tuple.driveId = locationFilter.setRecordingLevel(tuple, tagStatus);

                    RawModeTuple lastRawModeTuple = null;

                    if (nextLevel == RecordingLevel.HIGH) {
                        driveDb.incrementTripCount();

                        // The raw-mode flag comes from the drive's own RawModeTuple, which is also
                        // pushed after the start tuple.
                        lastRawModeTuple = locationFilter.getRawModeTuple(tuple.driveId);
                        env.getFilterEngineWrapper().setRawMode(lastRawModeTuple.rawMode);
                    }

                    // The start method is set or cleared before activateRecordingLevel, which
                    // chooses HIGH or LOW from CmtService.isInDrive instead of from the tuple.
                    if (nextLevel == RecordingLevel.HIGH) {
                        CmtService.setStartMethod(tuple.method);
                        // Dashes are stripped for analytics; for example "ab-12-cd" is logged as
                        // "ab12cd".
                        analyticsManager.logStartDrive(tuple.driveId.replaceAll("-", ""));
                    } else {
                        CmtService.clearStartMethod();
                        analyticsManager.logStopDrive(tuple.driveId.replaceAll("-", ""));
                    }
                    activateRecordingLevel(tuple.method);

                    // The start or stop tuple is written before the raw-mode tuple, so the raw
                    // mode follows its trip start in the output.
                    TupleWriter.pushStartStop(env.getContext(), tuple);
                    if (lastRawModeTuple != null) {
                        TupleWriter.pushRawMode(lastRawModeTuple);
                    }
                    // The parsed tag status is serialized again and handed to the filter engine
                    // under the key tag_status.
                    if (tagStatus != null) {
                        final String json = GsonHelper.getGson().toJson(tagStatus);
                        env.getFilterEngine().pushJSON("tag_status", json);
                        CLog.i(TAG, "Tag Status JSON: " + json);
                    }
                    DebugUtils.toast(env.getContext(), TAG, new StringBuilder()
                            .append(nextLevel == RecordingLevel.HIGH ? "Starting " : "Stopping ")
                            .append(tuple.method)
                            .append(" trip! driveid=").append(StringUtils.getShortenedString(tuple.driveId))
                            .append((tuple.cannedTripIdentifier != null) ?
                                    Helpers.appendStrings(Helpers.newBuilder(" can="), tuple.cannedTripIdentifier, " ") : "")
                            .append((tuple.trigger != null) ? Helpers.newBuilder(" ").append(tuple.trigger).toString() : "").toString(), false);
                    // State is published after the start method and level change, so the computed
                    // state reflects the new trip status.
                    publishState();

                    // Carries the new level, plus the tag's MAC address and trip count when a tag
                    // status was supplied. On a start it is broadcast right away; on a stop only
                    // after the trip upload finishes.
                    final Intent stateChangeIntent = new Intent("com.talvario.action.RECORDING_STATE_CHANGE");
                    stateChangeIntent.putExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA", (Parcelable) nextLevel);
                    if (tagStatus != null) {
                        stateChangeIntent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS", tagStatus.tagMacAddress);
                        stateChangeIntent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER", tagStatus.getTripCount());
                    }

                    // true restarts the device checks for a trip, false ends them.
                    tripPinger.reset(nextLevel == RecordingLevel.HIGH);
                    if (nextLevel == RecordingLevel.HIGH) {
                        env.getFilterEngineWrapper().onTripStart();

                        tickUploader.rotateAtTripStart();
                        // Clearing the last battery record lets the battery broadcast just below
                        // be taken as the first one of the new trip.
                        TupleWriter.lastBattery = null;
                        batteryMonitor.broadcastBatteryStatus();
                        tripPinger.checkAll();
                        if (RootUtil.isDeviceRooted()) {
                            env.getEventsManager().record(DeviceEvent.DEVICE_IS_JAILBROKEN);
                        }
                        scheduleInTripPing();
                        slowRecorder.reset();
                        fastRecorder.reset();
                        tripTimer.startPeriodicScan();
                        liveTracker.onTripStart(tuple, tagStatus);
                        env.getLocalBroadcastManager().sendBroadcast(stateChangeIntent);

                        // active trip pings repeat every minute while in drive
                        Message message = Message.obtain();
                        message.what = ACTIVE_TRIP_PING;
                        message.obj = tuple;
                        // First active-trip ping one minute after the start; the ACTIVE_TRIP_PING
                        // case then repeats it every minute.
                        sendMessageDelayed(message, ONE_MINUTE);
                    } else {
                        // When the upload finishes, the state-change and trip-list broadcasts go
                        // out. If no data is left, a stop-service intent follows with delay 2 for
                        // EXTERNAL_ONLY or EXTERNAL_WITH_TAG detectors, otherwise delay 0; if data
                        // remains, a 30-second limit check is scheduled.
                        tickUploader.uploadTrip(tuple, new TickUploadCallback() {
                            @Override
                            public void finished(boolean hasMoreData) {
                                env.getLocalBroadcastManager().sendBroadcast(stateChangeIntent);
                                Intent intent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                                env.getLocalBroadcastManager().sendBroadcast(intent);
                                if (!hasMoreData) {
                                    Intent stopServiceIntent = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
                                    int delay = 0;
                                    DriveDetectorType detector = env.getConfiguration().getActiveDriveDetector();
                                    if (detector == DriveDetectorType.EXTERNAL_ONLY ||
                                            env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG) {
                                        delay = 2;
                                    }
                                    stopServiceIntent.putExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", delay);
                                    env.getLocalBroadcastManager().sendBroadcast(stopServiceIntent);
                                } else {
                                    scheduleLimitCheck(false);
                                }
                            }
                        });

                        slowRecorder.onTripStop();
                        fastRecorder.onTripStop();
                        tripTimer.stopPeriodicScan();
                        liveTracker.onTripEnd(tuple, tagStatus);
                        // Ends the repeating active-trip pings queued at trip start.
                        handler.removeMessages(ACTIVE_TRIP_PING);
                    }
                    // Every accepted start or stop resets the country flag and moves the next
                    // heartbeat to 30 seconds from now.
                    validCountry = true;
                    handler.removeMessages(HEARTBEAT);
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 30000L);

                    // Setting the class turns the same intent into an explicit broadcast for
                    // BgTripReceiver.
                    intent.setClass(env.getContext(), BgTripReceiver.class);
                    env.getContext().sendBroadcast(intent);

                    break;
                }


                case "com.talvario.action.ACTION_LOCATION_RECEIVED": {
                    Location location = intent.getParcelableExtra("location");
                    if (location != null) {
                        com.talvario.sdk.tuple.Location loc = new com.talvario.sdk.tuple.Location(location, null);
                        // GPS fixes feed the current drive and the drive detector; non-GPS fixes
                        // go to the connection manager as network locations.
                        if (loc.gps) {
                            locationFilter.updateCurrentDriveLocation(loc);
                            driveDetectorController.onLocation(loc);
                        } else {
                            env.getConnectionManager().addNetLocation(loc);
                        }
                    }
                    break;
                }

                case Intent.ACTION_SHUTDOWN: {
                    TupleWriter.pushUi(new UITuple(UITuple.UIEvent.SHUTDOWN));
                    break;
                }

                // Screen on and off are handled alike; the device monitor re-reads the screen
                // state.
                case Intent.ACTION_SCREEN_OFF:
                case Intent.ACTION_SCREEN_ON: {
                    tripPinger.checkScreenState();
                    break;
                }

                case Intent.ACTION_POWER_DISCONNECTED:
                case Intent.ACTION_POWER_CONNECTED: {
                    // Any power change is rebroadcast as a battery status update.
                    batteryMonitor.broadcastBatteryStatus();
                    break;
                }

                case Intent.ACTION_USER_PRESENT: {
                    tripPinger.checkScreenState();
                    env.getEventsManager().record(DeviceEvent.USER_PRESENT);
                    break;
                }

                case "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY": {
                    // Only intents that carry an activity recognition result are passed to the
                    // drive detector.
                    if (ActivityRecognitionResult.hasResult(intent)) {
                        final UserActivity userActivity =
                                UserActivity.create(ActivityRecognitionResult.extractResult(intent));
                        driveDetectorController.onUserActivity(userActivity);
                    }
                    break;
                }

                case "com.talvario.action.ACTION_TRIP_START_DETECTED": {
                    // A missing belief extra defaults to 1. With 1 the CPU is kept awake for 60
                    // seconds and a GPS burst is requested; with 0 an automatic start is requested
                    // unless already driving or trip recording is disabled; with 2 nothing is
                    // done; other values are logged.
                    int startDetectedBelief = intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF",
                            1);
                    CLog.i(TAG, "Received ACTION_TRIP_START_DETECTED, belief=" + startDetectedBelief);
                    switch (startDetectedBelief) {
                        case 1:
                            wakeLock.acquire(60000L);
                            locationManager.requestGpsBurst();
                            break;
                        case 0: {
                            if (CmtService.isInDrive()) {
                                return;
                            }
                            PhoneOnlyStartReason reason = PhoneOnlyStartReason.UNKNOWN;
                            if (intent.hasExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON")) {
                                // Without the extra the reason stays PhoneOnlyStartReason.UNKNOWN.
                                reason = (PhoneOnlyStartReason) intent.getSerializableExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON");
                            }
                            if (!nonStartManager.isTripRecordingEnabled()) {
                                Helpers.logWarning("notifyAutoStart: trip recording disabled ", reason, TAG);
                                return;
                            }
                            driveDetectorController.notifyAutoStart(reason);
                            break;
                        }
                        case 2:
                            break;
                        default:
                            CLog.e(TAG, "Received ACTION_TRIP_START_DETECTED, unexpected belief=" + startDetectedBelief, null);
                            break;
                    }
                    // Each non-returning path schedules a 60-second limit check; the early returns
                    // in the 0 case skip it.
                    scheduleLimitCheck(true);
                    break;
                }

                case "action.ACTION_BATTERY_STATUS": {
                    intent.getExtras().getBoolean("extra.EXTRA_IS_RECORDING_ACTIVE");
                    // State is recomputed because battery status is one of the conditions
                    // computeServiceState checks.
                    publishState();
                    break;
                }

                case "com.talvario.action.ACTION_BT_AUTO": {
                    // Intents without a BtAutoEvent are ignored; a parsed event triggers all
                    // device checks.
                    BtAutoEvent btAutoEvent = BtAutoEvent.fromIntent(intent);
                    if (btAutoEvent != null) {
                        CLog.i(TAG, "BtAuto " + btAutoEvent);
                        tripPinger.checkAll();
                    }
                    break;
                }

                case "com.talvario.action.TAG_CONNECTED": {
                    // A connected tag also keeps the service alive through the limit check, which
                    // skips stopping while the tag is connected.
                    scheduleLimitCheck(true);
                    break;
                }

                case "com.talvario.action.TAG_SENSED": {
                    if (!CmtService.isInDrive()) {
                        // High rate is raised only when no trip is active; during a trip it is
                        // already on.
                        activateHighRate();
                    }
                    //For situations where beacon is sensed but trip not detected, after 5 minutes reset sensor data sampling back to initial reduced level.
                    handler.removeMessages(ACTION_TAG_SENSED_TIMEOUT);
                    handler.sendEmptyMessageDelayed(ACTION_TAG_SENSED_TIMEOUT, 300000L);
                    scheduleLimitCheck(true);
                    break;
                }

                case "com.talvario.action.APP_FOREGROUND": {
                    boolean appForeground = intent.getExtras().getBoolean("com.talvario.extra.APP_FOREGROUND");
                    // Only the move to the foreground has an effect: stillness is cleared and
                    // battery status is broadcast.
                    if (appForeground) {
                        stillnessDetector.setNotStill(StillnessDetector.Trigger.APP_FG);
                        batteryMonitor.broadcastBatteryStatus();
                    }
                    break;
                }

                case "com.talvario.action.CURRENT_DRIVE_LABELED": {
                    String driveLabel = intent.getExtras().getString("com.talvario.extra.CURRENT_DRIVE_LABEL");
                    // The label is stored as a device event under the key "label".
                    env.getEventsManager().record(new DeviceEventTuple(DeviceEvent.USER_LABEL_WHILE_RECORDING, "label", driveLabel));
                    CLog.i(TAG, "Current drive labelled=" + driveLabel);
                    break;
                }


                case "com.talvario.action.LOG_USER_ACTION": {
                    final String userAction = intent.getExtras().getString("com.talvario.extra.LOG_USER_ACTION");
                    // QUOTE_REQUESTED is the only user action recorded; anything else is only
                    // logged.
                    if ("QUOTE_REQUESTED".equals(userAction)) {
                        env.getEventsManager().record(DeviceEvent.QUOTE_REQUESTED);
                        CLog.i(TAG, "QUOTE_REQUESTED");
                    } else {
                        CLog.w(TAG, "Log user action unknown=" + userAction);
                    }
                    break;
                }

                case "com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED": {
                    // A schedule change re-sends the listener's current state.
                    postRedisplay();
                    break;
                }

                case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED": {
                    postRedisplay();
                    break;
                }

                case "com.talvario.action.CONFIGURATION_CHANGED": {
                    // A configuration change re-evaluates the detectors, reloads the connection
                    // manager's configuration, bootstraps BgTripReceiver, runs an anomaly check
                    // and publishes state.
                    reinitializeDriveDetector();
                    env.getConnectionManager().readConfiguration();
                    BgTripReceiver.bootstrap(TAG, env.getContext());
                    anomalyChecker.checkNow("config_change");
                    publishState();
                    break;
                }
                case "com.talvario.action.ACTION_UI_SETTING_CHANGED": {
                    postRedisplay();
                    // Marks a foreground request so the next limit check skips its recent-command
                    // grace period; if the user preference is not foreground, that check runs
                    // immediately.
                    foregroundRequested = true;
                    if (!env.getConfiguration().isUserPreferenceServiceForeground()) {
                        handler.removeMessages(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                        handler.sendEmptyMessage(BACKGROUND_SERVICE_LIMIT_TIMEOUT);
                    }
                    break;
                }

                default: {
                    CLog.w(TAG, "received unknown action=" + action);
                    break;
                }
            }
        }

        /**
         * Without a user the state is NO_AUTH. In a drive it is ACTIVE_RECORDING, or the
         * reduced-power variant on low battery, standby or power save. Idle states are chosen in
         * order: GPS active, non-start reasons, permission, GPS setting, activity permission,
         * standby, power save, low battery, else ACTIVE_IDLE. Example: signed in, idle, GPS
         * inactive, no non-start reasons, location permission missing gives
         * ACTIVE_IDLE_LOCATION_PERMISSION_MISSING.
         */
        private ServiceState computeServiceState() {
            ServiceState state = ServiceState.NO_AUTH;
            if (authenticated) {
                if (CmtService.isInDrive()) {
                    state = ServiceState.ACTIVE_RECORDING;
                    if (!batteryMonitor.evaluateBatteryOk(false) || standbyModeManager.isInStandby() || BatteryOptimizationUtils.isInPowerSave(env.getContext())) {
                        state = ServiceState.ACTIVE_RECORDING_REDUCED_POWER;
                    }
                } else {
                    state = ServiceState.ACTIVE_IDLE;
                    if (locationManager.isGpsActive()) {
                        state = ServiceState.ACTIVE_SEARCHING;
                    } else if (!nonStartManager.getNonStartReasons().isEmpty()) {
                        state = ServiceState.SUSPENDED;
                    } else if (!PermissionUtils.hasFullGpsPermissions(env.getContext())) {
                        state = ServiceState.ACTIVE_IDLE_LOCATION_PERMISSION_MISSING;
                    } else if (!PermissionUtils.isGpsEnabled(env.getContext())) {
                        state = ServiceState.ACTIVE_IDLE_LOCATION_DISABLED;
                    } else if (!PermissionUtils.hasUserActivityPermissions(env.getContext())) {
                        state = ServiceState.ACTIVE_IDLE_ACTIVITY_RECOGNITION_PERMISSION_MISSING;
                    } else if (standbyModeManager.isInStandby()) {
                        state = ServiceState.ACTIVE_IDLE_TAG_MODE_STANDBY;
                    } else if (BatteryOptimizationUtils.isInPowerSave(env.getContext())) {
                        state = ServiceState.ACTIVE_IDLE_TAG_MODE_POWER_SAVE;
                    } else if (!batteryMonitor.evaluateBatteryOk(false)) {
                        state = ServiceState.ACTIVE_IDLE_TAG_MODE_LOW_BATTERY;
                    }
                }
                // An active impact overrides every signed-in state, including recording.
                if (impactDetector.isImpactActive()) {
                    state = ServiceState.ACTIVE_IMPACT;
                }
            }
            return state;
        }

        /**
         * Runs on the main thread. The listener is notified when the state differs from the
         * listener's current one, or when it stays SUSPENDED but the non-start reasons changed.
         */
        private void notifyListener(ServiceState state, List nonStartReasons) {
            final ServiceState oldState = listener.getServiceState();
            if (oldState != state || (state == ServiceState.SUSPENDED && nonStartReasons != null &&
                    !NonStartReasons.equalLists(nonStartReasons, this.nonStartReasons))) {

                CLog.i(TAG,
                        Helpers.buildMessage("notifyListener: ", oldState,
                                        " (").append(this.nonStartReasons).append(")->")
                                .append(state).append(" (").append(nonStartReasons).append(")")
                                .toString());
                // Stored only when a notification is sent, so the next comparison is against what
                // the listener last received.
                this.nonStartReasons = nonStartReasons;
                listener.onStateChanged(state);
            }
        }

        /**
         * Applies recording resources for the current drive status: HIGH when CmtService.isInDrive
         * is true, LOW otherwise. The method is only passed to stopTrip and logged.
         */
        private void activateRecordingLevel(DriveStartStopMethod method) {
            final RecordingLevel level = CmtService.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW;
            if (level == RecordingLevel.HIGH) {
                // A pending tag-sensed timeout is cancelled so it cannot lower the rate during the
                // trip.
                handler.removeMessages(ACTION_TAG_SENSED_TIMEOUT);
                activateHighRate();
                // The location trip starts with a 120-second window, which the heartbeat extends
                // while driving.
                locationManager.startTrip(120000L);
            } else {
                deactivateHighRate();
                locationManager.stopTrip(method);
            }
            anomalyChecker.checkNow("start_stop");
            CLog.i(TAG, "activateRecordingLevelChange level=" + level +
                    " importance=" + BatteryOptimizationUtils.getAppImportance() +
                    " method=" + method);
        }
    }

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Already on the service thread because the receiver was registered with the handler
            // as scheduler; the intent goes straight to handleIntent, skipping handleMessage's
            // destroyed check and first-message setup.
            handler.handleIntent(intent);
        }
    };

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wrapping the intent in a message moves handling onto the service thread and through
            // handleMessage's checks.
            Message message = Message.obtain();
            message.what = ServiceHandler.ON_INTENT_RECEIVED;
            message.obj = intent;
            handler.sendMessage(message);
        }
    };
}
