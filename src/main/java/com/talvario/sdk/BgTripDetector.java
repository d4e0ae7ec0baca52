/*
 * Turns background signals into trip-start decisions. Intents from geofences, activity
 * recognition, network and passive locations, WiFi loss, Bluetooth auto connections, dock events,
 * boot and start/stop changes become BgTripRequest objects, which are queued on one HandlerThread
 * and handled one at a time by processEvent. Handling runs in a fixed order: feature and
 * authentication gates, then location resolution, then upkeep of the parked and user geofences and
 * of the network-location and activity-recognition subscriptions, and last the start rules, which
 * hand a trip-start intent with a belief value to tripStartBroadcaster. Shared state (the last
 * ENTER transition, GPS burst timers, the cached parked fence, subscription timestamps) lives on
 * the singleton, and each request's preference edits are applied together after it is handled.
 * Each Play services task is waited on for up to 10 seconds with a latch, so the handler thread
 * blocks until the result arrives or the wait expires.
 */
package com.talvario.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.android.gms.common.internal.Preconditions;

import com.talvario.sdk.internal.types.LatLngFence;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlySuppressReason;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.UserActivityTransitionType;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Built once through getInstance, which wires in the collaborating singletons. Constructing it
 * registers a local broadcast receiver, so a second instance would also receive and queue every
 * matching broadcast.
 */
public class BgTripDetector {

    /**
     * Action codes are also used as Message.what values, so enqueueEvent uses them to drop a
     * request whose action is already queued. ACTION_BOOTSTRAP is also the code for a null intent
     * and for any unrecognized intent action.
     */
    private static final int ACTION_BOOTSTRAP = 1000;
    private static final int ACTION_START_STOP_CHANGE = 1008;

    /**
     * Codes for WiFi loss, Bluetooth auto connection and dock events; each is decided at the end
     * of updateCurrentLocation.
     */
    private static final int ACTION_WIFI_DISCONNECT = 1009;
    private static final int ACTION_BT_AUTO = 1010;
    private static final int ACTION_DOCK_CHANGE = 1011;

    /**
     * ACTION_RESTART comes from boot completion and makes a request's restart flag true, which
     * forces fence recreation, resumes an interrupted trip and reschedules background jobs.
     */
    private static final int ACTION_RESTART = 1001;
    private static final int ACTION_EXTERNAL_ACTIVITY = 1004;
    private static final int ACTION_EXTERNAL_ACTIVITY_TRANSITION = 1005;
    private static final int ACTION_EXTERNAL_LOCATION = 1006;
    private static final int ACTION_NETLOC = 1007;

    /**
     * Geofence requests are the only ones for which BgTripRequest builds a GeofenceEvent; all
     * other requests carry a null geofenceEvent.
     */
    private static final int ACTION_GEOFENCE = 1003;

    /**
     * Lazily set by the synchronized getInstance; every caller of getInstance shares this one
     * detector.
     */
    public static BgTripDetector instance;

    public final CoreEnv coreEnv;
    public final FeatureFlags onlineConfig;
    public final ConnectionManager connectionManager;
    public final PhoneOnlyStartDetector phoneOnlyController;
    public final AnomalyChecker anomalyChecker;
    public final StillnessDetector stillnessDetector;
    public final BtScanBootstraper btScanBootstrapper;
    public final InterruptedTripManager tripStartGate;
    public final CmtNotificationManager serviceNotifier;
    public final Syncher syncher;
    public final TripStartHandler tripStartBroadcaster;
    public final Context context;

    /**
     * Holds only an ENTER transition or null; see setLastTransition. Reads and writes go through
     * synchronized methods because the field is used from more than one thread.
     */
    public UserActivityTransition lastTransition = null;
    /**
     * Starts true so that the first request built after construction is handled as a bootstrap,
     * whatever its action. The BgTripRequest constructor reads it and clears it under the
     * detector's lock.
     */
    public boolean bootstrapPending = true;
    /**
     * Wall-clock millisecond times taken from request eventTime. gpsBurstCooldown is the latest
     * burst event plus one minute, and launchMainService resets both to 0 when it launches without
     * a burst.
     */
    public long gpsBurstStart = 0;
    public long gpsBurstCooldown = 0;
    /**
     * Set to false before each addGeofences call and to true in its success callback;
     * createGeofence then reports it through onGeofencingEnabledChange. A timed-out wait therefore
     * reports geofencing as disabled.
     */
    public boolean geofenceReady = false;
    /**
     * Null means the geofencing state has not been reported yet, so the first report is logged and
     * recorded as a device event. False makes checkGeofenceEligible refuse all fence work.
     */
    public Boolean geofencingEnabled = null;
    /**
     * In-memory copy of the fence stored under "PARKED_FENCE". Several methods reload it from
     * preferences before use, so the stored copy is the one that counts.
     */
    public LatLngFence parkedFence = null;
    /**
     * -1 means updates are removed or not permitted, 0 means the last request or removal failed,
     * and a positive value is the requested interval in milliseconds. Because 0 differs from every
     * computed interval, a failure makes the next evaluation try again.
     */
    public long activityRequestInterval = 0;
    /**
     * Event time of the last activity-request change. updateUserActivityRequests uses it for its
     * five-minute throttle.
     */
    public long lastUpdateTime = 0;
    /**
     * Time of the last successful network-location subscription or received fix. 0 makes
     * refreshNetLocUpdates subscribe again on the next eligible request.
     */
    public long lastNetLocTime = 0;
    /**
     * Event time of the latest subscribe or remove attempt, set even if the attempt fails.
     * checkNetLocAvailability measures the time since then.
     */
    public long netLocRequestTime = 0;
    /**
     * Location captured when WiFi disconnected; getDistanceFromWiFiLoss measures from it.
     */
    public Location lastLocation;
    public UserActivity lastActivity = null;
    /**
     * Radius in meters for every fence created here, and also the nearness threshold in
     * recreateParkedGeofence and updateUserGeofence.
     */
    public static float geofenceRadius = 125;
    public BgTripHandler handler;
    /**
     * Event time of the last geofence exit that was acted on; it debounces exits and opens a
     * two-minute window for activity-based bursts.
     */
    public long lastGeoExitTime = 0;
    /**
     * Keeps the background-restricted notification from being shown more than once while the
     * restriction lasts.
     */
    public boolean backgroundRestrictedNotified = false;
    /**
     * Last status logged for each call site, so logIfChanged logs a repeated status only once.
     */
    public Map<String, String> loggedStatuses = new HashMap<>();

    /**
     * Rejects a transition whose uptime is older than the stored one, stores an ENTER, and clears
     * the field for anything else. Example: with a stored ENTER at uptime 5000, an incoming
     * transition at 4000 is ignored and an EXIT at 6000 clears it. After a clear there is nothing
     * to compare with, so the next transition is accepted whatever its uptime.
     */
    public synchronized void setLastTransition(UserActivityTransition transition) {
        if (this.lastTransition != null && transition != null && this.lastTransition.uptime > transition.uptime) {
            // safety check in case we receive out-of-sequence transitions
            CLog.w("BgTripDetector", "setLastTransition: ignoring transition " + transition + " because it is older than " + this.lastTransition);
            return;
        }

        if (transition != null && transition.transitionType == UserActivityTransitionType.ENTER) {
            this.lastTransition = transition;
        } else {
            this.lastTransition = null;
        }
    }

    public synchronized UserActivityTransition getLastTransition() {
        return lastTransition;
    }

    /**
     * Synchronized on the class so that concurrent first calls build one detector. The detector
     * uses the application context, and ServiceManager is supplied as the TripStartHandler that
     * receives trip-start intents.
     */
    public static synchronized BgTripDetector getInstance(Context context) {
        if (instance == null) {
            DefaultCoreEnv coreEnv = new DefaultCoreEnv(context.getApplicationContext());
            instance = new BgTripDetector(coreEnv,
                    FeatureFlags.getInstance(context),
                    ConnectionManager.get(context),
                    PhoneOnlyStartDetector.getInstance(context),
                    AnomalyChecker.get(context),
                    StillnessDetector.get(context),
                    BtScanBootstraper.get(context),
                    InterruptedTripManager.getInstance(context),
                    CmtNotificationManager.getInstance(context),
                    ServiceManager.getInstance(context),
                    Syncher.get(context));
        }
        return instance;
    }

