/*
 * Decides whether a phone-only user is in a vehicle, and keeps a short history of finished trips
 * used to suppress false starts. Location samples arrive through onLocation into a five-slot ring,
 * and detectDriveStart sorts their speeds into airplane, car and walk bands to return 2, 1 or 0.
 * Activity tuples arrive through onUserActivity, which builds up a capped score and count and
 * stores the result in mState. The speed path reads mLastUserActivity, mCount and mUserTransition,
 * which the activity path and setTransition write. Finished trips arrive through stopTrip or
 * recordGpsBurst and are tagged phantom or not; shouldSuppress then checks them against the
 * current Wi-Fi network or their phantom flags.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.internal.types.PhoneOnlySuppressReason;
import com.talvario.sdk.tuple.DetectedActivityType;
import com.talvario.sdk.tuple.DetectedUserActivity;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.util.Sp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This class implements state machines to determine when a phone user is driving in a personal car.
 * To track the state of the user meaningfully and not in a whipsaw manner, we incorporate scores
 * for speed and user activity. These scores add/subtract from the user drive state.
 *
 * States go from 2 (definitely not in a personal vehicle) to 0 (definitely in a personal vehicle).
 */
public class PhoneOnlyStartDetector {
    public final ConnectionManager mConnectionManager;
    public final DriveDetectorConfig mConfig;

    // last received user activity tuple
    public UserActivity mLastUserActivity = null;

    /**
     * Holds at most three trips, oldest first; stopTrip and recordGpsBurst append at the end and
     * drop the front entry once the size passes three.
     */
    public final Deque<PhoneOnlyTrip> trips = new ArrayDeque<PhoneOnlyTrip>();

    /**
     * Ring of the latest five location samples; detectDriveStart nulls out entries older than one
     * minute, so a slot can stay empty until a fresh sample lands in it.
     */
    public final Location[] locations = new Location[5];
    /**
     * Slot written most recently; onLocation advances it before writing, so after construction the
     * first sample lands in slot 1 and slot 0 is filled by the fifth.
     */
    public int locationIndex = 0;

    public static PhoneOnlyStartDetector instance;
    /**
     * Since states are 0 to 2, the starting value of -1 makes the first logState call always log.
     */
    public int lastState = -1;

    /**
     * Together with lastState these record what logState last printed, so a repeated identical
     * decision is logged at most once a minute.
     */
    public long lastLogTime = -1;
    public boolean lastLogInVehicle = false;
    public String lastLogReason = null;

    /**
     * Synchronized on the class, so concurrent first calls build a single detector from the
     * context's config and connection manager.
     */
    public static synchronized PhoneOnlyStartDetector getInstance(Context context)
    {
        if (null == instance) {
            instance = new PhoneOnlyStartDetector(DriveDetectorConfig.getInstance(context), ConnectionManager.get(context));
        }

        return instance;
    }

    public PhoneOnlyStartDetector(DriveDetectorConfig config, ConnectionManager connectionManager) {
        mConfig = config;
        mConnectionManager = connectionManager;
    }

    /**
     * Written by setTransition; detectDriveStart accepts it as vehicle evidence for ten minutes
     * when walk-band speeds lack enough activity count.
     */
    public UserActivityTransition mUserTransition;

    // current score showing likelihood of driving. positive is more likely.
    public float mScore = 0;

    // number of recent vehicle consistent/like candidates.
    public int mCount = 0;

    // current state: 2 is not in drive, 1 is monitoring, 0 is in drive
    public int mState = 2;

    private int getCount() {
        return mCount;
    }

    private float getScore() {
        return mScore;
    }

