/*
 * Owns the SQLite file that holds trip rows and per-drive label rows, at schema version 10.
 * getDatabase hands out one shared writable handle, opened on first use. onCreate builds both
 * tables, their indexes and two geocode triggers. onUpgrade walks a fall-through switch from the
 * stored version: it alters columns, rebuilds drive_labels through
 * convertDriveLabelsTableModeToNull, or drops everything. Creating the schema, and upgrading from
 * version 1 or 2, also zero the drive list and drive label sequence numbers in shared preferences.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;

public class TripManagerDb extends SQLiteOpenHelper {

    private static final String TAG = "TripManagerDb";

    /**
     * Shared handle, null until the first getDatabase call; nothing in this class closes it.
     */
    public static SQLiteDatabase database;

    public TripManagerDb(Context ctx) {
        super(ctx, "trips.ui.talvario.db", null, 10);
    }

    /**
     * synchronized so that two first callers cannot open two handles. Only the first caller's
     * context is used, and getWritableDatabase is where SQLiteOpenHelper runs onCreate or
     * onUpgrade.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (null == database) {
            database = new TripManagerDb(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.d(TAG, "Creating database");
        // Only _id is unique, so a drive_id may appear in several rows; the drive_id index serves
        // lookups, not uniqueness.
        db.execSQL("CREATE TABLE drive_labels(_id INTEGER not null primary key, drive_id TEXT not null, " +
                "mode INTEGER default null,is_dirty INTEGER not null default 0," +
                "business_mode INTEGER default null,business_note TEXT default null)");
        db.execSQL("CREATE INDEX drive_labels_drive_id_idx on drive_labels(drive_id)");

        db.execSQL("CREATE TABLE trips(drive_id TEXT not null primary key, state INTEGER default 0, " +
                "start_ts INTEGER not null, start_lat REAL default 0, start_lon REAL default 0, " +
                "end_ts INTEGER default 0, end_lat REAL default 0,end_lon REAL default 0,star_rating real default 0," +
                "processing_sequence INTEGER default -1,trip_distance REAL default -1, " +
                "tz TEXT not null,hide INTEGER default 0,hash TEXT default null,star_rating_accel real default 0," +
                "star_rating_brake real default 0,star_rating_turn real default 0," +
                "star_rating_speeding real default 0,star_rating_motion real default 0,night INTEGER default 0," +
                "tag_mac_address TEXT default null,primary_driver INTEGER default 0," +
                "passenger_star_rating real default 0,tag_only INTEGER default 0,classification_label INTEGER default 0," +
                "star_rating_night real default 0,star_rating_smoothness real default 0," +
                "star_rating_awareness real default 0,drive_score REAL DEFAULT 0," +
                "passenger_score REAL DEFAULT 0,stop_reason INTEGER default 1," +
                "star_rating_roads real default 0," +
                "start_geo_status INTEGER default 0,start_geo_locality TEXT default null," +
                "start_geo_admin_area TEXT default null,start_geo_country_code TEXT default null," +
                "end_geo_status INTEGER default 0,end_geo_locality TEXT default null," +
                "end_geo_admin_area TEXT default null,end_geo_country_code TEXT default null)");
        db.execSQL("CREATE INDEX geocode_start_status_idx on trips(start_geo_status)");
        db.execSQL("CREATE INDEX geocode_end_status_idx on trips(end_geo_status)");
        // Each trigger resets its geo status to 0 only when a coordinate actually takes a
        // different value; an UPDATE that rewrites the same lat and lon leaves the status as it
        // was. The same two statements are repeated in the version 6 upgrade step, so any edit
        // must be made in both places.
        db.execSQL("CREATE TRIGGER update_start_geocode UPDATE OF start_lat, start_lon ON trips " +
                "WHEN old.start_lat != new.start_lat OR old.start_lon != new.start_lon " +
                "BEGIN " +
                "UPDATE trips SET start_geo_status = 0 WHERE drive_id = new.drive_id; " +
                "END;");
        db.execSQL("CREATE TRIGGER update_end_geocode UPDATE OF end_lat, end_lon ON trips " +
                "WHEN old.end_lat != new.end_lat OR old.end_lon != new.end_lon " +
                "BEGIN " +
                "UPDATE trips SET end_geo_status = 0 WHERE drive_id = new.drive_id; " +
                "END;");

        // Runs once the tables exist; apply() writes the preferences asynchronously, so they may
        // not be on disk yet when onCreate returns.
        resetTaskSequences();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The constructor always passes 10, so this guard trips only if that number is raised
        // without adding matching upgrade steps below.
        if (newVersion != 10) {
            String msg = "someone updated the sqlite db version without updating OpenHelper";
            CLog.w(TAG, msg);
            throw new SQLiteException(msg);
        }
        CLog.i(TAG, "Upgrading database " + oldVersion + "->" + newVersion);
        // Each case falls through to the later ones, applying every step from oldVersion onward.
        // For example, oldVersion 5 adds the geocode columns and triggers at case 6, then
        // passenger_score at case 8, and stops at that break. Version 9 runs only the label table
        // rebuild, and any other oldVersion drops both tables and recreates them, losing their
        // rows.
        switch (oldVersion) {
            case 1:
                // fall through
            case 2:
                db.execSQL("ALTER TABLE drive_labels ADD COLUMN business_mode INTEGER default null");
                db.execSQL("ALTER TABLE drive_labels ADD COLUMN business_note TEXT default null");
                // The business columns arrive empty in every existing row, and both sync sequences
                // are zeroed here, the same step onCreate takes.
                resetTaskSequences();
                // fall through
            case 3:
                // fall through
            case 4:
                db.execSQL("ALTER TABLE trips ADD COLUMN star_rating_roads real default 0");
                // fall through
            case 5:
                // fall through
            case 6:
                // Existing rows get status 0 through the default, the same value the triggers set
                // after a coordinate change.
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_country_code TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_country_code TEXT default null");

                db.execSQL("CREATE TRIGGER update_start_geocode UPDATE OF start_lat, start_lon ON trips " +
                        "WHEN old.start_lat != new.start_lat OR old.start_lon != new.start_lon " +
                        "BEGIN " +
                        "UPDATE trips SET start_geo_status = 0 WHERE drive_id = new.drive_id; " +
                        "END;");
                db.execSQL("CREATE TRIGGER update_end_geocode UPDATE OF end_lat, end_lon ON trips " +
                        "WHEN old.end_lat != new.end_lat OR old.end_lon != new.end_lon " +
                        "BEGIN " +
                        "UPDATE trips SET end_geo_status = 0 WHERE drive_id = new.drive_id; " +
                        "END;");
                // fall through
            case 7:
                // fall through
            case 8:
                db.execSQL("ALTER TABLE trips ADD COLUMN passenger_score real default 0");
                break;
            case 9:
                convertDriveLabelsTableModeToNull(db);
                break;
            default:
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS drive_labels");
                db.execSQL("DROP TABLE IF EXISTS trips");
                // onCreate resets the sequences as well, so this branch zeroes them too.
                onCreate(db);
                break;
        }
    }

    /**
     * call from onUpgrade
     */
    private void convertDriveLabelsTableModeToNull(SQLiteDatabase db) {
        // Rebuilds drive_labels in three phases: read every row into maps keyed by drive_id, drop
        // and recreate the table, then insert one row per map entry with mode written through
        // getUserTransportationModeCode. Because the maps are keyed by drive_id, a drive with
        // several rows keeps only the last one read. _id values are not carried over, so the
        // inserted rows get new ones.
        CLog.i(TAG, "convertDriveLabelsTableModeToNull");
        Map<String, TripLabel> driveLabels = new HashMap<>();
        Map<String, Integer> dirtyFlags = new HashMap<>();
        Cursor cursor = null;

        try {
            cursor = db.query("drive_labels", new String[]{
                    "drive_id", "mode", "is_dirty", "business_mode", "business_note"
            }, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                String driveId = null;

                // A row that fails to parse is logged and skipped; since the table is dropped
                // afterwards, that row does not survive the rebuild.
                try {
                    driveId = cursor.getString(0);
                    UserTransportationMode mode = UserTransportationMode.getUserTransportationMode(cursor.getInt(1));
                    // Three states: null when business_mode is NULL, true only for 1, and false
                    // for any other integer.
                    Boolean business =
                            cursor.isNull(3) ? null : cursor.getInt(3) == 1;
                    String businessNote =
                            cursor.isNull(4) ? null : cursor.getString(4);

                    TripLabel driveLabel = new TripLabel(cursor.getString(1), mode, business, businessNote);
                    CLog.i(TAG, "Read " + driveId + "->" + driveLabel);
                    dirtyFlags.put(driveId, cursor.getInt(2));
                    driveLabels.put(driveId, driveLabel);
                } catch (Exception e) {
                    CLog.e(TAG, "Failed to read driveId=" + driveId, e);
                }
            }
        } finally {
            // The cursor is closed before DROP TABLE runs, whether reading finished or threw.
            if (null != cursor) {
                cursor.close();
            }
        }

        db.execSQL("DROP TABLE IF EXISTS drive_labels");

        db.execSQL("CREATE TABLE drive_labels(_id INTEGER not null primary key, drive_id TEXT not null, " +
                "mode INTEGER default null,is_dirty INTEGER not null default 0," +
                "business_mode INTEGER default null,business_note TEXT default null)");

        for (Map.Entry<String, TripLabel> entry : driveLabels.entrySet()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("drive_id", entry.getKey());
                cv.put("is_dirty", dirtyFlags.get(entry.getKey()));
                cv.put("mode", UserTransportationMode.getUserTransportationModeCode(entry.getValue().userTransportationMode));
                // A null business or businessNote is left out of the ContentValues, so the column
                // takes its null default.
                if (null != entry.getValue().business) {
                    cv.put("business_mode", entry.getValue().business ? 1 : 0);
                }
                if (null != entry.getValue().businessNote) {
                    cv.put("business_note", entry.getValue().businessNote);
                }
                db.insert("drive_labels", null, cv);
            } catch (Exception e) {
                CLog.e(TAG, "Failed to read insert=" + entry.getKey(), e);
            }
        }
    }

    /**
     * call from onCreate() and onUpgrade()
     */
    private void resetTaskSequences() {
        CLog.v(TAG, "resetTaskSequences");
        // Both keys are set to 0 in one editor; DRIVE_LABEL_SEQUENCE is the key SetDriveLabelsTask
        // reads for its request and overwrites on a successful reply.
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.putLong("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", 0);
        editor.putLong("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", 0);
        editor.apply();
    }
}
