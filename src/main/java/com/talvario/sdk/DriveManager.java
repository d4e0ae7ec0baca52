/*
 * Keeps the drive being recorded in currentDrive and mirrors it into a pending_drives row.
 * setRecordingLevel opens a drive on a HIGH event, resuming a matching interrupted drive from
 * DriveDb or closing it with an interrupted stop tuple and inserting a new row, and closes the
 * drive on LOW by writing its end time and hidden flag. Between those calls,
 * updateCurrentDriveLocation throttles GPS fixes into start and end coordinates, trip distance and
 * update time, and queues locations on the CurrentTripRecorder. buildRawModeTuple decides from the
 * drive id and a percentage whether a drive is recorded in raw mode.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.util.Sp;

import java.util.TimeZone;

/**
 * Tracks the drive currently being recorded and keeps its row in the pending drives table up to date.
 */
public class DriveManager {

    private static final String TAG = "DriveManager";

    /**
     * Null when no drive is open; set by a HIGH event and cleared by a LOW event.
     */
    public RecordingDrive currentDrive;

    public final CoreEnv env;
    public final CurrentTripRecorder writer;
    public final DriveDb driveDb;

    public InterruptedTripManager interruptedTripManager;

    public DriveManager(CoreEnv env,
                 CurrentTripRecorder writer,
                 DriveDb driveDb,
                 InterruptedTripManager interruptedTripManager) {
        this.env = env;
        this.writer = writer;
        this.driveDb = driveDb;
        this.interruptedTripManager = interruptedTripManager;
    }

    /**
     * Start new Drive or complete current Drive in response to RecordingLevelManager
     * high/low recording level events
     */
    public String setRecordingLevel(StartStopTuple tripStopEvent, TagStatus tagConnection) {
        String driveId;

        // Without a tag connection, the address stays null and both counts stay -1, and these
        // values are stored in the row as is.
        String tagAddr = null;
        int tripCount = -1;
        int totalConnections = -1;
        if (tagConnection != null) {
            tagAddr = tagConnection.tagMacAddress;
            tripCount = tagConnection.getTripCount();
            totalConnections = tagConnection.getCountConnections();
        }

        if (tripStopEvent.level == RecordingLevel.HIGH) {
            // A drive still open on HIGH is logged and dropped without writing an end to its row.
            if (currentDrive != null) {
                CLog.e(TAG, "setRecordingLevel currentDrive=" + currentDrive, null);
            }
            currentDrive = null;

            RecordingDrive interrupted = driveDb.getInterruptedDrive();
            if (interrupted != null) {
                if (interrupted.isRestartable()) {
                    // Resumes only when the start method matches and, for TAG starts, both tag
                    // address and trip count match; for TAG starts tagConnection must be non-null
                    // because tagAddr is dereferenced. Example: same tag but tagTripNumber 4
                    // against tripCount 5 closes the old drive and starts a new one.
                    if (tripStopEvent.method == interrupted.startMethod
                            && (tripStopEvent.method != DriveStartStopMethod.TAG
                            || (tagAddr.equals(interrupted.tagMacAddress))
                            && tripCount == interrupted.tagTripNumber)) {
                        currentDrive = interrupted;
                        CLog.i(TAG, "restarting " + currentDrive);
                    } else {
                        // A restartable drive that does not match is closed the same way as a
                        // non-restartable one.
                        StartStopTuple stopMove =
                                StartStopTuple.getInterruptedStop(interrupted.driveId);
                        TupleWriter.pushStartStop(env.getContext(), stopMove);
                    }
                } else {
                    StartStopTuple stopMove = StartStopTuple.getInterruptedStop(interrupted.driveId);
                    TupleWriter.pushStartStop(env.getContext(), stopMove);
                }
            }

            if (currentDrive == null) {
                ContentValues values = new ContentValues();

                // start_ts and last_update_ts below both take the new drive's lastUpdateTs.
                currentDrive = new RecordingDrive(tripStopEvent, tagAddr, tripCount, totalConnections);
                CLog.i(TAG, "starting " + currentDrive);
                values.put("drive_id", currentDrive.driveId);
                values.put("start_ts", currentDrive.lastUpdateTs);
                values.put("last_update_ts", currentDrive.lastUpdateTs);
                values.put("tz", TimeZone.getDefault().getID());

                values.put("is_manual_start", DriveStartStopMethod
                        .getDriveStartStopMethodCode(tripStopEvent.method));
                values.put("tag_mac_address", tagAddr);
                values.put("tag_trip_number", tripCount);

                values.put("tag_connection_count", totalConnections);

                // New drives start visible; only a phantom stop hides them.
                values.put("is_hidden", 0);
                getDb().insert("pending_drives", null, values);
            }
            driveId = currentDrive.driveId;
        } else { // LOW level
            // A LOW event expects currentDrive to be set; the event is queued while the drive id
            // is still available.
            writer.enqueue(new TripLocationEvent(currentDrive.driveId, null));

            ContentValues values = new ContentValues();
            // A lastStopTs of 0 means no stop time is set yet, so the current clock is used as the
            // end.
            if (currentDrive.lastStopTs == 0) {
                // no stop time recorded yet
                currentDrive.lastStopTs = Clock.now();
            }
            values.put("end_ts", currentDrive.lastStopTs);
            if (tripStopEvent.phantom) {
                values.put("is_hidden", 1);
            }

            getDb().update("pending_drives", values, "drive_id = ?",
                    new String[]{currentDrive.driveId});

            driveId = currentDrive.driveId;
            currentDrive = null;
        }

        // Runs for both levels with the drive just opened or closed.
        interruptedTripManager.cancelEndTrip(env.getContext(), driveId);

        return driveId;
    }

