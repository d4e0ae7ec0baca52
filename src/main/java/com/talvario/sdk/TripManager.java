/*
 * Keeps a local SQLite store of drives ("trips") and per-drive user labels ("drive_labels") in
 * step with the server and serves them to the app. Server pulls feed recordDriveList, which
 * upserts trip rows. Background load tasks read those rows back and post TripList or
 * ProcessedTripSummary objects both to the event bus and to an optional callback. Labels set by
 * the user are saved with is_dirty=1 and then pushed; labels pulled from the server arrive through
 * applyDriveLabels without that flag. The single `lock` object guards all database access and is
 * also handed to the geocode and map managers. `started` and `awaitingResults` drive the
 * start/stop lifecycle and the heartbeat polling.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppEvent;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.MyStreaks;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.PolylineEncoding;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TimeZoneUtils;

import com.squareup.otto.Subscribe;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Manages app's drive activity, including the drive list and labels. */
public class TripManager extends AbstractManager {

    /**
     * The `lock` passed to the geocode and map managers is already set here, because field
     * initializers run before the constructor body even though the field is declared further down.
     */
    public TripManager(Model model) {
        super(model);
        tagsManager = new VehicleTagsManager(model);
        // The geocoder shares this manager's lock, so its work and the trip table access here are
        // serialized against each other.
        geocodeManager = new GeocodeManager(model, lock);
        driveMapManager = new S3Downloader(model, lock);
        vehicleDb = VehicleDb.get(model.getContext());
    }

    private static final String TAG = "TripManager";

    /**
     * Set by startDriveListSync and cleared by onStop, so the map manager's onStart and onStop are
     * each called once per cycle and not repeated on every resume.
     */
    public boolean started = false;
    /**
     * Written under `lock` at the end of recordDriveList. It is true when the last list received
     * held at least one drive in WAITING_FOR_RESULTS. onHeartbeat polls the server only while it
     * is true.
     */
    public boolean awaitingResults = false;
    // 90 days
    public long retentionMs = 7776000000L;

