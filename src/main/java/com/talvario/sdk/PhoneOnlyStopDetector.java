/*
 * Watches an active phone-only trip and decides when it has ended. notifyAutoStart creates the
 * trip and broadcasts a start, and onLocation and onUserActivity feed it samples while it runs.
 * performInDriveChecks calls checkInDriveStop, which tests battery, GPS recency, airplane mode,
 * excess speed, stationary distance and finally an activity score, in that order. The first reason
 * found goes to notifyAutoStop, which hands the trip to the start detector's stopTrip for phantom
 * tagging, broadcasts the stop locally and clears the trip. lastGpsTime and rampStartTime carry
 * timing from one call to the next.
 */
package com.talvario.sdk;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.tuple.DetectedActivityType;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UserActivity;

import java.util.concurrent.TimeUnit;

/**
 * This class implements state machines to determine when a phone user has finished driving.
 * To track the state of the user meaningfully and not in a whipsaw manner, we incorporate scores
 * for speed, user activity, whether stop/go traffic is detected etc. These scores add/subtract
 * from the user drive state.
 *
 * checkInDriveStop() returns a non-null enumerated reason when a stop has been detected.
 */
public class PhoneOnlyStopDetector extends FlagHolder {
    public final PhoneOnlyStartDetector detector;
    public final BatteryMonitor batteryMonitor;
    public final DriveDetectorConfig config;
    public final LocationUtils2 airplaneChecker;
    public final ConnectionManager connectionManager;
    public final LocalBroadcastManager broadcaster;

    public final BtAutoManager tracker;
    /**
     * Set when a trip starts and on each location during a drive; hasRecentGps measures silence
     * from this value.
     */
    public long lastGpsTime = -1;
    /**
     * Time the activity score first reached the traffic threshold, or -1 when no ramp is running;
     * every broadcast resets it.
     */
    public long rampStartTime = -1;
    /**
     * Non-null from notifyAutoStart until notifyAutoStop; a null stopReason on it means a drive is
     * in progress.
     */
    public PhoneOnlyTrip trip = null;

    public PhoneOnlyStopDetector(PhoneOnlyStartDetector detector, BtAutoManager tracker, BatteryMonitor batteryMonitor, ConnectionManager machineMonitor, LocationUtils2 airplaneChecker, LocalBroadcastManager manager, DeviceEventsManager deviceEventsManager, DriveDetectorConfig config) {
        this.detector = detector;
        this.tracker = tracker;
        this.batteryMonitor = batteryMonitor;
        this.airplaneChecker = airplaneChecker;
        this.connectionManager = machineMonitor;
        this.broadcaster = manager;
        this.config = config;

        // Checked only when Java assertions are enabled; the start detector's monitoring band lies
        // below its start threshold only in this order.
        assert config.startMonitorSpeedThreshold <= config.startSpeedThreshold;
    }

    /**
     * Returns false once no location has arrived for recentGpsWindowMs; with a 60000 ms window and
     * the last fix 75000 ms ago, it logs 75s and fails.
     */
    private boolean hasRecentGps(long ts) {
        // if we haven't been told to expect GPS, then give a free pass
        if(config.recentGpsWindowMs <= 0) {
            return true;
        }

        long dt = ts - lastGpsTime;

        if (dt < config.recentGpsWindowMs) {
            return true;
        } else {
            CLog.i("PhoneOnlyStopDetector", new StringBuilder("receivedRecentGps: no location for ").append(dt / 1000).append("s so stopping drive").toString());
            return false;
        }
    }

    /**
     * Needs more than three samples and stops on four consecutive samples above 90; any slower
     * sample restarts the run, so [95, 95, 95, 50, 95] never triggers.
     */
    private boolean hasTooFastSpeeds() {
        if(trip.gpsLocations.size() <= 3) {
            return false;
        }

        // counts consecutive samples over airplane speed
        int airplaneSpeedCount = 0;

        for (Location loc : trip.gpsLocations) {
            if (loc.sp > 90.0f) {
                if (++airplaneSpeedCount > 3) {
                    CLog.i("PhoneOnlyStopDetector", "airplaneSpeedCount= " + airplaneSpeedCount + " - stopping");
                    return true;
                }
            } else {
                airplaneSpeedCount = 0;
            }
        }

        return false;
    }

    private boolean isDistanceStop() {
        if(config.gpsNonzeroThreshold <= 0) {
            return false;
        }

        if(null == trip) {
            return false;
        }

        // Disabled when gpsNonzeroThreshold is not positive or there is no trip; otherwise the
        // trip's own isStationary decides.
        boolean stopDrive = trip.isStationary(config);
        return stopDrive;
    }

    public void onLocation(Location tuple) {
        // Skipping when not in a drive also guarantees trip is non-null at addLocation.
        if(!getEnabled() || !isInDrive()) {
            return;
        }

        lastGpsTime = Clock.now();

        trip.addLocation(tuple);
    }