    /**
     * Computes a speed-based state from the location ring. It returns 2 until all five slots hold
     * samples under a minute old, and 2 after a bicycle tuple within five minutes unless bicycle
     * recording is on. Otherwise it classifies by how many samples fall in each speed band. Every
     * return goes through logState, which returns the state unchanged, and mState is never written
     * here, so this result is separate from the activity-based state.
     */
    public synchronized int detectDriveStart(String reason) { // 2 (not vehicle), 1 (possibly vehicle), 0 (vehicle)
        long now = Clock.now();

        // discard speed readings older than a minute
        for (int i = 0; i < locations.length; i++) {
            Location loc = locations[i];
            if (loc != null) {
                long age = Math.abs(now - loc.ts);
                if (age > TimeUnit.MINUTES.toMillis(1)) {
                    locations[i] = null;
                }
            }
        }

        boolean forbike = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

        if (!hasFullLocationWindow()) {
            return logState(reason, 2, now, null, null);
        }

        // don't detect vehicle if the user was recently detected on a bicycle
        if(mLastUserActivity != null &&
                now - mLastUserActivity.ts < TimeUnit.MINUTES.toMillis(5) &&
                !forbike) {
            if(mLastUserActivity.maxType == DetectedActivityType.ON_BICYCLE) {
                return logState(reason, 2, now, mLastUserActivity, null);
            }
        }

        int airplaneSpeedCount = 0;
        int carSpeedCount = 0;
        int walkSpeedCount = 0;

        // Every slot is non-null here because the full-window check passed. Bands are exclusive
        // and tested from the top: a sample of 10.0 counts only as car, 6.0 only as walk, and
        // anything under 5.36 in no band.
        for(int i=0; i<locations.length; i++) {
            float sp = locations[i].sp;
            if(sp >= 90.0f) {
                ++airplaneSpeedCount;
            } else if(sp >= 8.94f) {
                ++carSpeedCount;
            } else if(sp >= 5.36f) {
                ++walkSpeedCount;
            }
        }

        // A single airplane-band sample outranks everything else, and car is tested before walk.
        // Speeds [95, 20, 20, 0, 0] give 2 tagged airp, [20, 20, 6, 6, 6] give 0 tagged car, and
        // [20, 6, 6, 6, 0] fall through to the walk branch.
        if (airplaneSpeedCount > 0) { // suppress airplanes
            return logState(reason, 2, now, null, "airp");
        } else if(carSpeedCount > 1) { // at least two samples over car speed, so call it state 0
            return logState(reason, 0, now, null, "car");
        } else if(walkSpeedCount > 2) { // at least three samples over walk speed
            // recent user activity within 5 minutes that showed enough vehicle counts
            if (mLastUserActivity != null
                    && now - mLastUserActivity.ts < TimeUnit.MINUTES.toMillis(5)
                    && mCount >= mConfig.minInVehicleCount) {
                // Walk-band speeds reach state 0 only with activity support: first a tuple under
                // five minutes old with mCount at the configured minimum, then a transition under
                // 600 seconds old; lacking both, the result is 1.
                return logState(reason, 0, now, mLastUserActivity, "slow, ua 0");
            } else if (mUserTransition != null && mUserTransition.getAgeInSeconds() < 60*10) {
                // this is imprecise and only used if count fell off
                return logState(reason, 0, now, null, "slow, uaT 0");
            } else {
                return logState(reason, 1, now, null, "slow, !ua 1");
            }
        } else {
            // Fewer than two car-band and fewer than three walk-band samples, so the movement is
            // not treated as a vehicle.
            return logState(reason, 2, now, null, " 2");
        }
    }

    /**
     * True only when all five slots hold a sample; when called from detectDriveStart after expiry,
     * that also means every sample is under a minute old.
     */
    public synchronized boolean hasFullLocationWindow() {
        for (int i = 0; i < locations.length; i++) {
            if (locations[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a reason to ignore a new drive start, or null to allow it, based on the most recent
     * trip. With phantom detection on and a BSSID stored on that trip, it suppresses only while
     * the phone is on the same network, and clears the trip history otherwise. Without that, and
     * only with the netloc override flag set, it suppresses when three trips are stored and all
     * are flagged phantom.
     */
    public synchronized PhoneOnlySuppressReason shouldSuppress() {
        PhoneOnlyTrip trip = trips.size() == 0 ? null : trips.getLast();
        // A last trip with startTime 0 is treated the same as having no trip.
        if (trip==null || trip.startTime == 0) {
            CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "no recent trip found");
            return null;
        }

        // prefer the direct bssid approach to detecting phantom detections
        if(mConfig.usePhantomDetection && trip.hasWifiBssid()) {
            String bssid = mConnectionManager.getWiFiBssid();
            // only suppress when the current bssid matches the trip's
            if(trip.isSameWiFiBssid(bssid)) {
                CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "net");
                return PhoneOnlySuppressReason.NET;
            } else {
                // if you change networks (i.e. driving) then reset
                clearPhantomState("WIFI_CHANGED");
                return null;
            }
        }
        else if(!mConfig.useNetlocOverride) {
            CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "phantom suppression disabled");
            return null;
        } else if(trips.size() < 3) {
            return null;
        }

        // Reached only with exactly three trips, since the deque never holds more; one non-phantom
        // trip among them allows the start.
        for(PhoneOnlyTrip t : trips)
            if(!t.phantom)
                return null;

        CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "phantom");

        return PhoneOnlySuppressReason.PHANTOM;
    }

