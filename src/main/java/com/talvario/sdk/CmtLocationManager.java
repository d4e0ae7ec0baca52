/*
 * Turns GPS and network location listeners on and off for trips, GPS bursts and alerts, and keeps
 * per-trip statistics that decide at trip end whether to record mock-location and GPS-failure
 * events. Fixes do not come through the listeners but through a local ACTION_LOCATION_RECEIVED
 * broadcast, whose receiver sends each fix to onGpsLocation or onNetworkLocation and then pushes
 * it to TupleWriter. Those methods update the current TripStats under lock and the last-known fix
 * under tripLock. requestLocationUpdates and stopLocationUpdates run the listener calls on the
 * main looper, waiting up to 10 s when called from another thread. Each start reschedules a
 * per-listener watchdog for the later of alertEndTime and burstEndTime, so a deadline has to be
 * extended before listeners are started.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.PermissionUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * IMPORTANT: the methods of this class are threadsafe
 * (at least individually, not sure about all combinations in aggregate)
 * so DON'T synchronize() around any of them
 */
public class CmtLocationManager {
    public final CoreEnv coreEnv;
    /**
     * Bound to the main looper: posted starts and stops and every watchdog run on this thread.
     */
    public final Handler handler;
    public final ProviderListener gpsListener;
    public final ProviderListener networkListener;
    /**
     * Both last-fix fields are guarded by tripLock and are handed out only as clones by the
     * getters.
     */
    public Location lastGpsLocation = null;
    public Location lastNetworkLocation = null;
    // must be synchronized around this
    public final Object tripLock = new Object();
    /**
     * Lazily created by the synchronized static get methods; once set, later get calls return it
     * whatever argument they pass.
     */
    public static CmtLocationManager instance;
    /**
     * Counters and endpoints for one trip, guarded by lock; startTrip creates it, and stopTrip and
     * resetTripState drop it.
     */
    private static class TripStats {
        public final long startTime = Clock.uptimeMillis();
        /**
         * Stays 0 until stopTrip sets it; while it is 0, durationSec measures up to the current
         * uptime.
         */
        public long endTime;
        public int gpsCount = 0;
        public int netCount = 0;
        public int mockCount = 0;
        public Location firstLocation;
        public Location lastLocation;
        public boolean lowBattery = false;
        /**
         * The first accepted fix is kept for good and each later one overwrites lastLocation, so
         * distance is a straight line from start to latest fix, not the path driven.
         */
        public void addLocation(Location l) {
            // ignore locations less accurate than 250 m
            if (l.acc > 250) return;
            if (firstLocation == null) {
                firstLocation = l;
            } else {
                lastLocation = l;
            }
        }
        /**
         * Yields GPS fixes per elapsed second, e.g. 540 fixes over 600 s gives 0.9; trips shorter
         * than one whole second give 0.
         */
        public float gpsCoverage() {
            int dur = durationSec();
            if (dur > 0) {
                return (float) gpsCount / (float) dur;
            } else {
                return 0.0F;
            }
        }
        /**
         * -1 means fewer than two accepted fixes, so it fails any distance threshold.
         */
        public float distanceMeters() {
            if (firstLocation != null && lastLocation != null) {
                return firstLocation.distanceTo(lastLocation);
            } else {
                return -1;
            }
        }
        @Override
        public String toString() {
            return "[gps=" + gpsCount + ", net=" + netCount + ", mock=" + mockCount +
                ", lowB=" + lowBattery +
                ", dur=" + durationSec() + "s, dist=" + distanceMeters() + ']';
        }
        /**
         * Truncates to whole seconds: 1999 ms of trip gives 1.
         */
        public int durationSec() {
            long end;
            if (endTime == 0) {
                end = Clock.uptimeMillis();
            } else {
                end = endTime;
            }
            return (int)((end - startTime) / 1000);
        }
        public TripStats() {
        }
    }
    // trip everything needs to happen inside the lock
    // (no lock nesting needed between lock and tripLock)
    public TripStats trip;
    /**
     * Guards trip, alertEndTime and burstEndTime; it is never held while tripLock is taken, or the
     * reverse.
     */
    public final Object lock = new Object();
    /**
     * alertEndTime is the uptime until which location is kept running for an alert
     */
    public long alertEndTime = 0;