    /**
     * Takes every collaborator as a parameter, so another CoreEnv or handler can be supplied. It
     * ends by registering for local location-received and permission-change broadcasts.
     * Permission-change actions are not in toActionCode's switch, so they are queued as bootstrap
     * requests.
     */
    public BgTripDetector(CoreEnv coreEnv, FeatureFlags onlineConfig, ConnectionManager connectionManager,
                   PhoneOnlyStartDetector phoneOnlyController,
                   AnomalyChecker anomalyChecker, StillnessDetector stillnessDetector,
                   BtScanBootstraper btScanBootstrapper, InterruptedTripManager tripStartGate,
                   CmtNotificationManager serviceNotifier, TripStartHandler tripStartBroadcaster,
                   Syncher syncher) {
        this.coreEnv = coreEnv;
        context = coreEnv.getContext();
        this.onlineConfig = onlineConfig;
        this.connectionManager = connectionManager;
        this.phoneOnlyController = phoneOnlyController;
        this.anomalyChecker = anomalyChecker;
        this.stillnessDetector = stillnessDetector;
        this.btScanBootstrapper = btScanBootstrapper;
        this.tripStartGate = tripStartGate;
        this.serviceNotifier = serviceNotifier;
        this.tripStartBroadcaster = tripStartBroadcaster;
        this.syncher = syncher;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
        intentFilter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        intentFilter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");

        coreEnv.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Feature H is checked on every broadcast, so changing that flag takes effect
                // without registering the receiver again.
                if (!FeatureFlags.getInstance(BgTripDetector.this.context).isFeatureH()) {
                    return;
                }
                // The callback does nothing because BgTripHandler runs it after processing and
                // enqueueEvent runs it when it drops a duplicate; here there is nothing to signal.
                CyclicIdTask noop = new CyclicIdTask() {
                    @Override
                    public void run() {
                        /* no-op */
                    }
                };
                enqueueEvent(intent, noop);
            }
        }, intentFilter);
    }

    /**
     * Static accessors and setters for the detector's fields; each setter returns the value it
     * stored.
     */
    public static Context getContext(BgTripDetector detector) {
        return detector.context;
    }

    public static CoreEnv getCoreEnv(BgTripDetector detector) {
        return detector.coreEnv;
    }

    public static boolean isBootstrapPending(BgTripDetector detector) {
        return detector.bootstrapPending;
    }

    public static long getActivityRequestInterval(BgTripDetector detector) {
        return detector.activityRequestInterval;
    }

    /**
     * BgTripHandler uses this to reach the private processEvent from the handler thread.
     */
    public static void dispatchEvent(BgTripDetector detector, BgTripRequest request) {
        detector.processEvent(request);
    }

    public static boolean setGeofenceReady(BgTripDetector detector, boolean ready) {
        detector.geofenceReady = ready;
        return ready;
    }

    public static long setLastUpdateTime(BgTripDetector detector, long time) {
        detector.lastUpdateTime = time;
        return time;
    }

    public static long setLastNetLocTime(BgTripDetector detector, long time) {
        detector.lastNetLocTime = time;
        return time;
    }

    public static long setActivityRequestInterval(BgTripDetector detector, long interval) {
        detector.activityRequestInterval = interval;
        return interval;
    }

    /**
     * Exposes toActionCode; for example, an intent whose action is not recognized yields
     * ACTION_BOOTSTRAP.
     */
    public static int getActionCode(BgTripDetector detector, Intent intent) {
        return detector.toActionCode(intent);
    }

    public static boolean setBootstrapPending(BgTripDetector detector, boolean pending) {
        detector.bootstrapPending = pending;
        return pending;
    }

    /**
     * canNetLocBeUsed alone decides below API 29 (Q). From Q on, ACCESS_BACKGROUND_LOCATION must
     * also be granted. Geofence eligibility and the bootstrap geofencing report both depend on
     * this result.
     */
    public boolean isNetLocUsable() {
        return PermissionUtils.canNetLocBeUsed(context) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @SuppressLint("MissingPermission")
    private void processEvent(final BgTripRequest request) {
        // Runs on every request, including ones that a feature gate drops next.
        anomalyChecker.checkNow("bgtrip");

        // A request whose feature flag is off is dropped here. Its callback still runs and its
        // empty editor is still applied by BgTripHandler.
        if (isActionDisabled(request)) {
            return;
        }

        // Without a signed-in user the detector tears everything down: it stops network location,
        // removes activity updates and geofences, and forgets the parked fence. It still evaluates
        // the start checks so that the persisted non-start status stays current.
        if (!request.authenticated) {
            parkedFence = null;
            requestNetLocUpdates(request, false);
            removeUserActivityRequests(request, "NOAUTH");
            clearGeofences(request);
            passDriveStartChecks(request);
            return;
        }

        // External-only detection does no background detection. Only a bootstrap tears the
        // subscriptions down, and a bootstrap or restart may start Bluetooth scanning when SVR or
        // tag mode is active.
        if (request.manualOnly) {
            CLog.di("BgTripDetector", "process", "Dropping all manual only requests");
            if (request.bootstrap) {
                requestNetLocUpdates(request, false);
                removeUserActivityRequests(request, "EXTERNAL");
                clearGeofences(request);
            }
            if ((request.bootstrap || request.restart) && (request.svrEnabled || request.tagMode)) {
                btScanBootstrapper.requestStartIfIdle();
            }
            return;
        }

        // A geofence error, or an event with no fences, ends the request here after the stored
        // fences are invalidated.
        if(!checkGeofenceSuccess(request)) {
            return;
        }

        // checkNetLocAvailability also stores a netloc fix on the request, so a netloc request
        // that passes already carries its location below.
        if (!checkNetLocAvailability(request)) {
            return;
        }

        // A "location" extra on any request's intent takes precedence over every other source. It
        // is wrapped with a null source, so it is not taken as the GPS fix that the
        // external-location rule needs, unless the Location constructor sets a source itself.
        android.location.Location externalLocation = extractPassiveLocation(request);
        if (externalLocation != null) {
            request.setLocation(new Location(externalLocation, null));
            updateCurrentLocation(request);
        } else {
            switch (request.action) {
                // The fix was attached by checkNetLocAvailability; without one, evaluation is
                // skipped for this netloc request.
                case ACTION_NETLOC:
                    if (request.getLocation() != null) {
                        updateCurrentLocation(request);
                    }
                    break;
                // Uses the geofence's triggering location when Play services supplies one. A test
                // geofence, or an event without a location, falls through to the
                // last-known-location lookup.
                case ACTION_GEOFENCE:
                    if (request.geofenceEvent != null) {
                        GeofencingEvent result = request.geofenceEvent.eventResult;
                        android.location.Location location = (result != null) ? result.getTriggeringLocation() : null;
                        if (location != null) {
                            Location loc = new Location(location, LocationSource.NETLOC);
                            TupleWriter.pushLocation(loc);
                            request.setLocation(loc);
                            updateCurrentLocation(request);
                            break;
                        }
                    }
                    // fall-through
                default:
                    // Asks the fused provider for its last known location. If permission is
                    // missing, evaluation goes on without a location, and later fence and distance
                    // rules skip their location-dependent parts.
                    if (PermissionUtils.hasMinimalNetLocPermission(context)) {
                        try {
                            // Blocks the handler thread for at most 10 seconds. On timeout the
                            // request keeps whatever location it had, possibly null, and
                            // evaluation continues.
                            final CountDownLatch latch = new CountDownLatch(1);
                            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnCompleteListener(new OnCompleteListener<android.location.Location>() {
                                @Override public void onComplete(com.google.android.gms.tasks.Task<android.location.Location> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            android.location.Location location = task.getResult();
                                            if (location != null) {
                                                request.setLocation(new Location(location, LocationSource.NETLOC));
                                            } else {
                                                CLog.w(request.tag, "onComplete: null location");
                                            }
                                        } else {
                                            CLog.e(request.tag,
                                                    "process failed to get location", task.getException());
                                        }
                                    } catch (Exception e) {
                                        CLog.e("BgTripDetector", "getLastLocation", e);
                                    } finally {
                                        latch.countDown();
                                    }
                                }
                            });
                            latch.await(10, TimeUnit.SECONDS);
                            updateCurrentLocation(request);
                        } catch (Exception e) {
                            CLog.e(request.tag, "process", e);
                        }
                    } else {
                        // can't determine location due to permissions but we should still do evaluation
                        updateCurrentLocation(request);
                    }
            }
        }
    }

    /**
     * Central evaluation for every request that passes processEvent's gates. It first refines the
     * location, keeps subscriptions and fences current, and then applies the start rules in a
     * fixed order: geofence exit, user activity, activity transition, Bluetooth auto, dock,
     * passive GPS and WiFi loss. Each rule reads only the request's action or geofence event, so
     * one request can trigger more than one launch.
     */
    private void updateCurrentLocation(final BgTripRequest request) {
        if(request.getLocation() != null) {
            Location rawLocation = request.getLocation();
            LocationUtils2 locUtil = LocationUtils2.getInstance(context);
            // LocationUtils2 may return a location other than the raw fix; that result replaces
            // the request's location for every later step.
            Location location = locUtil.updateUserLocation(request.prefsEditor, rawLocation);

            // Logs only a marked change. Example: an accuracy of 20 m changed to 90 m gives a
            // delta of 70, above 50, so it is logged, as is an epoch shift of 3 minutes. A 10 m,
            // 30-second change is silent.
            if (!location.equals(rawLocation)) {
                int deltaAccuracy = Math.abs((int) (location.acc - rawLocation.acc));
                long deltaTime = Math.abs(location.epoch - rawLocation.epoch);
                if (deltaAccuracy > 50 || deltaTime > TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i(request.tag, "updateCurrentLocation " + rawLocation + "->" + location);
                }
            }
            request.setLocation(location);
        }
        final String now = describeAction(request);
        new StringBuilder(now).append(" id=").append(request.callback.id).toString();
        UserActivity ua = null;
        // The activity result is read and stored before the netloc early return below, so a
        // user-activity request records its sample even if nothing else happens.
        if (request.action == ACTION_EXTERNAL_ACTIVITY) {
            ua = saveUserActivity(request);
        }

        if (request.action == ACTION_NETLOC && !onlineConfig.isFeatureC()) {
            return;  // always ignore it even if received when we are in a drive
        }

        // In a drive, or on restart or bootstrap, passing inTrip true bypasses the five-minute
        // throttle and asks for at least one-minute activity updates.
        boolean inDrive = CmtService.isInDrive();
        updateUserActivityRequests(request, inDrive || request.restart || request.bootstrap);

        // A start/stop change only updates the parked fence; no start rule is applied to it.
        if (request.action == ACTION_START_STOP_CHANGE) {
            setParkedGeofence(request);
            return;
        }

        // Recreates the parked fence on restart or bootstrap, or when the stored one is missing or
        // marked not created, so a failed registration is retried on the next request that reaches
        // here.
        if (request.restart || request.bootstrap || !hasParkedFence(request)) {
            recreateParkedGeofence(request, (request.restart || request.bootstrap)
                    ? "RESTART/BOOTSTRAP" : "NO_PARKED_FENCE");
        }

        // Resuming an interrupted trip and checking background restriction happen only on restart
        // or bootstrap.
        if (request.restart || request.bootstrap) {
            tripStartGate.resumeInterruptedTrip();
            updateBackgroundRestricted(request);
        }

        forwardBroadcast(request);

        // External location requests do not ping the Bluetooth scan bootstrapper, even in SVR or
        // tag mode.
        if ((request.svrEnabled || request.tagMode) && request.action != ACTION_EXTERNAL_LOCATION) {
            btScanBootstrapper.ping();
        }

        UserActivityTransition transition = null;
        // A transition comes either from a Play services ActivityTransitionResult or from a JSON
        // extra. From a Play services result, only the event with the highest uptime is kept; for
        // example, events at uptimes 100, 300 and 200 yield the one at 300.
        if (request.action == ACTION_EXTERNAL_ACTIVITY_TRANSITION) {
            final UserActivityTransition last = getLastTransition();
            if (ActivityTransitionResult.hasResult(request.intent)) {
                Intent transitionIntent = request.intent;
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(transitionIntent);
                if (result == null) {
                    CLog.w(request.tag, "Received Google UAT with null result");
                    return;
                }
                transition = null;
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    UserActivityTransition candidate = UserActivityTransition.create(event);
                    if (candidate == null) {
                        continue;
                    }
                    if (transition == null || transition.uptime < candidate.uptime) {
                        transition = candidate;
                    } else {
                        CLog.w("BgTripDetector", "Ignoring older transition " + candidate);
                    }
                }
            } else {
                if (!request.intent.hasExtra("com.talvario.sdk.EXTRA_ACTIVITY_TRANSITION_RESULT")) {
                    CLog.w(request.tag, "Received UAT without result");
                    return;
                }
                transition = (UserActivityTransition) GsonHelper.getGson().fromJson(
                        request.intent.getStringExtra("com.talvario.sdk.EXTRA_ACTIVITY_TRANSITION_RESULT"),
                        new com.google.gson.reflect.TypeToken<UserActivityTransition>(){}.getType());
            }
            if (transition == null) {
                CLog.w(request.tag, "Could not extract transition from UAT");
                return;
            }
            // The same transition as the stored one is dropped as a duplicate unless the stored
            // one is at least 600 seconds (10 minutes) old. An accepted transition is written out,
            // stored, and passed to the stillness and phone-only detectors.
            if ((!transition.equals(last) || last.getAgeInSeconds() >= 600)) {
                CLog.i(request.tag, "Received UAT " + transition);
                TupleWriter.pushUserActivityTransition(transition);
                setLastTransition(transition);
                stillnessDetector.onUserActivityTransition(transition);
                phoneOnlyController.setTransition(transition);
                stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_ACTIVITY);
            } else {
                CLog.i(request.tag, "Ignoring duplicate UAT " + transition);
                return;
            }
        }

        // During a drive nothing below runs: no fence or netloc upkeep, and no start rule.
        if (inDrive) {
            return;
        }
        // Order matters: the user fence is updated before the parked fence is flipped, and
        // network-location updates are refreshed last.
        updateUserGeofence(request);

        flipParkedGeofence(request);
        refreshNetLocUpdates(request);

        if (request.action == ACTION_GEOFENCE) {
            phoneOnlyController.clearPhantomState("GEOEXIT");
        }

        // A restart zeroes the received-time markers that saveUserActivity and
        // checkNetLocAvailability write, clears the restart flag and reschedules background jobs.
        if (request.restart) {
            request.prefsEditor.putLong("BG_TRIP_UA_RECEIVED_MILLIS", 0);
            request.prefsEditor.putLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", 0);
            ConfigFetcher.getInstance(context).clearRestartFlag();
            ServiceUtils.scheduleBackgroundJobs(request.tag, context);
        }
        // Only a callback with id 0 pokes the syncher.
        if (request.callback.id == 0) {
            syncher.poke(new SyncCallback() {
                @Override
                public void finished(boolean success) {
                    CLog.i("BgTripDetector", "poked syncher, success=" + !success);
                }
            });
        }

        // On restart or bootstrap, when the service is not running and a foreground service is
        // preferred or a fleet user is on duty, a belief-2 trip-start intent goes straight to the
        // broadcaster. This bypasses launchMainService's burst and tag-mode rules.
        if ((request.restart || request.bootstrap) && !request.serviceRunning &&
                (coreEnv.getConfiguration().isRunningServiceInForegroundPreferred() ||
                        (coreEnv.getConfiguration().isFleetUser() && !FleetScheduleManager.get(context).isOffDuty()))) {
            Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
            intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
            tripStartBroadcaster.handleIntent(intent);
        }

        // All start rules below are skipped while coreEnv reports any non-start reason.
        if (!passDriveStartChecks(request)) {
            return;
        }

        // An interactive screen counts as movement, so stillness is cleared before the start rules
        // run.
        if (stillnessDetector.isStill() && new ScreenStateChecker(context).isDeviceInteractive()) {
            stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_ON);
        }

        if (request.action == ACTION_GEOFENCE) {
            stillnessDetector.setNotStill(StillnessDetector.Trigger.GEOFENCE);
        }

        // transition type 2 is a geofence exit
        if (request.geofenceEvent != null
                && request.geofenceEvent.getTransitionType() == 2
                && request.eventTime - lastGeoExitTime > TimeUnit.MINUTES.toMillis(2)) {
            lastGeoExitTime = request.eventTime;
            CLog.i(request.tag, "geoExit " + now);
            phoneOnlyController.clearPhantomState(now);
            updateUserActivityRequests(request, true);
            // A fresh ENTER (under 10 minutes old) launches at belief 0. Otherwise the phone-only
            // detector decides from the distance since WiFi loss, and only its belief 1 starts a
            // GPS burst.
            UserActivityTransition lastEnter = getLastTransition();
            if (lastEnter != null && lastEnter.transitionType == UserActivityTransitionType.ENTER &&
                    lastEnter.getAgeInSeconds() < 600) {
                launchMainService(request, 0, PhoneOnlyStartReason.GEOFENCE);
            } else {
                int belief = phoneOnlyController.isDriveStartOnGeoexit(request.tag, getDistanceFromWiFiLoss(request));
                if (belief == 1) {
                    launchMainService(request, 1, PhoneOnlyStartReason.GEOFENCE);
                }
            }
        }

        // transport mode checks, using UA or UAT to start the trip
        if (request.action == ACTION_EXTERNAL_ACTIVITY) {
            if (ua == null) {
                return;
            }

            int belief = phoneOnlyController.onUserActivity(request.tag, ua);
            PhoneOnlySuppressReason suppressReason = phoneOnlyController.shouldSuppress();
            if (suppressReason != null) {
                CLog.i(request.tag, "UA: suppress " + suppressReason + " " + ua);
            } else if (belief == 0 || belief == 1) {
                launchMainService(request, belief, PhoneOnlyStartReason.USER_ACTIVITY);
            } else if ((request.eventTime - lastGeoExitTime <= TimeUnit.MINUTES.toMillis(2)) &&
                (phoneOnlyController.isDriveStartOnGeoexit(request.tag, getDistanceFromWiFiLoss(request)) == 1)) {
                if (phoneOnlyController.hasFullLocationWindow() && phoneOnlyController.detectDriveStart(request.tag) == 2) {
                    CLog.i(request.tag, "UA: skipped GPS burst due to existing speed info");
                } else {
                    launchMainService(request, 1, PhoneOnlyStartReason.GEOFENCE);
                }
            }
        }
        if (transition != null) {
            // Transitions older than 600 seconds are only logged. A fresh ENTER launches at belief
            // 0 unless suppressed, and a fresh non-ENTER transition widens activity updates.
            if (transition.getAgeInSeconds() < 600) {
                if (transition.transitionType == UserActivityTransitionType.ENTER) {
                    PhoneOnlySuppressReason suppressReason = phoneOnlyController.shouldSuppress();
                    if (suppressReason != null) {
                        CLog.i(request.tag, "UAT: suppress " + suppressReason + " " + transition);
                    } else {
                        launchMainService(request, 0, PhoneOnlyStartReason.UA_TRANSITION);
                    }
                } else {
                    updateUserActivityRequests(request, true);
                }
            } else {
                CLog.i(request.tag, "Received UAT " + transition + " (stale)");
            }
        }
        if (request.action == ACTION_BT_AUTO) {
            // Launches only on a connected event while Bluetooth auto start is enabled;
            // disconnects are ignored.
            BtAutoEvent event = BtAutoEvent.fromIntent(request.intent);
            if (event != null && event.isConnected) {
                if (coreEnv.getInternalConfiguration().isBtAutoEnabled()) {
                    CLog.i(request.tag, "BtAuto: connected " + event.mac);
                    launchMainService(request, 0, PhoneOnlyStartReason.BT_AUTO);
                } else {
                    CLog.i(request.tag, "BtAuto: connected " + event.mac + " (skipped)");
                }
            }
        }
        if (request.action == ACTION_DOCK_CHANGE) {
            // A missing extra gives -1, which counts as docked but not as a car dock, so it never
            // launches. Tag mode disables dock starts.
            int dockState = request.intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            boolean isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
            boolean isCar = dockState == Intent.EXTRA_DOCK_STATE_CAR;
            boolean isEnabled = !request.tagMode && coreEnv.getInternalConfiguration().isDockedAutoEnabled();
            CLog.i(request.tag, "DockedAuto: isDocked=" + isDocked +
                    " isCar=" + isCar + " isEnabled=" + isEnabled);
            if (isEnabled && isDocked && isCar) {
                launchMainService(request, 0, PhoneOnlyStartReason.DOCKED_AUTO);
            }
        }
        if (request.action == ACTION_EXTERNAL_LOCATION) {
            Location loc = request.getLocation();
            // Only a GPS fix with a valid speed is judged. Belief 0 launches, and belief 1 only
            // clears phantom state and widens activity updates.
            if (loc == null || loc.source != LocationSource.GPS || loc.sp == Location.INVALID_SPEED) {
                return;
            }
            int belief = phoneOnlyController.onLocation(request.tag, loc);
            if (belief == 0) {
                launchMainService(request, 0, PhoneOnlyStartReason.PASSIVE_GPS);
            } else if (belief == 1) {
                phoneOnlyController.clearPhantomState(now);
                updateUserActivityRequests(request, true);
            }
        }
        // WiFi loss stores the current location as the reference for getDistanceFromWiFiLoss and
        // widens activity updates; it does not launch.
        if (request.action == ACTION_WIFI_DISCONNECT) {
            CLog.i(request.tag, "WiFi, starting UA burst");
            lastLocation = request.getLocation();
            phoneOnlyController.clearPhantomState(now);
            updateUserActivityRequests(request, true);
        }
    }

    /**
     * Persists "OK" when coreEnv lists no non-start reasons, otherwise their joined text. The text
     * is written again only when it changes or on restart, and the result is true only for an
     * empty list.
     */
    private boolean passDriveStartChecks(final BgTripRequest request) {
        List<NonStartReasons> reasons = coreEnv.getNonStartReasons();
        updatePersistedStatus(request, "passDriveStartChecks", "BG_TRIP_DETECTOR_FAIL_START_CHECKS_KEY",
                (reasons.size() > 0) ? StringUtils.getString(reasons) : "OK");
        return reasons.isEmpty();
    }

    /**
     * Reads through coreEnv.getSp but writes through the request's editor, so a change becomes
     * visible after BgTripHandler applies the editor. Example: persisted null and current "OK"
     * logs "OK->OK" and stores "OK"; a null current removes the key when something is stored or on
     * restart.
     */
    private void updatePersistedStatus(BgTripRequest request, String where, String key, String currentStatus) {
        String persistedStatus = coreEnv.getSp().getString(key, null);
        if (currentStatus == null) {
            if (persistedStatus != null || request.restart) {
                CLog.i(request.tag, where + " " + persistedStatus + "->OK");
                request.prefsEditor.remove(key);
            }
        } else if (!currentStatus.equals(persistedStatus) || request.restart) {
            CLog.w(request.tag, where + " " + (persistedStatus == null ? "OK" : persistedStatus) + "->" + currentStatus);
            request.prefsEditor.putString(key, currentStatus);
        }
    }

    /**
     * Re-subscribes once an hour has passed since the last successful subscription or fix.
     * lastNetLocTime 0 therefore makes the next call subscribe.
     */
    private void refreshNetLocUpdates(BgTripRequest request) {
        if (request.eventTime - lastNetLocTime < TimeUnit.HOURS.toMillis(1)) {
            return;
        }
        requestNetLocUpdates(request, true);
    }

    private void removeNetLocUpdates(BgTripRequest request) {
        requestNetLocUpdates(request, false);
    }

    /**
     * Requests or removes regular netloc updates.
     */
    private void requestNetLocUpdates(final BgTripRequest request, boolean start) {
        if (!PermissionUtils.canNetLocBeUsed(context)) {
            logIfChanged(request, "requestOrRemoveLocationUpdates", "not enabled or missing required permissions");
            // Zeroing lastNetLocTime makes refreshNetLocUpdates try again as soon as the
            // permissions allow.
            lastNetLocTime = 0;
            return;
        }
        if (!onlineConfig.isFeatureC() && start) {
            logIfChanged(request, "requestOrRemoveLocationUpdates", "Disabled via online config");
            start = false;
        }
        Intent netLocIntent = createBroadcastIntent(context, "com.talvario.bgtripdetector.action.ACTION_NETLOC");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, netLocIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        netLocRequestTime = request.eventTime;
        final CountDownLatch latch = new CountDownLatch(1);
        if (start) {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setFastestInterval(TimeUnit.MINUTES.toMillis(1));
            locationRequest.setSmallestDisplacement(150.0f);
            locationRequest.setInterval(TimeUnit.MINUTES.toMillis(15));
            locationClient.requestLocationUpdates(locationRequest, pendingIntent)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                            if (task.isSuccessful()) {
                                lastNetLocTime = request.eventTime;
                                recordStatus(BgTripDetector.this, request,
                                        "requestOrRemoveLocationUpdates", "started");
                            } else {
                                CLog.e(request.tag, "requestOrRemoveLocationUpdates",
                                        task.getException());
                            }
                            latch.countDown();
                        }
                    });
        } else {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
            locationClient.removeLocationUpdates(pendingIntent)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                            if (task.isSuccessful()) {
                                recordStatus(BgTripDetector.this, request, "requestOrRemoveLocationUpdates", "stopped");
                                lastNetLocTime = 0;
                            } else {
                                CLog.e(request.tag, "requestOrRemoveLocationUpdates: stop failed",
                                        task.getException());
                            }
                            latch.countDown();
                        }
                    });
        }
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "requestOrRemoveLocationUpdates", e);
        }
    }

    /**
     * Only an event from the parked fence is handled. The fence is re-armed for the opposite
     * transition; for example, an exit (2) re-arms it for enter (1), so leaving and coming back
     * are both seen. Failures are logged, not thrown.
     */
    private void flipParkedGeofence(BgTripRequest request) {
        GeofenceEvent geofenceEvent = request.geofenceEvent;
        if (geofenceEvent == null) {
            return;
        }

        try {
            if (!geofenceEvent.hasParkedFence()) {
                return;
            }

            int transitionType = request.geofenceEvent.getTransitionType();
            // 1 = enter, 2 = exit: re-arm the parked fence for the opposite transition
            int flipTransition = transitionType == 1 ? 2 : 1;

            DebugUtils.toast(context, request.tag, "parked geofence " +
                    (transitionType == 1 ? "enter" : "exit"), true);

            // Reloads the stored parked fence because the in-memory copy may be stale or null.
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, request.tag);
            if (parkedFence == null) {
                return;
            }
            createGeofence(request, parkedFence, flipTransition, "FLIP");
        } catch (Exception e) {
            CLog.e(request.tag, "flipParkedGeofence", e);
        }
    }

    /**
     * Runs only for start/stop changes. A HIGH recording level is skipped. A real trip end places
     * an exit-only parked fence at the current location. A phantom trip end adds a user fence only
     * when it is at least 500 m from the parked fence.
     */
    private void setParkedGeofence(BgTripRequest request) {
        if (!checkGeofenceEligible(request, "setParkedGeofence")) {
            return;
        }

        StartStopTuple change = (StartStopTuple) request.intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
        if(change.level == RecordingLevel.HIGH) {
            return;
        }

        Location location = request.getLocation();
        if (location == null) {
            CLog.w(request.tag, "setParkedGeofence: trip end, but no location");
            return;
        }

        if (!change.phantom) {
            parkedFence = new LatLngFence(location.lat, location.lon, location.acc, "PARKED_FENCE");
            createGeofence(request, parkedFence, 2, "TRIP_STOP");
        } else {
            if (parkedFence != null && parkedFence.distanceTo(location) >= 500) {
                CLog.i(request.tag, "setParkedGeofence: setting user geofence at end of phantom trip");
                createUserGeofence(request, location, "TRIP_STOP");
            } else {
                CLog.i(request.tag, "setParkedGeofence: skipping user geofence at end of phantom trip");
            }
        }
    }

    /**
     * Reads preferences rather than the in-memory field. checkGeofenceSuccess clears the created
     * flag after a failure, so this returns false until a registration succeeds again.
     */
    private boolean hasParkedFence(BgTripRequest request) {
        LatLngFence parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, request.tag);
        return parkedFence != null && parkedFence.isCreated();
    }

    /**
     * Registers the stored or cached parked fence again, choosing its transition from the current
     * location. Example: with the 125 m radius, a location 100 m away (or no location) arms an
     * exit and one 300 m away arms an enter. Without any parked fence, a new one is created at the
     * location as "INIT".
     */
    private void recreateParkedGeofence(BgTripRequest request, String status) {
        if (!checkGeofenceEligible(request, "recreateParkedGeofence")) {
            return;
        }
        if (parkedFence == null) {
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, request.tag);
        }
        Location location = request.getLocation();
        if (parkedFence != null) {
            int transition = 1;
            if (location == null || parkedFence.distanceTo(location) <= geofenceRadius) {
                transition = 2;
            }
            createGeofence(request, parkedFence, transition, status);
        } else if (location != null) {
            parkedFence = new LatLngFence(location.lat, location.lon, location.acc, "PARKED_FENCE");
            createGeofence(request, parkedFence, 2, "INIT");
        }
    }

    /**
     * Creates or updates our idle geofence.
     */
    private void updateUserGeofence(BgTripRequest request) {
        Location location = request.getLocation();
        if(location == null) {
            CLog.di(request.tag, "updateUserGeofence", "no location or not enabled");
            return;
        }

        if (!checkGeofenceEligible(request, "updateUserGeofence")) {
            return;
        }

        // Within 500 m of the parked fence the user fence is left alone, so the two fences do not
        // overlap.
        if (parkedFence != null && parkedFence.distanceTo(location) < 500) {
            CLog.di(request.tag, "updateUserGeofence", "Too close to parked geofence");
            return;
        }

        LatLngFence lastFence = Sp.load("USER_FENCE", LatLngFence.class, request.tag);
        if (lastFence == null || request.restart) {
            createUserGeofence(request, location, "NEW");
            return;
        }

        // An error-free geofence event that did not involve the parked fence means the user fence
        // fired, so it is recreated at the current location.
        GeofenceEvent geofenceEvent = request.geofenceEvent;
        if (geofenceEvent != null &&
                !geofenceEvent.hasError() && !geofenceEvent.hasParkedFence()) {
            CLog.di(request.tag, "updateUserGeofence", "Reset after exit");
            createUserGeofence(request, location, "EXIT");
            return;
        }

        float distance = 0;
        float[] results = new float[1];
        android.location.Location.distanceBetween(location.lat, location.lon,
                lastFence.lat, lastFence.lon, results);
        distance = results[0];
        // Inside the radius, a fix more than 1 m more accurate replaces the fence. Otherwise the
        // fence is saved again with the same position and accuracy.
        if (distance < geofenceRadius) {
            if (request.getLocation().acc < lastFence.accuracy - 1) {
                CLog.di(request.tag, "updateUserGeofence", "replacing existing geofence "
                        + lastFence + " with " + location);
                createUserGeofence(request, location, "UPDATE");
            } else {
                CLog.di(request.tag, "updateUserGeofence", "update clock existing geofence");
                LatLngFence newFence = new LatLngFence(lastFence.lat, lastFence.lon, lastFence.accuracy, "USER_FENCE");
                Sp.save(request.prefsEditor, "USER_FENCE", newFence, LatLngFence.class, request.tag);
            }
            return;
        }
        // Rejects a coarse fix against a precise fence. Example: fence accuracy 40 m, fix accuracy
        // 400 m, 300 m away: the distance is below the fix accuracy, so the fix is ignored even if
        // the fence is over 30 minutes old.
        if (location.acc > 250 && lastFence.accuracy < 150 &&
                (Clock.now() - lastFence.ts < TimeUnit.MINUTES.toMillis(30) || distance < location.acc)) {
            CLog.di(request.tag, "updateUserGeofence", "ignoring " + location
                    + " with fence " + lastFence);
            return;
        }
        CLog.di(request.tag, "updateUserGeofence", "exit: lastFence=" + lastFence
                + " distance=" + distance + " acc=" + location.acc);
        createUserGeofence(request, location, "EXIT");
        phoneOnlyController.clearPhantomState("LOCATION");
    }

    /**
     * User fences are exit-only and named "USER_FENCE", so each new one takes the place of the
     * stored one; the location is also passed to connectionManager.
     */
    private void createUserGeofence(BgTripRequest request, Location location, String status) {
        LatLngFence newFence = new LatLngFence(location.lat, location.lon, location.acc, "USER_FENCE");
        createGeofence(request, newFence, 2, status);
        connectionManager.addNetLocation(location);
    }

    /**
     * Registers one circular fence of geofenceRadius, identified by the fence's name, with
     * five-minute notification responsiveness. On success the fence is marked created and saved in
     * the request's editor under its name. After the wait of up to 10 seconds, the outcome is
     * reported through onGeofencingEnabledChange.
     */
    private void createGeofence(final BgTripRequest request, final LatLngFence fence, final int transitionType,
                                String status) {
        // With device location off, nothing is registered and geofencing is not reported as
        // changed.
        if (!PermissionUtils.isLocationEnabled(context)) {
            logIfChanged(request, "createGeofence", "location not enabled");
            return;
        }
        List<Geofence> geofenceList = new ArrayList<>();
        // The distance is -1 when the request has no location; it is used only in the log message.
        float distance = -1f;
        if(request.getLocation() != null) {
            distance = fence.distanceTo(request.getLocation());
        }
        String message = "createGeofence " + status + " geofence " + fence + " distance=" + distance;
        CLog.i(request.tag, message);
        DebugUtils.toast(context, request.tag, message, false);

        String name = fence.name;
        double latitude = fence.lat;
        double longitude = fence.lon;
        float radius = geofenceRadius;
        int dwell = (int) TimeUnit.MINUTES.toMillis(5);

        if (name == null) {
            throw new IllegalArgumentException("Request ID not set.");
        }
        if (transitionType == 0) {
            throw new IllegalArgumentException("Transitions types not set.");
        }
        // 4 is the dwell transition, which needs a loitering delay that is never set here
        if ((transitionType & 4) != 0) {
            throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELLING.");
        }
        if (-1L == Long.MIN_VALUE) {
            throw new IllegalArgumentException("Expiration not set.");
        }
        if (dwell < 0) {
            throw new IllegalArgumentException("Notification responsiveness should be nonnegative.");
        }
        Geofence geofence = new Geofence.Builder().setRequestId(name).setTransitionTypes(transitionType).setCircularRegion(latitude, longitude, radius).setExpirationDuration(-1L).setNotificationResponsiveness(dwell).build();

        Preconditions.checkNotNull(geofence, "geofence can't be null.");
        Preconditions.checkArgument(true, "Geofence must be created using Geofence.Builder.");
        geofenceList.add(geofence);

        Preconditions.checkArgument(!geofenceList.isEmpty(),
                "No geofence has been added to this request.");

        GeofencingRequest geofenceRequest =
                new GeofencingRequest.Builder().setInitialTrigger(5).addGeofences(geofenceList).build();

        final CountDownLatch latch = new CountDownLatch(1);
        geofenceReady = false;
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        geofencingClient.addGeofences(geofenceRequest,
                getGeofenceIntent(context)).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                if (task.isSuccessful()) {
                    fence.setCreated(true);
                    Sp.save(request.prefsEditor, fence.name, fence, LatLngFence.class, request.tag);
                    geofenceReady = true;
                } else {
                    Exception exception = task.getException();
                    if (exception != null && exception instanceof ApiException) {
                        int code = ((ApiException) exception).getStatusCode();
                        if (code == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE || code == GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES || code == GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS) {
                            CLog.w(request.tag, "createGeofence: failure code=" + code);
                        }
                    } else {
                        CLog.e(request.tag, "createGeofence", exception);
                    }
                }
                latch.countDown();
            }
        });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "createGeofence " + e.getMessage(), null);
        }
        onGeofencingEnabledChange(request, geofenceReady);
    }

    /**
     * Records a device event only on the first report or on a change. Example: null to true
     * records GEOFENCING_ENABLED; true to true records nothing.
     */
    private void onGeofencingEnabledChange(BgTripRequest request, boolean ready) {
        if (geofencingEnabled == null || ready != geofencingEnabled) {
            CLog.i(request.tag, "onGeofencingEnabledChange", geofencingEnabled + "->" + ready);
            coreEnv.getEventsManager().record(ready ? DeviceEvent.GEOFENCING_ENABLED : DeviceEvent.GEOFENCING_DISABLED);
            geofencingEnabled = ready;
        }
    }

    /**
     * Requires feature E, usable network location and a geofencing state that is not false. After
     * geofencing is reported false, these paths stay closed until a bootstrap netloc check or a
     * successful parked-fence flip reports true.
     */
    private boolean checkGeofenceEligible(BgTripRequest request, String status) {
        if (!onlineConfig.isFeatureE()) {
            CLog.di(request.tag, status, "disabled via online config");
            return false;
        }
        if (!isNetLocUsable()) {
            CLog.di(request.tag, status, "netloc not enabled or missing required permissions");
            return false;
        }
        if (geofencingEnabled != null && !geofencingEnabled) {
            CLog.di(request.tag, status, "geofence not enabled");
            return false;
        }
        return true;
    }

    /**
     * An event with an error, or one with no triggering fences, counts as failure. A test geofence
     * has no result and a count of 1, so it passes.
     */
    private boolean checkGeofenceSuccess(BgTripRequest request) {
        boolean geofenceSuccess = true;
        if (request.geofenceEvent != null) {
            if (request.geofenceEvent.hasError()) {
                CLog.i(request.tag, "checkGeofenceSuccess",
                        "geofence, error code=" + request.geofenceEvent.getErrorCode());
                geofenceSuccess = false;
            } else if (request.geofenceEvent.fenceCount != 0) {
                CLog.i(request.tag, "checkGeofenceSuccess", "received geofence without error");
            } else {
                CLog.w(request.tag, "checkGeofenceSuccess: received geofence event containing no fences and no error");
                geofenceSuccess = false;
            }
        }

        // Marking the parked fence as not created makes hasParkedFence false. Recreation still
        // waits for checkGeofenceEligible, which the false report made here blocks.
        if (!geofenceSuccess) {
            // drop the user fence and mark the parked fence as not created so both get re-created
            Sp.deleteSharedPreference(request.prefsEditor, "USER_FENCE", request.tag);
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, request.tag);
            if (parkedFence != null) {
                parkedFence.setCreated(false);
                Sp.save(request.prefsEditor, parkedFence.name, parkedFence, LatLngFence.class, request.tag);
            }
            onGeofencingEnabledChange(request, false);
            return false;
        }
        return true;
    }

    /**
     * Example: "location not enabled" is logged once per call site until a different status is
     * logged there.
     */
    private void logIfChanged(BgTripRequest request, String where, String status) {
        if(!status.equals(loggedStatuses.get(where))) {
            loggedStatuses.put(where, status);
            CLog.i(request.tag, where + ": " + status);
        }
    }

    /**
     * remove any requested geofence (e.g. on deauth)
     */
    private void clearGeofences(final BgTripRequest request) {
        final CountDownLatch latch = new CountDownLatch(1);
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        geofencingClient.removeGeofences(
                getGeofenceIntent(context))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            CLog.i(request.tag, "clearGeofences success");
                            Sp.deleteSharedPreference(request.prefsEditor, "USER_FENCE", request.tag);
                            Sp.deleteSharedPreference(request.prefsEditor, "PARKED_FENCE", request.tag);
                        } else {
                            CLog.e(request.tag, "clearGeofences", task.getException());
                        }
                        latch.countDown();
                    }
                });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "clearGeofences", e);
        }
    }

    /**
     * Requests or removes user activity updates, with a shorter interval while in a drive.
     */
    private void updateUserActivityRequests(final BgTripRequest request, boolean inTrip) {
        boolean featureB = onlineConfig.isFeatureB();
        // Idle re-evaluation is throttled to once per five minutes, except for start/stop changes
        // or when feature B is off.
        if ((!inTrip) && (request.eventTime - lastUpdateTime < TimeUnit.MINUTES.toMillis(5)) &&
                request.action != ACTION_START_STOP_CHANGE && featureB) {
            return;     // throttled
        }

        boolean uaAllowed = PermissionUtils.hasUserActivityPermissions(context);
        CLog.di("BgTripDetector", "updateUserActivityRequests", "hasUserActivityPermissions=" + uaAllowed);
        if (!uaAllowed) {
            // Without permission, the state is set to "none" without calling Play services, and
            // the throttle clock restarts.
            activityRequestInterval = -1;
            lastUpdateTime = request.eventTime;
            return;
        }
        long interval = -1;
        if (inTrip || isEnterTransitionActive()) {
            interval = TimeUnit.MINUTES.toMillis(1);
        }
        if (CmtService.isInDrive()) {
            interval = TimeUnit.SECONDS.toMillis(10);
        }
        if (!featureB) {
            interval = -1;
        }
        if (interval != activityRequestInterval) {
            // The throttle clock is set before the request finishes, so a failed request is not
            // retried by idle calls within five minutes.
            lastUpdateTime = request.eventTime;
            if (interval > 0) {
                Intent activityIntent = createBroadcastIntent(context, "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                final long requestedInterval = interval;
                final CountDownLatch latch = new CountDownLatch(1);
                ActivityRecognitionClient activityClient = ActivityRecognition.getClient(context);
                activityClient.requestActivityUpdates(interval,
                        pendingIntent)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                if (task.isSuccessful()) {
                                    CLog.i(request.tag, "updateUserActivityRequests: " +
                                            activityRequestInterval + "->" + requestedInterval);
                                    activityRequestInterval = requestedInterval;
                                } else {
                                    CLog.e(request.tag,
                                            "updateUserActivityRequests: " + activityRequestInterval +
                                                    "->" + requestedInterval, task.getException());
                                    activityRequestInterval = 0;
                                }
                                latch.countDown();
                            }
                        });
                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    CLog.e(request.tag, "updateUserActivityRequests", e);
                }
            } else {
                removeUserActivityRequests(request, "idle");
            }
        }
    }

    /**
     * Skipped without the activity permission. Success sets the interval to -1; failure sets it to
     * 0, which differs from -1, so the next idle evaluation tries the removal again.
     */
    private void removeUserActivityRequests(final BgTripRequest request, final String where) {
        if (!PermissionUtils.hasUserActivityPermissions(context)) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        Intent activityIntent = createBroadcastIntent(context, "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        ActivityRecognitionClient activityClient = ActivityRecognition.getClient(context);
        activityClient.removeActivityUpdates(pendingIntent)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            CLog.i(request.tag, "removeUserActivityRequests: removed because " + where);
                            activityRequestInterval = -1;
                            lastUpdateTime = request.eventTime;
                        } else {
                            CLog.e(request.tag, "removeUserActivityRequests", task.getException());
                            activityRequestInterval = 0;
                        }
                        latch.countDown();
                    }
                });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "removeUserActivityRequests", e);
        }
    }

    /**
     * Ignores a sample that duplicates the previous one. A stored sample is written out, and it
     * clears stillness when its still confidence is below 95. It also records elapsed realtime
     * under BG_TRIP_UA_RECEIVED_MILLIS.
     */
    private UserActivity saveUserActivity(BgTripRequest request) {
        if (ActivityRecognitionResult.hasResult(request.intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(request.intent);
            UserActivity activity = UserActivity.create(result);
            if (activity.isDuplicate(lastActivity)) {
                return null;
            }
            TupleWriter.pushUserActivity(activity);
            if(activity.isStillConfidence < 95 && stillnessDetector.isStill()) {
                stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_ACTIVITY);
            }
            lastActivity = activity;
            request.prefsEditor.putLong("BG_TRIP_UA_RECEIVED_MILLIS", request.elapsedTime);
            return activity;
        } else {
            CLog.w(request.tag, "saveUserActivity: no content");
            return null;
        }
    }

    /**
     * Reads a location from the "location" extra (the key Android's LocationManager uses for
     * PendingIntent location updates) when feature A is on. A missing extra, a null value or a
     * failed read gives null.
     */
    private android.location.Location extractPassiveLocation(BgTripRequest request) {
        if (!onlineConfig.isFeatureA()) {
            return null;
        }
        try {
            Bundle extras = request.intent.getExtras();
            if (extras != null && extras.containsKey("location")) {
                android.location.Location loc = (android.location.Location) extras.get("location");
                if (loc != null) {
                    return loc;
                }
            }
        } catch (Exception e) {
            CLog.e("BgTripDetector", "extractPassiveLocation", e);
        }
        return null;
    }

    /**
     * For netloc requests, takes the newest location in the result, stores it on the request and
     * refreshes lastNetLocTime. A result with no location is unavailable only when the
     * availability extra says so. A false return ends processEvent for that request.
     */
    private boolean checkNetLocAvailability(BgTripRequest request) {
        boolean available = true;
        if (request.action == ACTION_NETLOC) {
            LocationAvailability availability = LocationAvailability.extractLocationAvailability(request.intent);
            LocationResult result = LocationResult.extractResult(request.intent);
            android.location.Location location = null;
            if (result != null) {
                int size = result.getLocations().size();
                if (size != 0) {
                    location = result.getLocations().get(size - 1);
                }
            }
            if (location != null) {
                request.prefsEditor.putLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", request.elapsedTime);
                lastNetLocTime = request.eventTime;
                Location loc = new Location(location, LocationSource.NETLOC);
                TupleWriter.pushLocation(loc);
                request.setLocation(loc);
            } else if (availability != null && !availability.isLocationAvailable()) {
                available = false;
            }
        }
        boolean netLocEnabled = PermissionUtils.isNetLocEnabled(context);
        if(!available) {
            // Time in whole seconds since the last subscribe or remove attempt, or -1 if there was
            // none. Example: unavailability 5 s after the attempt leaves activity updates alone;
            // 30 s after, with network location enabled, it widens them.
            long msSinceLastRequest = (netLocRequestTime > 0)
                    ? ((request.eventTime - netLocRequestTime) / 1000) : -1;
            CLog.i(request.tag, "checkNetworkLocationAvailability: unavailable. requested/removed "
                            + msSinceLastRequest + "s ago, isEnabled=" + netLocEnabled);
            if (msSinceLastRequest > 10 && netLocEnabled) {
                updateUserActivityRequests(request, true);
            }
        }

        // With network location off, lastNetLocTime is zeroed so updates are requested again once
        // it returns. A bootstrap instead reports geofencing usability.
        if (!netLocEnabled) {
            lastNetLocTime = 0;
            CLog.i(request.tag, "checkNetworkLocationAvailability", "netloc not enabled");
        } else if (request.bootstrap) {
            onGeofencingEnabledChange(request, isNetLocUsable());
        }
        return available;
    }

    /**
     * Returns the distance from the location recorded at the last WiFi loss, or -1 if it is unknown.
     * This only works if disconnected from WiFi.
     */
    private float getDistanceFromWiFiLoss(BgTripRequest request) {
        if(lastLocation == null) {
            CLog.di(request.tag, "getDistanceFromWiFiLoss", "no prior location");
            return -1.0f;
        }
        ConnectionManager powerMgr = ConnectionManager.get(context);
        if (powerMgr.getWiFiBssid() != null) {
            CLog.di(request.tag, "getDistanceFromWiFiLoss", "reconnected to WiFi");
            return -1.0f;
        }
        Location currentLocation = request.getLocation();
        if(currentLocation == null) {
            CLog.di(request.tag, "getDistanceFromWiFiLoss", "no current location");
            return -1.0f;
        }
        float distance = lastLocation.distanceTo(currentLocation);
        CLog.di(request.tag, "getDistanceFromWiFiLoss", "distance=" + distance);
        return distance;
    }

    /**
     * Uses the same explicit intent and request code for both adding and removing fences, so both
     * refer to one PendingIntent.
     */
    private PendingIntent getGeofenceIntent(Context context) {
        Intent intent = createBroadcastIntent(context, "com.talvario.bgtripdetector.action.ACTION_GEOFENCE");
        return PendingIntent.getBroadcast(context,
                0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * In tag mode Bluetooth scanning is requested and belief 0 becomes 1, but only BT_AUTO goes on
     * to launch. A belief-1 launch is a GPS burst, limited by gpsBurstCooldown.
     */
    private void launchMainService(final BgTripRequest request, int belief,
                                   PhoneOnlyStartReason phoneOnlyStartReason) {
        if(request.tagMode) {
            btScanBootstrapper.requestStartIfIdle();
            if (belief == 0) {
                belief = 1;
            }
        }

        if (request.tagMode && !phoneOnlyStartReason.equals(PhoneOnlyStartReason.BT_AUTO)) {
            CLog.di(request.tag, "launchMainService", "(skipped in reduced wakeup + tag mode), already running=" +
                    request.serviceRunning);
            return;
        }

        updateUserActivityRequests(request, true);

        long burstWindowMs = coreEnv.getInternalConfiguration().getBurstWindowMs();
        long gpsWindowMs = coreEnv.getInternalConfiguration().getGpsWindowMs();

        // belief 1 is a GPS burst
        if (belief == 1) {
            if (request.eventTime >= gpsBurstCooldown &&
                    request.eventTime <= gpsBurstCooldown + burstWindowMs) {
                CLog.i(request.tag, "launchMainService", "rejecting GPS burst because we did one too recently");
                return;
            }
            if (request.eventTime > gpsBurstCooldown + burstWindowMs) {
                CLog.di("BgTripDetector", "launchMainService", "GPS burst, already running=" + request.serviceRunning);
                gpsBurstStart = request.eventTime;
                phoneOnlyController.recordGpsBurst();
            } else {
                CLog.di("BgTripDetector", "launchMainService", "extending GPS burst, already running=" + request.serviceRunning);
            }
            gpsBurstCooldown = request.eventTime + TimeUnit.MINUTES.toMillis(1);
        } else{
            gpsBurstStart = 0;
            gpsBurstCooldown = 0;
            CLog.di(request.tag, "launchMainService", "trip, already running=" + request.serviceRunning);
        }
        // A passive GPS start within gpsWindowMs of the burst start is credited to the burst.
        if (phoneOnlyStartReason == PhoneOnlyStartReason.PASSIVE_GPS) {
            if (request.eventTime - gpsBurstStart < gpsWindowMs) {
                phoneOnlyStartReason = PhoneOnlyStartReason.GPS_BURST;
            }
        }
        // The phone-only detector is reset before every broadcast, so its state starts fresh after
        // each launch.
        phoneOnlyController.reset(request.tag, "launch");

        Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", belief);
        if(phoneOnlyStartReason != null) {
            intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON", phoneOnlyStartReason);
        }
        tripStartBroadcaster.handleIntent(intent);
    }

    /**
     * Re-sends only geofence, activity, transition, Bluetooth and dock intents on the local
     * broadcast manager. Location-received intents, which the constructor's local receiver feeds
     * in, are not sent back to it.
     */
    private void forwardBroadcast(BgTripRequest request) {
        if (request.intent == null) {
            return;
        }
        switch (request.action) {
            case ACTION_GEOFENCE:
            case ACTION_EXTERNAL_ACTIVITY:
            case ACTION_EXTERNAL_ACTIVITY_TRANSITION:
            case ACTION_BT_AUTO:
            case ACTION_DOCK_CHANGE:
                coreEnv.getLocalBroadcastManager().sendBroadcast(request.intent);
                break;
        }
    }

    /**
     * Each external signal has its own feature flag. Bootstrap, restart, start/stop and dock
     * requests are never disabled here.
     */
    private boolean isActionDisabled(BgTripRequest request) {
        if (request.action == ACTION_EXTERNAL_ACTIVITY && !onlineConfig.isFeatureB()) {
            return true;
        }
        if (request.action == ACTION_EXTERNAL_ACTIVITY_TRANSITION && !onlineConfig.isFeatureD()) {
            return true;
        }
        if (request.action == ACTION_NETLOC && !onlineConfig.isFeatureC()) {
            return true;
        }
        if (request.action == ACTION_GEOFENCE && !onlineConfig.isFeatureE()) {
            return true;
        }
        if (request.action == ACTION_BT_AUTO && !onlineConfig.isFeatureG()) {
            return true;
        }
        if(request.action == ACTION_EXTERNAL_LOCATION && !onlineConfig.isFeatureA()) {
            return true;
        }
        if(request.action == ACTION_WIFI_DISCONNECT && !onlineConfig.isFeatureF()) {
            return true;
        }
        return false;
    }

    /**
     * setLastTransition stores only ENTER transitions, so this is true whenever one is stored; it
     * does not check the transition's age.
     */
    public synchronized boolean isEnterTransitionActive() {
        boolean active = false;
        UserActivityTransition lastTransition = this.lastTransition;
        if (lastTransition != null &&
                lastTransition.transitionType == UserActivityTransitionType.ENTER) {
            active = true;
        }
        return active;
    }

    /**
     * An unknown (null) state changes nothing. The notification is shown once while restricted and
     * not in power save, and hidden once either condition ends.
     */
    private void updateBackgroundRestricted(BgTripRequest request) {
        Boolean isRestricted = BatteryOptimizationUtils.isBackgroundRestricted(context);
        if (isRestricted == null) {
            return;
        }

        if (isRestricted && !BatteryOptimizationUtils.isInPowerSave(context)) {
            if (!backgroundRestrictedNotified) {
                CLog.i(request.tag, "Notifying user background restricted");
                serviceNotifier.display(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
                backgroundRestrictedNotified = true;
            }
        } else if (backgroundRestrictedNotified) {
            serviceNotifier.hideIfShowing(ServiceNotificationType.BACKGROUND_RESTRICTED);
            backgroundRestrictedNotified = false;
        }
    }

    /**
     * Creates the handler thread on first use. A request whose action code is already waiting in
     * the queue is dropped and its callback runs at once; a request being handled at that moment
     * does not count. Example: two geofence intents arriving while the first is still queued leave
     * one message.
     */
    public void enqueueEvent(Intent intent, CyclicIdTask callback) {
        final BgTripRequest request = new BgTripRequest(intent, callback);
        synchronized (this) {
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread("BgTripDetector");
                handlerThread.start();
                handler = new BgTripHandler(handlerThread.getLooper());
            }
            if (handler.hasMessages(request.action)) {
                CLog.w("BgTripDetector", "Dropping duplicate " + request);
                callback.run();
            } else {
                Message msg = Message.obtain();
                msg.what = request.action;
                msg.obj = request;
                handler.sendMessage(msg);
            }
        }
    }

    private void writeUserActivity(UserActivity ua) {
        if (ua != null) {
            TupleWriter.pushUserActivity(ua);
        }
    }

    /**
     * Builds the log label. Geofence requests get "geo", a transition suffix and one suffix per
     * fence; for example, a parked-fence exit gives "geo_exit_parked". Dock changes have no case
     * and no geofence event, so they give "unknown" with a warning.
     */
    private String describeAction(BgTripRequest request) {
        switch (request.action) {
            case ACTION_BOOTSTRAP:
                return "bootstrap";
            case ACTION_RESTART:
                return "restart";
            case ACTION_EXTERNAL_ACTIVITY:
                return "ua";
            case ACTION_EXTERNAL_ACTIVITY_TRANSITION:
                return "ua_transition";
            case ACTION_EXTERNAL_LOCATION:
                return "ext_loc";
            case ACTION_NETLOC:
                return "netloc";
            case ACTION_START_STOP_CHANGE:
                return "start_stop";
            case ACTION_WIFI_DISCONNECT:
                return "wifi";
            case ACTION_BT_AUTO:
                return "bt_auto";
            default:
                break;
        }

        if (request.geofenceEvent == null) {
            CLog.w(request.tag, "unexpected action " + request.action);
            return "unknown";
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("geo");
            int transition = request.geofenceEvent.getTransitionType();
            // 1 = enter, 2 = exit, 4 = dwell
            if (transition == 1) {
                sb.append("_enter");
            } else if (transition == 2) {
                sb.append("_exit");
            } else if (transition == 4) {
                sb.append("_dwell");
            }
            for (String id : request.geofenceEvent.getFenceIds()) {
                if ("PARKED_FENCE".equals(id)) {
                    sb.append("_parked");
                } else if ("USER_FENCE".equals(id)) {
                    sb.append("_user");
                } else {
                    sb.append("_").append(id);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            CLog.e(request.tag, "Failed to parse geo event", e);
            return "geo";
        }
    }

    /**
     * A null intent, an unlisted action and the auth-change action all give ACTION_BOOTSTRAP. Boot
     * completion gives ACTION_RESTART.
     */
    private int toActionCode(Intent intent) {
        int action = ACTION_BOOTSTRAP;
        if (intent != null) {
            switch(intent.getAction()) {
                case "com.talvario.bgtripdetector.action.ACTION_GEOFENCE":
                    action = ACTION_GEOFENCE;
                    break;
                case "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY":
                    action = ACTION_EXTERNAL_ACTIVITY;
                    break;
                case "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION":
                    action = ACTION_EXTERNAL_ACTIVITY_TRANSITION;
                    break;
                case "com.talvario.action.ACTION_LOCATION_RECEIVED":
                    action = ACTION_EXTERNAL_LOCATION;
                    break;
                case "com.talvario.bgtripdetector.action.ACTION_NETLOC":
                    action = ACTION_NETLOC;
                    break;
                case "com.talvario.action.START_STOP_CHANGE":
                    action = ACTION_START_STOP_CHANGE;
                    break;
                case "com.talvario.bgtripdetector.action.ACTION_WIFI":
                    action = ACTION_WIFI_DISCONNECT;
                    break;
                case "com.talvario.action.ACTION_BT_AUTO":
                    action = ACTION_BT_AUTO;
                    break;
                case Intent.ACTION_BOOT_COMPLETED:
                    action = ACTION_RESTART;
                    break;
                case Intent.ACTION_DOCK_EVENT:
                    action = ACTION_DOCK_CHANGE;
                    break;
                case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                default:
                    break;
            }
        }
        return action;
    }


    /**
     * Explicit intents for BgTripReceiver. Because an intent with the same component and action
     * gives the same PendingIntent, updates can be removed later with a freshly built one.
     */
    private Intent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(context, BgTripReceiver.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Lets the Play services completion listeners log through logIfChanged.
     */
    public static void recordStatus(BgTripDetector bgTripDetector, BgTripRequest request, String where, String status) {
        bgTripDetector.logIfChanged(request, where, status);
    }

    /**
     * Snapshot taken when the event is queued: configuration, authentication, service state and
     * times are fixed then. The location and the preference editor change while the request is
     * handled.
     */
    class BgTripRequest {

        /**
         * Guarded by the synchronized accessors because the getLastLocation completion listener
         * writes it outside the handler thread while processEvent reads it.
         */
        public Location location = null;

        public final GeofenceEvent geofenceEvent;
        public final int action;
        public final Intent intent;
        public final CyclicIdTask callback;
        public final boolean serviceRunning;
        public final boolean bootstrap;
        public final boolean restart;
        public final boolean authenticated;
        public final boolean tagMode;
        public final boolean manualOnly;
        public final boolean svrEnabled;
        public final String tag;
        public final SharedPreferences.Editor prefsEditor;
        public final long eventTime;
        public final long elapsedTime;

        /**
         * eventTime is wall-clock time from Clock.now and drives every throttle and window;
         * elapsedTime is realtime, stored as the received markers. The tag carries the callback id
         * to tie log lines to one request.
         */
        public BgTripRequest(Intent intent, CyclicIdTask callback) {
            DriveDetectorType activeDriveDetector = coreEnv.getConfiguration().getActiveDriveDetector();
            tag = "BgTripDetector-" + callback.id;
            this.intent = intent;
            this.callback = callback;
            this.serviceRunning = CmtService.isRunning();
            action = toActionCode(intent);
            eventTime = Clock.now();
            elapsedTime = SystemClock.elapsedRealtime();
            tagMode = (activeDriveDetector == DriveDetectorType.TAG ||
                    activeDriveDetector == DriveDetectorType.EXTERNAL_WITH_TAG);
            manualOnly = (activeDriveDetector == DriveDetectorType.EXTERNAL_ONLY);
            geofenceEvent = (action == ACTION_GEOFENCE) ? new GeofenceEvent(intent) : null;
            authenticated = coreEnv.getUserManager().isAuthenticated();
            svrEnabled = coreEnv.getConfiguration().isSvrEnabled();
            prefsEditor = coreEnv.getSp().edit();
            // Under the detector's lock, a pending bootstrap is claimed by exactly one request and
            // cleared.
            synchronized (BgTripDetector.this) {
                bootstrap = (action == ACTION_BOOTSTRAP || bootstrapPending);
                bootstrapPending = false;
                restart = (action == ACTION_RESTART);
            }
        }

        public synchronized Location getLocation() {
            return location;
        }

        public synchronized void setLocation(Location location) {
            this.location = location;
        }

        /**
         * Two requests are equal when both lack an intent or their intents' actions match; the
         * extras are not compared. Example: two geofence requests with different triggering fences
         * are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BgTripRequest that = (BgTripRequest) o;
            if (intent == null && that.intent == null) return true;
            if (intent == null || that.intent == null) return false;
            return intent.getAction() != null ? intent.getAction().equals(that.intent.getAction()) :
                    that.intent.getAction() == null;
        }

        @Override
        public int hashCode() {
            return intent != null ? intent.hashCode() : 0;
        }

        @Override public String toString() {
            if (intent == null) {
                return "no_intent (" + action + ")";
            } else if (intent.getAction() == null) {
                return "no_action (" + action + ")";
            }
            return intent.getAction() + " (" + action + ")";
        }
    }

    /**
     * Handles one request per message: it processes the request, applies its preference edits as
     * one batch, and then runs its callback. This includes requests that returned early.
     */
    private class BgTripHandler extends Handler {
        public BgTripHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            BgTripRequest request = (BgTripRequest) msg.obj;
            dispatchEvent(BgTripDetector.this, request);
            request.prefsEditor.apply();
            request.callback.run();
        }
    }

    /**
     * Wraps a geofencing intent. An intent with the test extra has no Play services result and is
     * treated as a single parked-fence exit.
     */
    class GeofenceEvent {

        public final GeofencingEvent eventResult;
        public final boolean parkedFenceFlag;
        public final int fenceCount;

        public GeofenceEvent(Intent intent) {
            if(intent.hasExtra("com.talvario.bgtripdetector.extra.IS_TEST_GEOFENCE")) {
                eventResult = null;
                parkedFenceFlag = true;
                fenceCount = 1;
            } else {
                // Triggering fences may be null; the parked flag and the count then stay false and
                // 0.
                eventResult = GeofencingEvent.fromIntent(intent);

                List<Geofence> parcelableTriggeredFences = eventResult.getTriggeringGeofences();
                boolean parkedFenceActive = false;
                if(parcelableTriggeredFences != null) {
                    for (Geofence geofence : parcelableTriggeredFences) {
                        if ("PARKED_FENCE".equals(geofence.getRequestId())) {
                            parkedFenceActive = true;
                        }
                    }
                }
                parkedFenceFlag = parkedFenceActive;
                fenceCount = parcelableTriggeredFences != null ? parcelableTriggeredFences.size() : 0;
            }
        }

        public int getTransitionType() {
            // A test event reports 2, an exit, so the geofence-exit start rule can fire.
            return eventResult != null ? eventResult.getGeofenceTransition() : 2;
        }

        public int getErrorCode() {
            // A test event reports 0.
            return eventResult != null ? eventResult.getErrorCode() : 0;
        }

        public List<String> getFenceIds() {
            // the test geofence has no event result and counts as the parked fence
            List<String> fences = new ArrayList<>();
            if (eventResult != null) {
                for (Geofence geofence : eventResult.getTriggeringGeofences()) {
                    fences.add(geofence.getRequestId());
                }
            } else {
                fences.add("PARKED_FENCE");
            }
            return fences;
        }

        public boolean hasError() {
            // A real event counts as an error only when its error code is not -1. A test event
            // never has an error.
            return eventResult != null && eventResult.getErrorCode() != -1;
        }

        public boolean hasParkedFence() {
            return parkedFenceFlag;
        }
    }

    /**
     * Static accessors for GeofenceEvent fields; getEventResult returns null for a test event.
     */
    public static int getFenceCount(GeofenceEvent event) {
        return event.fenceCount;
    }

    public static GeofencingEvent getEventResult(GeofenceEvent event) {
       return event.eventResult;
    }
}