    /**
     * Feeds one activity tuple into the score and count state and returns the new state. A tuple
     * that isDuplicate of the last one returns the current state unchanged. The count rises by one
     * for a vehicle tuple (or a bicycle one when bicycle recording is on) and otherwise falls by
     * one, never below zero. The score gains conf minus startWindowSec and is floored at zero, and
     * updateState then caps and stores both.
     */
    public synchronized int onUserActivity(String reason, UserActivity ua) {
        if(mLastUserActivity!= null && mLastUserActivity.isDuplicate(ua)) {
            return mState;
        }

        // Stored before scoring, so detectDriveStart and isDriveStartOnGeoexit see the tuple even
        // when the state does not change.
        mLastUserActivity = ua;
        int nextCount = mCount;
        float nextScore = mScore;

        float conf = ua.inVehicleConfidence;

        boolean forbike = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

        if (forbike) {
            int bikeConf = 0;
            // If several entries are bicycle, the confidence of the last one is kept.
            for (DetectedUserActivity dua : ua.activities) {
                if(dua.type == DetectedActivityType.ON_BICYCLE) {
                    bikeConf = dua.confidence;
                }
            }
            // max of inVehicle or ON_BICYCLE confidence
            conf = Math.max(ua.inVehicleConfidence, bikeConf);
        }

        // Example: with conf 80 and startWindowSec 30 the score gains 50, while conf 10 gives -20,
        // pulling the score toward its zero floor.
        float speedWeight = conf - mConfig.startWindowSec;

        DetectedActivityType activity = ua.maxType;

        if(activity == DetectedActivityType.IN_VEHICLE  || (forbike && activity == DetectedActivityType.ON_BICYCLE)) {
            ++nextCount;
        } else {
            if(--nextCount < 0)
                nextCount = 0;
        }

        nextScore += speedWeight;
        if (nextScore < 0) nextScore = 0;

        // Classification runs on the uncapped values; the caps equal the thresholds being
        // compared, so capping afterwards does not change which state is chosen.
        int nextState = classifyState(nextScore, nextCount, activity, forbike);
        updateState(nextScore, nextCount, nextState, "ua", ua, reason);
        return nextState;
    }

    public synchronized void setTransition(UserActivityTransition tTuple) {
        mUserTransition = tTuple;
    }

    private int getState() {
        return mState;
    }

    /**
     * Writes the sample into the next ring slot, wrapping from 4 back to 0, then re-evaluates the
     * speed state, so each location triggers one detectDriveStart call.
     */
    public synchronized int onLocation(String reason, Location location) {
        if(++locationIndex >= 5) locationIndex = 0;
        locations[locationIndex] = location;

        return detectDriveStart(reason);
    }

    /**
     * Logs a speed decision only when the state, the presence of an activity tuple or the tag
     * differs from the last logged one, or when a minute has passed. It always returns state
     * unchanged, so callers can return its result directly.
     */
    private int logState(String reason, int state, long ts, UserActivity tuple, String tag) {
        boolean inVehicle = tuple != null;

        // The tag test is true when exactly one of tag and lastLogReason is null, or when both are
        // set and differ; two nulls count as equal.
        if (state != lastState
                || inVehicle != lastLogInVehicle
                || ((tag != null || lastLogReason != null) && (tag == null || !tag.equals(lastLogReason)))
                || ts - lastLogTime >= TimeUnit.MINUTES.toMillis(1)) {
            StringBuilder sb = new StringBuilder("sp [");
            // Prints each non-null slot's speed, prints -1 for a slot older than a minute, and
            // stars the slot written last; null slots are skipped.
            for(int i=0; i<locations.length; i++) {
                if(locations[i] != null) {
                    long age = Math.abs(ts - locations[i].ts);
                    if (age > TimeUnit.MINUTES.toMillis(1)) {
                        sb.append(-1);
                    } else {
                        sb.append(String.format(Locale.US, "%.2f", locations[i].sp));
                        if(i == locationIndex) {
                            sb.append("*");
                        }
                    }
                    if(i < locations.length-1)sb.append(" ");
                }
            }
            sb.append("]");
            if (inVehicle) {
                sb.append(" ").append(tuple);
            }
            if (tag != null) {
                sb.append(" ").append(tag);
            }

            CLog.i(reason, sb.toString());
            lastState = state;
            lastLogTime = ts;
            lastLogInVehicle = inVehicle;
            lastLogReason = tag;
        }

        return state;
    }

