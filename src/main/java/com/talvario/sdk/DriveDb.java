/*
 * Keeps a local SQLite record of drives in two tables, pending_drives with one row per drive and
 * datasets with rows tied to a drive_id, and reads it back as TripSummary lists and a resumable
 * RecordingDrive. A drive row counts as open while its end_ts is 0, and many methods key on that
 * value: getInterruptedDrive picks the newest open, non-hidden row, cleanPendingTable closes open
 * rows, and queryDriveSummaries reports an open row as RECORDING. The total trip count lives in
 * shared preferences through Sp, not in the database. One instance is shared through get().
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class DriveDb extends SQLiteOpenHelper {
    /**
     * Set once by get() and reused by every later call, so the first caller fixes the Context and
     * CurrentTripRecorder for the process.
     */
    public static DriveDb instance = null;

    public final Context context;
    /**
     * Holds the per-drive files: delete removes them along with the row.
     */
    public final CurrentTripRecorder tripStore;

    public DriveDb(Context c, CurrentTripRecorder tripStore) {
        // The schema version 30 passed here must match the check in onUpgrade, which throws for
        // any other target version.
        super(c, "talvario.db", null, 30);

        this.context = c;
        this.tripStore = tripStore;
    }

    /**
     * Wraps the caller's context in its application context, so the singleton does not hold an
     * Activity or Service.
     */
    public static synchronized DriveDb get(Context c) {
        if (instance == null) {
            instance = new DriveDb(c.getApplicationContext(), CurrentTripRecorder.getInstance(c));
        }
        return instance;
    }

    /**
     * getWritableDatabase opens or creates the file on first use, which is when onCreate or
     * onUpgrade runs.
     */
    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    /**
     * Returns null when there is no open, visible drive or when reading fails, so callers cannot
     * tell those two cases apart.
     */
    public RecordingDrive getInterruptedDrive() {
        Cursor c = null;
        try {
            // last entry is still there and isn't complete: resume?
            c = getDb().query("pending_drives",
                    new String[]{"drive_id", "last_update_ts", "start_lat", "start_lon", "end_lat",
                            "end_lon", "trip_distance", "is_manual_start","tag_mac_address","tag_trip_number","tag_connection_count"},
                    "is_hidden=0 and end_ts=0",
                    null, null, null, "start_ts desc",
                    "1");
            if (c.getCount() == 0) {
                CLog.i("DriveDb", "no possible drive found to restart");
                return null;
            }

            c.moveToNext();
            // Both end coordinates at their column default of 0 means no position was stored, so
            // no last location is passed.
            Location lastLocation = (c.getDouble(4) == 0 && c.getDouble(5) == 0) ? null :
                    new Location(c.getDouble(4), c.getDouble(5));
            // Column indices follow the projection above: 0 drive_id, 1 last_update_ts, 7
            // is_manual_start, 2 and 3 the start point (passed as true unless both are 0), 6
            // trip_distance, then the three tag columns 8 to 10.
            return new RecordingDrive(
                    c.getString(0),
                    c.getLong(1),
                    DriveStartStopMethod.getDriveStartStopMethod(c.getInt(7)),
                    c.getDouble(2) != 0 || c.getDouble(3) != 0,
                    lastLocation,
                    c.getFloat(6),
                    c.getString(8),
                    c.getInt(9),
                    c.getInt(10)
            );
        } catch (Exception e) {
            CLog.e("DriveDb", "getInterruptedDrive", e);
            return null;
        } finally {
            if(c != null) {
                c.close();
            }

        }
    }

    public int getTotalTripCount() {
        return Sp.get().getInt("total_trip_count", 0);
    }

    /**
     * Removes the drive's files even when no row matched, and returns true only when at least one
     * row was deleted; any exception is logged and gives false.
     */
    public boolean delete(String driveId) {
        boolean ret = false;
        try {
            int numberRowsAffected = getDb().delete("pending_drives", "drive_id = ?",
                    new String[]{driveId});
            tripStore.deleteDriveFiles(driveId);
            if (numberRowsAffected > 0) {
                CLog.i("DriveDb", "delete driveId=" + driveId + " pending=" + numberRowsAffected);
            }
            ret = numberRowsAffected > 0;
        } catch (Exception e) {
            CLog.e("DriveDb", "expungeFile driveId=" + driveId, e);
        }
        return ret;
    }

    public void dump() {
        int i = 0;
        List<TripSummary> summaries = getPendingDriveSummaries();
        for (TripSummary drive : summaries) {
            CLog.i("DriveDb", i++ + " " + drive);
        }
        if (summaries.size() == 0) {
            CLog.i("DriveDb", "Database is empty");
        }
    }

    public void incrementTripCount() {
        // The modulo sends the count back to 0 instead of overflowing: a stored value of
        // Integer.MAX_VALUE - 1 plus 1 gives 0.
        int newTripCount = (Sp.get().getInt("total_trip_count", 0) + 1) % Integer.MAX_VALUE;
        Sp.get().edit().putInt("total_trip_count", newTripCount).apply();
        CLog.i("DriveDb", "tripCount incremented to:" + getTotalTripCount());
    }


    public List<TripSummary> getPendingDriveSummaries() {
        return queryDriveSummaries(null);
    }

    /**
     * Returns the first RECORDING summary, which is the newest open row because rows come back
     * ordered by start_ts descending.
     */
    public TripSummary getRecordingDriveSummary() {
        List<TripSummary> summaries = queryDriveSummaries(TripState.RECORDING);
        return summaries.size() > 0 ? summaries.get(0) : null;
    }

    /**
     * A null stateFilter keeps every row; otherwise only rows whose derived state equals the
     * filter are returned.
     */
    private List<TripSummary> queryDriveSummaries(TripState stateFilter) {
        Cursor c = null;
        try {
            Set<String> pendingDatasetDriveIds = getDriveIdsPendingUpload();
            List<TripSummary> droppedTrips = new ArrayList<TripSummary>();
            // The limit of 100 is applied in SQL before filtering, so a state that appears only in
            // older rows is not found.
            c = getDb().query("pending_drives",
                    new String[]{"drive_id", "start_ts", "start_lat", "start_lon", "end_ts",
                            "end_lat", "end_lon", "trip_distance", "tz","tag_mac_address","is_hidden"},
                    null, null, null, null, "start_ts desc",
                    "100");
            while (c.moveToNext()) {
                String driveId = c.getString(0);
                TripState ts = TripState.WAITING_FOR_RESULTS;
                long endTs = c.getLong(4);
                // An open row gets the current time as its end, so its end position is the time of
                // this query; a closed row whose drive_id appears in datasets becomes
                // WAITING_FOR_UPLOAD, and any other closed row stays WAITING_FOR_RESULTS.
                if (endTs == 0) {
                    ts = TripState.RECORDING;
                    endTs = Clock.now();
                } else if (pendingDatasetDriveIds.contains(driveId)) {
                    ts = TripState.WAITING_FOR_UPLOAD;
                }
                TimeZone tz = TimeZone.getTimeZone(c.getString(8));
                TripSummary drive = new TripSummary(driveId,
                        -1,
                        c.getInt(10) == 1 ? true : false,
                        tz,
                        new DateTimePosition(new Date(c.getLong(1)), (float)c.getDouble(2), (float)c.getDouble(3)),
                        new DateTimePosition(new Date(endTs), (float)c.getDouble(5),(float)c.getDouble(6)),
                        c.getFloat(7),
                        ts,
                        c.getString(9));
                if (stateFilter == null || ts == stateFilter) {
                    droppedTrips.add(drive);
                }
            }
            return droppedTrips;
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // New rows default to is_hidden=1, so getInterruptedDrive only sees a drive after
        // something sets is_hidden to 0.
        sqLiteDatabase.execSQL("CREATE TABLE pending_drives(drive_id TEXT not null primary key, is_manual_start INTEGER default 0, is_hidden INTEGER default 1, last_update_ts INTEGER not null, start_ts INTEGER not null, start_lat REAL default 0, start_lon REAL default 0, end_ts INTEGER default 0, end_lat REAL default 0,end_lon REAL default 0,star_rating REAL default -1,trip_distance REAL default -1, tz STRING not null,tag_mac_address TEXT default null,tag_trip_number INTEGER default -1,tag_connection_count INTEGER default -1)");
        sqLiteDatabase.execSQL("CREATE TABLE datasets(dataset TEXT not null, drive_id TEXT not null, is_sent INTEGER default 0, ts INTEGER not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only upgrades to version 30 are handled; any other target aborts the open with an
        // SQLiteException.
        if(newVersion != 30) {
            CLog.e("DriveDb", "someone updated the sqlite db version without updating OpenHelper", null);
            throw new SQLiteException("someone updated the sqlite db version in DriveManager without updating OpenHelper");
        }
        CLog.i("DriveDb", "Upgrading database " + oldVersion + "->" + newVersion);
        // Cases fall through on purpose: each version runs its step and every later one up to the
        // break. From 27, for example, it adds tag_trip_number, rebuilds datasets and adds
        // tag_connection_count.
        switch(oldVersion) {
            case  22:
            case 21:
            case 20: sqLiteDatabase.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_mac_address TEXT default null");
            case 26:
            case 25:
            case 24:
            case 23: sqLiteDatabase.execSQL("ALTER TABLE pending_drives ADD COLUMN is_hidden INTEGER default 1");
            case 27: sqLiteDatabase.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_trip_number INTEGER default -1");
            case 28:
                CLog.i("DriveDb", "Removing uniqueness constraint from datasets table");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS datasets2;");
                sqLiteDatabase.execSQL("CREATE TABLE datasets2 (dataset TEXT not null, drive_id TEXT not null, is_sent INTEGER default 0, ts INTEGER not null);");
                sqLiteDatabase.execSQL("INSERT INTO datasets2 (dataset, drive_id, is_sent, ts) SELECT dataset, drive_id, is_sent, ts FROM datasets;");
                sqLiteDatabase.execSQL("DROP TABLE datasets;");
                sqLiteDatabase.execSQL("ALTER TABLE datasets2 RENAME TO datasets;");
            case 29:
                sqLiteDatabase.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_connection_count INTEGER default -1");
                break;
            // Any version not listed loses all stored drives and datasets, because both tables are
            // dropped and created again empty.
            default:
                CLog.i("DriveDb", "Upgrading database by dropping tables and recreating.");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS pending_drives");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS datasets");
                onCreate(sqLiteDatabase);
        }
    }

    /**
     * The order matters: first every open row is closed with the current time, then the given
     * drive alone is set back to end_ts 0, so it is the only drive left open.
     */
    public void cleanPendingTable(RecordingDrive drive) {
        try {
            // Close every drive that has no end time yet
            ContentValues cv = new ContentValues();
            cv.put("end_ts", Clock.now());
            getDb().update("pending_drives", cv, "end_ts = 0", null);
            if (drive != null) {
                // Mark the current resumed drive as incomplete
                cv.put("end_ts", 0);
                getDb().update("pending_drives", cv, "drive_id = ?", new String[]{drive.driveId});
            }
        } catch (Exception e) {
            CLog.e("DriveDb", "cleanPendingTable", e);
        }
    }

    /**
     * The upload sync is only started here and not awaited; the tables and pending files are
     * cleared right away, while the callback just logs.
     */
    public synchronized void reset() {
        TickUploader.get(context).sync(new TickUploadCallback() {
            @Override
            public void finished(boolean success) {
                CLog.i("DriveDb", "TickUploader deregisterDevice finished");
            }
        });

        clearTable("pending_drives");
        clearTable("datasets");
        CurrentTripRecorder.getInstance(context).clearPendingFiles();
    }

    /**
     * Deletes all rows but keeps the table; a failure is only logged as a warning.
     */
    private void clearTable(String tablename) {
        try {
            getDb().delete(tablename, null, null);
        } catch (Exception e) {
            CLog.w("DriveDb", "deleteTable " + tablename + " " + e.getMessage());
        }
    }

    /**
     * Collects each distinct non-null drive_id found in datasets, whatever its is_sent value; on
     * error it returns the ids read so far, possibly none.
     */
    private Set<String> getDriveIdsPendingUpload() {
        Cursor c = null;
        Set<String> driveIds = new HashSet<String>();
        try {
            c = getDb().query("datasets", new String[]{"drive_id"}, null, null, null, null, null);
            while (c.moveToNext()) {
                String driveId = c.getString(0);
                if (driveId != null) {
                    driveIds.add(driveId);
                }
            }
        } catch (Exception e) {
            CLog.e("DriveDb", "getDrivesPendingUpload", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return driveIds;
    }

    /**
     * Only the drive currently open in pending_drives is updated, and only when its
     * tag_mac_address equals the given address; tripNumber is used only in the log line.
     */
    public void updateTagConnectionCount(String tagMacAddress,int tripNumber, int connectionCount) {
        // We update the current drive in case the connection count was updated
        TripSummary drive = getRecordingDriveSummary();
        if(drive != null && tagMacAddress.equals(drive.tagMacAddress)) {
            // drive is not null and we're getting the updates for the tag of this drive.
            ContentValues cv = new ContentValues();
            cv.put("tag_connection_count",connectionCount);
            // The logged count is 0 if the row vanished between the summary query and this update.
            int numberRowsAffected = getDb().update("pending_drives", cv, "drive_id = ?", new String[]{drive.driveId});
            CLog.i("DriveDb", "updateTagConnectionCount " + 
                            "tagMacAddress=" + tagMacAddress +
                            " tagTripCount=" + tripNumber +
                            " tagConnectionCount=" + connectionCount +
                            " count=" + numberRowsAffected
                        );
        }
    }
}
