/*
 * Defines a four-table SQLite schema for drives, events, way points and reverse geocodes, and
 * gives Room the hooks it calls to create, drop, open and validate that schema. createOpenHelper
 * wraps those hooks in a RoomOpenHelper at schema version 5 and builds the platform open helper
 * from the supplied configuration. On open, the connection is stored and the invalidation tracker,
 * built over the same four table names, is initialised before registered callbacks run.
 * clearAllTables empties all four tables in one transaction. The four DAO getters each lazily
 * create one DAO that every caller of this instance then shares.
 */
package com.talvario.drivewell.api.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.talvario.drivewell.api.dao.DrivesDAO;
import com.talvario.drivewell.api.dao.DrivesDAO_Impl;
import com.talvario.drivewell.api.dao.EventsDAO;
import com.talvario.drivewell.api.dao.EventsDAO_Impl;
import com.talvario.drivewell.api.dao.GeoCodeDAO;
import com.talvario.drivewell.api.dao.GeoCodeDAO_Impl;
import com.talvario.drivewell.api.dao.WayPointsDAO;
import com.talvario.drivewell.api.dao.WayPointsDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class TripsDb_Impl extends TripsDb {

    /**
     * Set on the first call to drivesDao. It is volatile so that a thread reading it outside the
     * lock in that getter sees either null or a fully constructed object.
     */
    public volatile DrivesDAO _drivesDAO;

    /**
     * Set on the first call to eventsDao, under the same visibility rule as _drivesDAO.
     */
    public volatile EventsDAO _eventsDAO;

    /**
     * Set on the first call to geoCodeDao, under the same visibility rule as _drivesDAO.
     */
    public volatile GeoCodeDAO _geoCodeDAO;

    /**
     * Set on the first call to wayPointsDao, under the same visibility rule as _drivesDAO.
     */
    public volatile WayPointsDAO _wayPointsDAO;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // RoomOpenHelper compares version 5 and the two hash strings passed after the delegate
        // against the stored schema on open. The first hash must stay identical to the value
        // inserted into room_master_table in createAllTables, or a freshly created database would
        // fail its identity check.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase _db) {
                // IF NOT EXISTS lets this run without error on a database where the table already
                // exists. Only id is NOT NULL, so every other drive column may be absent in a row.
                // The column names and types here must match the 34 entries built in
                // onValidateSchema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `drives_table` (`id` TEXT NOT NULL, `dataset_id` INTEGER, `user_id` INTEGER, `vehicle_id` TEXT, `hide` INTEGER, `utc_offset` TEXT, `start` TEXT, `end` TEXT, `distanceMapmatchedKm` REAL, `starRating` REAL, `starRatingAccel` REAL, `starRatingBrake` REAL, `starRatingTurn` REAL, `starRatingSpeeding` REAL, `starRatingPhoneMotion` REAL, `night` TEXT, `tag_mac_address` TEXT, `passenger_star_rating` REAL, `stopReason` TEXT, `classificationLabel` TEXT, `wayPoints` TEXT, `events` TEXT, `starRatingNight` REAL, `starRatingSmoothness` REAL, `starRatingAwareness` REAL, `starRatingRoads` REAL, `passengerScore` REAL, `score` REAL, `tagOnly` INTEGER, `nightDrivingSeconds` INTEGER, `phoneMotionSeconds` INTEGER, `speedingSeconds` INTEGER, `idleSeconds` INTEGER, `transportation_mode` TEXT DEFAULT NULL, PRIMARY KEY(`id`))");
                // Rows are keyed by the pair (id, event_index), so one id can hold many events.
                // For example, ("a",0) and ("a",1) can coexist, while a second ("a",0) violates
                // the key. Columns declared DEFAULT -1 receive -1 when an INSERT omits them.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `events_table` (`id` TEXT NOT NULL, `event_index` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `lat` REAL DEFAULT NULL, `lon` REAL DEFAULT NULL, `value` REAL NOT NULL DEFAULT -1, `map_event_type` INTEGER, `isSevere` INTEGER NOT NULL DEFAULT -1, `minor` INTEGER NOT NULL DEFAULT 0, `speedKmh` REAL NOT NULL DEFAULT -1, `durationSec` REAL NOT NULL DEFAULT -1, `speed_delta_kmh` REAL NOT NULL DEFAULT -1, `duration_for_speed_delta_sec` REAL NOT NULL DEFAULT -1, `turn_dps` REAL NOT NULL DEFAULT -1, `speedLimitKmh` REAL NOT NULL DEFAULT -1, `sub_type` TEXT DEFAULT NULL, PRIMARY KEY(`id`, `event_index`))");
                // Way points are keyed by (id, order_index) in the same way as events. prepended
                // falls back to 0 and the speed columns fall back to -1 when an INSERT leaves them
                // out.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `way_points_table` (`id` TEXT NOT NULL, `order_index` INTEGER NOT NULL, `lat` REAL DEFAULT NULL, `lon` REAL DEFAULT NULL, `ts` INTEGER NOT NULL, `avg_moving_speed_kmh` REAL NOT NULL DEFAULT -1, `max_speed_kmh` REAL NOT NULL DEFAULT -1, `speed_limit_kmh` REAL NOT NULL DEFAULT -1, `phone_motion` INTEGER DEFAULT NULL, `display_code` TEXT DEFAULT NULL, `prepended` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`, `order_index`))");
                // One row per id. Both status columns are NOT NULL with default 0, while the
                // locality, area, country and text columns default to NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `reverse_geo_codes_table` (`id` TEXT NOT NULL, `start_geo_status` INTEGER NOT NULL DEFAULT 0, `start_geo_locality` TEXT DEFAULT NULL, `start_geo_admin_area` TEXT DEFAULT NULL, `start_geo_country_code` TEXT DEFAULT NULL, `end_geo_status` INTEGER NOT NULL DEFAULT 0, `end_geo_locality` TEXT DEFAULT NULL, `end_geo_admin_area` TEXT DEFAULT NULL, `end_geo_country_code` TEXT DEFAULT NULL, `reverse_geo_coded_text` TEXT DEFAULT NULL, PRIMARY KEY(`id`))");
                // The master table is created in the same pass so the identity row written next
                // has a table to go into.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE with a fixed id overwrites the same row rather than adding a
                // second one, including when this runs again after dropAllTables.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e4177d2ddce126ffdde6e0de222d4473')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase _db) {
                // Only the four data tables are dropped; room_master_table stays, and its row is
                // overwritten the next time createAllTables runs. None of these tables declares a
                // foreign key, so the drop order carries no constraint.
                _db.execSQL("DROP TABLE IF EXISTS `drives_table`");
                _db.execSQL("DROP TABLE IF EXISTS `events_table`");
                _db.execSQL("DROP TABLE IF EXISTS `way_points_table`");
                _db.execSQL("DROP TABLE IF EXISTS `reverse_geo_codes_table`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        // Each registered callback is invoked through onDestructiveMigration after the four tables are
                        // gone, in registration order.
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase _db) {
                // Callbacks run through onCreate only on first creation. mCallbacks may be null when none
                // were registered.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase _db) {
                // The connection is recorded on the database object before tracking starts, so
                // from here on the instance treats this connection as its open database.
                mDatabase = _db;
                // Runs on every open rather than once, so each new connection is prepared for
                // change tracking of the four tables named in createInvalidationTracker before any
                // callback uses it.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    // Registered callbacks are invoked through onOpen in registration order, after the
                    // tracker is ready.
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase _db) {
                // Before any migration step runs, this removes triggers that Room marks as FTS
                // content sync triggers. The schema created here defines none of these, so the
                // call usually finds nothing to drop.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // No work is needed here; the migrated schema is still checked by onValidateSchema.
            @Override
            public void onPostMigrate(final SupportSQLiteDatabase _db) {
            }

            // Describes each table as this code expects it and compares that description with what
            // TableInfo.read finds in the live database, checking drives, then events, then way
            // points, then reverse geocodes. The first mismatch returns a failed result with both
            // descriptions in its message, and later tables are not checked. RoomOpenHelper turns
            // a failed result into an exception, so the database does not open with an unexpected
            // schema.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    final SupportSQLiteDatabase _db) {
                // The capacity of 34 equals the number of columns put below. Each Column takes the
                // name, the declared type, a NOT NULL flag, the position in the primary key (0
                // when the column is not in the key) and a default value. In this table only id is
                // NOT NULL, and it is key column 1.
                final HashMap<String, TableInfo.Column> _columnsDrivesTable = new HashMap<String, TableInfo.Column>(34);
                _columnsDrivesTable.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("dataset_id", new TableInfo.Column("dataset_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("vehicle_id", new TableInfo.Column("vehicle_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("hide", new TableInfo.Column("hide", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("utc_offset", new TableInfo.Column("utc_offset", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("start", new TableInfo.Column("start", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("end", new TableInfo.Column("end", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("distanceMapmatchedKm", new TableInfo.Column("distanceMapmatchedKm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRating", new TableInfo.Column("starRating", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingAccel", new TableInfo.Column("starRatingAccel", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingBrake", new TableInfo.Column("starRatingBrake", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingTurn", new TableInfo.Column("starRatingTurn", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingSpeeding", new TableInfo.Column("starRatingSpeeding", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingPhoneMotion", new TableInfo.Column("starRatingPhoneMotion", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("night", new TableInfo.Column("night", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("tag_mac_address", new TableInfo.Column("tag_mac_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("passenger_star_rating", new TableInfo.Column("passenger_star_rating", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("stopReason", new TableInfo.Column("stopReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("classificationLabel", new TableInfo.Column("classificationLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("wayPoints", new TableInfo.Column("wayPoints", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("events", new TableInfo.Column("events", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingNight", new TableInfo.Column("starRatingNight", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingSmoothness", new TableInfo.Column("starRatingSmoothness", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingAwareness", new TableInfo.Column("starRatingAwareness", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("starRatingRoads", new TableInfo.Column("starRatingRoads", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("passengerScore", new TableInfo.Column("passengerScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("score", new TableInfo.Column("score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("tagOnly", new TableInfo.Column("tagOnly", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("nightDrivingSeconds", new TableInfo.Column("nightDrivingSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("phoneMotionSeconds", new TableInfo.Column("phoneMotionSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("speedingSeconds", new TableInfo.Column("speedingSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDrivesTable.put("idleSeconds", new TableInfo.Column("idleSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The default is the string "NULL" because the DDL says DEFAULT NULL. A plain null
                // means the column has no DEFAULT clause, and mixing the two up makes the
                // comparison fail.
                _columnsDrivesTable.put("transportation_mode", new TableInfo.Column("transportation_mode", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                // Empty foreign-key and index sets mean the live table must have none of either.
                // Adding an index to the DDL without listing it here would make validation fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysDrivesTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDrivesTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDrivesTable = new TableInfo("drives_table", _columnsDrivesTable, _foreignKeysDrivesTable, _indicesDrivesTable);
                // Reads the actual columns, keys and indices of the table from the open database,
                // ready for the comparison below.
                final TableInfo _existingDrivesTable = TableInfo.read(_db, "drives_table");
                if (!_infoDrivesTable.equals(_existingDrivesTable)) {
                    // The message names the table and its entity class, followed by the expected
                    // and the found descriptions, so a failure shows exactly which column differs.
                    return new RoomOpenHelper.ValidationResult(false, "drives_table(com.talvario.drivewell.api.pojo.DriveV1).\n"
                            + " Expected:\n" + _infoDrivesTable + "\n"
                            + " Found:\n" + _existingDrivesTable);
                }
                final HashMap<String, TableInfo.Column> _columnsEventsTable = new HashMap<String, TableInfo.Column>(17);
                _columnsEventsTable.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // event_index is key column 2, matching PRIMARY KEY(`id`, `event_index`). Swapping
                // positions 1 and 2 would describe a different key and fail validation.
                _columnsEventsTable.put("event_index", new TableInfo.Column("event_index", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("event_type", new TableInfo.Column("event_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("lat", new TableInfo.Column("lat", "REAL", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("lon", new TableInfo.Column("lon", "REAL", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                // Defaults are compared as SQL text, so "-1" here must match DEFAULT -1 in the DDL
                // exactly as written.
                _columnsEventsTable.put("value", new TableInfo.Column("value", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("map_event_type", new TableInfo.Column("map_event_type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("isSevere", new TableInfo.Column("isSevere", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("speedKmh", new TableInfo.Column("speedKmh", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("durationSec", new TableInfo.Column("durationSec", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("speed_delta_kmh", new TableInfo.Column("speed_delta_kmh", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("duration_for_speed_delta_sec", new TableInfo.Column("duration_for_speed_delta_sec", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("turn_dps", new TableInfo.Column("turn_dps", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("speedLimitKmh", new TableInfo.Column("speedLimitKmh", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsEventsTable.put("sub_type", new TableInfo.Column("sub_type", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEventsTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEventsTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEventsTable = new TableInfo("events_table", _columnsEventsTable, _foreignKeysEventsTable, _indicesEventsTable);
                final TableInfo _existingEventsTable = TableInfo.read(_db, "events_table");
                if (!_infoEventsTable.equals(_existingEventsTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "events_table(com.talvario.drivewell.api.pojo.EventV1).\n"
                            + " Expected:\n" + _infoEventsTable + "\n"
                            + " Found:\n" + _existingEventsTable);
                }
                final HashMap<String, TableInfo.Column> _columnsWayPointsTable = new HashMap<String, TableInfo.Column>(11);
                _columnsWayPointsTable.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // order_index is key column 2, after id, in line with PRIMARY KEY(`id`,
                // `order_index`) in the DDL.
                _columnsWayPointsTable.put("order_index", new TableInfo.Column("order_index", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWayPointsTable.put("lat", new TableInfo.Column("lat", "REAL", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsWayPointsTable.put("lon", new TableInfo.Column("lon", "REAL", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsWayPointsTable.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWayPointsTable.put("avg_moving_speed_kmh", new TableInfo.Column("avg_moving_speed_kmh", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsWayPointsTable.put("max_speed_kmh", new TableInfo.Column("max_speed_kmh", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsWayPointsTable.put("speed_limit_kmh", new TableInfo.Column("speed_limit_kmh", "REAL", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
                _columnsWayPointsTable.put("phone_motion", new TableInfo.Column("phone_motion", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsWayPointsTable.put("display_code", new TableInfo.Column("display_code", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                // prepended is NOT NULL with default "0", mirroring `prepended` INTEGER NOT NULL
                // DEFAULT 0 in createAllTables.
                _columnsWayPointsTable.put("prepended", new TableInfo.Column("prepended", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysWayPointsTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesWayPointsTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoWayPointsTable = new TableInfo("way_points_table", _columnsWayPointsTable, _foreignKeysWayPointsTable, _indicesWayPointsTable);
                final TableInfo _existingWayPointsTable = TableInfo.read(_db, "way_points_table");
                if (!_infoWayPointsTable.equals(_existingWayPointsTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "way_points_table(com.talvario.drivewell.api.pojo.WaypointV1).\n"
                            + " Expected:\n" + _infoWayPointsTable + "\n"
                            + " Found:\n" + _existingWayPointsTable);
                }
                final HashMap<String, TableInfo.Column> _columnsReverseGeoCodesTable = new HashMap<String, TableInfo.Column>(10);
                _columnsReverseGeoCodesTable.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // The status columns are the only non-key columns here that are NOT NULL; their
                // "0" default matches DEFAULT 0 in the DDL.
                _columnsReverseGeoCodesTable.put("start_geo_status", new TableInfo.Column("start_geo_status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsReverseGeoCodesTable.put("start_geo_locality", new TableInfo.Column("start_geo_locality", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsReverseGeoCodesTable.put("start_geo_admin_area", new TableInfo.Column("start_geo_admin_area", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsReverseGeoCodesTable.put("start_geo_country_code", new TableInfo.Column("start_geo_country_code", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsReverseGeoCodesTable.put("end_geo_status", new TableInfo.Column("end_geo_status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsReverseGeoCodesTable.put("end_geo_locality", new TableInfo.Column("end_geo_locality", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsReverseGeoCodesTable.put("end_geo_admin_area", new TableInfo.Column("end_geo_admin_area", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsReverseGeoCodesTable.put("end_geo_country_code", new TableInfo.Column("end_geo_country_code", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                _columnsReverseGeoCodesTable.put("reverse_geo_coded_text", new TableInfo.Column("reverse_geo_coded_text", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReverseGeoCodesTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesReverseGeoCodesTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoReverseGeoCodesTable = new TableInfo("reverse_geo_codes_table", _columnsReverseGeoCodesTable, _foreignKeysReverseGeoCodesTable, _indicesReverseGeoCodesTable);
                final TableInfo _existingReverseGeoCodesTable = TableInfo.read(_db, "reverse_geo_codes_table");
                if (!_infoReverseGeoCodesTable.equals(_existingReverseGeoCodesTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "reverse_geo_codes_table(com.talvario.drivewell.api.pojo.ReverseGeoCodes).\n"
                            + " Expected:\n" + _infoReverseGeoCodesTable + "\n"
                            + " Found:\n" + _existingReverseGeoCodesTable);
                }
                // Reached only when all four tables matched their expected descriptions.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "e4177d2ddce126ffdde6e0de222d4473", "2001016f4a709478d7a441b0f2b57de2");
        // A null name is passed through to the helper configuration unchanged.
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // The context is checked after the callback is built but before any helper exists, so a
        // configuration without a context fails at once with IllegalArgumentException.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The RoomOpenHelper built above becomes the helper's callback, so creating, upgrading and
        // opening the file all route into the delegate methods defined here.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
        // The factory supplied in the configuration chooses the concrete helper implementation.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no FTS shadow tables and no views.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Observers can watch only these four names, so they must match the table names in
        // createAllTables. For example, a write to events_table through this database notifies
        // observers of "events_table".
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "drives_table","events_table","way_points_table","reverse_geo_codes_table");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the builder allowed main-thread queries,
        // because the deletes and the VACUUM below can be slow.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            // The four deletes share one transaction. If any of them throws,
            // setTransactionSuccessful is skipped and endTransaction rolls all of them back,
            // leaving every table as it was.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `drives_table`");
            _db.execSQL("DELETE FROM `events_table`");
            _db.execSQL("DELETE FROM `way_points_table`");
            _db.execSQL("DELETE FROM `reverse_geo_codes_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Checkpoint the WAL and reclaim space once no transaction is open
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller already had
            // an outer transaction open that endTransaction above did not close.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public DrivesDAO drivesDao() {
        // Lazy creation with a double check. The unsynchronised read serves the common case, and
        // the second null check under the lock stops two threads that both saw null from building
        // two DAOs. For example, threads A and B both find null; A takes the lock and creates the
        // DAO, then B takes the lock, finds it set and returns A's instance.
        if (_drivesDAO != null) {
            return _drivesDAO;
        } else {
            synchronized(this) {
                if(_drivesDAO == null) {
                    _drivesDAO = new DrivesDAO_Impl(this);
                }
                return _drivesDAO;
            }
        }
    }

    @Override
    public EventsDAO eventsDao() {
        if (_eventsDAO != null) {
            return _eventsDAO;
        } else {
            // All four getters lock on this same object, so the first creation of one DAO briefly
            // blocks first calls to the others, but never calls that find their field already set.
            synchronized(this) {
                if(_eventsDAO == null) {
                    _eventsDAO = new EventsDAO_Impl(this);
                }
                return _eventsDAO;
            }
        }
    }

    @Override
    public GeoCodeDAO geoCodeDao() {
        // Follows the same double-checked pattern as drivesDao, guarding _geoCodeDAO.
        if (_geoCodeDAO != null) {
            return _geoCodeDAO;
        } else {
            synchronized(this) {
                if(_geoCodeDAO == null) {
                    _geoCodeDAO = new GeoCodeDAO_Impl(this);
                }
                return _geoCodeDAO;
            }
        }
    }

    @Override
    public WayPointsDAO wayPointsDao() {
        // Follows the same double-checked pattern as drivesDao, guarding _wayPointsDAO. Once set,
        // the field is never reset, so callers get one instance for the life of this database
        // object.
        if (_wayPointsDAO != null) {
            return _wayPointsDAO;
        } else {
            synchronized(this) {
                if(_wayPointsDAO == null) {
                    _wayPointsDAO = new WayPointsDAO_Impl(this);
                }
                return _wayPointsDAO;
            }
        }
    }
}