    /**
     * Judges from the last activity tuple alone whether leaving a geofence looks like a drive
     * start, returning 1 for yes and 2 for no. A missing tuple or one over five minutes old gives
     * 2. A vehicle tuple with confidence of at least startSpeedThreshold minus 10 gives 1.
     * Otherwise, when ignoreWalkSpeed is non-negative and wifiDistance exceeds it, a vehicle,
     * still or tilting tuple gives 1 unless it lists a foot or bicycle activity.
     */
    public synchronized int isDriveStartOnGeoexit(String reason, float wifiDistance) { // 1 if the user activity fits a drive start, else 2
        if(mLastUserActivity == null) {
            CLog.i(reason, "detectDriveStartOnGeoexit: " +  "no UA available");
            return 2;
        }

        long now = Clock.now();
        if(now - mLastUserActivity.ts > TimeUnit.MINUTES.toMillis(5)) {
            CLog.i(reason, "detectDriveStartOnGeoexit: " +  "UA is stale "+mLastUserActivity);
            return 2;
        }

        if (mLastUserActivity.maxType == DetectedActivityType.IN_VEHICLE && mLastUserActivity.inVehicleConfidence >= mConfig.startSpeedThreshold-10) {
            CLog.i(reason, "detectDriveStartOnGeoexit: " +    "driving "+mLastUserActivity);
            return 1;
        }

        if(mConfig.ignoreWalkSpeed >= 0 && wifiDistance > mConfig.ignoreWalkSpeed) {
            if(mLastUserActivity.maxType == DetectedActivityType.IN_VEHICLE
                    || mLastUserActivity.maxType == DetectedActivityType.STILL
                    || mLastUserActivity.maxType == DetectedActivityType.TILTING) {
                // Any foot or bicycle entry among the tuple's activities, at any confidence,
                // blocks the start.
                for(DetectedUserActivity dua : mLastUserActivity.activities) {
                    switch (dua.type) {
                        case WALKING:
                        case RUNNING:
                        case ON_FOOT:
                        case ON_BICYCLE:
                            CLog.i(reason, "detectDriveStartOnGeoexit: " +    "UA mismatch, WiFiD="+wifiDistance+" "+mLastUserActivity);
                            return 2;
                    }
                }
                CLog.i(reason, "detectDriveStartOnGeoexit: " +    "UA match, WiFiD="+wifiDistance+" "+mLastUserActivity);
                return 1;
            }
        }

        return 2;
    }

    /**
     * Maps score and count to a state. At or above startSpeedThreshold, a vehicle-type current
     * activity with count at minInVehicleCount gives 0 and anything else gives 1. Between
     * startMonitorSpeedThreshold and startSpeedThreshold the result is 1, and below that it is 2.
     * Example with thresholds 100 and 50: a score of 70 gives 1 whatever the activity.
     */
    private int classifyState(float score, int count, DetectedActivityType activity, boolean forbike) {
        if(score >= mConfig.startSpeedThreshold) {

            if((activity == DetectedActivityType.IN_VEHICLE  || (forbike && activity == DetectedActivityType.ON_BICYCLE)) &&
                    count >= mConfig.minInVehicleCount) {
                return 0;
            } else {
                // score fits, but not the activity, so still monitoring
                return 1;
            }
        } else if(score >= mConfig.startMonitorSpeedThreshold) {
            // still monitoring
            return 1;
        } else {
            // ignore/not likely in vehicle
            return 2;
        }
    }

    /**
     * Zeroes score and count and forces state 2 through updateState, so the change is logged with
     * the given info.
     */
    public synchronized void reset(String reason, String info) {
        updateState(0, 0, 2, "reset "+info, null, reason);
    }

    /**
     * Caps the score at startSpeedThreshold and the count at minInVehicleCount, then stores
     * whichever values changed. It logs only when something changed and the detector is not
     * resting, where resting means state 2, score under 10 and count 0 both before and after.
     * Example: moving from score 40 to 55 under a cap of 50 stores 50.
     */
    private void updateState(float nextScore, int nextCount, int nextState, String tag, UserActivity ua, String reason) {
        if(nextScore > mConfig.startSpeedThreshold) {
            nextScore = mConfig.startSpeedThreshold;
        }

        if(nextCount > mConfig.minInVehicleCount) {
            nextCount = mConfig.minInVehicleCount;
        }

        float thisScore = mScore;
        boolean anchor = false;
        if(thisScore != nextScore) {
            mScore = nextScore;
            anchor = true;
        }

        int thisCount = mCount;
        if(thisCount != nextCount) {
            mCount = nextCount;
            anchor = true;
        }

        int thisState = mState;
        if(thisState != nextState) {
            this.mState = nextState;
            anchor = true;
        }

        // Built from the capped values, so the log shows what was actually stored.
        String info = tag + " s:" + thisScore + "->" + nextScore + " c:" + thisCount + "->" + nextCount + " b:" + thisState + "->" + nextState
                + ((ua != null) ? " ua=" + ua : "");

        if(!anchor) {
            return;
        }

        // don't log while everything stays at rest
        if (!(thisScore < 10.0f && nextScore < 10.0f) || thisCount >= 1 || nextCount >= 1 || nextState != 2 || thisState != 2) {
            CLog.i(reason, info);
        }
    }