    /**
     * Requires a non-null trip, which performInDriveChecks guarantees. The first check that fires
     * wins. The activity score is skipped entirely when the trip's Bluetooth vehicle matches the
     * one connected now and the trip's max speed exceeds 5.36.
     */
    public PhoneOnlyStopReason checkInDriveStop() {
        long ts = Clock.now();
        String btMac = tracker.getConnectedVehicle();
        trip.setBtAutoMac(btMac);
        boolean btAutoTrip = trip.matchesBtAutoMac(btMac) && (trip.maxSpeed > 5.36f);

        // Battery comes first, so a low-battery stop is reported as such even if later checks
        // would also fire.
        if(!batteryMonitor.evaluateBatteryOk(true)){
            batteryMonitor.readBatteryTuple();
            CLog.i("PhoneOnlyStopDetector", "inDriveChecks", "stopping drive due low battery/power save");
            return PhoneOnlyStopReason.LOW_BATTERY;
        }

        if(!hasRecentGps(ts)) {
            return PhoneOnlyStopReason.NO_LOCATION;
        }

        if(airplaneChecker.isAirplaneModeOn()) {
            CLog.i("PhoneOnlyStopDetector", "inDriveChecks", "stopping drive due to airplane mode");
            return PhoneOnlyStopReason.AIRPLANE_MODE;
        }

        if(hasTooFastSpeeds()) {
            return PhoneOnlyStopReason.TOO_FAST;
        }

        if(isDistanceStop()) {
            return PhoneOnlyStopReason.DISTANCE;
        }

        if(!btAutoTrip) {
            PhoneOnlyStopReason reason = detectDriveStop(ts);
            if (null != reason) {
                return reason;
            }
        }

        CLog.di("PhoneOnlyStopDetector", "inDriveChecks", "recently received location or drive recently started. BtAuto=" + btAutoTrip);

        return null;
    }

    public boolean isInDrive() {
        if (null == trip) {
            return false;
        }

        return trip.stopReason==null;
    }

    public void performInDriveChecks() {
        // Does nothing when disabled or not in a drive; a reason found ends the trip through
        // notifyAutoStop.
        if(!getEnabled()) {
            return;
        }

        if (!isInDrive()) {
            return;
        }

        if (null == trip) {
            CLog.w("PhoneOnlyStopDetector", "performInDriveChecks: null trip");
            return;
        }

        PhoneOnlyStopReason reason = checkInDriveStop();
        if(null != reason) {
            notifyAutoStop(reason);
        }
    }

    /**
     * Returns 0 when the trip's mean non-zero GPS speed is at least gpsSpeedThreshold across at
     * least gpsNonzeroThreshold non-zero samples, and 2 otherwise. Example: with a minimum of 5
     * samples, speeds [0, 4, 6, 8, 0, 10, 12] give 5 non-zero samples averaging 8, which passes a
     * gpsSpeedThreshold of 7.
     */
    private int checkSpeedConsistency() {
        // conservative, if it looks fast enough, keep the drive going
        float minAvgSpeed = config.gpsSpeedThreshold;
        // minimum number of non-zero speed samples needed to judge the mean speed
        int minNonZeroSpeedTrips = config.gpsNonzeroThreshold;

        int nonzSpeedCt = 0;
        int nona = 0;
        float spsum = 0;

        int total = trip.gpsLocations.size();

        for (Location t : trip.gpsLocations) {
            float speed = t.sp;
            if(speed != 0) {
                nonzSpeedCt += 1;
                spsum += speed;
            }
        }

        String msg = null;
        if(nonzSpeedCt < minNonZeroSpeedTrips) {
            msg = "nonz: "+nonzSpeedCt+"/"+total;
            nona = 2;
        } else {
            float meanSpeed = spsum / nonzSpeedCt;
            msg = "nona: "+ meanSpeed+" "+spsum+" "+nonzSpeedCt+" "+total;

            if (meanSpeed >= minAvgSpeed) {
                nona = 0;
            } else {
                nona = 2;
            }
        }

        // Logs only when the result means slow.
        if(nona != 0) {
            CLog.i("PhoneOnlyStopDetector", msg);
        }

        return nona;
    }

    public void onUserActivity(UserActivity activity) {
        // Null or empty tuples are dropped; vehicle-type tuples also refresh lastDrivingTs.
        if(!getEnabled() || !isInDrive()) {
            return;
        }

        if (null == activity || null == activity.activities || activity.activities.size() == 0) {
            CLog.i("PhoneOnlyStopDetector", "No activites in tuple, ignoring");
            return;
        }

        trip.addUserActivity(activity);
        if(activity.maxType == DetectedActivityType.IN_VEHICLE) {
            trip.lastDrivingTs = Clock.now();
        }
    }