    /**
     * burstEndTime is the uptime at which the current GPS burst ends
     */
    public long burstEndTime = 0;
    public final CmtNotificationManager notifier;
    /**
     * Subscribes to user changes and to the local location broadcast; both callbacks can fire as
     * soon as the constructor returns.
     */
    public CmtLocationManager(CoreEnv c,
                CmtNotificationManager nm, BatteryMonitor bm, StandbyModeManager sm) {
        coreEnv = c;
        handler = new Handler(Looper.getMainLooper());
        gpsListener = new ProviderListener(LocationSource.GPS);
        networkListener = new ProviderListener(LocationSource.NETLOC);
        notifier = nm;
        batteryMonitor = bm;
        standbyModeManager = sm;
        coreEnv.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override public void onNext(Long userId) {
                // A non-positive user id stops listeners and clears all trip and deadline state.
                if (userId <= 0) {
                    stopTracking();
                }
            }
        });
        IntentFilter ifilt = new IntentFilter();
        ifilt.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
        coreEnv.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fixes are dropped entirely while no user is authenticated; they are neither
                // counted nor stored nor pushed.
                if (!coreEnv.getUserManager().isAuthenticated()) {
                    return;
                }
                android.location.Location location = intent.getParcelableExtra("location");
                if (location != null) {
                    // The gps flag on the wrapped fix decides which counters and which last-fix
                    // field it feeds.
                    Location l = new Location(location, null);
                    if (l.gps) {
                        onGpsLocation(l);
                    } else {
                        onNetworkLocation(l);
                    }
                    // Pushed whether or not a trip is running.
                    TupleWriter.pushLocation(l);
                }
            }
        }, ifilt);
    }
    public final BatteryMonitor batteryMonitor;
    public final StandbyModeManager standbyModeManager;
    /**
     * Before Android Q each permission is logged as a boolean; from Q on, a per-provider
     * permission state is logged instead.
     */
    private void logLocationPermissionState() {
        final String gpsPermissionStateStr;
        final String netLocPermissionStateStr;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            gpsPermissionStateStr = "GPS allowed: " + PermissionUtils.hasFullGpsPermissions(coreEnv.getContext());
            netLocPermissionStateStr = ", Netloc allowed: " + PermissionUtils.hasFullNetLocPermissions(coreEnv.getContext());
        } else {
            gpsPermissionStateStr = "GPS state: " + PermissionUtils.getGpsPermissionState(coreEnv.getContext());
            netLocPermissionStateStr = ", Netloc state: " + PermissionUtils.getNetLocPermissionState(coreEnv.getContext());
        }
        CLog.i("CmtLocationManager", "location state: [location services enabled: NA"
                + ", location access: NA"
                + ", " + gpsPermissionStateStr + netLocPermissionStateStr
                + ", GPS enabled: " + PermissionUtils.isGpsEnabled(coreEnv.getContext())
                + ", Netloc enabled: " + PermissionUtils.isNetLocEnabled(coreEnv.getContext())
                + "]");
    }
    /**
     * Wraps the context in a DefaultCoreEnv only while no instance exists; both overloads lock the
     * class, so creation happens once.
     */
    public static synchronized CmtLocationManager get(Context c) {
        if (instance == null) {
            instance = get(new DefaultCoreEnv(c));
        }
        return instance;
    }
    public static synchronized CmtLocationManager get(CoreEnv c) {
        if (instance == null) {
            instance = new CmtLocationManager(c, CmtNotificationManager.getInstance(c.getContext()),
                    BatteryMonitor.get(c.getContext()),
                    StandbyModeManager.get(c.getContext())
            );
        }
        return instance;
    }
    /**
     * A caller off the main thread posts the stop and waits at most 10 s; after a timeout or
     * interrupt it returns even if the posted stop has not run yet.
     */
    private void stopLocationUpdates() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // default case
            stopListeners();
        } else {
            // otherwise run on the main thread and wait for it
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopLocationUpdatesFrom(CmtLocationManager.this);
                    latch.countDown();
                }
            });
            try {
                // The await result is ignored; a timeout looks the same as a completed stop.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                CLog.e("CmtLocationManager", "removeLocationUpdates", e);
            }
        }
    }
    /**
     * Listeners start only when the burst deadline moves later. Example: a 30 s burst at uptime
     * 100 s sets 130 s; a trip deadline already at 200 s makes the call skip.
     */
    public void requestGpsBurst() {
        long burstMs = coreEnv.getInternalConfiguration().getDriveDetectorStartMonitorGpsCheckDurationMs();
        if (extendBurstDeadline(burstMs)) {
            requestLocationUpdates(burstMs);
            CLog.i("CmtLocationManager", "requested GPS Burst for " + (burstMs / 1000) + "s");
        } else {
            CLog.i("CmtLocationManager", "Skipping GPS Burst because location already being recorded");
        }
    }
    /**
     * Null means no trip is running; the string form is only used in log lines.
     */
    public String getTripState() {
        synchronized (lock) {
            if (trip == null) {
                return null;
            } else {
                return trip.toString();
            }
        }
    }
    /**
     * Listeners are restarted only when the new alert deadline is later than the current one,
     * which also pushes their watchdogs out.
     */
    public void onStartOrExtendAlert(long alertMs) {
        if (!extendAlertDeadline(alertMs)) {
            return;
        }
        requestLocationUpdates(alertMs);
    }
    /**
     * One instance per provider. It registers with LocationManager at a 1000 ms interval with no
     * minimum distance, tracks whether it is registered, and owns its own watchdog.
     */
    private class ProviderListener implements LocationListener {
        public final LocationSource source;
        public final String providerName;
        public ProviderListener(LocationSource eSource) {
            source = eSource;
            if (source == LocationSource.GPS) {
                providerName = LocationManager.GPS_PROVIDER;
            } else {
                providerName = LocationManager.NETWORK_PROVIDER;
            }
        }
        /**
         * -1 matches no provider status, so the first reported status is always recorded and
         * logged.
         */
        public int lastStatus = -1;
        public boolean active = false;
        /**
         * Only transitions are logged; a status outside the three known values is stored but not
         * logged.
         */
        private void updateStatus(int status) {
            if (status != lastStatus) {
                lastStatus = status;
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    CLog.w("CmtLocationManager", source + " OUT_OF_SERVICE");
                } else if (status == LocationProvider.AVAILABLE) {
                    CLog.i("CmtLocationManager", source + " AVAILABLE");
                } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    CLog.w("CmtLocationManager", source + " TEMPORARILY_UNAVAILABLE");
                }
            }
        }
        // locations arrive through the ACTION_LOCATION_RECEIVED broadcast instead
        @Override
        public void onLocationChanged(final android.location.Location l) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Both branches do the same thing; a status is taken only when it names this
            // listener's own provider.
            if (providerName.equals(provider) && source == LocationSource.NETLOC) {
                updateStatus(status);
            } else if (providerName.equals(provider) && source == LocationSource.GPS) {
                updateStatus(status);
            }
        }
        @Override
        public void onProviderEnabled(String provider) {
            if (providerName.equals(provider) && source == LocationSource.NETLOC) {
            } else if (providerName.equals(provider) && source == LocationSource.GPS) {
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            if (providerName.equals(provider) && source == LocationSource.NETLOC) {
            } else if (providerName.equals(provider) && source == LocationSource.GPS) {
            }
        }
        /**
         * The GPS listener needs the minimal GPS permission and the network listener needs the
         * minimal network-location permission.
         */
        public boolean hasPermission() {
            return (source == LocationSource.GPS && PermissionUtils.hasMinimalGpsPermission(
                        CmtLocationManager.this.coreEnv.getContext()))
                    || (source == LocationSource.NETLOC
                            && PermissionUtils.hasMinimalNetLocPermission(
                                CmtLocationManager.this.coreEnv.getContext()));
        }
        /**
         * Updates are removed only when registered, and for GPS the ACTION_NOTIFY_LISTENER
         * broadcast goes out only on that change. Any exception is logged and swallowed.
         */
        public void stopListening() {
            try {
                if (hasPermission()) {
                    final LocationManager lm = (LocationManager) CmtLocationManager.this.coreEnv.getContext()
                            .getSystemService(Context.LOCATION_SERVICE);
                    if (lm == null) {
                        CLog.w("CmtLocationManager", "LocationManager not available");
                        return;
                    }
                    if (isActive()) {
                        lm.removeUpdates(this);
                        setActive(false);
                        if (this.source == LocationSource.GPS) {
                            Intent gpsBroadcastIntent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                            CmtLocationManager.this.coreEnv.getLocalBroadcastManager().sendBroadcast(gpsBroadcastIntent);
                        }
                    }
                    // The watchdog is cancelled even when the listener was already inactive, so no
                    // stale stop remains queued.
                    handler.removeCallbacks(watchdog);
                } else {
                    CLog.w("CmtLocationManager", this.source + " missing permissions to stop");
                }
            } catch (Exception e) {
                CLog.w("CmtLocationManager", this.source + " failed to stop " +  e);
            }
        }
        /**
         * Registers if needed, then reschedules the watchdog from the shared deadlines rather than
         * from the argument. Exceptions are logged and swallowed, so a failed start leaves active
         * false.
         */
        @SuppressLint("MissingPermission")
        public void startListening(final long deadlineMs) {
            try {
                if (hasPermission()) {
                    final LocationManager lm = (LocationManager) CmtLocationManager.this.coreEnv.getContext()
                            .getSystemService(Context.LOCATION_SERVICE);
                    if (lm == null) {
                        CLog.w("CmtLocationManager", "LocationManager not available");
                        return;
                    }
                    if (!isActive()) {
                        lm.requestLocationUpdates(providerName, 1000, 0.0f, this);
                        setActive(true);
                        if (this.source == LocationSource.GPS) {
                            Intent gpsBroadcastIntent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                            CmtLocationManager.this.coreEnv.getLocalBroadcastManager().sendBroadcast(gpsBroadcastIntent);
                        }
                    }
                    // Removing first keeps at most one pending watchdog per listener, so every
                    // restart moves the stop time.
                    handler.removeCallbacks(watchdog);
                    final long delay;
                    synchronized (lock) {
                        // Example: alertEndTime 50 000, burstEndTime 80 000, now 20 000 gives 60
                        // 000 ms. If both deadlines have passed, the delay is negative and the
                        // Handler runs the watchdog straight away.
                        delay = Math.max(alertEndTime, burstEndTime) - Clock.uptimeMillis();
                    }
                    handler.postDelayed(watchdog, delay);
            } else {
                CLog.w("CmtLocationManager", this.source + " missing permissions to start");
            }
            } catch (Exception e) {
                CLog.w("CmtLocationManager", this.source + " failed to start " +  e);
            }
        }
        /**
         * Stops only its own listener; the other provider keeps its own schedule.
         */
        public final Runnable watchdog = new Runnable() {
            @Override
            public void run() {
                stopListening();
                CLog.i("CmtLocationManager", source + " stopped due to watchdog");
            }
        };
        /**
         * Locks the listener itself because isGpsActive reads the flag from any thread while
         * changes happen on the main thread.
         */
        public synchronized boolean isActive() {
            return active;
        }
        public synchronized void setActive(boolean eActive) {
            active = eActive;
        }
        public final ProviderListener self = this;
    }
    /**
     * Returns a clone taken under tripLock, or null before any GPS fix or after a reset.
     */
    public Location getLastGpsLocation() {
        synchronized (tripLock) {
            if (lastGpsLocation == null) return null;
            else return lastGpsLocation.clone();
        }
    }
    public Location getLastNetworkLocation() {
        synchronized (tripLock) {
            if (lastNetworkLocation == null) return null;
            else return lastNetworkLocation.clone();
        }
    }
    /**
     * The uptime is read before taking the lock; an alertEndTime of 0 always reads as inactive.
     */
    public boolean isAlertActive() {
        final long now = Clock.uptimeMillis();
        synchronized(lock) {
            return now < alertEndTime;
        }
    }
    public boolean isGpsActive() {
        return gpsListener.isActive();
    }
    public static void stopLocationUpdatesFrom(CmtLocationManager cmtLocationManager) {
        cmtLocationManager.stopListeners();
    }

    public static CoreEnv getCoreEnv(CmtLocationManager cmtLocationManager) {
        return cmtLocationManager.coreEnv;
    }

    /**
     * Called from the runnable that requestLocationUpdates posts to the main thread.
     */
    public static void startListenersFrom(CmtLocationManager cmtLocationManager, long deadlineMs) {
        cmtLocationManager.gpsListener.startListening(deadlineMs);
        cmtLocationManager.networkListener.startListening(deadlineMs);
    }
    /**
     * Does not create TripStats, so without a running trip only the deadline and listener gating
     * apply.
     */
    public void continueTrip(long deadlineMs) {
        updateTrip(deadlineMs, false);
    }
    /**
     * A trip left open is logged and replaced, and its statistics are lost without raising any
     * events.
     */
    public void startTrip(long deadlineMs) {
        Location.sDidCoercedEpoch = false;

        logLocationPermissionState();
        synchronized (lock) {
            if (trip != null) {
                CLog.e("CmtLocationManager", "startTrip called with existing trip " + trip, null);
            }
            trip = new TripStats();
        }
        if (LocationUtils2.getInstance(coreEnv.getContext()).isLegacyDevice()) {
            CLog.w("CmtLocationManager", "Mock location: appears to be enabled");
        }
        updateTrip(deadlineMs, true);
    }
    /**
     * Starts or continues location tracking for a trip, gated by battery and standby mode.
     * While an alert is active, location is not stopped.
     */
    private void updateTrip(long deadlineMs, boolean tripStarting) {
        // The burst deadline is moved later even when the gating below stops location, so a later
        // start inherits it.
        extendBurstDeadline(deadlineMs);
        final boolean inStandby = standbyModeManager.isInStandby();
        final boolean isBatteryOk = batteryMonitor.evaluateBatteryOk(true);
        // Low battery or standby stops location unless an alert is running; the alert keeps
        // listeners on until their watchdogs fire.
        if (!isBatteryOk || inStandby) {
            synchronized (lock) {
                if (trip != null && !isBatteryOk) {
                    // once set, stays set for the rest of the trip
                    trip.lowBattery = true;
                }
            }
            final String reason;
            if (inStandby && !isBatteryOk) {
                reason = "standby and battery Low";
            } else if (inStandby) {
                reason = "standby";
            } else {
                reason = "battery Low";
            }
            if (isAlertActive()) {
                CLog.i("CmtLocationManager", "startOrContinueTrip", reason
                        + ": not stopping location because alert active " + getTripState());
            } else {
                CLog.i("CmtLocationManager", "startOrContinueTrip", reason
                        + ": stopping location " + getTripState());
                if (tripStarting && !isBatteryOk) {
                    CLog.w("CmtLocationManager", "Not starting GPS at start of trip because low battery");
                }
                stopLocationUpdates();
            }
            return;
        }
        CLog.i("CmtLocationManager", "startOrContinueTrip",
                "battery OK: requesting location " + getTripState());
        requestLocationUpdates(deadlineMs);
    }
    /**
     * Location is stopped first, then the trip is judged under lock; events and the notification
     * are raised after the lock is released.
     */
    public void stopTrip(final DriveStartStopMethod method) {
        if (!isAlertActive()) {
            stopLocationUpdates();
        } else {
            CLog.i("CmtLocationManager", "stopTrip: not stopping GPS because alert is active");
        }
        // Configuration and permission are read before taking the lock so the locked section does
        // no outside calls.
        final int gpsFailureDurationSec = coreEnv.getInternalConfiguration().getGpsFailureMinTripDurationSec();
        final boolean locationPermGranted = PermissionUtils.canLocationBeUsed(coreEnv.getContext());
        final int gpsFailureCoveragePct = coreEnv.getInternalConfiguration().getGpsFailureCoveragePct();
        final boolean fireMockLocation;
        final boolean fireGpsFailure;
        final boolean showGpsFailureNotification;
        synchronized (lock) {
            if (trip == null) {
                CLog.e("CmtLocationManager", "stopTrip but no known trip", null);
                return;
            } else {
                trip.endTime = Clock.uptimeMillis();
                // needs a reasonably long trip and several mocked fixes
                fireMockLocation = trip.gpsCount > 180 && trip.mockCount > 5;
                if (fireMockLocation) {
                    CLog.w("CmtLocationManager", "Mock location: " + trip);
                }
                // A non-positive minimum duration turns the check off; a trip that ever hit low
                // battery or has no usable location permission is never judged.
                if (gpsFailureDurationSec <= 0 || trip.lowBattery || !locationPermGranted) {
                    // validation disabled or not applicable
                    CLog.i("CmtLocationManager", "GPS validation skipped " + trip);
                    fireGpsFailure = false;
                    showGpsFailureNotification = false;
                } else {
                    // check for GPS failure
                    float coveragePct = trip.gpsCoverage();

                    // The percentage is turned into a fraction to compare with fixes per second.
                    // Example: limits 300 s and 50 %, a 600 s trip with 240 fixes gives 0.4 < 0.5,
                    // and a 2 km distance exceeds 1500 m, so a failure is recorded.
                    fireGpsFailure = (trip.durationSec() > gpsFailureDurationSec)
                            && (coveragePct < (gpsFailureCoveragePct / 100.0f))
                            && (trip.distanceMeters() > 1500);
                    if (fireGpsFailure) {
                        CLog.w("CmtLocationManager", "GPS failure " + trip);
                        // The user-facing notification is shown only for trips whose start or stop
                        // method is TAG; other methods just record the event.
                        showGpsFailureNotification = method == DriveStartStopMethod.TAG;
                    } else {
                        CLog.i("CmtLocationManager", "GPS appears to be working normally " + trip);
                        showGpsFailureNotification = false;
                    }
                }
                // Cleared here, so a second stopTrip takes the no-trip branch and raises nothing.
                trip = null;
            }
        }
        if (fireMockLocation) {
            coreEnv.getEventsManager().record(DeviceEvent.MOCK_LOCATION_PROVIDER);
        }
        if (fireGpsFailure) {
            coreEnv.getEventsManager().record(DeviceEvent.GPS_FAILURE);
        }
        if (showGpsFailureNotification) {
            notifier.display(ServiceNotificationType.GPS_FAILURE, -1);
        }
    }

    /**
     * Stops location updates and clears trip state, e.g. on logout.
     */
    public void stopTracking() {
        stopLocationUpdates();
        resetTripState();
    }
    /**
     * Stops location updates and clears state when the service stops.
     */
    public void onServiceStop() {
        // A trip still open at service stop is logged and then discarded without end-of-trip
        // evaluation.
        stopLocationUpdates();
        synchronized (lock) {
            if (this.trip != null) {
                CLog.w("CmtLocationManager", "onServiceStop: trip was not null " + trip);
            }
        }
        resetTripState();
    }
    /**
     * Takes tripLock and lock one after the other, never nested, as the field comment on trip
     * requires.
     */
    private void resetTripState() {
        synchronized (tripLock) {
            lastGpsLocation = null;
            lastNetworkLocation = null;
        }
        synchronized (lock) {
            alertEndTime = 0;
            burstEndTime = 0;
            trip = null;
        }
    }
    /**
     * netCount rises before the accuracy filter in addLocation, and the last network fix is stored
     * even when no trip is running.
     */
    public void onNetworkLocation(Location l) {
        synchronized (lock) {
            if (trip != null) {
                trip.netCount++;
                trip.addLocation(l);
            }
        }
        synchronized (tripLock) {
            lastNetworkLocation = l;
        }
    }
    public void onGpsLocation(Location l) {
        synchronized (lock) {
            if (trip != null) {
                trip.gpsCount++;
                // A null mock flag counts as not mocked.
                if (l.isFromMockProvider != null && l.isFromMockProvider) {
                    trip.mockCount++;
                }
                trip.addLocation(l);
            }
        }
        synchronized (tripLock) {
            lastGpsLocation = l;
        }
    }
    private void startListeners(long deadlineMs) {
        gpsListener.startListening(deadlineMs);
        networkListener.startListening(deadlineMs);
    }
    /**
     * @return true if the deadline was extended
     */
    private boolean extendAlertDeadline(long deadlineMs) {
        long deadline = Clock.uptimeMillis() + deadlineMs;
        synchronized (lock) {
            if (deadline > alertEndTime) {
                alertEndTime = deadline;
                return true;
            }
        }
        return false;
    }
    private boolean extendBurstDeadline(long deadlineMs) {
        long deadline = Clock.uptimeMillis() + deadlineMs;
        synchronized (lock) {
            if (deadline > burstEndTime) {
                burstEndTime = deadline;
                return true;
            }
        }
        return false;
    }
    /**
     * Mirrors stopLocationUpdates: a call off the main thread posts the start and waits at most 10
     * s, ignoring whether it finished.
     */
    private void requestLocationUpdates(final long deadlineMs) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // default case
            gpsListener.startListening(deadlineMs);
            networkListener.startListening(deadlineMs);
        } else {
            // otherwise run on the main thread and wait for it
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CmtLocationManager.startListenersFrom(CmtLocationManager.this, deadlineMs);
                    latch.countDown();
                }
            });
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                CLog.e("CmtLocationManager", "requestLocationUpdates", e);
            }
        }
    }

    private void stopListeners() {
        gpsListener.stopListening();
        networkListener.stopListening();
    }
}