    //############## Phantom detection ##############

    public synchronized void stopTrip(PhoneOnlyTrip trip, PhoneOnlyStopReason reason) {
        // The end BSSID is recorded first because isPhantomTrip compares it with the start BSSID.
        trip.setWiFiBssid(mConnectionManager.getWiFiBssid());

        trip.endTime = Clock.now();
        trip.stopReason = reason;
        // Classified only after endTime and stopReason are set, since isPhantomTrip reads both.
        trip.phantom = isPhantomTrip(trip);
        trips.addLast(trip);

        // Keeps only the three most recent trips, which is the window shouldSuppress inspects.
        if(trips.size() > 3)
            trips.removeFirst();

        CLog.i("PhoneOnlyStartDetector", "stopTrip " + trip);
    }

    /**
     * Appends a synthetic trip already flagged phantom, so a GPS burst counts toward the
     * all-phantom rule in shouldSuppress.
     */
    public synchronized void recordGpsBurst() {
        PhoneOnlyTrip trip = new PhoneOnlyTrip(PhoneOnlyStartReason.GPS_BURST, null, null);
        trip.phantom = true;
        trips.addLast(trip);

        if(trips.size() > 3)
            trips.removeFirst();
    }

    /**
     * Logs only when there was history to drop.
     */
    public synchronized void clearPhantomState(String reason) {
        if(!trips.isEmpty()) {
            CLog.i("PhoneOnlyStartDetector", "clearPhantomState: " + reason);
            trips.clear();
        }
    }

    /**
     * Decides whether a finished trip was a false start. A trip stopped for low battery, or one
     * with a Bluetooth vehicle MAC, never counts. Otherwise, once it lasted longer than
     * recentGpsWindowMs minus 30 seconds, it counts if it saw at most one GPS fix while staying on
     * its starting Wi-Fi, moved less than phantomMinDistance, or had fewer than one GPS fix per
     * ten seconds.
     */
    private boolean isPhantomTrip(PhoneOnlyTrip trip) {
        if(trip.stopReason == PhoneOnlyStopReason.LOW_BATTERY) {
            // low battery is always the cutoff, not specifically a phantom
            return false;
        }

        int dur = (int)((trip.endTime - trip.startTime)/1000);
        // Example: a recentGpsWindowMs of 120000 gives a 90 s minimum, so a 100 s trip with 5
        // fixes, no Bluetooth vehicle and enough distance has coverage 0.05 and is phantom.
        int minDurationSec = (int)(mConfig.recentGpsWindowMs/1000) - 30;
        // Both BSSIDs must be present and equal.
        boolean isSameWifi = trip.startWifiBssid != null && trip.startWifiBssid.equals(trip.wifiBssid);
        float gpsCoverage = ((float)trip.gpsCount)/dur;

        CLog.i("PhoneOnlyStartDetector",
                new StringBuilder("phantomCheck distance=").append(trip.maxDistance).append(" gpsCoverage=").append(gpsCoverage).append(" isSameWifi=").append(isSameWifi).append(" duration=").append(dur).append(" btAuto=").append(trip.btAutoMac).toString());

        if (trip.btAutoMac!=null) {
            return false;
        }
        else if(trip.gpsCount <= 1 && isSameWifi && dur > minDurationSec) {
            CLog.i("PhoneOnlyStartDetector", new StringBuilder("phantom: isSameWifi gpsCount=").append(trip.gpsCount).toString());
            return true;
        }
        else if(dur > minDurationSec && mConfig.phantomMinDistance > 0 && trip.maxDistance < mConfig.phantomMinDistance) { // no movement between start and stop
            CLog.i("PhoneOnlyStartDetector", new StringBuilder("phantom: maxDistance=").append(trip.maxDistance).toString());
            return true;
        }
        else if(dur > minDurationSec && gpsCoverage < 0.1f) { // few (or no) updates
            CLog.i("PhoneOnlyStartDetector", "phantom: gpsCoverage " + gpsCoverage + "<" + 0.1f);
            return true;
        }
        return false;
    }
}
