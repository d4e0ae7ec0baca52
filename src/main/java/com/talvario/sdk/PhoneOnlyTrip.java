/*
 * Tracks one trip detected on the phone alone, from creation until a stop reason is set, and
 * judges whether the phone has stopped moving. Callers feed GPS fixes through addLocation and
 * activity samples through addUserActivity, and both drop input once stopReason is non-null, which
 * is also what isRunning tests. addLocation keeps running totals (fix count, first and last fix,
 * top speed, farthest distance from the first fix) and a five-minute deque of fixes that
 * isStationary scans backwards. Wi-Fi identifiers are kept as shortened hashes, so setWiFiBssid
 * and isSameWiFiBssid compare values produced the same way.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.util.StringUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PhoneOnlyTrip {
    public final PhoneOnlyStartReason startReason;
    public final long startTime;
    public final String startWifiBssid;

    public long endTime;
    public long lastDrivingTs;
    public int gpsCount;
    public transient Location gpsStartLocation;
    public transient Location gpsEndLocation;

    /**
     * stopReason is the only run flag: while it is null, isRunning is true and both add methods
     * accept input.
     */
    public PhoneOnlyStopReason stopReason;
    public final transient Deque<Location> gpsLocations = new ArrayDeque<>(); // wide time-buffer for stationary detection
    public final transient Deque<UserActivity> userActivities = new ArrayDeque<>(); // helps to smooth out erratic UA
    public float maxSpeed = 0;
    public float maxDistance = 0; // from GPS

    public boolean phantom;

    /**
     * Unlike startWifiBssid, this starts null and is filled by setWiFiBssid, which stores it
     * hashed and shortened.
     */
    public String wifiBssid = null;
    public String btAutoMac = null;

    public int stationaryLogCount = 0;

    public PhoneOnlyTrip(PhoneOnlyStartReason startReason, String wifiBssid, String btAutoMac) {
        this.startTime = Clock.now();
        this.startReason = startReason;
        // hashed bssid of the network at trip start
        this.startWifiBssid = (wifiBssid != null) ? StringUtils.getShortenedString(StringUtils.hash(wifiBssid)) : null;
        this.btAutoMac = btAutoMac;
    }

    private long getElapsedMillis() {
        return Clock.now() - startTime;
    }

    public void addLocation(Location gps) {
        if (!isRunning()) return;
        if (gps == null) return;
        // Fixes with acc above 100 are dropped before any counter or buffer sees them, so gpsCount
        // counts only accepted fixes.
        if (gps.acc > 100) return;

        gpsCount++;

        if (gpsStartLocation == null) {
            gpsStartLocation = gps;
        } else {
            // Calculate max distance from the very first location
            float dist = gpsStartLocation.distanceTo(gps);
            // maxDistance is the largest straight-line gap from the first accepted fix, not the
            // path length: fixes 40 and then 30 away from it leave it at 40.
            if (dist > maxDistance) maxDistance = dist;
        }
        gpsEndLocation = gps;
        if (gps.sp > maxSpeed) maxSpeed = gps.sp;

        gpsLocations.add(gps);
        // trim off old ones
        long cutoffTs = gps.ts - TimeUnit.MINUTES.toMillis(5); // 5 minute buffer
        // The window is anchored on the newest fix's ts, so the deque spans about five minutes of
        // fix time; trimming stops at the first entry inside the window.
        while (!gpsLocations.isEmpty() && gpsLocations.getFirst().ts < cutoffTs) {
            gpsLocations.removeFirst();
        }
    }

    public boolean hasWifiBssid() {
        return wifiBssid != null;
    }

    public void setBtAutoMac(String mac) {
        if (mac == null) return;
        // Only the first non-null MAC is kept and later calls with a different MAC are ignored, so
        // matchesBtAutoMac keeps comparing against the first one.
        if (btAutoMac == null) {
            CLog.i("PhoneOnlyTrip", "Setting btVehicle " + mac);
            btAutoMac = mac;
        }
    }

    public void setWiFiBssid(String bssid) {
        if (bssid != null) {
            wifiBssid = StringUtils.getShortenedString(StringUtils.hash(bssid));
            CLog.i("PhoneOnlyTrip", "setWiFiBssid: connected " + wifiBssid);
        } else {
            wifiBssid = null;
            CLog.i("PhoneOnlyTrip", "setWiFiBssid: not connected");
        }
    }

    @Override
    public String toString() {
        return "PhoneOnlyTrip{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", lastUserActivityDetectedDrivingAtTs=" + lastDrivingTs +
                ", gpsCount=" + gpsCount +
                ", gpsStartPosition=" + gpsStartLocation +
                ", gpsEndPosition=" + gpsEndLocation +
                ", startReason=" + startReason +
                ", stopReason=" + stopReason +
                ", maxSpeed=" + maxSpeed +
                ", phantom=" + phantom +
                ", bssid=" + wifiBssid +
                ", gps=" + (gpsLocations == null ? "null" : gpsLocations.size()) +
                ", btAutoMac=" + btAutoMac +
                '}';
    }

    /** Return true if the hashed bssid matches the stored one.
     */
    public boolean isSameWiFiBssid(String bssid) {
        if (wifiBssid == null) {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "no prior info");
            return false;
        } else {
            // The incoming bssid goes through the same hash and shortening as in setWiFiBssid, so
            // the same network gives the same string here.
            if (wifiBssid.equals(StringUtils.getShortenedString(StringUtils.hash(bssid)))) {
                CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "still connected to " + wifiBssid);
                return true;
            } else {
                CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "not connected to " + wifiBssid);
                return false;
            }
        }
    }

    public boolean isRunning() {
        return stopReason == null;
    }

    public void addUserActivity(UserActivity ua) {
        if (!isRunning()) return;

        // trim off old ones
        long cutoffTs = ua.ts - TimeUnit.MINUTES.toMillis(2); // 2 minute buffer
        // The cutoff follows the incoming sample's ts: with samples 30 s apart, one at 150 s
        // removes only the one at 0 s and leaves five.
        while (!userActivities.isEmpty() && userActivities.getFirst().ts < cutoffTs) {
            userActivities.removeFirst();
        }

        // a sample closer than this to the previous one replaces it
        final long uaDuplicateWindowMs = 10000 - 500;

        UserActivity tail = userActivities.peekLast();
        if (tail != null) {
            // Example: a tail at 1000 ms and a new sample at 9000 ms differ by 8000, below 9500,
            // so the tail is replaced; a sample at 11000 ms would be appended instead.
            if (ua.ts - tail.ts < uaDuplicateWindowMs) {
                userActivities.removeLast();
            }
        }
        userActivities.addLast(ua);
    }

    /** Returns true if the recent GPS fixes all stay within the configured distance of the latest
     * fix and none of them reports a driving speed.
     * @return true if stationary (or no longer running), false if moving or unsure.
     */
    public boolean isStationary(DriveDetectorConfig cfg) {
        if (!isRunning()) return true;

        // At least two fixes and a trip at least recentGpsWindowMs old are required, so early in a
        // trip the answer is moving-or-unsure.
        if (gpsLocations.size()<=1) return false;
        if (getElapsedMillis() < cfg.recentGpsWindowMs) return false;

        double maxD = 0;
        // Distances are measured from the newest fix rather than the trip start, so a car that
        // parks after driving can be judged stationary once its recent fixes cluster.
        Location root = gpsLocations.getLast();
        Iterator<Location> descendingIterator = gpsLocations.descendingIterator();
        while (descendingIterator.hasNext()) {
            Location location = descendingIterator.next();
            double dist = location.distanceTo(root);

            // One fix farther than gpsNonzeroThreshold from the newest fix is enough to report
            // movement.
            if (dist > cfg.gpsNonzeroThreshold) {
                return false;
            }
            if (dist > maxD) maxD = dist;
            final float speedDrivingThreshold = 5.36f; // m/s, about 12 mph
            if (location.sp > speedDrivingThreshold) {
                String msg = "isStationary: SP " + location.sp + " > " + speedDrivingThreshold;
                // The speed message is logged only on every fifth hit, and the counter persists
                // across calls, so repeated checks while driving log sparsely.
                stationaryLogCount++;
                if (stationaryLogCount==5) {
                    CLog.i("PhoneOnlyTrip", msg);
                    stationaryLogCount = 0;
                }

                // big speed, we must be driving
                return false;
            }
            // The first fix older than the window has already passed the distance and speed checks
            // above, so the scan covers the window plus that one fix.
            if (root.ts - location.ts > cfg.recentGpsWindowMs) break;
        }
        CLog.i("PhoneOnlyTrip", "isStationary: maxD=" + maxD);
        return true;
    }

    /**
     * False whenever either MAC is missing, so a trip with no stored vehicle MAC never matches.
     */
    public boolean matchesBtAutoMac(String currentMac) {
        return currentMac != null && btAutoMac != null && btAutoMac.equals(currentMac);
    }

}
