/*
 * Room database holding drives, events, waypoints and reverse geocodes at schema version 5, using
 * RoomConverters for non-primitive columns. getDatabase lazily builds one shared instance with
 * double-checked locking and registers every migration step from 1 to 5, so Room can chain from
 * any older version to the current one. Writes made through the access layer are submitted to a
 * shared fixed thread pool rather than run on the caller's thread.
 */
package com.talvario.drivewell.api.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.talvario.drivewell.api.dao.DrivesDAO;
import com.talvario.drivewell.api.dao.EventsDAO;
import com.talvario.drivewell.api.dao.GeoCodeDAO;
import com.talvario.drivewell.api.dao.WayPointsDAO;
import com.talvario.drivewell.api.pojo.DriveV1;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.ReverseGeoCodes;
import com.talvario.drivewell.api.pojo.WaypointV1;
import com.talvario.sdk.CLog;

import androidx.room.Room;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Database class with a singleton to access the Room Database
 * <p>
 * This will allow us to get the DAOs to make automatic calls against the database
 * <p>
 * Writes go through {@link #databaseWriteExecutor}.
 */

@Database(entities = {DriveV1.class, EventV1.class, WaypointV1.class, ReverseGeoCodes.class},
        version = 5,
        exportSchema = false)
@TypeConverters({RoomConverters.class})
public abstract class TripsDb extends RoomDatabase {

    // The pool runs up to four tasks at once, so writes submitted separately are not guaranteed to
    // finish in submission order.
    public static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(4);

    // This is the on-device database file name; changing it would open a different, empty
    // database.
    public static final String DATABASE_NAME = "CMT_DB_V1";

    // The field is volatile so that threads passing the unlocked check in getDatabase see a fully
    // built instance.
    @Nullable
    public static volatile TripsDb DB_INSTANCE;

    public static final String TAG = "TripsDb";

    public static final int NUMBER_OF_THREADS = 4;

    public abstract DrivesDAO drivesDao();

    public abstract EventsDAO eventsDao();

    public abstract WayPointsDAO wayPointsDao();

    public abstract GeoCodeDAO geoCodeDao();

    /**
     * Returns the single database instance, building it with all migrations on first use.
     *
     * @param context any context; its application context is used
     */
    public static @NonNull
    TripsDb getDatabase(final Context context) {
        // The first check avoids taking the lock on every call once the instance exists.
        if (DB_INSTANCE == null) {
            synchronized (TripsDb.class) {
                // The second check, inside the lock, stops two threads that both passed the first
                // check from building two instances.
                if (DB_INSTANCE == null) {
                    // The application context is used so the singleton never holds on to an
                    // Activity.
                    final RoomDatabase.Builder<TripsDb> builder = Room.databaseBuilder(
                            context.getApplicationContext(), TripsDb.class, DATABASE_NAME);
                    // Each step must be registered. An upgrade from version 2 runs 2 to 3, 3 to 4
                    // and 4 to 5 in turn, and a missing step makes Room fail when it opens the
                    // database.
                    builder.addMigrations(MIGRATION_1_2);
                    builder.addMigrations(MIGRATION_2_3);
                    builder.addMigrations(MIGRATION_3_4);
                    builder.addMigrations(MIGRATION_4_5);
                    DB_INSTANCE = builder.build();
                }
            }
        }
        return DB_INSTANCE;
    }

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The drives table is rebuilt by creating a temporary table with the target schema,
            // copying the rows, dropping the old table and renaming the temporary one. end is in
            // backticks because it is an SQL keyword.
            database.execSQL("CREATE TABLE drives_table_temp (id TEXT NOT NULL,"
                    + " dataset_id INTEGER,"
                    + " user_id INTEGER,"
                    + " vehicle_id TEXT,"
                    + " hide INTEGER,"
                    + " utc_offset TEXT,"
                    + " start TEXT,"
                    + " `end` TEXT,"
                    + " distanceMapmatchedKm REAL,"
                    + " starRating REAL,"
                    + " starRatingAccel REAL, "
                    + " starRatingBrake REAL,"
                    + " starRatingTurn REAL,"
                    + " starRatingSpeeding REAL, "
                    + " starRatingPhoneMotion REAL,"
                    + " night TEXT,"
                    + " tag_mac_address TEXT, "
                    + " passenger_star_rating REAL,"
                    + " stopReason TEXT,"
                    + " classificationLabel TEXT, "
                    + " wayPoints TEXT,"
                    + " events TEXT,"
                    + " starRatingNight REAL, "
                    + " starRatingSmoothness REAL,"
                    + " starRatingAwareness REAL,"
                    + " starRatingRoads REAL,"
                    + " passengerScore REAL,"
                    + " score REAL,"
                    + " tagOnly INTEGER,"
                    + " nightDrivingSeconds INTEGER,"
                    + " idleSeconds INTEGER,"
                    + " PRIMARY KEY(id))");

            CLog.i(TAG, " Migration: new table created");

            // The INSERT and SELECT column lists match by position, so a column added to one must
            // be added at the same place in the other.
            database.execSQL("INSERT INTO drives_table_temp(id, dataset_id, user_id, vehicle_id,"
                    + " hide, utc_offset, `start`, `end`, distanceMapmatchedKm, starRating, starRatingAccel, "
                    + " starRatingBrake, starRatingTurn, starRatingSpeeding, "
                    + " starRatingPhoneMotion, night, tag_mac_address, passenger_star_rating,"
                    + " stopReason, classificationLabel, wayPoints, events, starRatingNight, "
                    + "starRatingSmoothness, starRatingAwareness, starRatingRoads, passengerScore,"
                    + " score, tagOnly, nightDrivingSeconds, idleSeconds) "
                    + " SELECT id, dataset_id, user_id, vehicle_id, hide, utc_offset, `start`, `end`,"
                    + " distanceMapmatchedKm, starRating, starRatingAccel, starRatingBrake, starRatingTurn,"
                    + " starRatingSpeeding, "
                    + " starRatingPhoneMotion, night, "
                    + " tag_mac_address, passenger_star_rating, stopReason, classificationLabel, "
                    + "wayPoints, events, starRatingNight, starRatingSmoothness, starRatingAwareness, "
                    + "starRatingRoads, passengerScore, score, tagOnly, nightDrivingSeconds, idleSeconds"
                    + " FROM drives_table");

            CLog.i(TAG, " Migration: copied data into the new table");

            // The old table is dropped only after its rows have been copied into the temporary
            // table.
            database.execSQL("DROP TABLE drives_table");

            CLog.i(TAG, " Migration: dropped old table");

            // The rename restores the table name the DriveV1 entity maps to.
            database.execSQL("ALTER TABLE drives_table_temp RENAME TO drives_table");

            CLog.i(TAG, " Migration: renamed new table as old table. Migration 1 to 2 Completed successfully");

        }
    };


    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The table is new and starts empty. Both status columns are NOT NULL with default 0,
            // and each place field defaults to NULL until it is filled.
            database.execSQL("CREATE TABLE reverse_geo_codes_table(" +
                    "id TEXT NOT NULL, " +
                    "start_geo_status INTEGER DEFAULT 0 NOT NULL, " +
                    "start_geo_locality TEXT DEFAULT NULL, " +
                    "start_geo_admin_area TEXT DEFAULT NULL, " +
                    "start_geo_country_code TEXT DEFAULT NULL, " +
                    "end_geo_status INTEGER DEFAULT 0 NOT NULL, " +
                    "end_geo_locality TEXT DEFAULT NULL," +
                    " end_geo_admin_area TEXT DEFAULT NULL, " +
                    "end_geo_country_code TEXT DEFAULT NULL, " +
                    "reverse_geo_coded_text text DEFAULT NULL, " +
                    "PRIMARY KEY(id)) ");

            CLog.i(TAG, " Migration from 2 to 3 was completed successfully");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // These columns are added as nullable with no default, so existing drives get NULL in
            // them.
            database.execSQL("ALTER TABLE drives_table ADD COLUMN phoneMotionSeconds INTEGER");
            database.execSQL("ALTER TABLE drives_table ADD COLUMN speedingSeconds INTEGER");
            database.execSQL("ALTER TABLE drives_table ADD COLUMN transportation_mode TEXT DEFAULT NULL");

            CLog.i(TAG, " Migration from 3 to 4 was completed successfully");
        }
    };

    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // The sub_type column is added, then every row of the drives, waypoints and events
            // tables is deleted. The reverse geocode table is not cleared, so its rows survive
            // this upgrade.
            database.execSQL("ALTER TABLE events_table ADD COLUMN sub_type TEXT DEFAULT NULL");
            database.execSQL("DELETE FROM drives_table");
            database.execSQL("DELETE FROM way_points_table");
            database.execSQL("DELETE FROM events_table");
            CLog.i(TAG, " Migration from 4 to 5 was completed successfully");
        }
    };

}
