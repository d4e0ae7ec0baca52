/*
 * Holds the state of a drive being recorded: its id, start method, latest location and distance,
 * and the tag identity it started with. One constructor creates a fresh drive stamped with the
 * current time; the other rebuilds one from saved values, using the load time as the last update.
 * isRestartable then checks that last update against an age limit read from preferences.
 */
package com.talvario.sdk;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.util.Sp;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordingDrive {

    public final String driveId;
    public long lastUpdateTs;
    public DriveStartStopMethod startMethod;
    public boolean hasStartLocation;
    public Location currentLocation;
    public float tripDistance;
    public final String tagMacAddress;
    public final int tagTripNumber;
    public long lastStopTs = 0;

    public RecordingDrive(StartStopTuple startTuple, String tagMacAddress, int tagTripNumber, int numberOfSamples) {
        // A supplied driveId is reused only if it is letters, digits and hyphens; otherwise a
        // random UUID is uppercased with Locale.US so the result does not depend on the device
        // locale.
        if (startTuple.driveId != null && isValidDriveId(startTuple.driveId)) {
            CLog.i("RecordingDrive", "Using inputted driveId " + startTuple.driveId);
            driveId = startTuple.driveId;
        }
        else {
            driveId = UUID.randomUUID().toString().toUpperCase(Locale.US);
        }
        lastUpdateTs = Clock.now();
        startMethod = startTuple.method;
        hasStartLocation = false;
        currentLocation = null;
        tripDistance = 0;
        this.tagMacAddress = tagMacAddress;
        this.tagTripNumber = tagTripNumber;
    }

    public RecordingDrive(String driveId, long loadTimeMs, DriveStartStopMethod startMethod,
                   boolean hasStartLocation, Location currentLocation, float distanceTraveled,
                  String tagMacAddress, int tagTripNumber, int numberOfSamples) {
        // Saved values are taken as given; this driveId is not run through isValidDriveId.
        this.driveId = driveId;
        lastUpdateTs = loadTimeMs;
        this.startMethod = startMethod;
        this.hasStartLocation = hasStartLocation;
        this.currentLocation = currentLocation;
        tripDistance = distanceTraveled;
        this.tagMacAddress = tagMacAddress;
        this.tagTripNumber = tagTripNumber;
    }

    public boolean isRestartable() {
        try {
            // Drive is restartable if it was saved within the maximum number of minutes.
            long isRestartableMaxMinutes = Sp.getPreferenceAsLong(Sp.get(), 10L,
                    "is_restartable_max_minutes",
                    "10");

            // Need to take current time and subtract the last update time
            // If the difference is greater than what the preferences value is for the maximum - Return false
            long currentTime = Clock.now();

            long millis = currentTime - lastUpdateTs;
            // Integer division rounds toward zero: 10 min 59 s gives 10, which passes a limit of
            // 10, while 11 min gives 11 and fails.
            long isRestartableCurrentMinutes = millis / 60000;
            boolean retVal = true;

            // Negative minutes occur only when lastUpdateTs is at least a full minute ahead of
            // now; a gap under a minute either way rounds to 0 and counts as restartable.
            if (isRestartableCurrentMinutes < 0 || isRestartableMaxMinutes < isRestartableCurrentMinutes) {
                CLog.i("RecordingDrive", "drive is not restartable driveId=" + driveId);
                retVal = false;
            } else {
                CLog.i("RecordingDrive", "drive is restartable driveId=" + driveId);
            }
            return retVal;
        } catch (Exception e) {
            CLog.e("RecordingDrive", "isRestartable", e);
            return false;
        }
    }

    @Override
    public String toString() {
        return
                "RecordingDrive [driveId=" + driveId +
                ", lastUpdateTS=" + lastUpdateTs  +
                ", startMethod=" + startMethod +
                ", hasStartLocation=" + hasStartLocation +
                ", currentLocation=" + currentLocation +
                ", tripDistance=" + tripDistance +
                ", tagMacAddress=" + tagMacAddress +
                ", tagTripNumber=" + tagTripNumber +
                ']';
    }

    public static boolean isValidDriveId(String driveId) {
        // The pattern needs at least one character, so an empty id fails; the constructor checks
        // for null before calling this.
        Pattern p= Pattern.compile("^[a-zA-Z0-9-]+$");
        Matcher m=p.matcher(driveId);
        return m.matches();
    }

}