    /**
     * Runs on the StopTask thread. It drops every trip that started before the expiration cutoff,
     * together with its cached polyline in the "poly_encodings" preferences.
     */
    private void deleteExpiredTrips() {
        if (getExpirationTime() <= 0) {
            return;
        }
        // The cutoff is bound as a string argument to "start_ts < ?". For example, with 30 days
        // kept and a service time of 5,000,000,000 ms, the argument is "2408000000".
        String whereArgs[] = { "" + getExpirationTime() };
        synchronized (lock) {
            Cursor cursor = null;
            try {
                String[] columns = { "drive_id" };
                // Drive ids are read before the delete, because the polyline cache is keyed by
                // drive id and the rows are gone afterwards.
                cursor = getDatabase().query("trips", columns, "start_ts < ?", whereArgs, null, null, null);
                SharedPreferences.Editor editor = getPrefs().edit();
                if (cursor.moveToFirst()) {
                    do {
                        if (getPrefs().contains(cursor.getString(0))) {
                            editor.remove(cursor.getString(0));
                        }
                    } while (cursor.moveToNext());
                }
                // apply() writes the removals in the background. The cursor loop above stays
                // inside the try so the cursor is closed even if a read throws.
                editor.apply();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Uses the same selection and arguments as the query, so it deletes exactly the rows
            // whose polylines were just removed.
            int rows = getDatabase().delete("trips", "start_ts < ?", whereArgs);
            if (rows > 0) {
                CLog.i(TAG, "cleaning " + rows + " trips from db");
            }
        }
    }

    /** Mark as "hidden" anything still pending that started more than one day before the latest processed drive ended. */
    private void clearMissedPendingDrives() {
        TripSummary lastDrive = getLastProcessedTrip();
        if (lastDrive == null || lastDrive.end == null || lastDrive.end.ts == null) {
            CLog.d(TAG, "clearMissedPendingDrives no drive found");
            return;
        }
        // One day before the latest driver drive ended. For example, if that drive ended at
        // 1,000,000,000 ms, the cutoff is 913,600,000 ms, and older non-completed rows get hidden.
        long eclipse = lastDrive.end.ts.getTime() - 86400000L;
        CLog.d(TAG, "eclipse=" + eclipse + " latest=" + lastDrive.end.ts.getTime());
        ContentValues hideUpdate = new ContentValues();
        hideUpdate.put("hide", 1);
        int rows;
        synchronized (lock) {
            // "state!=0" picks rows that are not in state 0, the state the completed-only queries
            // select. "hide != 1" skips rows already hidden, so the logged count covers only newly
            // hidden drives.
            rows = getDatabase().update(
                    "trips",
                    hideUpdate,
                    "state!=0 and start_ts < ? and hide != 1",
                    new String[] { "" + eclipse });
        }
        CLog.d(TAG, "clearMissedPendingDrives hid=" + rows);
    }

    /**
     * Returns the end time of the newest completed drive inside the visible window, or -1 when
     * there is none. The -1 lets recordDriveList skip saving it.
     */
    private long queryLatestMMEndTime() {
        long endTS = -1;
        synchronized (lock) {
            Cursor cursor = null;
            try {
                String[] columns = { "drive_id", "end_ts" };
                String orderBy = "end_ts desc";
                // The limit of "1" with "end_ts desc" makes the single row returned the one with
                // the latest end time. The window comes from getMinStartTime, so drives older than
                // the retention or policy cutoff are never considered.
                cursor = getDatabase().query(
                        "trips",
                        columns,
                        "start_ts>? and state=0",
                        getMinStartTimeArgs(),
                        null,
                        null,
                        orderBy,
                        "1");
                // getCount is checked before moving, so an empty table logs a warning and leaves
                // endTS at -1 instead of reading from an invalid position.
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    String driveID = cursor.getString(0);
                    endTS = cursor.getLong(1);
                    CLog.d(TAG, "latest driveID=" + driveID + " endTS=" + endTS);
                } else {
                    CLog.w(TAG, "getLatestMMEndTime no trips in MM table");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return endTS;
    }

    /**
     * Called on DEREGISTERED. It wipes both tables and every cached polyline, and clears
     * `awaitingResults` so the heartbeat stops polling.
     */
    private void clearAllData() {
        awaitingResults = false;
        // Each table is deleted in its own try block, so a failure on one still lets the other be
        // cleared.
        String[] tables = { "trips", "drive_labels" };
        for (String table : tables) {
            try {
                synchronized (lock) {
                    getDatabase().delete(table, null, null);
                }
            } catch (Exception e) {
                CLog.w(TAG, e.getMessage());
            }
        }

        // getPrefs is the "poly_encodings" file, so clear() drops only cached polylines and not
        // the shared settings held in Sp.
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.clear();
        editor.apply();
    }

    // may be 0 to indicate none
    private long getExpirationTime() {
        // in days
        int numberDaysToKeepTrips = Sp.getPreferenceAsPositiveInteger(Sp.get(), 30,
                "number_days_to_keep_trip", "30");

        // With no service manager this returns 0, which deleteExpiredTrips and recordDriveList
        // treat as "no expiration".
        if (model.getServiceManager() == null)
            return 0;
        long currentTs = model.getServiceManager().getTime();
        CLog.v(TAG, "expiration currentTs=" + currentTs + " system=" + System.currentTimeMillis());

        // The 1000L literal makes the product long, so a large day count cannot overflow int. For
        // example, 30 days gives 30 × 86,400,000 = 2,592,000,000 ms subtracted from the service
        // time.
        return currentTs - numberDaysToKeepTrips * 1000L * 60 * 60 * 24;
    }

    @Override
    public void onStop() {
        super.onStop();
        CLog.d(TAG, "onStop");
        if (started) {
            // Expired-trip deletion runs on its own thread so the caller is not blocked. The label
            // push is queued through the task scheduler.
            new Thread(new StopTask()).start();
            pushDriveLabels(null);
            driveMapManager.onStop();
            started = false;
        }
    }

    /** Get label for a specific drive.
     *
     * @param driveId
     * @return user label or null
     *
     */
    public TripLabel getDriveLabel(String driveId) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                String selection = "drive_id=?";
                String[] selectionArgs = { driveId };
                cursor = getDatabase().query("drive_labels",
                        driveLabelColumns, selection, selectionArgs, null, null, null, null);
                // Only the first matching row is read. When nothing matches, the method falls
                // through to return null.
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    TripLabel label = cursorToTripLabel(cursor);
                    return label;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Column positions are fixed. cursorToSummary and dumpDrivesTable read by index, for example 2
     * = start_ts, 18 = tag_mac_address, 26 = drive_score and 30–35 = geo fields, so inserting or
     * reordering entries shifts every later read. drive_id is aliased to _id.
     */
    public static final String[] tripColumns = { "drive_id as _id", "state",
            "start_ts", "start_lat", "start_lon", "end_ts",
            "end_lat", "end_lon", "star_rating",
            "trip_distance", "tz", "processing_sequence",
            "star_rating_accel", "star_rating_brake", "star_rating_turn",
            "star_rating_speeding", "star_rating_motion", "night",
            "tag_mac_address", "primary_driver", "passenger_star_rating",
            "tag_only", "classification_label", "star_rating_night",
            "star_rating_smoothness", "star_rating_awareness",
            "drive_score", "passenger_score", "stop_reason",
            "star_rating_roads",
            "start_geo_locality",
            "start_geo_admin_area",
            "start_geo_country_code",
            "end_geo_locality",
            "end_geo_admin_area",
            "end_geo_country_code"
            };

    /**
     * updateFactoid reads index 6 of this list, star_rating_motion, as the phone-motion score, so
     * the order here is part of that method's contract.
     */
    public static final String[] driveScoreColumns = {
        "drive_id as _id",
        "star_rating",
        "star_rating_accel",
        "star_rating_brake",
        "star_rating_turn",
        "star_rating_speeding",
        "star_rating_motion",
        "star_rating_night",
        "star_rating_smoothness",
        "star_rating_awareness",
        "drive_score"
    };

    /**
     * cursorToTripLabel reads by position: 1 drive_id, 2 mode, 3 is_dirty, 4 business_mode, 5
     * business_note.
     */
    public static final String[] driveLabelColumns = { "_id",
                                                       "drive_id",
                                                       "mode",
                                                       "is_dirty",
                                                       "business_mode",
                                                       "business_note" };

    /** Get the most recent completed drive where the user was the driver and which is not tag only.
     *
     * @return the last trip, or null if no trips are available
     */
    private ProcessedTripSummary getLastProcessedTrip() {
        // A null result means either no qualifying drive or that an exception was logged and
        // swallowed.
        ProcessedTripSummary trip = null;
        synchronized (lock) {
            Cursor cursor = null;
            try {
                // A null tag with limit 0 and completedDrivesOnly set gives every visible
                // completed drive, newest start first, with no row limit.
                cursor = buildTripCursor(null, 0, true);
                if (cursor.getCount() > 0) {
                    ProcessedTripSummary candidate = null;
                    while (cursor.moveToNext()) {
                        candidate = cursorToSummary(cursor);
                        // The first newest-first row whose effective label is DRIVER and which is
                        // not tag-only wins. A drive the user relabelled as passenger is skipped
                        // in favour of an older one.
                        if (getEffectiveLabel(candidate) == UserTransportationMode.DRIVER && !candidate.tagOnly)
                            break; // done
                        candidate = null;
                    }
                    // candidate is reset to null after each miss, so if the loop runs out without
                    // a match, trip ends up null.
                    trip = candidate;
                    CLog.v(TAG, "getLastProcessedTrip: " + (trip != null ? getEffectiveLabel(trip) : "") + "  " + trip);
                }
            } catch (Exception e) {
                // Exceptions, including those from cursorToSummary or the label lookup, are logged
                // and the method returns null.
                CLog.e(TAG, "getLastProcessedTrip " + e.getMessage(), null);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return trip;
    }

    private long getMinStartTime() {
        // use the policy begin date if present.
        long policyBeginTs = Sp.get().getLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE", 0);
        long currentTS = System.currentTimeMillis();
        boolean hasPassed = currentTS > policyBeginTs;

        // log whenever the effective date switches between passed and not passed
        if (Sp.get().contains("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE")) {
            // The default is the opposite of hasPassed, so the first check after a date is stored
            // always logs. After that, it logs again only when the passed/not-passed state flips,
            // because the stored flag then matches until the date is crossed.
            if (Sp.get().getBoolean("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED", !hasPassed) != hasPassed) {
                StringBuilder sb = new StringBuilder("User effective_date has ");
                sb.append(hasPassed ? "passed" : "not passed");
                sb.append(". effective_date is set to ");
                sb.append(TimeZoneUtils.ISO_8610_DateFormat.format(new Date(policyBeginTs)));
                CLog.i(TAG, sb.toString());
                Sp.get().edit().putBoolean("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED", hasPassed).apply();
            }
        }

        // This is the rolling retention floor. With now = 100 days and retentionMs = 90 days,
        // relative = 10 days after the epoch.
        long relative = currentTS - retentionMs;

        // No stored policy date, or one not yet reached, falls back to the rolling window.
        if (policyBeginTs <= 0)
            return relative;

        if (currentTS < policyBeginTs)
            return relative;

        // The later of the two cutoffs wins. Continuing the example, a policy date of day 20 is
        // returned, while one of day 5 yields the day-10 relative floor.
        if (policyBeginTs < relative)
            return relative;

        return policyBeginTs;
    }

    private String[] getMinStartTimeArgs() {
        return new String[] { getMinStartTime() + "", };
    }

    public SharedPreferences prefs;

    /**
     * Lazily creates the polyline cache. It is synchronized on the manager instance, which is a
     * different monitor from `lock`.
     */
    private synchronized SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = getModel().getContext().getSharedPreferences("poly_encodings", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Computes the current and best streaks of perfect phone-motion scores over completed, visible
     * drives where the user was the driver. It saves both to shared preferences and posts a
     * MyStreaks event on the bus.
     */
    private void updateFactoid() {
        int current = -1, best = -1;
        synchronized (lock) {
            Cursor cursor = null;
            try {
                String orderBy = "start_ts desc";
                // Newest first, so the streak counted before the first break is the current
                // streak.
                cursor = getDatabase().query("trips", driveScoreColumns, "hide=0 and state=0", null, null, null, orderBy, null);
                int streak = 0;
                while (cursor.moveToNext()) {
                    // A drive with no stored user label counts as a driver drive. The
                    // classification label is not consulted here, unlike getEffectiveLabel.
                    UserTransportationMode label = getUserTransportationMode(cursor.getString(0));
                    if (label == null) {
                        label = UserTransportationMode.DRIVER;
                    }
                    if (label != UserTransportationMode.DRIVER) {
                        continue;
                    }
                    // Column 6 of driveScoreColumns is star_rating_motion.
                    float score = cursor.getFloat(6); // phone motion star rating
                    // Worked example for newest-to-oldest scores 5, 5, 4, 5, 5, 5. At the 4,
                    // current = 2 and best = 2, then the streak resets. The three 5s after it
                    // leave streak = 3, and the tail check makes best = 3.
                    if (score == 5.0F) {
                        streak++;
                    } else if (score >= 0) { // ignore negative ratings entirely
                        if (current == -1) {
                            current = streak;
                        }
                        if (best < streak) {
                            best = streak;
                        }
                        streak = 0;
                    }
                }
                // If no break was ever found, every counted drive was perfect, and the whole run
                // is the current streak. With no drives at all, both values end at 0.
                if (current == -1) {
                    current = streak;
                }
                if (best < streak) {
                    best = streak;
                }
                CLog.v(TAG, "updateFactoid current=" + current + " best=" + best);
            } catch (Exception e) {
                CLog.e(TAG, "updateFactoid " + e.getMessage(), null);
                return;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // The early return inside the catch means a failed query leaves the previously saved
        // streaks and sends no event.
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putInt("com.talvario.drivewell.FACTOID_CURRENT_STREAK", current);
        editor.putInt("com.talvario.drivewell.FACTOID_BEST_STREAK", best);
        editor.apply();
        MyStreaks streaks = new MyStreaks(current, best);
        // The event carries the same two values just saved to preferences.
        BusProvider.bus.post(streaks);
    }

    /** Loads local recorded trips, filtered.
     *
     * @param driveId filter for the trips
     */
    public void loadFilteredTripList(String driveId) {
        loadFilteredTripList(driveId, null);
    }

    /** Load last recorded trip */
    public void loadMostRecentTrip() {
        loadMostRecentTrip(null);
    }

    /** Loads local recorded trips */
    public void loadTripList() {
        loadTripList(null);
    }

    /** Loads local recorded trips, filtered.
     *
     * @param callback receives result posted to the bus.
     */
    private int taskCount = 0;

    /**
     * Numbers the loads and pulls this manager starts, so they can be told apart in the log.
     */
    private synchronized int allocateTaskId() {
        taskCount++;
        CLog.v(TAG, "task " + taskCount);
        return taskCount;
    }

    /**
     * Runs on a new thread. The TripList is posted to the bus and passed to the callback from that
     * thread.
     */
    public void loadFilteredTripList(String driveId, Callback<TripList> callback) {
        allocateTaskId();
        new Thread(new TripListTask(driveId, callback)).start();
    }

    /** Load last recorded trip
     *
     * @param callback receives result posted to the bus.
     */
    public void loadMostRecentTrip(Callback<ProcessedTripSummary> callback) {
        // Unlike the list loads, this one does not take a task id.
        new Thread(new LoadMostRecentTask(callback)).start();
    }

    /** Loads local recorded trips
     *
     * @param callback receives result posted to the bus.
     */
    public void loadTripList(Callback<TripList> callback) {
        allocateTaskId();
        new Thread(new TripListTask(null, callback)).start();
    }

    /**
     * Always delivers something: when no qualifying drive exists, it posts an empty
     * ProcessedTripSummary rather than null.
     */
    private class LoadMostRecentTask implements Runnable {

        public final Callback<ProcessedTripSummary> callback;

        public LoadMostRecentTask(Callback<ProcessedTripSummary> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // getLastProcessedTrip takes `lock` itself, so this task holds no lock while posting.
            ProcessedTripSummary trip = getLastProcessedTrip();
            if (trip == null) {
                trip = new ProcessedTripSummary();
            }
            BusProvider.bus.post(trip);
            postCallback(callback, trip);
        }

    }

    /**
     * Reads rows through queryTrips under `lock`, then builds the TripList and posts it after the
     * lock is released.
     */
    private class TripListTask implements Runnable {
        public final String driveId;
        public final Callback<TripList> callback;

        public TripListTask(String driveId, Callback<TripList> callback) {
            this.driveId = driveId;
            this.callback = callback;
        }

        @Override
        public void run() {
            List<ProcessedTripSummary> trips = new ArrayList<>();
            TripList tripList;
            // Rows are copied into summaries inside the lock and the cursor is closed before any
            // bus post, so subscribers never run while the database lock is held.
            synchronized (lock) {
                Cursor cursor = null;
                try {
                    cursor = queryTrips(driveId);
                    while (cursor.moveToNext()) {
                        trips.add(cursorToSummary(cursor));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // The same driveId that filtered the query is stored in the TripList, so receivers can
            // tell a filtered result from the full list, where it is null.
            tripList = new TripList(trips, driveId);
            BusProvider.bus.post(tripList);
            postCallback(callback, tripList);
        }

    }

    /**
     * Maps one row of tripColumns to a ProcessedTripSummary by position. The flag passed as false
     * is fixed for every row read here.
     */
    private ProcessedTripSummary cursorToSummary(Cursor cursor) {
        DateTimePosition start = new DateTimePosition(
                new Date(cursor.getLong(2)),
                (float) cursor.getDouble(3),
                (float) cursor.getDouble(4),
                cursor.getString(30), //Geo Locality
                cursor.getString(31), //Geo AdminArea
                cursor.getString(32));//Geo CountryCode

        DateTimePosition end = new DateTimePosition(
                new Date(cursor.getLong(5)),
                (float) cursor.getDouble(6),
                (float) cursor.getDouble(7),
                cursor.getString(33),//end Locality
                cursor.getString(34), //end AdminArea
                cursor.getString(35));//end CountryCode
        // The vehicle is looked up by the row's tag MAC address, so a drive without a tag gets
        // whatever VehicleDb returns for a null key.
        String macAddress = cursor.getString(18);
        Vehicle vehicle = vehicleDb.getVehicle(macAddress);
        ProcessedTripSummary trip = new ProcessedTripSummary(
                cursor.getString(0), // driveId
                cursor.getLong(11), // processing sequence
                false,
                TimeZone.getTimeZone(cursor.getString(10)),
                start,
                end,
                cursor.getFloat(9), // distance
                TripState.getDriveState(cursor.getInt(1)),
                cursor.getFloat(8), // star
                cursor.getFloat(12), // starRatingAccel
                cursor.getFloat(13), // starRatingBrake
                cursor.getFloat(14), // starRatingTurn
                cursor.getFloat(15), // starRatingSpeeding
                cursor.getFloat(16), // starRatingPhoneMotion
                cursor.getFloat(23), // starRatingNight
                cursor.getFloat(24), // starRatingSmoothness
                cursor.getFloat(25), // starRatingAwareness
                cursor.getFloat(29), // starRatingRoads
                cursor.getInt(17) == 1,// isNight
                cursor.getString(18),
                cursor.getInt(19) == 1, // primaryDriver
                cursor.getFloat(20), // passengerStarRating
                cursor.getInt(21) == 1,  // tagOnly
                UserTransportationMode.getUserTransportationMode(cursor.getInt(22)), // classification_label
                cursor.getFloat(26), // score
                cursor.getFloat(27), // passengerScore
                DriveStartStopMethod.getDriveStartStopMethod(cursor.getInt(28)),
                vehicle);

        return trip;
    }

    /**
     * The driveId is passed as the tagMac argument of buildTripCursor, so a non-empty value
     * selects rows whose tag_mac_address equals it.
     */
    private Cursor queryTrips(String driveId) {
        return buildTripCursor(driveId, 0, false);
    }

    private Cursor buildTripCursor(String tagMac, int limit, boolean completedDrivesOnly) {
        // A limit of 0 or less becomes null, which SQLiteDatabase.query treats as no LIMIT clause.
        String tripLimit = limit > 0 ? "" + limit : null;
        long minStartTime = getMinStartTime();
        Cursor cursor = null;
        // With a specific tag value, only that tag's visible drives in the window are returned.
        // completedDrivesOnly is not applied on this branch.
        if (tagMac != null && !tagMac.isEmpty()) {
            String selection = "hide=0 and tag_mac_address=? and start_ts>?";
            cursor = getDatabase().query("trips", tripColumns, selection, new String[]{tagMac, minStartTime + ""},
                    null, null, "start_ts desc", tripLimit);
        } else {
            // The tag-aware filter applies only when a tag-based detector is active and at least
            // one tag address is known. Otherwise the plain window query below is used.
            List<String> macAddrs = VehicleDb.get(model.getContext()).getTagMacAddresses();
            DriveDetectorType detector = model.getConfiguration().getActiveDriveDetector();
            // Rows are kept if they have no tag, if the user was primary driver, or if the tag is
            // one of the user's known tags. Drives recorded by other tags where the user was not
            // primary are left out.
            if ((detector == DriveDetectorType.TAG || detector == DriveDetectorType.EXTERNAL_WITH_TAG) && macAddrs != null && macAddrs.size() > 0) {
                StringBuilder sb = new StringBuilder("start_ts>? and hide=0");
                if (completedDrivesOnly)
                    sb.append(" and state=0");
                sb.append(" and ((tag_mac_address is null) or (primary_driver=1) or ");
                sb.append("(tag_mac_address in (");
                List<String> selectionArgs = new ArrayList<>();
                selectionArgs.add(minStartTime + "");
                // For two addresses, the clause ends "tag_mac_address in (?,?)))" and the
                // arguments are [minStart, mac1, mac2]. The first argument must stay minStartTime
                // because "start_ts>?" is the first placeholder.
                for (int i = 0; i < macAddrs.size(); i++) {
                    // addresses are bound as arguments, not written into the SQL
                    sb.append("?");
                    selectionArgs.add(String.valueOf(macAddrs.get(i)));
                    if (i < macAddrs.size() - 1)
                        sb.append(",");
                }
                sb.append(")))");
                String s = sb.toString();
                CLog.v(TAG, "s=" + s);
                cursor = getDatabase().query("trips", tripColumns,
                        s, selectionArgs.toArray(new String[0]), null, null,
                        "start_ts desc", tripLimit);
            } else {
                String selection = "start_ts>? and hide=0";
                if (completedDrivesOnly)
                    selection += " and state=0";
                cursor = getDatabase().query("trips", tripColumns, selection, new String[]{minStartTime + ""},
                        null, null, "start_ts desc", tripLimit);
            }
        }
        return cursor;
    }

    /** Arrange to pull the latest trip labels from server.
     *
     * @param delay to invoke the request.
     * @param callback receives result posted to the bus.
     */
    public void pullTripLabels(Delay delay, QueuedNetworkCallback<TripLabelsResponse> callback) {
        // The server request runs through the task scheduler after the given delay, and its result
        // reaches the callback.
        allocateTaskId();
        DriveLabelsTask task = new DriveLabelsTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    /** Arrange to pull the latest trip list from server.
     *
     * @param delay to invoke the request.
     * @param callback receives result posted to the bus.
     */
    public void pullTripList(Delay delay, QueuedNetworkCallback<TripListResponse> callback) {
        allocateTaskId();
        // GetDriveListTask also receives the delay, unlike the labels task.
        GetDriveListTask task = new GetDriveListTask(delay, callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    /** Arrange to push local drive labels to the server.
     *
     * @param callback receives result posted to the bus.
     */
    public void pushDriveLabels(QueuedNetworkCallback<TripLabelsResponse> callback) {
        // runUniqueTask is used here, while the pulls above use runTask.
        SetDriveLabelsTask task = new SetDriveLabelsTask(callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    /** (Deprecated) drop local labels from database, only if no new ones are pending.
     *
     * @return whether labels were actually reset.
     */
    @Deprecated
    public boolean resetDriveLabels() {
        // Dirty labels are local changes not yet confirmed by the server. Deleting them would lose
        // user input, so the reset is refused while any exist.
        List<TripLabel> newLabels = getDirtyDriveLabels();
        if (newLabels.isEmpty()) {
            synchronized (lock) {
                try {
                    getDatabase().delete("drive_labels", null, null);
                } catch (Exception e) {
                    CLog.w(TAG, e.getMessage());
                }
            }
            // After the table is emptied, the label sequence number is cleared too.
            DriveLabelsTask.clearSequenceNumber();
            return true;
        }
        return false;
    }

    public VehicleTagsManager tagsManager;

    public VehicleTagsManager getVehicleTagsManager() {
        return tagsManager;
    }

    public GeocodeManager geocodeManager;

    public GeocodeManager getGeocodeManager() {
        return geocodeManager;
    }

    public S3Downloader driveMapManager;
    /**
     * Guards every trips and drive_labels access in this class and is shared with the geocode and
     * map managers. Java monitors are reentrant, so a method holding it may call getTripState or
     * getUserTransportationMode, which lock it again.
     */
    public final Object lock = new Object();
    /**
     * Used by cursorToSummary to attach vehicle details to each drive.
     */
    public final VehicleDb vehicleDb;

    public S3Downloader getDriveMapManager() {
        return driveMapManager;
    }

    /** Informs manager as to whether a drive is business or private.
     *
     * @param driveId drive ID
     * @param isBusiness true means of user says so, false otherwise
     * @param businessNote optional note associated with this mode
     */
    public void setBusinessPrivateMode(String driveId, boolean isBusiness, String businessNote) {
        // Marks the label dirty but, unlike setUserTransportationMode, does not push it or
        // recompute streaks here.
        saveBusinessLabel(driveId, isBusiness, businessNote, true);
    }

    /** Informs manager as to user's mode (i.e transportation)
     *
     * @param driveId drive ID
     * @param newLabel one of the mode types, such as {@link UserTransportationMode#DRIVER}.
     */
    public void setUserTransportationMode(String driveId, UserTransportationMode newLabel) {
        // An empty or null id is rejected before anything is written, so no label row with a blank
        // drive_id is created.
        if (driveId == null || driveId.length() == 0) {
            throw new IllegalStateException("driveId cannot be null or empty");
        }

        saveDriveLabel(driveId, newLabel, true);
        // A label change can move a drive into or out of the driver set, so the streaks are
        // recomputed before the push.
        updateFactoid();
        pushDriveLabels(null);
    }

    /** Informs manager as to user's mode (i.e. transportation).
     *
     * @param driveIds set of drive IDs
     * @param newLabel one of the mode types, such as {@link UserTransportationMode#DRIVER}.
     */
    public void setUserTransportationMode(Set<String> driveIds, UserTransportationMode newLabel) {
        if (driveIds == null || driveIds.size() == 0) {
            throw new IllegalStateException("driveIds cannot be null or empty");
        }
        for (String driveId : driveIds) {
            saveDriveLabel(driveId, newLabel, true);
        }

        updateFactoid();
        pushDriveLabels(null);
    }

    /** Query a drive's points, encode them as a polyline and cache it
     * @param driveId ID of drive
     * @param reader manager to use to query driveId
     * @param scoredDrive whether to read the scored or the pending drive
     * @return encoded polyline
     */
    public String cachePolyline(String driveId, MapDataReader reader, boolean scoredDrive) {
        // The drive's points are encoded with the polyline encoding, URL-encoded, and cached in
        // "poly_encodings" under the driveId. Null is returned and nothing is cached when the
        // drive or its points are missing or empty.
        String polyline;
        if (scoredDrive) {
            MapScoredTrip track = reader.getScoredDrive(driveId);
            if (track == null || track.points == null || track.points.isEmpty()) {
                return null;
            }
            List<LatLng> offset = track.points;
            // Encoding happens before URL encoding, so the cached string is already in URL-safe
            // form.
            polyline = PolylineEncoding.encode(offset);
            // The one-argument URLEncoder.encode uses the platform default charset.
            polyline = URLEncoder.encode(polyline);
        } else {
            MapUnscoredTrip trip = reader.getPendingDrive(driveId);
            if (trip == null || trip.points == null || trip.points.isEmpty()) {
                return null;
            }
            List<LatLng> offset = trip.points;
            polyline = PolylineEncoding.encode(offset);
            polyline = URLEncoder.encode(polyline);
        }
        // The cache key is the drive id alone, so scored and pending polylines for one drive share
        // a single entry.
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(driveId, polyline);
        editor.apply();
        return polyline;
    }

    /**
     * Upserts each received drive into the trips table and returns true if at least one row was
     * inserted or updated. A null or empty list returns false without touching the database or
     * `awaitingResults`.
     */
    public boolean recordDriveList(
            List<? extends TripSummary> trips,
            long seq,
            String label) {
        CLog.d(TAG, "recordDriveList start");
        if (trips == null || trips.size() == 0) {
            CLog.d(TAG, "recordDriveList trips null or 0");
            return false;
        }

        // Computed once for the whole batch. A value of 0 or less disables the age check below.
        long expiration = getExpirationTime();
        int inserted = 0;
        int skipped = 0;
        int upToDate = 0;
        int rowsChanged = 0;
        int hide = 0;
        int completed = 0;
        boolean sortOrderChanged = false;
        List<String> driveIdsToBeDeleted = new ArrayList<>();
        // Collected across the batch and written to `awaitingResults` only after all trips are
        // processed.
        boolean waitingForResults = false;
        synchronized (lock) {
            for (TripSummary thatTrip : trips) {
                try {
                    ContentValues initialValues = new ContentValues();
                    if (thatTrip.hide)
                        hide++;

                    if (thatTrip.start != null && thatTrip.start.ts != null) {
                        initialValues.put("start_ts", thatTrip.start.ts.getTime());
                    } else {
                        initialValues.put("start_ts", 0);
                    }

                    if (thatTrip.end != null && thatTrip.end.ts != null) {
                        initialValues.put("end_ts", thatTrip.end.ts.getTime());
                    } else {
                        initialValues.put("end_ts", 0);
                    }

                    // A drive without a state is treated as complete from here on, including for
                    // the cast and the score columns below.
                    if (thatTrip.tripState == null) {
                        thatTrip.tripState = TripState.COMPLETE;
                    }

                    if (thatTrip.tripState == TripState.WAITING_FOR_RESULTS) {
                        waitingForResults = true;
                    }

                    TripState currentState = getTripState(thatTrip.driveId);
                    // A drive already stored as complete is never downgraded by a later
                    // non-complete copy of it. For example, a WAITING_FOR_RESULTS entry for a
                    // completed drive is skipped.
                    boolean superceded = (currentState != null) && (currentState == TripState.COMPLETE) && (thatTrip.tripState != TripState.COMPLETE);
                    // A new drive or a real state change is logged at info level. Repeats are
                    // logged at verbose level.
                    boolean stateChanged = (currentState == null) || (currentState != thatTrip.tripState);

                    // a completed drive is not overwritten by one that is not complete
                    boolean skipThisTrip = superceded;

                    // Trips with no start time skip the age check, because their start_ts is
                    // stored as 0 and there is no real time to compare.
                    if (expiration > 0 && thatTrip.start != null && thatTrip.start.ts != null) {
                        if (thatTrip.start.ts.getTime() < expiration) {
                            CLog.d(TAG, "Skipping old trip " + StringUtils.getShortenedString(thatTrip.driveId) + " startTs=" + thatTrip.start.ts.getTime() + " < expiration=" + expiration);
                            skipThisTrip = true;
                        }
                    }

                    // Added before the skip decision, so even a skipped complete drive has its
                    // local record removed from DriveDb after the loop.
                    if (thatTrip.tripState == TripState.COMPLETE)
                        driveIdsToBeDeleted.add(thatTrip.driveId);

                    if (!skipThisTrip) {
                        initialValues.put("start_lat", thatTrip.start != null ? thatTrip.start.lat : 0.0);
                        initialValues.put("start_lon", thatTrip.start != null ? thatTrip.start.lon : 0.0);
                        initialValues.put("end_lat", thatTrip.end != null ? thatTrip.end.lat : 0.0);
                        initialValues.put("end_lon", thatTrip.end != null ? thatTrip.end.lon : 0.0);

                        initialValues.put("tag_mac_address", thatTrip.tagMacAddress);

                        if (thatTrip.tripState == TripState.COMPLETE) {
                            // Complete drives must be ProcessedTripSummary. Any other type throws
                            // ClassCastException, which the per-trip catch logs before the loop
                            // moves on.
                            ProcessedTripSummary processed = (ProcessedTripSummary) thatTrip;
                            initialValues.put("star_rating", processed.starRating);
                            initialValues.put("star_rating_accel", processed.starRatingAccel);
                            initialValues.put("star_rating_brake", processed.starRatingBrake);
                            initialValues.put("star_rating_turn", processed.starRatingTurn);
                            initialValues.put("star_rating_speeding", processed.starRatingSpeeding);
                            initialValues.put("star_rating_motion", processed.starRatingPhoneMotion);
                            initialValues.put("star_rating_night", processed.starRatingNight);
                            initialValues.put("star_rating_smoothness", processed.starRatingSmoothness);
                            initialValues.put("star_rating_awareness", processed.starRatingAwareness);
                            initialValues.put("star_rating_roads", processed.starRatingRoads);
                            initialValues.put("night", processed.night ? 1 : 0);
                            initialValues.put("drive_score", processed.score);
                            initialValues.put("passenger_score", processed.passengerScore);
                            if (processed.stopReason != null) {
                                CLog.v(TAG, "recordDriveList " + thatTrip.driveId + " stopReason=" + processed.stopReason);
                                initialValues.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(processed.stopReason));
                            }
                            initialValues.put("primary_driver", processed.primaryDriver ? 1 : 0);
                            initialValues.put("passenger_star_rating", processed.passengerStarRating);
                            initialValues.put("tag_only", processed.tagOnly ? 1 : 0);
                            if (processed.classificationLabel != null) {
                                initialValues.put("classification_label",
                                        UserTransportationMode.getUserTransportationModeCode(processed.classificationLabel));
                            }
                            // Tag-only drives always take the device's default time zone,
                            // replacing any zone sent with them.
                            if (processed.tagOnly) {
                                thatTrip.tz = TimeZone.getDefault();
                            }
                            completed++;
                        } else  if (thatTrip.hide || ((thatTrip.start == null || (thatTrip.start.lat == 0 && thatTrip.start.lon == 0)) &&
                                (thatTrip.end == null || (thatTrip.end.lat == 0 && thatTrip.end.lon == 0)))) {
                            // A pending drive is hidden when the server flags it or when both its
                            // start and end are missing or at 0,0.
                            CLog.v(TAG, "hiding pending drive with no GPS or phantom");
                            initialValues.put("hide", 1);
                        } else {
                            initialValues.put("hide", 0);
                        }
                        // Set when a drive first becomes complete locally, which makes the
                        // NEW_DRIVE_RESULTS event fire after the batch.
                        if (thatTrip.tripState == TripState.COMPLETE && currentState != TripState.COMPLETE) {
                            sortOrderChanged = true;
                        }
                        initialValues.put("processing_sequence", thatTrip.processingSequence);
                        initialValues.put("trip_distance", thatTrip.distanceMapmatchedKm);

                        // A missing zone falls back to the device default, so the tz column always
                        // holds a valid ID.
                        if (thatTrip.tz == null) {
                            thatTrip.tz = TimeZone.getDefault();
                        }
                        initialValues.put("tz", thatTrip.tz.getID());

                        // For complete drives, the hide flag comes only from the server value.
                        // Complete drives never took the phantom-hiding branch above.
                        if (thatTrip.tripState == TripState.COMPLETE) {
                            initialValues.put("hide", thatTrip.hide ? 1 : 0);
                        }
                        int state = thatTrip.tripState != null ? TripState.getCode(thatTrip.tripState) : 0;
                        initialValues.put("state", state);

                        // Update first and insert only if no row matched. drive_id is added to the
                        // values just before insert, so an update never rewrites it.
                        rowsChanged = getDatabase().update("trips", initialValues,
                                "drive_id = ?", new String[]{thatTrip.driveId});
                        // rowsChanged is 0 for a new drive, so the insert below creates it.
                        if (rowsChanged == 0) {
                            initialValues.put("drive_id", thatTrip.driveId);
                            getDatabase().insert("trips", null, initialValues);
                            inserted += 1;
                        } else {
                            upToDate += 1;
                        }

                        if (stateChanged) {
                            CLog.i(TAG, "INCL " + thatTrip);
                        } else {
                            CLog.v(TAG, "INCL " + thatTrip);
                        }

                    } else {
                        // seq only chooses the log level for skipped trips.
                        if (seq < 0) {
                            CLog.v(TAG, "SKIP " + thatTrip);
                        } else {
                            CLog.i(TAG, "SKIP " + thatTrip);
                        }
                        skipped++;
                        // A skipped complete drive that the server hides is still hidden locally.
                        // Without this, a superseded or expired row would stay visible.
                        if ((thatTrip.tripState == TripState.COMPLETE) && thatTrip.hide) {
                            ContentValues updates = new ContentValues();
                            updates.put("hide", 1);
                            getDatabase().update("trips", updates,
                                    "drive_id = ?", new String[]{thatTrip.driveId});
                        }
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "recordDriveList " + e.getMessage());
                }
            }
            // Assigned inside the lock so onHeartbeat, which reads it under the same lock, sees a
            // consistent value.
            awaitingResults = waitingForResults;
        }

        try {
            // Runs after the lock is released. queryLatestMMEndTime takes the lock again itself.
            long latestMMEndTime = queryLatestMMEndTime();
            if (latestMMEndTime > 0) {
                saveLatestMMEndTime(latestMMEndTime);
            }
            // Streaks depend only on completed drives, so they are recomputed only when at least
            // one complete drive was written.
            if (completed > 0) {
                updateFactoid();
            }
        } catch (Exception e) {
            CLog.e(TAG, "getLatestMMEndTime exception", e);
        }
        // Local DriveDb data for drives now complete on the server is removed, including skipped
        // ones.
        for (String driveId : driveIdsToBeDeleted) {
            DriveDb.get(getModel().getContext()).delete(driveId);
        }

        CLog.i(TAG, "recordDriveList seq=" + seq +
                " received=" + trips.size() + " inserted=" + inserted +
                " updated=" + upToDate + " hidden=" + hide + " skipped=" + skipped);
        // Posted only after the database writes and DriveDb deletes are finished, so subscribers
        // reading the table see the new results.
        if (sortOrderChanged) {
            BusProvider.getInstance().post(AppEvent.NEW_DRIVE_RESULTS);
        }
        // Skipped trips do not count. A batch where every trip was skipped returns false.
        return inserted > 0 || upToDate > 0;
    }

    /**
     * Applies labels received from the server with flagForSync false, so they are not marked dirty
     * and pushed back. A null mode is also saved and clears the mode column.
     */
    public void applyDriveLabels(List<TripLabel> labels) {
        if (labels != null && labels.size() != 0) {
            for (TripLabel label : labels) {
                // A missing business flag leaves any stored business fields as they are.
                Boolean isBusiness = label.business;
                if (isBusiness != null) {
                    saveBusinessLabel(label.driveId, isBusiness, label.businessNote, false);
                }
                // Each saveDriveLabel call can also stamp a user-label stop reason on a drive that
                // is still recording.
                saveDriveLabel(label.driveId, label.userTransportationMode, false);
            }
        }
    }

    /**
     * Stored in shared preferences and read back by getLatestMMEndTime, which returns 0 when
     * nothing has been saved.
     */
    private void saveLatestMMEndTime(long latestMMEndTime) {
        Sp.putSharedPreference("com.talvario.drivewell.LATEST_MM_END_TIME", latestMMEndTime, TAG);
    }

    public long getLatestMMEndTime() {
        return Sp.get().getLong("com.talvario.drivewell.LATEST_MM_END_TIME", 0);
    }

    /**
     * Every query in this class goes through this call. The connection comes from TripManagerDb
     * for the model's context.
     */
    public SQLiteDatabase getDatabase() {
        return TripManagerDb.getDatabase(getModel().getContext());
    }

    /**
     * Runs deleteExpiredTrips off the calling thread when the manager stops.
     */
    private class StopTask implements Runnable {
        @Override
        public void run() {
            TripManager.this.deleteExpiredTrips();
        }
    }

    /**
     * Null mode, business flag or note columns map to null fields, so an unset value is kept
     * distinct from 0 or false.
     */
    private TripLabel cursorToTripLabel(Cursor cursor) {
        UserTransportationMode userTransportationMode = cursor.isNull(2)
                ? null : UserTransportationMode.getUserTransportationMode(cursor.getInt(2));
        Boolean business = cursor.isNull(4) ? null : cursor.getInt(4) == 1;
        String businessNote = cursor.isNull(5) ? null : cursor.getString(5);
        return new TripLabel(cursor.getString(1), userTransportationMode, business, businessNote);
    }

    /**
     * Returns labels saved with flagForSync true that have not yet been cleared. It returns an
     * empty list when none exist.
     */
    public List<TripLabel> getDirtyDriveLabels() {
        List<TripLabel> labels = new ArrayList<>();
        synchronized (lock) {
            Cursor cursor = null;
            try {
                String selection = "is_dirty=1";
                cursor = getDatabase().query("drive_labels",
                        driveLabelColumns, selection, null, null,
                        null, null, null);
                while (cursor.moveToNext()) {
                    TripLabel label = cursorToTripLabel(cursor);
                    labels.add(label);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return labels;
    }

    /**
     * Resets is_dirty to 0 for each given drive id. Labels that were never stored match no row and
     * are only logged.
     */
    public void clearChangedDriveLabels(List<TripLabel> changedDriveLabels) {
        synchronized (lock) {
            for (TripLabel label : changedDriveLabels) {
                ContentValues values = new ContentValues();
                values.put("is_dirty", 0);
                int rows = getDatabase().update("drive_labels", values,
                        "drive_id = ?", new String[]{label.driveId});
                CLog.v(TAG, "clearChangedDriveLabels rows=" + rows + " id=" + label.driveId);
            }
        }
    }

    /**
     * Logs every non-hidden trip, including those outside the visible window. The vis field shows
     * whether start_ts is after the current cutoff.
     */
    public void dumpDrivesTable() {
        long cutOff = getMinStartTime();
        CLog.i(TAG, "minStartTime="+cutOff);
        synchronized (lock) {
            Cursor cursor = null;
            try {
                String selection = "hide=0";
                cursor = getDatabase().query("trips",
                        tripColumns, selection, null, null,
                        null, "start_ts desc", null);
                while (cursor.moveToNext()) {
                    // Uses the same strict "greater than" comparison as the "start_ts>?" queries,
                    // so vis matches what the list loads would return.
                    boolean visible = cursor.getLong(2) > cutOff;
                    CLog.i(TAG, "drive_id=" + cursor.getString(0) +
                            " vis=" + visible +
                            " state=" + TripState.getDriveState(cursor.getInt(1)) +
                            " start_ts=" + cursor.getLong(2) +
                            " start_lat=" + cursor.getFloat(3) +
                            " start_lon=" + cursor.getFloat(4) +
                            " end_ts=" + cursor.getLong(5) +
                            " end_lat=" + cursor.getFloat(6) +
                            " end_lon=" + cursor.getFloat(7) +
                            " star_rating=" + cursor.getFloat(8) +
                            " trip_distance=" + cursor.getFloat(9) +
                            " tz=" + cursor.getString(10) +
                            " seq=" + cursor.getLong(11) +
                            " night=" + cursor.getInt(17) +
                            " mac=" + cursor.getString(18) +
                            " is_primary_driver=" + cursor.getInt(19) +
                            " passenger_star_rating=" + cursor.getFloat(20) +
                            " tag_only=" + cursor.getInt(21) +
                            " classification_label=" + cursor.getInt(22) +
                            " star_rating_accel=" + cursor.getFloat(12) +
                            " star_rating_brake=" + cursor.getFloat(13) +
                            " star_rating_turn=" + cursor.getFloat(14) +
                            " star_rating_speeding=" + cursor.getFloat(15) +
                            " star_rating_motion=" + cursor.getFloat(16) +
                            " star_rating_night=" + cursor.getFloat(23) +
                            " star_rating_smoothness=" + cursor.getFloat(24) +
                            " star_rating_awareness=" + cursor.getFloat(25) +
                            " star_rating_roads=" + cursor.getFloat(29) +
                            " drive_score=" + cursor.getFloat(26) +
                            " stop_reason=" + cursor.getInt(28)
                    );
                }
            } catch (Exception e) {
                CLog.e(TAG, "dumpDrivesTable " + e.getMessage(), null);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Logs every label row with its position, parsed fields and dirty flag.
     */
    public void dumpDriveLabelsTable() {
        CLog.i(TAG, "dumpDriveLabelsTable");
        synchronized (lock) {
            Cursor cursor = null;
            try {
                cursor = getDatabase().query("drive_labels",
                        driveLabelColumns, null, null, null,
                        null, null, null);
                int rowCount = 0;
                while (cursor.moveToNext()) {
                    CLog.i(TAG, (rowCount++) + " driveID=" + cursor.getString(1) + " label=[" +
                            cursorToTripLabel(cursor) +
                            "] is_dirty=" + cursor.getInt(3));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Upserts the mode for one drive. When flagForSync is false, an update leaves the existing
     * is_dirty value unchanged. If the drive is still recording, the method also stamps the
     * user-label stop reason and broadcasts the new label locally.
     */
    private void saveDriveLabel(String driveId, UserTransportationMode newLabel, boolean flagForSync) {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            // A null label is stored as SQL NULL, which getUserTransportationMode reads back as
            // null, letting getEffectiveLabel fall back to the classification.
            if (newLabel == null) {
                values.putNull("mode");
            } else {
                values.put("mode", UserTransportationMode.getUserTransportationModeCode(newLabel));
            }
            // Only user changes set the flag. Server-applied labels never mark a row dirty.
            if (flagForSync) {
                values.put("is_dirty", 1);
            }
            // Same update-then-insert pattern as recordDriveList, and the business fields of an
            // existing row are left untouched.
            int rows = getDatabase().update("drive_labels", values,
                    "drive_id = ?", new String[]{driveId});
            if (rows > 0) {
                CLog.v(TAG, "setUserTransportationMode update rows=" + rows + " driveID=" + driveId + " mode=" + newLabel);
            } else {
                values.put("drive_id", driveId);
                getDatabase().insert("drive_labels", null, values);
                CLog.v(TAG, "setUserTransportationMode insert rows=" + rows + " driveID=" + driveId + " mode=" + newLabel);
            }
        }

        // labelling a 'recording' drive marks it as stopped by the user label.
        if (getTripState(driveId) == TripState.RECORDING) {
            // This runs outside the first lock block, and each database step here takes `lock`
            // separately.
            ContentValues values = new ContentValues();
            values.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.USER_LABEL));
            int rows;
            synchronized (lock) {
                rows = getDatabase().update("trips", values,
                        "drive_id = ?", new String[]{driveId});
            }
            CLog.i(TAG, "User labeled recording drive mode=" + newLabel);

            // The broadcast goes through LocalBroadcastManager, so it reaches only receivers
            // inside this app. The extra is null when the label was cleared.
            Intent intent = new Intent("com.talvario.action.CURRENT_DRIVE_LABELED");
            intent.putExtra("com.talvario.extra.CURRENT_DRIVE_LABEL", newLabel != null ? newLabel.toString() : null);
            LocalBroadcastManager.getInstance(model.getContext()).sendBroadcast(intent);

            CLog.i(TAG, "setUserTransportationMode updated recording driveId=" + driveId + " label=" + newLabel + " stop_reason_rows=" + rows);
        }
    }

    /**
     * Upserts the business flag for one drive without touching its mode. A null note is not
     * written, so an existing note stays in place.
     */
    private void saveBusinessLabel(String driveId, boolean isBusiness, String businessNote, boolean flagForSync) {
        ContentValues values = new ContentValues();
        values.put("business_mode", isBusiness ? 1 : 0);
        // Passing null cannot erase a stored note. Only a non-null string replaces it.
        if (businessNote != null) {
            values.put("business_note", businessNote);
        }
        if (flagForSync) {
            values.put("is_dirty", 1);
        }
        synchronized (lock) {
            int rows = getDatabase().update("drive_labels", values,
                    "drive_id = ?", new String[]{driveId});
            if (rows > 0) {
                CLog.v(TAG, "setBusinessPrivateMode update rows=" + rows + " driveID=" + driveId + " isBusiness=" + isBusiness + " businessNote=" + businessNote);
            } else {
                values.put("drive_id", driveId);
                getDatabase().insert("drive_labels", null, values);
                CLog.v(TAG, "setBusinessPrivateMode insert rows=" + rows + " driveID=" + driveId + " isBusiness=" + isBusiness + " businessNote=" + businessNote);
            }
        }
    }

    /**
     * On AUTHENTICATED, a list sync starts with no delay. On DEREGISTERED, all local trip and
     * label data is wiped. Other states are ignored.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange state) {
        CLog.v(TAG, "onAuthStateChange " + state);
        switch (state) {
            case AUTHENTICATED:
                startDriveListSync(Delay.NONE);
                break;
            case DEREGISTERED:
                clearAllData();
                break;
            default:
                break;
        }
    }

    /**
     * Both changes reload the most recent trip and the full list. A REMOTE change also refreshes
     * the user summary when an account manager exists.
     */
    @Subscribe
    public void onTripsChanged(TripListChange change) {
        CLog.v(TAG, "onTripsChanged " + change);
        switch (change) {
            case REMOTE:
                loadMostRecentTrip(null);
                loadTripList();
                if (model.getAccountManager() != null)
                    model.getAccountManager().pullUserSummary(Delay.NONE, null);
                break;
            case LOCAL:
                loadMostRecentTrip(null);
                loadTripList();
                break;
            default:
                break;
        }
    }

    /**
     * The geocoder locale is refreshed on every resume. Syncing and the label task run only when
     * the model is authenticated.
     */
    public void onResume() {
        CLog.v(TAG, "onResume");
        geocodeManager.setLocale(Locale.getDefault());
        if (model.isAuthenticated()) {
            startDriveListSync(Delay.OK);
            new Thread(new OnStartLabelsTask()).start();
        }
    }

    /**
     * Hides stale pending drives, then either pushes local label changes or pulls the server's
     * labels. Checking for dirty labels first means unsent user edits go out before fresh labels
     * are fetched.
     */
    private class OnStartLabelsTask implements Runnable {
        @Override
        public void run() {
            TripManager.this.clearMissedPendingDrives();
            // The database checks run on this background thread. Only the scheduling below moves
            // to the main thread.
            final boolean hasDirty = model.getTripManager().getDirtyDriveLabels().size() > 0;
            if (hasDirty) {
                CLog.i(TAG, "dirty trip labels onStart");
            }
            final boolean dirty = hasDirty;
            // Scheduling is posted to the main handler and skipped if busRegistered is false by
            // the time it runs.
            TripManager.this.getModel().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Dirty labels are pushed and not pulled in the same pass. The pull happens
                    // only when nothing local is pending.
                    if (busRegistered) {
                        if (dirty) {
                            TripManager.this.pushDriveLabels(null);
                        } else {
                            TripManager.this.pullTripLabels(Delay.OK, null);
                        }
                    } else {
                        CLog.w(TAG, "OnStartTask: busNotRegistered");
                    }
                }
            });
        }
    }

    /**
     * The list is pulled on every call. The one-time start of the map manager and the geocoder
     * locale happen only on the first call after a stop.
     */
    private void startDriveListSync(Delay delay) {
        pullTripList(delay, null);
        if (!started) {
            geocodeManager.setLocale(Locale.getDefault());
            driveMapManager.onStart();
            started = true;
        }
    }

    /**
     * Called periodically. It does nothing unless the user is authenticated and the last received
     * list still had drives waiting for results.
     */
    public void onHeartbeat() {
        if (!model.isAuthenticated()) {
            CLog.v(TAG, "heartbeat: no auth");
            return;
        }
        boolean myAwaitingResults;
        // Read under `lock` because recordDriveList writes it under the same lock on another
        // thread.
        synchronized (lock) {
            myAwaitingResults = this.awaitingResults;
        }
        // The pull is posted to the main handler and dropped if busRegistered is false when it
        // runs, so it is not started from the heartbeat thread directly.
        if (myAwaitingResults) {
            CLog.v(TAG, "heartbeat polling drive list");
            model.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (busRegistered)
                        pullTripList(Delay.OK, null);
                }
           });
        }
    }

    /**
     * Returns null when the drive has no row or the query throws. recordDriveList reads null as a
     * new drive.
     */
    public TripState getTripState(String driveId) {
        TripState state = null;
        synchronized (lock) {
            Cursor cursor = null;
            try {
                cursor = getDatabase().query("trips",
                        new String[]{"state"}, "drive_id=?",
                        new String[]{"" + driveId}, null, null, null, "1");
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    state = TripState.getDriveState(cursor.getInt(0));
                }
            } catch (Exception e) {
                CLog.e(TAG, "getTripState " + e.getMessage(), null);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return state;
    }

    /**
     * Returns null both when no label row exists and when the row's mode column is NULL.
     */
    public UserTransportationMode getUserTransportationMode(String driveId) {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                cursor = getDatabase().query(
                        "drive_labels", driveLabelColumns,
                        "drive_id=?",
                        new String[]{driveId},
                        null, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    if (!cursor.isNull(2)) {
                        return UserTransportationMode.getUserTransportationMode(cursor.getInt(2));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Precedence is the user label first, then the classification only for complete drives, then
     * DRIVER. For example, an unlabeled pending drive is DRIVER even if it carries a
     * classification.
     */
    public UserTransportationMode getEffectiveLabel(ProcessedTripSummary drive) {
        UserTransportationMode label = getUserTransportationMode(drive.driveId);
        // classificationLabel is used only when no user label exists and the drive is complete.
        if (label == null && drive.tripState == TripState.COMPLETE) {
            label = drive.classificationLabel;
        }
        if (label == null) {
            label = UserTransportationMode.DRIVER;
        }
        return label;
    }

    /**
     * A cached entry is returned whichever of scored or compensated is asked for. Only on a miss
     * does getCompensated choose the scored or the pending drive for cachePolyline.
     */
    public String getPolyline(String driveId, MapDataReader reader, boolean getCompensated) {
        // contains() is checked first, so a cached empty string is returned as-is rather than
        // recomputed.
        if (getPrefs().contains(driveId)) {
            return getPrefs().getString(driveId, "");
        } else {
            return cachePolyline(driveId, reader, getCompensated);
        }
    }

    /**
     * Returns the map downloader's isDownloadPending status.
     */
    public boolean hasMapData() {
        return driveMapManager.isDownloadPending();
    }

    /**
     * user_effective_date must not be null. Its time in ms becomes the policy floor used by
     * getMinStartTime.
     */
    public void setPolicyEffectiveDate(Date user_effective_date) {
        long userEffectiveDateMS = user_effective_date.getTime();
        SharedPreferences sp = Sp.get();
        // The default of -1 makes the first call write the date. Later calls write only when the
        // date changes.
        if(sp.getLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE", -1) != userEffectiveDateMS) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE", userEffectiveDateMS);
            // Removing the logged flag makes getMinStartTime log the passed/not-passed state again
            // for the new date.
            edit.remove("TRIP_LIST_POLICY_EFFECTIVE_DATE_LOGGED");
            edit.apply();
        }
    }

}
