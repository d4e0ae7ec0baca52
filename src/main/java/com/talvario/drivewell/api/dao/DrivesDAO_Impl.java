/*
 * Stores and reads drive records in the SQLite table drives_table through Room, and can also
 * assemble one drive together with its rows from events_table and way_points_table. Writes go
 * through one reusable insert adapter and one reusable delete statement built in the constructor.
 * Reads build their query on each call and copy each cursor row field by field into DriveV1,
 * EventV1 and WaypointV1 objects. A single RoomConverters instance is shared by every write and
 * read, so dates and packed lists are encoded on insert and decoded on read the same way. Blocking
 * calls wrap their writes in transactions, while the Flowable, Single and LiveData methods wait to
 * query until someone subscribes or observes.
 */
package com.talvario.drivewell.api.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import androidx.room.util.CursorUtil;

import androidx.collection.ArrayMap;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talvario.drivewell.api.database.RoomConverters;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.DriveV1;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.WaypointV1;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Implements DrivesDAO against one RoomDatabase. Every method goes through the four fields set up
 * in the constructor, and the three DAO entry points that return Flowable, Single or LiveData hold
 * on to their queries for as long as those wrappers live.
 */
public final class DrivesDAO_Impl implements DrivesDAO {
    /**
     * One converter instance serves the insert adapter's bind and every read path. The text it
     * writes for start, end, wayPoints and events must be exactly what getDateTimePosition,
     * getListWayPoints and getLists read back, or stored drives would decode into different values
     * than were saved.
     */
    public final RoomConverters __roomConverters = new RoomConverters();
    /**
     * The database that every statement and query runs against. Its beginTransaction,
     * setTransactionSuccessful and endTransaction calls bracket each write and the joined read
     * further down.
     */
    public final RoomDatabase __db;
    /**
     * Writes one DriveV1 per call with the 34-column statement defined in the constructor. It is
     * created once and reused by insert, so its SQL and binding must always agree with
     * drives_table.
     */
    public final EntityInsertionAdapter<DriveV1> __insertionAdapterOfDriveV1;
    /**
     * Single-row delete statement shared across calls. Every acquire in deleteTrip is paired with
     * a release in a finally block so the compiled statement can be handed out again on the next
     * call.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteTrip;

    /**
     * Builds the insert adapter and the shared delete statement once per DAO instance. Both only
     * describe their SQL here; they are used through acquire and release in insert and deleteTrip.
     */
    public DrivesDAO_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        // The anonymous adapter supplies two pieces that must stay in step: the SQL text in
        // createQuery and the argument binding in bind, which is called once for each entity
        // passed to insert.
        this.__insertionAdapterOfDriveV1 = new EntityInsertionAdapter<DriveV1>(roomDatabase) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means that a row breaking a uniqueness constraint of
                // drives_table is deleted and this drive written in its place, instead of the
                // insert failing. The 34 placeholders follow the column list from left to right,
                // so bind must use index 1 for id up to 34 for transportation_mode in that same
                // order.
                return "INSERT OR REPLACE INTO `drives_table` (`id`,`dataset_id`,`user_id`,`vehicle_id`,`hide`,`utc_offset`,`start`,`end`,`distanceMapmatchedKm`,`starRating`,`starRatingAccel`,`starRatingBrake`,`starRatingTurn`,`starRatingSpeeding`,`starRatingPhoneMotion`,`night`,`tag_mac_address`,`passenger_star_rating`,`stopReason`,`classificationLabel`,`wayPoints`,`events`,`starRatingNight`,`starRatingSmoothness`,`starRatingAwareness`,`starRatingRoads`,`passengerScore`,`score`,`tagOnly`,`nightDrivingSeconds`,`phoneMotionSeconds`,`speedingSeconds`,`idleSeconds`,`transportation_mode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, DriveV1 driveV1) {
                // id is the value that deleteTrip, getTrip and getDriveDetailsJoined later compare
                // against, so a drive stored with a NULL id can't be found or deleted by id.
                String id = driveV1.id;
                if (id == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, id);
                }
                if (driveV1.dataset_id == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    // The Integer is widened to long for binding; for example, dataset_id 42 is
                    // stored as the SQLite integer 42 and read back with getInt.
                    supportSQLiteStatement.bindLong(2, driveV1.dataset_id.intValue());
                }
                if (driveV1.user_id == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, driveV1.user_id.intValue());
                }
                String vehicleId = driveV1.vehicle_id;
                if (vehicleId == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, vehicleId);
                }
                Boolean hide = driveV1.hide;
                // Booleans are stored as 1 for true and 0 for false, and null stays NULL. The
                // readers turn any nonzero stored value back into true, so the mapping
                // round-trips.
                Integer hideValue = hide == null ? null : Integer.valueOf(hide.booleanValue() ? 1 : 0);
                if (hideValue == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindLong(5, hideValue.intValue());
                }
                String utcOffset = driveV1.utc_offset;
                if (utcOffset == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, utcOffset);
                }
                // start goes through the converter to text before binding. If the converter
                // returns null, the column is stored as NULL and read back through
                // getDateTimePosition from that NULL.
                String startPosition = DrivesDAO_Impl.this.__roomConverters.setDateTimePosition(driveV1.start);
                if (startPosition == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, startPosition);
                }
                // end uses the same converter as start, so both columns can be decoded with
                // getDateTimePosition on every read path.
                String endPosition = DrivesDAO_Impl.this.__roomConverters.setDateTimePosition(driveV1.end);
                if (endPosition == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindString(8, endPosition);
                }
                if (driveV1.distanceMapmatchedKm == null) {
                    supportSQLiteStatement.bindNull(9);
                } else {
                    // The float is widened to double for binding, so its exact value survives,
                    // though its decimal form can look longer: 12.5f binds as 12.5, while 0.1f
                    // binds as 0.10000000149011612. The readers use getFloat, which narrows the
                    // stored double back to the same float.
                    supportSQLiteStatement.bindDouble(9, driveV1.distanceMapmatchedKm.floatValue());
                }
                if (driveV1.starRating == null) {
                    supportSQLiteStatement.bindNull(10);
                } else {
                    supportSQLiteStatement.bindDouble(10, driveV1.starRating.floatValue());
                }
                if (driveV1.starRatingAccel == null) {
                    supportSQLiteStatement.bindNull(11);
                } else {
                    supportSQLiteStatement.bindDouble(11, driveV1.starRatingAccel.floatValue());
                }
                if (driveV1.starRatingBrake == null) {
                    supportSQLiteStatement.bindNull(12);
                } else {
                    supportSQLiteStatement.bindDouble(12, driveV1.starRatingBrake.floatValue());
                }
                if (driveV1.starRatingTurn == null) {
                    supportSQLiteStatement.bindNull(13);
                } else {
                    supportSQLiteStatement.bindDouble(13, driveV1.starRatingTurn.floatValue());
                }
                if (driveV1.starRatingSpeeding == null) {
                    supportSQLiteStatement.bindNull(14);
                } else {
                    supportSQLiteStatement.bindDouble(14, driveV1.starRatingSpeeding.floatValue());
                }
                if (driveV1.starRatingPhoneMotion == null) {
                    supportSQLiteStatement.bindNull(15);
                } else {
                    supportSQLiteStatement.bindDouble(15, driveV1.starRatingPhoneMotion.floatValue());
                }
                // night is stored as text as given, with no conversion in either direction.
                String night = driveV1.night;
                if (night == null) {
                    supportSQLiteStatement.bindNull(16);
                } else {
                    supportSQLiteStatement.bindString(16, night);
                }
                String tagMacAddress = driveV1.tag_mac_address;
                if (tagMacAddress == null) {
                    supportSQLiteStatement.bindNull(17);
                } else {
                    supportSQLiteStatement.bindString(17, tagMacAddress);
                }
                // Like the other ratings, passenger_star_rating is a nullable Float bound as
                // double.
                if (driveV1.passenger_star_rating == null) {
                    supportSQLiteStatement.bindNull(18);
                } else {
                    supportSQLiteStatement.bindDouble(18, driveV1.passenger_star_rating.floatValue());
                }
                String stopReason = driveV1.stopReason;
                if (stopReason == null) {
                    supportSQLiteStatement.bindNull(19);
                } else {
                    supportSQLiteStatement.bindString(19, stopReason);
                }
                String classificationLabel = driveV1.classificationLabel;
                if (classificationLabel == null) {
                    supportSQLiteStatement.bindNull(20);
                } else {
                    supportSQLiteStatement.bindString(20, classificationLabel);
                }
                // The whole way point list is packed into one text column of drives_table by the
                // converter. This is separate from the rows in way_points_table that
                // getDriveDetailsJoined loads, and nothing here keeps the two in step.
                String packedWayPoints = DrivesDAO_Impl.this.__roomConverters.toListWayPoints(driveV1.wayPoints);
                if (packedWayPoints == null) {
                    supportSQLiteStatement.bindNull(21);
                } else {
                    supportSQLiteStatement.bindString(21, packedWayPoints);
                }
                // Events are packed the same way into one text column; getLists on the read side
                // must understand the format makeListEvents writes here.
                String packedEvents = DrivesDAO_Impl.this.__roomConverters.makeListEvents(driveV1.events);
                if (packedEvents == null) {
                    supportSQLiteStatement.bindNull(22);
                } else {
                    supportSQLiteStatement.bindString(22, packedEvents);
                }
                if (driveV1.starRatingNight == null) {
                    supportSQLiteStatement.bindNull(23);
                } else {
                    supportSQLiteStatement.bindDouble(23, driveV1.starRatingNight.floatValue());
                }
                if (driveV1.starRatingSmoothness == null) {
                    supportSQLiteStatement.bindNull(24);
                } else {
                    supportSQLiteStatement.bindDouble(24, driveV1.starRatingSmoothness.floatValue());
                }
                if (driveV1.starRatingAwareness == null) {
                    supportSQLiteStatement.bindNull(25);
                } else {
                    supportSQLiteStatement.bindDouble(25, driveV1.starRatingAwareness.floatValue());
                }
                if (driveV1.starRatingRoads == null) {
                    supportSQLiteStatement.bindNull(26);
                } else {
                    supportSQLiteStatement.bindDouble(26, driveV1.starRatingRoads.floatValue());
                }
                if (driveV1.passengerScore == null) {
                    supportSQLiteStatement.bindNull(27);
                } else {
                    supportSQLiteStatement.bindDouble(27, driveV1.passengerScore.floatValue());
                }
                if (driveV1.score == null) {
                    supportSQLiteStatement.bindNull(28);
                } else {
                    supportSQLiteStatement.bindDouble(28, driveV1.score.floatValue());
                }
                Boolean tagOnly = driveV1.tagOnly;
                // tagOnly uses the same 1, 0 or NULL encoding as hide above.
                Integer tagOnlyValue = tagOnly != null ? Integer.valueOf(tagOnly.booleanValue() ? 1 : 0) : null;
                if (tagOnlyValue == null) {
                    supportSQLiteStatement.bindNull(29);
                } else {
                    supportSQLiteStatement.bindLong(29, tagOnlyValue.intValue());
                }
                if (driveV1.nightDrivingSeconds == null) {
                    supportSQLiteStatement.bindNull(30);
                } else {
                    // The second counters are nullable Integer values bound as longs, so a drive
                    // with 90 idle seconds stores the integer 90.
                    supportSQLiteStatement.bindLong(30, driveV1.nightDrivingSeconds.intValue());
                }
                if (driveV1.phoneMotionSeconds == null) {
                    supportSQLiteStatement.bindNull(31);
                } else {
                    supportSQLiteStatement.bindLong(31, driveV1.phoneMotionSeconds.intValue());
                }
                if (driveV1.speedingSeconds == null) {
                    supportSQLiteStatement.bindNull(32);
                } else {
                    supportSQLiteStatement.bindLong(32, driveV1.speedingSeconds.intValue());
                }
                if (driveV1.idleSeconds == null) {
                    supportSQLiteStatement.bindNull(33);
                } else {
                    supportSQLiteStatement.bindLong(33, driveV1.idleSeconds.intValue());
                }
                // Index 34 is the last placeholder. Adding a column means extending the column
                // list, the placeholder count and this binding sequence together.
                String transportationMode = driveV1.transportationMode;
                if (transportationMode == null) {
                    supportSQLiteStatement.bindNull(34);
                } else {
                    supportSQLiteStatement.bindString(34, transportationMode);
                }
            }
        };
        // One compiled delete reused by every deleteTrip call, instead of compiling the same SQL
        // each time.
        this.__preparedStmtOfDeleteTrip = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // The single argument is the drive id. A NULL bound here matches no row, since id
                // = NULL is never true in SQL.
                return "DELETE from drives_table WHERE drives_table.id = ?";
            }
        };
    }

    /**
     * Fills the lists already held in eventsByDriveId with events whose id column equals the map
     * key. It returns nothing and works only by adding to those lists. The caller puts one empty
     * list per drive id into the map first, so the keys drive the IN query and the values collect
     * the results.
     */
    private void __fetchRelationshipeventsTableAscomTalvarioDrivewellApiPojoEventV1(ArrayMap<String, ArrayList<EventV1>> eventsByDriveId) {
        Set<String> keySet = eventsByDriveId.keySet();
        // With no keys there is nothing to look up, so the method returns before building any SQL.
        if (keySet.isEmpty()) {
            return;
        }
        // Large key sets are fetched in batches of 999 keys
        if (eventsByDriveId.size() > 999) {
            // The batch size of 999 stays within SQLite's long-standing default limit of 999 bound
            // parameters per statement. Each chunk holds the same list objects as the full map, so
            // events added while a chunk is handled land in the caller's lists. For 2,500 keys the
            // loop recurses with two chunks of 999, and the remaining 502 go through the final
            // call.
            ArrayMap<String, ArrayList<EventV1>> chunk = new ArrayMap<>(999);
            int mapSize = eventsByDriveId.size();
            int mapIndex = 0;
            int chunkSize = 0;
            while (mapIndex < mapSize) {
                // keyAt and valueAt walk the ArrayMap by position, so each key and its list are
                // copied into exactly one chunk.
                chunk.put(eventsByDriveId.keyAt(mapIndex), eventsByDriveId.valueAt(mapIndex));
                chunkSize++;
                mapIndex++;
                if (chunkSize == 999) {
                    // A full chunk is queried at once and then replaced with a fresh map, so the
                    // next keys start a new batch rather than growing the one already sent.
                    __fetchRelationshipeventsTableAscomTalvarioDrivewellApiPojoEventV1(chunk);
                    chunk = new ArrayMap<>(999);
                    chunkSize = 0;
                }
            }
            // Leftover keys below 999 form a last, smaller batch. When the count is an exact
            // multiple of 999, such as 1,998, nothing is left over and this call is skipped.
            if (chunkSize > 0) {
                __fetchRelationshipeventsTableAscomTalvarioDrivewellApiPojoEventV1(chunk);
                return;
            }
            // Returns after batching, so a map this large is never queried in a single statement.
            return;
        }
        StringBuilder newStringBuilder = StringUtil.newStringBuilder();
        // Selects every column EventV1 is filled from. The id column is both the link back to the
        // drive and a field copied onto each event.
        newStringBuilder.append("SELECT `id`,`event_index`,`event_type`,`ts`,`lat`,`lon`,`value`,`map_event_type`,`isSevere`,`minor`,`speedKmh`,`durationSec`,`speed_delta_kmh`,`duration_for_speed_delta_sec`,`turn_dps`,`speedLimitKmh`,`sub_type` FROM `events_table` WHERE `id` IN (");
        int size = keySet.size();
        // appendPlaceholders writes one question mark per key, separated by commas; three keys
        // give "?,?,?" inside the parentheses.
        StringUtil.appendPlaceholders(newStringBuilder, size);
        newStringBuilder.append(")");
        // The query is sized for exactly one argument per key, matching the placeholders just
        // appended.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(newStringBuilder.toString(), size + 0);
        Iterator<String> it = keySet.iterator();
        // SQL arguments start at index 1. Keys are bound in key-set iteration order, which does
        // not affect the result of an IN list.
        int argIndex = 1;
        while (it.hasNext()) {
            String key = it.next();
            if (key == null) {
                acquire.bindNull(argIndex);
            } else {
                acquire.bindString(argIndex, key);
            }
            argIndex++;
        }
        // false asks Room not to copy the cursor and null passes no cancellation signal; the
        // cursor is closed in the finally block below.
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int keyColumn = CursorUtil.getColumnIndex(query, "id");
            // getColumnIndex returns -1 instead of throwing, so a result without an id column ends
            // the method here, leaving every list as it was.
            if (keyColumn == -1) {
                return;
            }
            // idColumn repeats keyColumn because id serves both as the link key and as an EventV1
            // field.
            int idColumn = CursorUtil.getColumnIndex(query, "id");
            int eventIndexColumn = CursorUtil.getColumnIndex(query, "event_index");
            int eventTypeColumn = CursorUtil.getColumnIndex(query, "event_type");
            int tsColumn = CursorUtil.getColumnIndex(query, "ts");
            int latColumn = CursorUtil.getColumnIndex(query, "lat");
            int lonColumn = CursorUtil.getColumnIndex(query, "lon");
            int valueColumn = CursorUtil.getColumnIndex(query, "value");
            int mapEventTypeColumn = CursorUtil.getColumnIndex(query, "map_event_type");
            int isSevereColumn = CursorUtil.getColumnIndex(query, "isSevere");
            int minorColumn = CursorUtil.getColumnIndex(query, "minor");
            int speedKmhColumn = CursorUtil.getColumnIndex(query, "speedKmh");
            int durationSecColumn = CursorUtil.getColumnIndex(query, "durationSec");
            int speedDeltaKmhColumn = CursorUtil.getColumnIndex(query, "speed_delta_kmh");
            int durationForSpeedDeltaSecColumn = CursorUtil.getColumnIndex(query, "duration_for_speed_delta_sec");
            int turnDpsColumn = CursorUtil.getColumnIndex(query, "turn_dps");
            int speedLimitKmhColumn = CursorUtil.getColumnIndex(query, "speedLimitKmh");
            int subTypeColumn = CursorUtil.getColumnIndex(query, "sub_type");
            while (query.moveToNext()) {
                // Rows with a NULL link key, or a key missing from this map, are skipped. Matching
                // rows are appended in whatever order the cursor returns them, since the query has
                // no ORDER BY.
                if (!query.isNull(keyColumn)) {
                    ArrayList<EventV1> driveEvents = eventsByDriveId.get(query.getString(keyColumn));
                    if (driveEvents != null) {
                        EventV1 eventV1 = new EventV1();
                        // Every field below is set only when its column exists in the result; a
                        // missing column leaves that EventV1 field at its default.
                        if (idColumn != -1) {
                            eventV1.id = query.getString(idColumn);
                        }
                        if (eventIndexColumn != -1) {
                            if (query.isNull(eventIndexColumn)) {
                                eventV1.eventIndex = null;
                            } else {
                                eventV1.eventIndex = Integer.valueOf(query.getInt(eventIndexColumn));
                            }
                        }
                        if (eventTypeColumn != -1) {
                            if (query.isNull(eventTypeColumn)) {
                                eventV1.event_type = null;
                            } else {
                                eventV1.event_type = Integer.valueOf(query.getInt(eventTypeColumn));
                            }
                        }
                        if (tsColumn != -1) {
                            // The timestamp is read as a Long, with NULL passed on as null, and
                            // turned into the event time by the static fromTimestamp.
                            eventV1.ts = RoomConverters.fromTimestamp(query.isNull(tsColumn) ? null : Long.valueOf(query.getLong(tsColumn)));
                        }
                        if (latColumn != -1) {
                            if (query.isNull(latColumn)) {
                                eventV1.lat = null;
                            } else {
                                eventV1.lat = Float.valueOf(query.getFloat(latColumn));
                            }
                        }
                        if (lonColumn != -1) {
                            if (query.isNull(lonColumn)) {
                                eventV1.lon = null;
                            } else {
                                eventV1.lon = Float.valueOf(query.getFloat(lonColumn));
                            }
                        }
                        if (valueColumn != -1) {
                            if (query.isNull(valueColumn)) {
                                eventV1.value = null;
                            } else {
                                eventV1.value = Double.valueOf(query.getDouble(valueColumn));
                            }
                        }
                        if (mapEventTypeColumn != -1) {
                            // The stored integer is handed to the converter, which maps it to the
                            // event's map event type.
                            eventV1.mapEventType = this.__roomConverters.getMapEventType(query.getInt(mapEventTypeColumn));
                        }
                        if (isSevereColumn != -1) {
                            // Stored as an integer: NULL stays null, 0 reads as false and any
                            // other value reads as true, so both 1 and 2 become true.
                            Integer isSevereValue = query.isNull(isSevereColumn) ? null : Integer.valueOf(query.getInt(isSevereColumn));
                            eventV1.isSevere = isSevereValue == null ? null : Boolean.valueOf(isSevereValue.intValue() != 0);
                        }
                        if (minorColumn != -1) {
                            // minor is decoded the same way as isSevere: nonzero means true.
                            Integer minorValue = query.isNull(minorColumn) ? null : Integer.valueOf(query.getInt(minorColumn));
                            eventV1.minor = minorValue == null ? null : Boolean.valueOf(minorValue.intValue() != 0);
                        }
                        if (speedKmhColumn != -1) {
                            if (query.isNull(speedKmhColumn)) {
                                eventV1.speedKmh = null;
                            } else {
                                eventV1.speedKmh = Double.valueOf(query.getDouble(speedKmhColumn));
                            }
                        }
                        if (durationSecColumn != -1) {
                            eventV1.durationSec = Float.valueOf(query.getFloat(durationSecColumn));
                        }
                        if (speedDeltaKmhColumn != -1) {
                            if (query.isNull(speedDeltaKmhColumn)) {
                                eventV1.speedDeltaKmh = null;
                            } else {
                                eventV1.speedDeltaKmh = Float.valueOf(query.getFloat(speedDeltaKmhColumn));
                            }
                        }
                        if (durationForSpeedDeltaSecColumn != -1) {
                            if (query.isNull(durationForSpeedDeltaSecColumn)) {
                                eventV1.durationForSpeedDeltaSec = null;
                            } else {
                                eventV1.durationForSpeedDeltaSec = Float.valueOf(query.getFloat(durationForSpeedDeltaSecColumn));
                            }
                        }
                        if (turnDpsColumn != -1) {
                            if (query.isNull(turnDpsColumn)) {
                                eventV1.turnDps = null;
                            } else {
                                eventV1.turnDps = Float.valueOf(query.getFloat(turnDpsColumn));
                            }
                        }
                        if (speedLimitKmhColumn != -1) {
                            if (query.isNull(speedLimitKmhColumn)) {
                                eventV1.speedLimitKmh = null;
                            } else {
                                eventV1.speedLimitKmh = Double.valueOf(query.getDouble(speedLimitKmhColumn));
                            }
                        }
                        if (subTypeColumn != -1) {
                            // sub_type is copied as text with no conversion.
                            eventV1.subType = query.getString(subTypeColumn);
                        }
                        // The event goes into the shared list, the same object the caller reads
                        // once this method returns.
                        driveEvents.add(eventV1);
                    }
                }
            }
        } finally {
            // Closing in finally frees the cursor even when a conversion throws part-way through
            // the rows.
            query.close();
        }
    }

    /**
     * Follows the same contract as the events fetch: it fills each drive's waypoint list in place
     * from way_points_table rows whose id matches a key, and splits the work into batches above
     * 999 keys.
     */
    private void __fetchRelationshipwayPointsTableAscomTalvarioDrivewellApiPojoWaypointV1(ArrayMap<String, ArrayList<WaypointV1>> wayPointsByDriveId) {
        // Declared once outside the loop and assigned on each row before the waypoint is built.
        Date date;
        Set<String> keySet = wayPointsByDriveId.keySet();
        // An empty key set means no query at all.
        if (keySet.isEmpty()) {
            return;
        }
        // Large key sets are fetched in batches of 999 keys
        if (wayPointsByDriveId.size() > 999) {
            // Same batching as for events; with 1,000 keys there is one recursive call for the
            // first 999 and one more for the single key left.
            ArrayMap<String, ArrayList<WaypointV1>> chunk = new ArrayMap<>(999);
            int mapSize = wayPointsByDriveId.size();
            int mapIndex = 0;
            int chunkSize = 0;
            while (mapIndex < mapSize) {
                chunk.put(wayPointsByDriveId.keyAt(mapIndex), wayPointsByDriveId.valueAt(mapIndex));
                chunkSize++;
                mapIndex++;
                if (chunkSize == 999) {
                    __fetchRelationshipwayPointsTableAscomTalvarioDrivewellApiPojoWaypointV1(chunk);
                    chunk = new ArrayMap<>(999);
                    chunkSize = 0;
                }
            }
            // The leftover batch is handled only when the last chunk is partly filled.
            if (chunkSize > 0) {
                __fetchRelationshipwayPointsTableAscomTalvarioDrivewellApiPojoWaypointV1(chunk);
                return;
            }
            return;
        }
        StringBuilder newStringBuilder = StringUtil.newStringBuilder();
        // Lists every column the waypoint is built from; id links each row back to its drive.
        newStringBuilder.append("SELECT `id`,`order_index`,`lat`,`lon`,`ts`,`avg_moving_speed_kmh`,`max_speed_kmh`,`speed_limit_kmh`,`phone_motion`,`display_code`,`prepended` FROM `way_points_table` WHERE `id` IN (");
        int size = keySet.size();
        StringUtil.appendPlaceholders(newStringBuilder, size);
        newStringBuilder.append(")");
        // One bound argument per key, matching the placeholders just appended.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(newStringBuilder.toString(), size + 0);
        Iterator<String> it = keySet.iterator();
        int argIndex = 1;
        while (it.hasNext()) {
            String key = it.next();
            if (key == null) {
                acquire.bindNull(argIndex);
            } else {
                acquire.bindString(argIndex, key);
            }
            argIndex++;
        }
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // A result without an id column leaves every waypoint list empty.
            int keyColumn = CursorUtil.getColumnIndex(query, "id");
            if (keyColumn == -1) {
                return;
            }
            int idColumn = CursorUtil.getColumnIndex(query, "id");
            int orderIndexColumn = CursorUtil.getColumnIndex(query, "order_index");
            int latColumn = CursorUtil.getColumnIndex(query, "lat");
            int lonColumn = CursorUtil.getColumnIndex(query, "lon");
            int tsColumn = CursorUtil.getColumnIndex(query, "ts");
            int avgMovingSpeedKmhColumn = CursorUtil.getColumnIndex(query, "avg_moving_speed_kmh");
            int maxSpeedKmhColumn = CursorUtil.getColumnIndex(query, "max_speed_kmh");
            int speedLimitKmhColumn = CursorUtil.getColumnIndex(query, "speed_limit_kmh");
            int phoneMotionColumn = CursorUtil.getColumnIndex(query, "phone_motion");
            int displayCodeColumn = CursorUtil.getColumnIndex(query, "display_code");
            int prependedColumn = CursorUtil.getColumnIndex(query, "prepended");
            while (query.moveToNext()) {
                if (!query.isNull(keyColumn)) {
                    // The key decides which drive's list receives the waypoint; rows for ids
                    // outside this map are skipped.
                    ArrayList<WaypointV1> driveWayPoints = wayPointsByDriveId.get(query.getString(keyColumn));
                    if (driveWayPoints != null) {
                        // Each optional value is null when its column is missing or holds NULL,
                        // and read from the cursor otherwise.
                        Float lat = (latColumn == -1 || query.isNull(latColumn)) ? null : Float.valueOf(query.getFloat(latColumn));
                        Float lon = (lonColumn == -1 || query.isNull(lonColumn)) ? null : Float.valueOf(query.getFloat(lonColumn));
                        if (tsColumn == -1) {
                            date = null;
                        } else {
                            // Without a ts column the date stays null; otherwise the stored Long,
                            // or null, goes through fromTimestamp.
                            date = RoomConverters.fromTimestamp(query.isNull(tsColumn) ? null : Long.valueOf(query.getLong(tsColumn)));
                        }
                        Integer[] arrayIntegers = null;
                        Double avgMovingSpeedKmh = (avgMovingSpeedKmhColumn == -1 || query.isNull(avgMovingSpeedKmhColumn)) ? null : Double.valueOf(query.getDouble(avgMovingSpeedKmhColumn));
                        Double maxSpeedKmh = (maxSpeedKmhColumn == -1 || query.isNull(maxSpeedKmhColumn)) ? null : Double.valueOf(query.getDouble(maxSpeedKmhColumn));
                        Double speedLimitKmh = (speedLimitKmhColumn == -1 || query.isNull(speedLimitKmhColumn)) ? null : Double.valueOf(query.getDouble(speedLimitKmhColumn));
                        Integer phoneMotion = (phoneMotionColumn == -1 || query.isNull(phoneMotionColumn)) ? null : Integer.valueOf(query.getInt(phoneMotionColumn));
                        if (displayCodeColumn != -1) {
                            // display_code text is decoded by the converter into an Integer array;
                            // without that column the array stays null.
                            arrayIntegers = this.__roomConverters.toArrayIntegers(query.getString(displayCodeColumn));
                        }
                        // The nested conditional gives null for a missing column or a NULL value,
                        // and the integer otherwise; it becomes a Boolean in the constructor call,
                        // nonzero meaning true.
                        Integer prepended = prependedColumn != -1 ? query.isNull(prependedColumn) ? null : Integer.valueOf(query.getInt(prependedColumn)) : null;
                        // The constructor takes lat, lon and the three speed values as primitives,
                        // unwrapped here, and the phone motion, display codes and prepended flag
                        // as objects.
                        WaypointV1 waypointV1 = new WaypointV1(lat.floatValue(), lon.floatValue(), date, avgMovingSpeedKmh.doubleValue(), maxSpeedKmh.doubleValue(), speedLimitKmh.doubleValue(), phoneMotion, arrayIntegers, prepended == null ? null : Boolean.valueOf(prepended.intValue() != 0));
                        // id and order_index are not constructor arguments, so they are set on the
                        // object after it is built.
                        if (idColumn != -1) {
                            waypointV1.id = query.getString(idColumn);
                        }
                        if (orderIndexColumn != -1) {
                            if (query.isNull(orderIndexColumn)) {
                                waypointV1.order_index = null;
                            } else {
                                waypointV1.order_index = Integer.valueOf(query.getInt(orderIndexColumn));
                            }
                        }
                        // Added to the shared list that the caller reads after this method
                        // returns.
                        driveWayPoints.add(waypointV1);
                    }
                }
            }
        } finally {
            query.close();
        }
    }

    @Override
    public void deleteTrip(String tripId) {
        // Room's check that this blocking call is not made from a coroutine context inherited from
        // a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement, which must go back through release in
        // the finally block below.
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteTrip.acquire();
        // A null tripId is bound as NULL and therefore deletes nothing.
        if (tripId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, tripId);
        }
        // The transaction begins after binding, so only the execution itself sits inside it.
        this.__db.beginTransaction();
        SupportSQLiteStatement statement = acquire;
        try {
            statement.executeUpdateDelete();
            // Marking success before endTransaction is what commits the delete; if
            // executeUpdateDelete throws, this line is skipped and the transaction is ended
            // without being marked successful.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released after the transaction ends on both paths, so a later deleteTrip can reuse
            // the same statement.
            this.__preparedStmtOfDeleteTrip.release(acquire);
        }
    }

    @Override
    public Single<Integer> deleteTrips(final Set<String> tripIds) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                // The SQL is built on every run because the placeholder count depends on the set
                // size; the set {a, b} gives "in (?,?)".
                StringBuilder newStringBuilder = StringUtil.newStringBuilder();
                newStringBuilder.append("DELETE from drives_table WHERE drives_table.id in (");
                StringUtil.appendPlaceholders(newStringBuilder, tripIds.size());
                newStringBuilder.append(")");
                // A new statement is compiled on each run rather than taken from the shared delete
                // statement, since its text changes with the set size.
                SupportSQLiteStatement compileStatement = DrivesDAO_Impl.this.__db.compileStatement(newStringBuilder.toString());
                int i = 1;
                // Ids are bound in set iteration order starting at index 1; the order doesn't
                // matter inside an IN list, and a null id matches nothing.
                for (String tripId : tripIds) {
                    if (tripId == null) {
                        compileStatement.bindNull(i);
                    } else {
                        compileStatement.bindString(i, tripId);
                    }
                    i++;
                }
                DrivesDAO_Impl.this.__db.beginTransaction();
                SupportSQLiteStatement statement = compileStatement;
                try {
                    // executeUpdateDelete returns the number of rows removed. Ids without a stored
                    // drive add nothing, so three ids of which one exists give 1.
                    Integer deletedCount = Integer.valueOf(statement.executeUpdateDelete());
                    DrivesDAO_Impl.this.__db.setTransactionSuccessful();
                    // The count is returned from inside try, so the finally block ends the
                    // transaction before the Single emits this value.
                    return deletedCount;
                } finally {
                    DrivesDAO_Impl.this.__db.endTransaction();
                }
            }
        });
    }

    @Override
    public Flowable<List<DriveV1>> getAllTripsAsFlowable() {
        // Created once and reused for every re-run of call below, so it can't be released after a
        // single run.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from drives_table", 0);
        // The table array names what the invalidation tracker watches; false means each run is not
        // wrapped in a transaction.
        return RxRoom.createFlowable(this.__db, false, new String[]{"drives_table"}, new Callable<List<DriveV1>>() {
            @Override
            public void finalize() {
                // Releases the shared query only when the callable is finalized, since each
                // emission re-runs it.
                acquire.release();
            }

            @Override
            public List<DriveV1> call() {
                // Each run opens a new cursor on the same query and closes it in the finally
                // block.
                Cursor query = DBUtil.query(DrivesDAO_Impl.this.__db, acquire, false, null);
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // missing from the result, unlike the relation fetches, which skip absent
                    // columns.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int datasetIdColumn = CursorUtil.getColumnIndexOrThrow(query, "dataset_id");
                    int userIdColumn = CursorUtil.getColumnIndexOrThrow(query, "user_id");
                    int vehicleIdColumn = CursorUtil.getColumnIndexOrThrow(query, "vehicle_id");
                    int hideColumn = CursorUtil.getColumnIndexOrThrow(query, "hide");
                    int utcOffsetColumn = CursorUtil.getColumnIndexOrThrow(query, "utc_offset");
                    int startColumn = CursorUtil.getColumnIndexOrThrow(query, "start");
                    int endColumn = CursorUtil.getColumnIndexOrThrow(query, "end");
                    int distanceMapmatchedKmColumn = CursorUtil.getColumnIndexOrThrow(query, "distanceMapmatchedKm");
                    int starRatingColumn = CursorUtil.getColumnIndexOrThrow(query, "starRating");
                    int starRatingAccelColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingAccel");
                    int starRatingBrakeColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingBrake");
                    int starRatingTurnColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingTurn");
                    int starRatingSpeedingColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingSpeeding");
                    int starRatingPhoneMotionColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingPhoneMotion");
                    int nightColumn = CursorUtil.getColumnIndexOrThrow(query, "night");
                    int tagMacAddressColumn = CursorUtil.getColumnIndexOrThrow(query, "tag_mac_address");
                    int passengerStarRatingColumn = CursorUtil.getColumnIndexOrThrow(query, "passenger_star_rating");
                    int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(query, "stopReason");
                    int classificationLabelColumn = CursorUtil.getColumnIndexOrThrow(query, "classificationLabel");
                    int wayPointsColumn = CursorUtil.getColumnIndexOrThrow(query, "wayPoints");
                    int eventsColumn = CursorUtil.getColumnIndexOrThrow(query, "events");
                    int starRatingNightColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingNight");
                    int starRatingSmoothnessColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingSmoothness");
                    int starRatingAwarenessColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingAwareness");
                    int starRatingRoadsColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingRoads");
                    int passengerScoreColumn = CursorUtil.getColumnIndexOrThrow(query, "passengerScore");
                    int scoreColumn = CursorUtil.getColumnIndexOrThrow(query, "score");
                    int tagOnlyColumn = CursorUtil.getColumnIndexOrThrow(query, "tagOnly");
                    int nightDrivingSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "nightDrivingSeconds");
                    int phoneMotionSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "phoneMotionSeconds");
                    int speedingSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "speedingSeconds");
                    int idleSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "idleSeconds");
                    int transportationModeColumn = CursorUtil.getColumnIndexOrThrow(query, "transportation_mode");
                    // Sized to the row count up front, so adding the rows never forces the list to
                    // grow.
                    List<DriveV1> drives = new ArrayList<>(query.getCount());
                    while (query.moveToNext()) {
                        DriveV1 driveV1 = new DriveV1();
                        driveV1.id = query.getString(idColumn);
                        // Numeric fields check isNull first, so a NULL column becomes null rather
                        // than a number.
                        driveV1.dataset_id = query.isNull(datasetIdColumn) ? null : Integer.valueOf(query.getInt(datasetIdColumn));
                        driveV1.user_id = query.isNull(userIdColumn) ? null : Integer.valueOf(query.getInt(userIdColumn));
                        driveV1.vehicle_id = query.getString(vehicleIdColumn);
                        Integer hideValue = query.isNull(hideColumn) ? null : Integer.valueOf(query.getInt(hideColumn));
                        // Decoded as in bind: NULL stays null and nonzero reads as true.
                        driveV1.hide = hideValue == null ? null : Boolean.valueOf(hideValue.intValue() != 0);
                        driveV1.utc_offset = query.getString(utcOffsetColumn);
                        // start and end are decoded by the converter, the counterpart of
                        // setDateTimePosition in bind.
                        driveV1.start = DrivesDAO_Impl.this.__roomConverters.getDateTimePosition(query.getString(startColumn));
                        driveV1.end = DrivesDAO_Impl.this.__roomConverters.getDateTimePosition(query.getString(endColumn));
                        driveV1.distanceMapmatchedKm = query.isNull(distanceMapmatchedKmColumn) ? null : Float.valueOf(query.getFloat(distanceMapmatchedKmColumn));
                        driveV1.starRating = query.isNull(starRatingColumn) ? null : Float.valueOf(query.getFloat(starRatingColumn));
                        driveV1.starRatingAccel = query.isNull(starRatingAccelColumn) ? null : Float.valueOf(query.getFloat(starRatingAccelColumn));
                        driveV1.starRatingBrake = query.isNull(starRatingBrakeColumn) ? null : Float.valueOf(query.getFloat(starRatingBrakeColumn));
                        driveV1.starRatingTurn = query.isNull(starRatingTurnColumn) ? null : Float.valueOf(query.getFloat(starRatingTurnColumn));
                        driveV1.starRatingSpeeding = query.isNull(starRatingSpeedingColumn) ? null : Float.valueOf(query.getFloat(starRatingSpeedingColumn));
                        driveV1.starRatingPhoneMotion = query.isNull(starRatingPhoneMotionColumn) ? null : Float.valueOf(query.getFloat(starRatingPhoneMotionColumn));
                        driveV1.night = query.getString(nightColumn);
                        driveV1.tag_mac_address = query.getString(tagMacAddressColumn);
                        driveV1.passenger_star_rating = query.isNull(passengerStarRatingColumn) ? null : Float.valueOf(query.getFloat(passengerStarRatingColumn));
                        driveV1.stopReason = query.getString(stopReasonColumn);
                        driveV1.classificationLabel = query.getString(classificationLabelColumn);
                        // These lists come from the packed text columns of drives_table, not from
                        // events_table or way_points_table, so the drives returned here carry only
                        // what was packed at insert time.
                        driveV1.wayPoints = DrivesDAO_Impl.this.__roomConverters.getListWayPoints(query.getString(wayPointsColumn));
                        driveV1.events = DrivesDAO_Impl.this.__roomConverters.getLists(query.getString(eventsColumn));
                        driveV1.starRatingNight = query.isNull(starRatingNightColumn) ? null : Float.valueOf(query.getFloat(starRatingNightColumn));
                        driveV1.starRatingSmoothness = query.isNull(starRatingSmoothnessColumn) ? null : Float.valueOf(query.getFloat(starRatingSmoothnessColumn));
                        driveV1.starRatingAwareness = query.isNull(starRatingAwarenessColumn) ? null : Float.valueOf(query.getFloat(starRatingAwarenessColumn));
                        driveV1.starRatingRoads = query.isNull(starRatingRoadsColumn) ? null : Float.valueOf(query.getFloat(starRatingRoadsColumn));
                        driveV1.passengerScore = query.isNull(passengerScoreColumn) ? null : Float.valueOf(query.getFloat(passengerScoreColumn));
                        driveV1.score = query.isNull(scoreColumn) ? null : Float.valueOf(query.getFloat(scoreColumn));
                        Integer tagOnlyValue = query.isNull(tagOnlyColumn) ? null : Integer.valueOf(query.getInt(tagOnlyColumn));
                        driveV1.tagOnly = tagOnlyValue == null ? null : Boolean.valueOf(tagOnlyValue.intValue() != 0);
                        driveV1.nightDrivingSeconds = query.isNull(nightDrivingSecondsColumn) ? null : Integer.valueOf(query.getInt(nightDrivingSecondsColumn));
                        driveV1.phoneMotionSeconds = query.isNull(phoneMotionSecondsColumn) ? null : Integer.valueOf(query.getInt(phoneMotionSecondsColumn));
                        driveV1.speedingSeconds = query.isNull(speedingSecondsColumn) ? null : Integer.valueOf(query.getInt(speedingSecondsColumn));
                        driveV1.idleSeconds = query.isNull(idleSecondsColumn) ? null : Integer.valueOf(query.getInt(idleSecondsColumn));
                        driveV1.transportationMode = query.getString(transportationModeColumn);
                        // One DriveV1 per row, in cursor order; the query sets no ORDER BY.
                        drives.add(driveV1);
                    }
                    // An empty table yields an empty list, never null.
                    return drives;
                } finally {
                    query.close();
                }
            }
        });
    }

    @Override
    public List<DriveV1> getAllTripsSynchronous() {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from drives_table", 0);
        // Same Room check as in deleteTrip, made before the query opens.
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int idColumn = CursorUtil.getColumnIndexOrThrow(query, "id");
            int datasetIdColumn = CursorUtil.getColumnIndexOrThrow(query, "dataset_id");
            int userIdColumn = CursorUtil.getColumnIndexOrThrow(query, "user_id");
            int vehicleIdColumn = CursorUtil.getColumnIndexOrThrow(query, "vehicle_id");
            int hideColumn = CursorUtil.getColumnIndexOrThrow(query, "hide");
            int utcOffsetColumn = CursorUtil.getColumnIndexOrThrow(query, "utc_offset");
            int startColumn = CursorUtil.getColumnIndexOrThrow(query, "start");
            int endColumn = CursorUtil.getColumnIndexOrThrow(query, "end");
            int distanceMapmatchedKmColumn = CursorUtil.getColumnIndexOrThrow(query, "distanceMapmatchedKm");
            int starRatingColumn = CursorUtil.getColumnIndexOrThrow(query, "starRating");
            int starRatingAccelColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingAccel");
            int starRatingBrakeColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingBrake");
            int starRatingTurnColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingTurn");
            int starRatingSpeedingColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingSpeeding");
            int starRatingPhoneMotionColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingPhoneMotion");
            int nightColumn = CursorUtil.getColumnIndexOrThrow(query, "night");
            int tagMacAddressColumn = CursorUtil.getColumnIndexOrThrow(query, "tag_mac_address");
            int passengerStarRatingColumn = CursorUtil.getColumnIndexOrThrow(query, "passenger_star_rating");
            int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(query, "stopReason");
            int classificationLabelColumn = CursorUtil.getColumnIndexOrThrow(query, "classificationLabel");
            int wayPointsColumn = CursorUtil.getColumnIndexOrThrow(query, "wayPoints");
            int eventsColumn = CursorUtil.getColumnIndexOrThrow(query, "events");
            int starRatingNightColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingNight");
            int starRatingSmoothnessColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingSmoothness");
            int starRatingAwarenessColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingAwareness");
            int starRatingRoadsColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingRoads");
            int passengerScoreColumn = CursorUtil.getColumnIndexOrThrow(query, "passengerScore");
            int scoreColumn = CursorUtil.getColumnIndexOrThrow(query, "score");
            int tagOnlyColumn = CursorUtil.getColumnIndexOrThrow(query, "tagOnly");
            int nightDrivingSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "nightDrivingSeconds");
            int phoneMotionSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "phoneMotionSeconds");
            int speedingSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "speedingSeconds");
            int idleSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "idleSeconds");
            int transportationModeColumn = CursorUtil.getColumnIndexOrThrow(query, "transportation_mode");
            // Capacity comes from the row count, as in the Flowable version.
            List<DriveV1> drives = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                DriveV1 driveV1 = new DriveV1();
                driveV1.id = query.getString(idColumn);
                driveV1.dataset_id = query.isNull(datasetIdColumn) ? null : Integer.valueOf(query.getInt(datasetIdColumn));
                driveV1.user_id = query.isNull(userIdColumn) ? null : Integer.valueOf(query.getInt(userIdColumn));
                driveV1.vehicle_id = query.getString(vehicleIdColumn);
                Integer hideValue = query.isNull(hideColumn) ? null : Integer.valueOf(query.getInt(hideColumn));
                driveV1.hide = hideValue == null ? null : Boolean.valueOf(hideValue.intValue() != 0);
                driveV1.utc_offset = query.getString(utcOffsetColumn);
                driveV1.start = this.__roomConverters.getDateTimePosition(query.getString(startColumn));
                driveV1.end = this.__roomConverters.getDateTimePosition(query.getString(endColumn));
                driveV1.distanceMapmatchedKm = query.isNull(distanceMapmatchedKmColumn) ? null : Float.valueOf(query.getFloat(distanceMapmatchedKmColumn));
                driveV1.starRating = query.isNull(starRatingColumn) ? null : Float.valueOf(query.getFloat(starRatingColumn));
                driveV1.starRatingAccel = query.isNull(starRatingAccelColumn) ? null : Float.valueOf(query.getFloat(starRatingAccelColumn));
                driveV1.starRatingBrake = query.isNull(starRatingBrakeColumn) ? null : Float.valueOf(query.getFloat(starRatingBrakeColumn));
                driveV1.starRatingTurn = query.isNull(starRatingTurnColumn) ? null : Float.valueOf(query.getFloat(starRatingTurnColumn));
                driveV1.starRatingSpeeding = query.isNull(starRatingSpeedingColumn) ? null : Float.valueOf(query.getFloat(starRatingSpeedingColumn));
                driveV1.starRatingPhoneMotion = query.isNull(starRatingPhoneMotionColumn) ? null : Float.valueOf(query.getFloat(starRatingPhoneMotionColumn));
                driveV1.night = query.getString(nightColumn);
                driveV1.tag_mac_address = query.getString(tagMacAddressColumn);
                driveV1.passenger_star_rating = query.isNull(passengerStarRatingColumn) ? null : Float.valueOf(query.getFloat(passengerStarRatingColumn));
                driveV1.stopReason = query.getString(stopReasonColumn);
                driveV1.classificationLabel = query.getString(classificationLabelColumn);
                // The same packed columns as above, decoded by the shared converter.
                driveV1.wayPoints = this.__roomConverters.getListWayPoints(query.getString(wayPointsColumn));
                driveV1.events = this.__roomConverters.getLists(query.getString(eventsColumn));
                driveV1.starRatingNight = query.isNull(starRatingNightColumn) ? null : Float.valueOf(query.getFloat(starRatingNightColumn));
                driveV1.starRatingSmoothness = query.isNull(starRatingSmoothnessColumn) ? null : Float.valueOf(query.getFloat(starRatingSmoothnessColumn));
                driveV1.starRatingAwareness = query.isNull(starRatingAwarenessColumn) ? null : Float.valueOf(query.getFloat(starRatingAwarenessColumn));
                driveV1.starRatingRoads = query.isNull(starRatingRoadsColumn) ? null : Float.valueOf(query.getFloat(starRatingRoadsColumn));
                driveV1.passengerScore = query.isNull(passengerScoreColumn) ? null : Float.valueOf(query.getFloat(passengerScoreColumn));
                driveV1.score = query.isNull(scoreColumn) ? null : Float.valueOf(query.getFloat(scoreColumn));
                Integer tagOnlyValue = query.isNull(tagOnlyColumn) ? null : Integer.valueOf(query.getInt(tagOnlyColumn));
                driveV1.tagOnly = tagOnlyValue == null ? null : Boolean.valueOf(tagOnlyValue.intValue() != 0);
                driveV1.nightDrivingSeconds = query.isNull(nightDrivingSecondsColumn) ? null : Integer.valueOf(query.getInt(nightDrivingSecondsColumn));
                driveV1.phoneMotionSeconds = query.isNull(phoneMotionSecondsColumn) ? null : Integer.valueOf(query.getInt(phoneMotionSecondsColumn));
                driveV1.speedingSeconds = query.isNull(speedingSecondsColumn) ? null : Integer.valueOf(query.getInt(speedingSecondsColumn));
                driveV1.idleSeconds = query.isNull(idleSecondsColumn) ? null : Integer.valueOf(query.getInt(idleSecondsColumn));
                driveV1.transportationMode = query.getString(transportationModeColumn);
                drives.add(driveV1);
            }
            // An empty table gives an empty list.
            return drives;
        } finally {
            query.close();
            // The query object is released only after the cursor is closed, on every path
            // including exceptions.
            acquire.release();
        }
    }

    @Override
    public DriveDetailsNew getDriveDetailsJoined(String tripId) {
        DriveDetailsNew driveDetailsNew;
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from drives_table WHERE drives_table.id = ?", 1);
        // A null tripId is bound as NULL, matches no row, and makes this method return null.
        if (tripId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, tripId);
        }
        this.__db.assertNotSuspendingTransaction();
        // One transaction covers the drive query and both relation queries, so all three read the
        // same state of the database.
        this.__db.beginTransaction();
        try {
            Cursor query = DBUtil.query(this.__db, acquire, true, null);
            try {
                // A missing drives_table column throws here, before any relation query runs.
                int idColumn = CursorUtil.getColumnIndexOrThrow(query, "id");
                int datasetIdColumn = CursorUtil.getColumnIndexOrThrow(query, "dataset_id");
                int userIdColumn = CursorUtil.getColumnIndexOrThrow(query, "user_id");
                int vehicleIdColumn = CursorUtil.getColumnIndexOrThrow(query, "vehicle_id");
                int hideColumn = CursorUtil.getColumnIndexOrThrow(query, "hide");
                int utcOffsetColumn = CursorUtil.getColumnIndexOrThrow(query, "utc_offset");
                int startColumn = CursorUtil.getColumnIndexOrThrow(query, "start");
                int endColumn = CursorUtil.getColumnIndexOrThrow(query, "end");
                int distanceMapmatchedKmColumn = CursorUtil.getColumnIndexOrThrow(query, "distanceMapmatchedKm");
                int starRatingColumn = CursorUtil.getColumnIndexOrThrow(query, "starRating");
                int starRatingAccelColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingAccel");
                int starRatingBrakeColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingBrake");
                int starRatingTurnColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingTurn");
                int starRatingSpeedingColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingSpeeding");
                int starRatingPhoneMotionColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingPhoneMotion");
                int nightColumn = CursorUtil.getColumnIndexOrThrow(query, "night");
                int tagMacAddressColumn = CursorUtil.getColumnIndexOrThrow(query, "tag_mac_address");
                int passengerStarRatingColumn = CursorUtil.getColumnIndexOrThrow(query, "passenger_star_rating");
                int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(query, "stopReason");
                int classificationLabelColumn = CursorUtil.getColumnIndexOrThrow(query, "classificationLabel");
                int wayPointsColumn = CursorUtil.getColumnIndexOrThrow(query, "wayPoints");
                int eventsColumn = CursorUtil.getColumnIndexOrThrow(query, "events");
                int starRatingNightColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingNight");
                int starRatingSmoothnessColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingSmoothness");
                int starRatingAwarenessColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingAwareness");
                int starRatingRoadsColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingRoads");
                int passengerScoreColumn = CursorUtil.getColumnIndexOrThrow(query, "passengerScore");
                int scoreColumn = CursorUtil.getColumnIndexOrThrow(query, "score");
                int tagOnlyColumn = CursorUtil.getColumnIndexOrThrow(query, "tagOnly");
                int nightDrivingSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "nightDrivingSeconds");
                int phoneMotionSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "phoneMotionSeconds");
                int speedingSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "speedingSeconds");
                int idleSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "idleSeconds");
                int transportationModeColumn = CursorUtil.getColumnIndexOrThrow(query, "transportation_mode");
                // Both maps are keyed by drive id; each key gets an empty list that the fetch
                // methods then fill in place.
                ArrayMap<String, ArrayList<EventV1>> eventsByDriveId = new ArrayMap<>();
                ArrayMap<String, ArrayList<WaypointV1>> wayPointsByDriveId = new ArrayMap<>();
                while (query.moveToNext()) {
                    // A NULL id can't be looked up in the relation tables, so it gets no map entry
                    // and ends up with empty lists further down.
                    if (!query.isNull(idColumn)) {
                        String driveId = query.getString(idColumn);
                        // The get-then-put keeps a single list per id even when the same id
                        // appears on several rows.
                        if (eventsByDriveId.get(driveId) == null) {
                            eventsByDriveId.put(driveId, new ArrayList<>());
                        }
                    }
                    // Waypoints are registered the same way, in a separate map because their lists
                    // hold a different type.
                    if (!query.isNull(idColumn)) {
                        String driveId = query.getString(idColumn);
                        if (wayPointsByDriveId.get(driveId) == null) {
                            wayPointsByDriveId.put(driveId, new ArrayList<>());
                        }
                    }
                }
                // Rewinds the cursor after the id pass, so the drive itself can be read from the
                // first row below.
                query.moveToPosition(-1);
                // Both fetches must run after every id is collected and before the lists are read
                // below, because they add rows to the lists stored in the maps.
                __fetchRelationshipeventsTableAscomTalvarioDrivewellApiPojoEventV1(eventsByDriveId);
                __fetchRelationshipwayPointsTableAscomTalvarioDrivewellApiPojoWaypointV1(wayPointsByDriveId);
                // Only the first row becomes the result; any further rows only contributed ids to
                // the relation maps.
                if (query.moveToFirst()) {
                    // A row with every column null yields no drive
                    DriveV1 driveV1 = (query.isNull(idColumn) && query.isNull(datasetIdColumn) && query.isNull(userIdColumn) && query.isNull(vehicleIdColumn) && query.isNull(hideColumn) && query.isNull(utcOffsetColumn) && query.isNull(startColumn) && query.isNull(endColumn) && query.isNull(distanceMapmatchedKmColumn) && query.isNull(starRatingColumn) && query.isNull(starRatingAccelColumn) && query.isNull(starRatingBrakeColumn) && query.isNull(starRatingTurnColumn) && query.isNull(starRatingSpeedingColumn) && query.isNull(starRatingPhoneMotionColumn) && query.isNull(nightColumn) && query.isNull(tagMacAddressColumn) && query.isNull(passengerStarRatingColumn) && query.isNull(stopReasonColumn) && query.isNull(classificationLabelColumn) && query.isNull(wayPointsColumn) && query.isNull(eventsColumn) && query.isNull(starRatingNightColumn) && query.isNull(starRatingSmoothnessColumn) && query.isNull(starRatingAwarenessColumn) && query.isNull(starRatingRoadsColumn) && query.isNull(passengerScoreColumn) && query.isNull(scoreColumn) && query.isNull(tagOnlyColumn) && query.isNull(nightDrivingSecondsColumn) && query.isNull(phoneMotionSecondsColumn) && query.isNull(speedingSecondsColumn) && query.isNull(idleSecondsColumn) && query.isNull(transportationModeColumn)) ? null : new DriveV1();
                    if (driveV1 != null) {
                        // Fields are copied with the same conversions as in
                        // getAllTripsSynchronous.
                        driveV1.id = query.getString(idColumn);
                        driveV1.dataset_id = query.isNull(datasetIdColumn) ? null : Integer.valueOf(query.getInt(datasetIdColumn));
                        driveV1.user_id = query.isNull(userIdColumn) ? null : Integer.valueOf(query.getInt(userIdColumn));
                        driveV1.vehicle_id = query.getString(vehicleIdColumn);
                        Integer hideValue = query.isNull(hideColumn) ? null : Integer.valueOf(query.getInt(hideColumn));
                        driveV1.hide = hideValue == null ? null : Boolean.valueOf(hideValue.intValue() != 0);
                        driveV1.utc_offset = query.getString(utcOffsetColumn);
                        driveV1.start = this.__roomConverters.getDateTimePosition(query.getString(startColumn));
                        driveV1.end = this.__roomConverters.getDateTimePosition(query.getString(endColumn));
                        driveV1.distanceMapmatchedKm = query.isNull(distanceMapmatchedKmColumn) ? null : Float.valueOf(query.getFloat(distanceMapmatchedKmColumn));
                        driveV1.starRating = query.isNull(starRatingColumn) ? null : Float.valueOf(query.getFloat(starRatingColumn));
                        driveV1.starRatingAccel = query.isNull(starRatingAccelColumn) ? null : Float.valueOf(query.getFloat(starRatingAccelColumn));
                        driveV1.starRatingBrake = query.isNull(starRatingBrakeColumn) ? null : Float.valueOf(query.getFloat(starRatingBrakeColumn));
                        driveV1.starRatingTurn = query.isNull(starRatingTurnColumn) ? null : Float.valueOf(query.getFloat(starRatingTurnColumn));
                        driveV1.starRatingSpeeding = query.isNull(starRatingSpeedingColumn) ? null : Float.valueOf(query.getFloat(starRatingSpeedingColumn));
                        driveV1.starRatingPhoneMotion = query.isNull(starRatingPhoneMotionColumn) ? null : Float.valueOf(query.getFloat(starRatingPhoneMotionColumn));
                        driveV1.night = query.getString(nightColumn);
                        driveV1.tag_mac_address = query.getString(tagMacAddressColumn);
                        driveV1.passenger_star_rating = query.isNull(passengerStarRatingColumn) ? null : Float.valueOf(query.getFloat(passengerStarRatingColumn));
                        driveV1.stopReason = query.getString(stopReasonColumn);
                        driveV1.classificationLabel = query.getString(classificationLabelColumn);
                        // The packed wayPoints and events text columns are decoded onto driveV1 as
                        // well, so the result carries these alongside the joined lists set below.
                        driveV1.wayPoints = this.__roomConverters.getListWayPoints(query.getString(wayPointsColumn));
                        driveV1.events = this.__roomConverters.getLists(query.getString(eventsColumn));
                        driveV1.starRatingNight = query.isNull(starRatingNightColumn) ? null : Float.valueOf(query.getFloat(starRatingNightColumn));
                        driveV1.starRatingSmoothness = query.isNull(starRatingSmoothnessColumn) ? null : Float.valueOf(query.getFloat(starRatingSmoothnessColumn));
                        driveV1.starRatingAwareness = query.isNull(starRatingAwarenessColumn) ? null : Float.valueOf(query.getFloat(starRatingAwarenessColumn));
                        driveV1.starRatingRoads = query.isNull(starRatingRoadsColumn) ? null : Float.valueOf(query.getFloat(starRatingRoadsColumn));
                        driveV1.passengerScore = query.isNull(passengerScoreColumn) ? null : Float.valueOf(query.getFloat(passengerScoreColumn));
                        driveV1.score = query.isNull(scoreColumn) ? null : Float.valueOf(query.getFloat(scoreColumn));
                        Integer tagOnlyValue = query.isNull(tagOnlyColumn) ? null : Integer.valueOf(query.getInt(tagOnlyColumn));
                        driveV1.tagOnly = tagOnlyValue == null ? null : Boolean.valueOf(tagOnlyValue.intValue() != 0);
                        driveV1.nightDrivingSeconds = query.isNull(nightDrivingSecondsColumn) ? null : Integer.valueOf(query.getInt(nightDrivingSecondsColumn));
                        driveV1.phoneMotionSeconds = query.isNull(phoneMotionSecondsColumn) ? null : Integer.valueOf(query.getInt(phoneMotionSecondsColumn));
                        driveV1.speedingSeconds = query.isNull(speedingSecondsColumn) ? null : Integer.valueOf(query.getInt(speedingSecondsColumn));
                        driveV1.idleSeconds = query.isNull(idleSecondsColumn) ? null : Integer.valueOf(query.getInt(idleSecondsColumn));
                        driveV1.transportationMode = query.getString(transportationModeColumn);
                    }
                    // The joined lists are looked up by the row's id; a NULL id or an id without a
                    // map entry falls back to an empty list, so the result never holds null lists.
                    ArrayList<EventV1> eventsList = null;
                    if (!query.isNull(idColumn)) {
                        eventsList = eventsByDriveId.get(query.getString(idColumn));
                    }
                    if (eventsList == null) {
                        eventsList = new ArrayList<>();
                    }
                    ArrayList<WaypointV1> wayPointsList = null;
                    if (!query.isNull(idColumn)) {
                        wayPointsList = wayPointsByDriveId.get(query.getString(idColumn));
                    }
                    if (wayPointsList == null) {
                        wayPointsList = new ArrayList<>();
                    }
                    // driveV1 can be null here while the lists are still set, following the
                    // all-null check above.
                    driveDetailsNew = new DriveDetailsNew();
                    driveDetailsNew.driveV1 = driveV1;
                    driveDetailsNew.eventsList = eventsList;
                    driveDetailsNew.wayPointsV1List = wayPointsList;
                } else {
                    // No matching row gives null.
                    driveDetailsNew = null;
                }
                // Success is marked before returning, so endTransaction in the outer finally
                // commits; any exception skips this line and ends the transaction unmarked.
                this.__db.setTransactionSuccessful();
                return driveDetailsNew;
            } finally {
                query.close();
                // The inner finally closes the cursor and releases the query before the outer
                // finally ends the transaction.
                acquire.release();
            }
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int getNumberOfTrips() {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM drives_table", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // COUNT(*) always yields one row, so an empty table returns 0 from the count itself;
            // the 0 fallback only covers a cursor with no rows.
            return query.moveToFirst() ? query.getInt(0) : 0;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public LiveData<DriveV1> getTrip(String tripId) {
        // The argument is bound once here and stays in the query for every re-run of the callable.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from drives_table WHERE drives_table.id = ?", 1);
        if (tripId == null) {
            // A null tripId matches no row, so the LiveData then holds null.
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, tripId);
        }
        InvalidationTracker invalidationTracker = this.__db.getInvalidationTracker();
        // Only drives_table is watched; changes to other tables don't re-run this query.
        String[] tables = {"drives_table"};
        Callable<DriveV1> callable = new Callable<DriveV1>() {
            @Override
            public void finalize() {
                // The query object lives as long as the callable and is released only when the
                // callable is finalized.
                acquire.release();
            }

            @Override
            public DriveV1 call() {
                // Stays null when the cursor has no rows.
                DriveV1 driveV1 = null;
                Cursor query = DBUtil.query(DrivesDAO_Impl.this.__db, acquire, false, null);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int datasetIdColumn = CursorUtil.getColumnIndexOrThrow(query, "dataset_id");
                    int userIdColumn = CursorUtil.getColumnIndexOrThrow(query, "user_id");
                    int vehicleIdColumn = CursorUtil.getColumnIndexOrThrow(query, "vehicle_id");
                    int hideColumn = CursorUtil.getColumnIndexOrThrow(query, "hide");
                    int utcOffsetColumn = CursorUtil.getColumnIndexOrThrow(query, "utc_offset");
                    int startColumn = CursorUtil.getColumnIndexOrThrow(query, "start");
                    int endColumn = CursorUtil.getColumnIndexOrThrow(query, "end");
                    int distanceMapmatchedKmColumn = CursorUtil.getColumnIndexOrThrow(query, "distanceMapmatchedKm");
                    int starRatingColumn = CursorUtil.getColumnIndexOrThrow(query, "starRating");
                    int starRatingAccelColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingAccel");
                    int starRatingBrakeColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingBrake");
                    int starRatingTurnColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingTurn");
                    int starRatingSpeedingColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingSpeeding");
                    int starRatingPhoneMotionColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingPhoneMotion");
                    int nightColumn = CursorUtil.getColumnIndexOrThrow(query, "night");
                    int tagMacAddressColumn = CursorUtil.getColumnIndexOrThrow(query, "tag_mac_address");
                    int passengerStarRatingColumn = CursorUtil.getColumnIndexOrThrow(query, "passenger_star_rating");
                    int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(query, "stopReason");
                    int classificationLabelColumn = CursorUtil.getColumnIndexOrThrow(query, "classificationLabel");
                    int wayPointsColumn = CursorUtil.getColumnIndexOrThrow(query, "wayPoints");
                    int eventsColumn = CursorUtil.getColumnIndexOrThrow(query, "events");
                    int starRatingNightColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingNight");
                    int starRatingSmoothnessColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingSmoothness");
                    int starRatingAwarenessColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingAwareness");
                    int starRatingRoadsColumn = CursorUtil.getColumnIndexOrThrow(query, "starRatingRoads");
                    int passengerScoreColumn = CursorUtil.getColumnIndexOrThrow(query, "passengerScore");
                    int scoreColumn = CursorUtil.getColumnIndexOrThrow(query, "score");
                    int tagOnlyColumn = CursorUtil.getColumnIndexOrThrow(query, "tagOnly");
                    int nightDrivingSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "nightDrivingSeconds");
                    int phoneMotionSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "phoneMotionSeconds");
                    int speedingSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "speedingSeconds");
                    int idleSecondsColumn = CursorUtil.getColumnIndexOrThrow(query, "idleSeconds");
                    int transportationModeColumn = CursorUtil.getColumnIndexOrThrow(query, "transportation_mode");
                    // Only the first row is read; with no row, driveV1 stays null.
                    if (query.moveToFirst()) {
                        DriveV1 drive = new DriveV1();
                        drive.id = query.getString(idColumn);
                        drive.dataset_id = query.isNull(datasetIdColumn) ? null : Integer.valueOf(query.getInt(datasetIdColumn));
                        drive.user_id = query.isNull(userIdColumn) ? null : Integer.valueOf(query.getInt(userIdColumn));
                        drive.vehicle_id = query.getString(vehicleIdColumn);
                        Integer hideValue = query.isNull(hideColumn) ? null : Integer.valueOf(query.getInt(hideColumn));
                        drive.hide = hideValue == null ? null : Boolean.valueOf(hideValue.intValue() != 0);
                        drive.utc_offset = query.getString(utcOffsetColumn);
                        drive.start = DrivesDAO_Impl.this.__roomConverters.getDateTimePosition(query.getString(startColumn));
                        drive.end = DrivesDAO_Impl.this.__roomConverters.getDateTimePosition(query.getString(endColumn));
                        drive.distanceMapmatchedKm = query.isNull(distanceMapmatchedKmColumn) ? null : Float.valueOf(query.getFloat(distanceMapmatchedKmColumn));
                        drive.starRating = query.isNull(starRatingColumn) ? null : Float.valueOf(query.getFloat(starRatingColumn));
                        drive.starRatingAccel = query.isNull(starRatingAccelColumn) ? null : Float.valueOf(query.getFloat(starRatingAccelColumn));
                        drive.starRatingBrake = query.isNull(starRatingBrakeColumn) ? null : Float.valueOf(query.getFloat(starRatingBrakeColumn));
                        drive.starRatingTurn = query.isNull(starRatingTurnColumn) ? null : Float.valueOf(query.getFloat(starRatingTurnColumn));
                        drive.starRatingSpeeding = query.isNull(starRatingSpeedingColumn) ? null : Float.valueOf(query.getFloat(starRatingSpeedingColumn));
                        drive.starRatingPhoneMotion = query.isNull(starRatingPhoneMotionColumn) ? null : Float.valueOf(query.getFloat(starRatingPhoneMotionColumn));
                        drive.night = query.getString(nightColumn);
                        drive.tag_mac_address = query.getString(tagMacAddressColumn);
                        drive.passenger_star_rating = query.isNull(passengerStarRatingColumn) ? null : Float.valueOf(query.getFloat(passengerStarRatingColumn));
                        drive.stopReason = query.getString(stopReasonColumn);
                        drive.classificationLabel = query.getString(classificationLabelColumn);
                        drive.wayPoints = DrivesDAO_Impl.this.__roomConverters.getListWayPoints(query.getString(wayPointsColumn));
                        drive.events = DrivesDAO_Impl.this.__roomConverters.getLists(query.getString(eventsColumn));
                        drive.starRatingNight = query.isNull(starRatingNightColumn) ? null : Float.valueOf(query.getFloat(starRatingNightColumn));
                        drive.starRatingSmoothness = query.isNull(starRatingSmoothnessColumn) ? null : Float.valueOf(query.getFloat(starRatingSmoothnessColumn));
                        drive.starRatingAwareness = query.isNull(starRatingAwarenessColumn) ? null : Float.valueOf(query.getFloat(starRatingAwarenessColumn));
                        drive.starRatingRoads = query.isNull(starRatingRoadsColumn) ? null : Float.valueOf(query.getFloat(starRatingRoadsColumn));
                        drive.passengerScore = query.isNull(passengerScoreColumn) ? null : Float.valueOf(query.getFloat(passengerScoreColumn));
                        drive.score = query.isNull(scoreColumn) ? null : Float.valueOf(query.getFloat(scoreColumn));
                        Integer tagOnlyValue = query.isNull(tagOnlyColumn) ? null : Integer.valueOf(query.getInt(tagOnlyColumn));
                        drive.tagOnly = tagOnlyValue == null ? null : Boolean.valueOf(tagOnlyValue.intValue() != 0);
                        drive.nightDrivingSeconds = query.isNull(nightDrivingSecondsColumn) ? null : Integer.valueOf(query.getInt(nightDrivingSecondsColumn));
                        drive.phoneMotionSeconds = query.isNull(phoneMotionSecondsColumn) ? null : Integer.valueOf(query.getInt(phoneMotionSecondsColumn));
                        drive.speedingSeconds = query.isNull(speedingSecondsColumn) ? null : Integer.valueOf(query.getInt(speedingSecondsColumn));
                        drive.idleSeconds = query.isNull(idleSecondsColumn) ? null : Integer.valueOf(query.getInt(idleSecondsColumn));
                        drive.transportationMode = query.getString(transportationModeColumn);
                        // Assigned only after every field is set, so the value returned is never a
                        // half-filled drive.
                        driveV1 = drive;
                    }
                    return driveV1;
                } finally {
                    query.close();
                }
            }
        };
        // The table names are checked when getTrip is called, before anything observes the
        // result. An unknown table name throws IllegalArgumentException at that point.
        // The false argument marks this LiveData as not tied to a transaction.
        return invalidationTracker.createLiveData(tables, false, callable);
    }

    @Override
    public void insert(DriveV1 driveV1) {
        // Same Room check as in the other blocking methods.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The adapter acquires its shared statement, binds the drive through bind above,
            // executes the insert and releases the statement.
            this.__insertionAdapterOfDriveV1.insert(driveV1);
            // Reached only if the insert did not throw; otherwise endTransaction ends the
            // transaction without it being marked successful, and the row is not kept.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