    // records the stop on the start detector and broadcasts an automatic stop
    public void notifyAutoStop(PhoneOnlyStopReason reason) {
        // An already-stopped trip is not recorded again, but its stop is still broadcast with the
        // existing phantom flag and the trip is cleared; with no trip, nothing is sent.
        if(null == trip) {
            CLog.e("PhoneOnlyStopDetector", "notifyAutoStop: no known trip", null);
            return;
        } else if(null != trip.stopReason) {
            CLog.e("PhoneOnlyStopDetector", "notifyAutoStop: existing trip already stopped", null);
        } else {
            detector.stopTrip(trip, reason);
        }

        // phantom was set by stopTrip through isPhantomTrip when the trip was still running.
        StartStopTuple m = StartStopTuple.getAutomaticStop(this.trip.phantom, reason);
        broadcastTuple(m);

        trip = null;
    }

    public void notifyAutoStart(PhoneOnlyStartReason reason) {
        // Replaces any current trip with a new one holding the start reason, current BSSID and
        // connected vehicle; resetting lastGpsTime gives the first fix a full window.
        if (!getEnabled())
            return;

        StartStopTuple m = StartStopTuple.getAutomaticStart(reason);
        broadcastTuple(m);

        lastGpsTime= Clock.now();
        trip = new PhoneOnlyTrip(reason, connectionManager.getWiFiBssid(), tracker.getConnectedVehicle());
    }

    private void broadcastTuple(StartStopTuple tuple) {
        // Clears the traffic ramp on every start or stop; the intent is sent only when a
        // broadcaster was supplied.
        this.rampStartTime = -1;

        Intent intent= new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        if(null != broadcaster)
            broadcaster.sendBroadcast(intent);
    }

    /**
     * Rescores every activity tuple in the trip on each call, then compares the total with two
     * thresholds. At or above endSpeedThreshold, with no ramp or one no older than
     * trafficRampThreshold, it stops for user activity unless a GPS sample over 5.36 arrived in
     * the last two minutes. With an older ramp it stops for speed when checkSpeedConsistency
     * reports slow. Between trafficSpeedThreshold and endSpeedThreshold it starts a ramp, and
     * below that it clears it.
     */
    public PhoneOnlyStopReason detectDriveStop(long ts) {
        // accumulate a stop score over the trip's user activity tuples
        float sAccum = 0;

        for(UserActivity a : trip.userActivities) {
            // Each tuple starts at 100 minus its vehicle confidence minus endWindowSec; a
            // confidence of 20 with endWindowSec 30 gives 50 before the activity term.
            float w = 100 - a.inVehicleConfidence;
            w -= config.endWindowSec;
            DetectedActivityType type = a.maxType;
            float pct = a.maxConfidence;

            if (type == DetectedActivityType.STILL) {
                // STILL adds when above stillWeightDown and subtracts when below, scaled by
                // stillWeightUp or stillDurationSec; types not handled below add nothing extra.
                if(pct >= config.stillWeightDown) {
                    w += (pct - config.stillWeightDown) * config.stillWeightUp;
                } else {
                    w -= (config.stillWeightDown - pct) * config.stillDurationSec;
                }
            } else if (type == DetectedActivityType.ON_FOOT) {
                w += pct * config.onFootWeight;
            } else if (type == DetectedActivityType.ON_BICYCLE) {
                w += pct * config.onBicycleWeight;
            } else if (type == DetectedActivityType.TILTING) {
                 w += pct * config.tiltingWeight;
            }
            else if (type == DetectedActivityType.UNKNOWN) {
                 w += pct * config.unknownWeight;
            }

            sAccum += w;
        }

        // mark negative series as zero
        if(sAccum < 0.0) {
            sAccum = 0;
        }

        if(sAccum >= config.endSpeedThreshold) {
            if(rampStartTime == -1 || (ts - rampStartTime) <= config.trafficRampThreshold) {
                boolean recentDriving = false;
                for (Location t : trip.gpsLocations) {
                    if (t.sp > 5.36f && (ts - t.epoch) < TimeUnit.MINUTES.toMillis(2)) {
                        recentDriving = true;
                        break;
                    }
                }

                if (!recentDriving) {
                    CLog.i("PhoneOnlyStopDetector", new StringBuilder("detectDriveStop: fast s_stop ramp up in ").append(ts - rampStartTime).append(" (ms)").toString());
                    return PhoneOnlyStopReason.USER_ACTIVITY;
                } else {
                    return null; // recent driving voids the fast stop
                }
            } else {
                int isSlow = checkSpeedConsistency();
                if(isSlow == 2) {
                    return PhoneOnlyStopReason.SPEED;
                }

                CLog.i("PhoneOnlyStopDetector", "detectDriveStop: in traffic");
                // Cleared so that a later high score restarts the ramp instead of going straight
                // back to the speed check.
                rampStartTime = -1;
            }
        } else if(sAccum >= config.trafficSpeedThreshold) {
            if(rampStartTime == -1) {
                rampStartTime = ts;
            }
        } else {
            rampStartTime = -1;
        }

        return null;
    }
}