    /**
     * Checks whether the given drive should be recorded in raw mode and builds an instance of the RawModeTuple class for the given drive
     *
     * @param driveId id of the given drive
     * @return instance of the RawModeTuple class for the given drive
     */
    public RawModeTuple getRawModeTuple(String driveId) {
        // Reads the raw-trip percentage preference and derives the decision for this drive id.
        RawModeTuple rawModeTuple;
        //read raw trip percentage value from app info
        float percentage = Sp.getPreferenceAsFloat(env.getSp(), 0f, "filterengine_raw_mode_trip_percentage", "0");
        //build the RawModeTuple instance
        rawModeTuple = buildRawModeTuple(percentage, driveId);

        CLog.i(TAG, "filterEngineRawMode:" + rawModeTuple.rawMode + ", filterengineRawModeTripPercentage:" + percentage + ", driveId:" + driveId);
        return rawModeTuple;
    }

    /**
     * Same id and percentage always give the same decision, because the decision depends only on
     * the id's first four hex bytes and the percentage.
     */
    public RawModeTuple buildRawModeTuple(float percentage, String driveId) {
        RawModeTuple rawModeTuple;

        //check that the percentage number between 0 and 100
        float safePercentage = Math.min(Math.max(percentage, 0), 100);

        // Clamping turns -5 into 0 and 150 into 100; a NaN percentage stays NaN, fails both
        // equality tests and yields a threshold of 0, so raw mode is false.
        if (0 == safePercentage) {
            //no drive should be recorded in raw mode
            rawModeTuple = new RawModeTuple(false, safePercentage, driveId, null, null);
            return rawModeTuple;
        }

        if (100 == safePercentage) {
            //all drives should be recorded in raw mode
            rawModeTuple = new RawModeTuple(true, safePercentage, driveId, null, null);
            return rawModeTuple;
        }

        // With no id to derive a value from, raw mode is off.
        if (null == driveId) {
            rawModeTuple = new RawModeTuple(false, safePercentage, driveId, null, null);
            return rawModeTuple;
        } else {
            try {
                //build an unsigned 32-bit value from the first 4 bytes of the driveId, lowest byte first
                String hexId = driveId.replace("-", "");
                // Threshold scales the percentage onto 2^32: 25 percent gives 1,073,741,824.
                long rawModeTreshold = (long) (safePercentage / 100.0 * 4294967296d);
                // For an id beginning "0a1b2c3d" the bytes 0a, 1b, 2c, 3d give 0x3d2c1b0a =
                // 1,026,300,682, which is below the 25 percent threshold, so raw mode is on.
                long rawModePseudoRandom = Long.parseLong(hexId.substring(0, 2), 16);
                rawModePseudoRandom += Long.parseLong(hexId.substring(2, 4), 16) << 8;
                rawModePseudoRandom += Long.parseLong(hexId.substring(4, 6), 16) << 16;
                rawModePseudoRandom += Long.parseLong(hexId.substring(6, 8), 16) << 24;

                //set the raw mode flag and generate a RawModeTuple instance
                boolean rawMode = (rawModePseudoRandom < rawModeTreshold);
                rawModeTuple = new RawModeTuple(rawMode, safePercentage, driveId, new Long(rawModePseudoRandom), new Long(rawModeTreshold));
                return rawModeTuple;
            } catch (Exception e) {
                rawModeTuple = new RawModeTuple(false, safePercentage, driveId, null, null);
                return rawModeTuple;
            }
        }
    }

    /**
     * Ignored with no open drive or a non-GPS fix.
     */
    public void updateCurrentDriveLocation(Location location) {
        if (currentDrive == null) {
            return;
        }

        // only GPS locations are recorded
        if (location.source != LocationSource.GPS) {
            return;
        }

        long now = Clock.now();
        // Throttles to one update per 10 s once a location is held: after an update at 100,000 ms,
        // a fix at 105,000 is skipped and one at 112,000 is accepted; the first fix always passes.
        if (now - currentDrive.lastUpdateTs < 10000 && currentDrive.currentLocation != null) {
            // don't update more often than every 10 s
            return;
        }
        // Set before the try, so a failed write still counts toward the throttle.
        currentDrive.lastUpdateTs = now;

        try {
            SimpleLocation slocation = Location.getSimpleLocation(location);
            ContentValues values = new ContentValues();
            // The storing setting gates both the queued location and the coordinates; distance and
            // last_update_ts are written either way.
            if (env.getInternalConfiguration().isStoringLocationLocallyEnabled()) {
                writer.enqueue(new TripLocationEvent(currentDrive.driveId, slocation));

                // The first stored fix becomes the start point and each later fix overwrites the
                // end point.
                if (!currentDrive.hasStartLocation) {
                    values.put("start_lat", slocation.getLatitude());
                    values.put("start_lon", slocation.getLongitude());
                    currentDrive.hasStartLocation = true;
                } else {
                    values.put("end_lat", slocation.getLatitude());
                    values.put("end_lon", slocation.getLongitude());
                }
            }

            if (currentDrive.currentLocation != null) {
                // The distanceTo result is divided by 1000, and only positive values are added to
                // the running total.
                float dist = currentDrive.currentLocation.distanceTo(location) / 1000.f;
                if (dist > 0) {
                    currentDrive.tripDistance += dist;
                    values.put("trip_distance", currentDrive.tripDistance);
                }
            }

            // Updated even when local storing is off, so distance keeps accumulating.
            currentDrive.currentLocation = location;
            values.put("last_update_ts", now);
            getDb().update("pending_drives", values, "drive_id = ?",
                    new String[]{currentDrive.driveId});
        } catch (Exception e) {
            CLog.e(TAG, "updateCurrentDriveLocation", e);
        }
    }

    private SQLiteDatabase getDb() {
        return driveDb.getDb();
    }
}
