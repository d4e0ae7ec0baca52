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
 * This class implements DrivesDAO over drives_table. It inserts and replaces drives, deletes by id
 * or by a set of ids, and reads drives once, as a Flowable, or as LiveData. getDriveDetailsJoined
 * also attaches rows from events_table and way_points_table whose id matches the drive id.
 */
public final class DrivesDAO_Impl implements DrivesDAO {
    public final RoomConverters __roomConverters = new RoomConverters();
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<DriveV1> __insertionAdapterOfDriveV1;
    public final SharedSQLiteStatement __preparedStmtOfDeleteTrip;

    /**
     * The insertion adapter and the delete statement are built once per DAO and reused for every
     * call.
     */
    public DrivesDAO_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfDriveV1 = new EntityInsertionAdapter<DriveV1>(roomDatabase) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE deletes any existing row that conflicts on a unique constraint
                // and then inserts the new one. Calling insert with an existing key therefore
                // overwrites that drive instead of failing.
                return "INSERT OR REPLACE INTO `drives_table` (`id`,`dataset_id`,`user_id`,`vehicle_id`,`hide`,`utc_offset`,`start`,`end`,`distanceMapmatchedKm`,`starRating`,`starRatingAccel`,`starRatingBrake`,`starRatingTurn`,`starRatingSpeeding`,`starRatingPhoneMotion`,`night`,`tag_mac_address`,`passenger_star_rating`,`stopReason`,`classificationLabel`,`wayPoints`,`events`,`starRatingNight`,`starRatingSmoothness`,`starRatingAwareness`,`starRatingRoads`,`passengerScore`,`score`,`tagOnly`,`nightDrivingSeconds`,`phoneMotionSeconds`,`speedingSeconds`,`idleSeconds`,`transportation_mode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, DriveV1 driveV1) {
                String str = driveV1.id;
                if (str == null) {
                    // A null field always takes the one-argument branch, so a null never reaches
                    // the two-argument call. Every field below follows this rule.
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, str);
                }
                if (driveV1.dataset_id == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindLong(2, driveV1.dataset_id.intValue());
                }
                if (driveV1.user_id == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, driveV1.user_id.intValue());
                }
                String str2 = driveV1.vehicle_id;
                if (str2 == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, str2);
                }
                Boolean bool = driveV1.hide;
                // hide is stored as 1 for true and 0 for false. A null Boolean stays null rather
                // than becoming 0.
                Integer valueOf = bool == null ? null : Integer.valueOf(bool.booleanValue() ? 1 : 0);
                if (valueOf == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindLong(5, valueOf.intValue());
                }
                String str3 = driveV1.utc_offset;
                if (str3 == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, str3);
                }
                // start and end are stored as strings produced by setDateTimePosition. The readers
                // turn them back with getDateTimePosition, so the two conversions have to
                // round-trip.
                String positionString = DrivesDAO_Impl.this.__roomConverters.setDateTimePosition(driveV1.start);
                if (positionString == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, positionString);
                }
                String positionString2 = DrivesDAO_Impl.this.__roomConverters.setDateTimePosition(driveV1.end);
                if (positionString2 == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindString(8, positionString2);
                }
                if (driveV1.distanceMapmatchedKm == null) {
                    supportSQLiteStatement.bindNull(9);
                } else {
                    // Float fields are bound as floating-point values, and a null float is kept as
                    // null rather than turned into 0.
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
                String str4 = driveV1.night;
                if (str4 == null) {
                    supportSQLiteStatement.bindNull(16);
                } else {
                    supportSQLiteStatement.bindString(16, str4);
                }
                String str5 = driveV1.tag_mac_address;
                if (str5 == null) {
                    supportSQLiteStatement.bindNull(17);
                } else {
                    supportSQLiteStatement.bindString(17, str5);
                }
                if (driveV1.passenger_star_rating == null) {
                    supportSQLiteStatement.bindNull(18);
                } else {
                    supportSQLiteStatement.bindDouble(18, driveV1.passenger_star_rating.floatValue());
                }
                String str6 = driveV1.stopReason;
                if (str6 == null) {
                    supportSQLiteStatement.bindNull(19);
                } else {
                    supportSQLiteStatement.bindString(19, str6);
                }
                String str7 = driveV1.classificationLabel;
                if (str7 == null) {
                    supportSQLiteStatement.bindNull(20);
                } else {
                    supportSQLiteStatement.bindString(20, str7);
                }
                // All waypoints of the drive are packed into one text column. The readers unpack
                // it with getListWayPoints.
                String listWayPoints = DrivesDAO_Impl.this.__roomConverters.toListWayPoints(driveV1.wayPoints);
                if (listWayPoints == null) {
                    supportSQLiteStatement.bindNull(21);
                } else {
                    supportSQLiteStatement.bindString(21, listWayPoints);
                }
                // All events of the drive are packed into one text column. The readers unpack it
                // with getLists.
                String lists = DrivesDAO_Impl.this.__roomConverters.makeListEvents(driveV1.events);
                if (lists == null) {
                    supportSQLiteStatement.bindNull(22);
                } else {
                    supportSQLiteStatement.bindString(22, lists);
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
                Boolean bool2 = driveV1.tagOnly;
                // tagOnly uses the same encoding as hide: 1, 0 or null.
                Integer valueOf2 = bool2 != null ? Integer.valueOf(bool2.booleanValue() ? 1 : 0) : null;
                if (valueOf2 == null) {
                    supportSQLiteStatement.bindNull(29);
                } else {
                    supportSQLiteStatement.bindLong(29, valueOf2.intValue());
                }
                if (driveV1.nightDrivingSeconds == null) {
                    supportSQLiteStatement.bindNull(30);
                } else {
                    // The seconds counters are bound as integers; null stays null.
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
                String str8 = driveV1.transportationMode;
                if (str8 == null) {
                    supportSQLiteStatement.bindNull(34);
                } else {
                    supportSQLiteStatement.bindString(34, str8);
                }
            }
        };
        // This statement is compiled once and shared. Each deleteTrip call acquires it, binds the
        // id and hands it back.
        this.__preparedStmtOfDeleteTrip = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE from drives_table WHERE drives_table.id = ?";
            }
        };
    }

    /**
     * This fills each list in the map with the events_table rows whose id equals its key. Lists
     * are filled in place and nothing is returned.
     */
    private void __fetchRelationshipeventsTableAscomTalvarioDrivewellApiPojoEventV1(ArrayMap<String, ArrayList<EventV1>> arrayMap) {
        Set<String> keySet = arrayMap.keySet();
        // With no keys there is nothing to look up. Returning here also avoids building an IN
        // clause with no placeholders.
        if (keySet.isEmpty()) {
            return;
        }
        // Large key sets are fetched in batches of 999 keys
        if (arrayMap.size() > 999) {
            // SQLite caps the number of bound parameters in one statement, classically at 999, so
            // a bigger key map is cut into chunks of at most 999 keys and each chunk re-enters
            // this method. For 2500 keys the calls carry 999, 999 and 502 keys. Each chunk has at
            // most 999 keys, so it takes the query path below and never splits again.
            ArrayMap<String, ArrayList<EventV1>> arrayMap2 = new ArrayMap<>(999);
            int i3 = arrayMap.size();
            int i4 = 0;
            int i5 = 0;
            while (i4 < i3) {
                // The chunk holds the same ArrayList instances as the caller's map, so events
                // added while a chunk is processed land in the lists the caller reads afterwards.
                arrayMap2.put(arrayMap.keyAt(i4), arrayMap.valueAt(i4));
                i5++;
                i4++;
                if (i5 == 999) {
                    __fetchRelationshipeventsTableAscomTalvarioDrivewellApiPojoEventV1(arrayMap2);
                    arrayMap2 = new ArrayMap<>(999);
                    i5 = 0;
                }
            }
            // This handles the remainder after the last full chunk. When the size is an exact
            // multiple of 999, such as 1998, the counter is 0 here and no empty chunk is queried.
            if (i5 > 0) {
                __fetchRelationshipeventsTableAscomTalvarioDrivewellApiPojoEventV1(arrayMap2);
                return;
            }
            return;
        }
        StringBuilder newStringBuilder = StringUtil.newStringBuilder();
        newStringBuilder.append("SELECT `id`,`event_index`,`event_type`,`ts`,`lat`,`lon`,`value`,`map_event_type`,`isSevere`,`minor`,`speedKmh`,`durationSec`,`speed_delta_kmh`,`duration_for_speed_delta_sec`,`turn_dps`,`speedLimitKmh`,`sub_type` FROM `events_table` WHERE `id` IN (");
        int size = keySet.size();
        StringUtil.appendPlaceholders(newStringBuilder, size);
        newStringBuilder.append(")");
        // The argument count must equal the number of placeholders appended above. The + 0 stands
        // for the other parameters of the query, and there are none.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(newStringBuilder.toString(), size + 0);
        // Keys are bound to placeholders 1 through size in key-set order. Order has no effect on
        // an IN test; only the count must match.
        Iterator<String> it = keySet.iterator();
        int i6 = 1;
        while (it.hasNext()) {
            String next = it.next();
            if (next == null) {
                acquire.bindNull(i6);
            } else {
                acquire.bindString(i6, next);
            }
            i6++;
        }
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int indexOf = CursorUtil.getColumnIndex(query, "id");
            // Without an id column no row can be matched to a parent list. The method returns with
            // every list left as passed in, and the finally block still closes the cursor.
            if (indexOf == -1) {
                return;
            }
            int indexOf2 = CursorUtil.getColumnIndex(query, "id");
            int indexOf3 = CursorUtil.getColumnIndex(query, "event_index");
            int indexOf4 = CursorUtil.getColumnIndex(query, "event_type");
            int indexOf5 = CursorUtil.getColumnIndex(query, "ts");
            int indexOf6 = CursorUtil.getColumnIndex(query, "lat");
            int indexOf7 = CursorUtil.getColumnIndex(query, "lon");
            int indexOf8 = CursorUtil.getColumnIndex(query, "value");
            int indexOf9 = CursorUtil.getColumnIndex(query, "map_event_type");
            int indexOf10 = CursorUtil.getColumnIndex(query, "isSevere");
            int indexOf11 = CursorUtil.getColumnIndex(query, "minor");
            int indexOf12 = CursorUtil.getColumnIndex(query, "speedKmh");
            int indexOf13 = CursorUtil.getColumnIndex(query, "durationSec");
            int indexOf14 = CursorUtil.getColumnIndex(query, "speed_delta_kmh");
            int indexOf15 = CursorUtil.getColumnIndex(query, "duration_for_speed_delta_sec");
            int indexOf16 = CursorUtil.getColumnIndex(query, "turn_dps");
            int indexOf17 = CursorUtil.getColumnIndex(query, "speedLimitKmh");
            int indexOf18 = CursorUtil.getColumnIndex(query, "sub_type");
            while (query.moveToNext()) {
                // Rows with a null id, or with an id that is not among the requested keys, are
                // skipped. An event row's id column holds the id of the drive it belongs to, which
                // is how it finds its list.
                if (!query.isNull(indexOf)) {
                    ArrayList<EventV1> arrayList = arrayMap.get(query.getString(indexOf));
                    if (arrayList != null) {
                        EventV1 eventV1 = new EventV1();
                        // Each optional column is read only when the cursor has it, meaning its
                        // index is not -1. An absent column leaves the field as a new EventV1 has
                        // it.
                        if (indexOf2 != -1) {
                            eventV1.id = query.getString(indexOf2);
                        }
                        if (indexOf3 != -1) {
                            if (query.isNull(indexOf3)) {
                                eventV1.eventIndex = null;
                            } else {
                                eventV1.eventIndex = Integer.valueOf(query.getInt(indexOf3));
                            }
                        }
                        if (indexOf4 != -1) {
                            if (query.isNull(indexOf4)) {
                                eventV1.event_type = null;
                            } else {
                                eventV1.event_type = Integer.valueOf(query.getInt(indexOf4));
                            }
                        }
                        if (indexOf5 != -1) {
                            // ts is stored as a long and turned into a Date by fromTimestamp. A
                            // NULL column is passed on as null.
                            eventV1.ts = RoomConverters.fromTimestamp(query.isNull(indexOf5) ? null : Long.valueOf(query.getLong(indexOf5)));
                        }
                        if (indexOf6 != -1) {
                            if (query.isNull(indexOf6)) {
                                eventV1.lat = null;
                            } else {
                                eventV1.lat = Float.valueOf(query.getFloat(indexOf6));
                            }
                        }
                        if (indexOf7 != -1) {
                            if (query.isNull(indexOf7)) {
                                eventV1.lon = null;
                            } else {
                                eventV1.lon = Float.valueOf(query.getFloat(indexOf7));
                            }
                        }
                        if (indexOf8 != -1) {
                            if (query.isNull(indexOf8)) {
                                eventV1.value = null;
                            } else {
                                eventV1.value = Double.valueOf(query.getDouble(indexOf8));
                            }
                        }
                        if (indexOf9 != -1) {
                            // map_event_type is stored as an int and mapped to its type through
                            // the converters.
                            eventV1.mapEventType = this.__roomConverters.getMapEventType(query.getInt(indexOf9));
                        }
                        if (indexOf10 != -1) {
                            Integer valueOf = query.isNull(indexOf10) ? null : Integer.valueOf(query.getInt(indexOf10));
                            // A stored 0 reads as false, any other integer as true, and NULL as
                            // null.
                            eventV1.isSevere = valueOf == null ? null : Boolean.valueOf(valueOf.intValue() != 0);
                        }
                        if (indexOf11 != -1) {
                            Integer valueOf2 = query.isNull(indexOf11) ? null : Integer.valueOf(query.getInt(indexOf11));
                            // Same rule as isSevere: 0 is false, any other value true, NULL null.
                            eventV1.minor = valueOf2 == null ? null : Boolean.valueOf(valueOf2.intValue() != 0);
                        }
                        if (indexOf12 != -1) {
                            if (query.isNull(indexOf12)) {
                                eventV1.speedKmh = null;
                            } else {
                                eventV1.speedKmh = Double.valueOf(query.getDouble(indexOf12));
                            }
                        }
                        if (indexOf13 != -1) {
                            eventV1.durationSec = Float.valueOf(query.getFloat(indexOf13));
                        }
                        if (indexOf14 != -1) {
                            if (query.isNull(indexOf14)) {
                                eventV1.speedDeltaKmh = null;
                            } else {
                                eventV1.speedDeltaKmh = Float.valueOf(query.getFloat(indexOf14));
                            }
                        }
                        if (indexOf15 != -1) {
                            if (query.isNull(indexOf15)) {
                                eventV1.durationForSpeedDeltaSec = null;
                            } else {
                                eventV1.durationForSpeedDeltaSec = Float.valueOf(query.getFloat(indexOf15));
                            }
                        }
                        if (indexOf16 != -1) {
                            if (query.isNull(indexOf16)) {
                                eventV1.turnDps = null;
                            } else {
                                eventV1.turnDps = Float.valueOf(query.getFloat(indexOf16));
                            }
                        }
                        if (indexOf17 != -1) {
                            if (query.isNull(indexOf17)) {
                                eventV1.speedLimitKmh = null;
                            } else {
                                eventV1.speedLimitKmh = Double.valueOf(query.getDouble(indexOf17));
                            }
                        }
                        if (indexOf18 != -1) {
                            eventV1.subType = query.getString(indexOf18);
                        }
                        arrayList.add(eventV1);
                    }
                }
            }
        } finally {
            query.close();
        }
    }

    /**
     * This fills each list in the map with the way_points_table rows whose id equals its key.
     * Lists are filled in place.
     */
    private void __fetchRelationshipwayPointsTableAscomTalvarioDrivewellApiPojoWaypointV1(ArrayMap<String, ArrayList<WaypointV1>> arrayMap) {
        Date date;
        Set<String> keySet = arrayMap.keySet();
        // With no keys there is nothing to fetch, and no IN clause with zero placeholders is
        // built.
        if (keySet.isEmpty()) {
            return;
        }
        // Large key sets are fetched in batches of 999 keys
        if (arrayMap.size() > 999) {
            // Waypoint keys are chunked the same way as event keys: at most 999 per query, with
            // 2500 keys split as 999, 999 and 502. The chunks share the caller's ArrayList values,
            // so results reach the caller's lists.
            ArrayMap<String, ArrayList<WaypointV1>> arrayMap2 = new ArrayMap<>(999);
            int i2 = arrayMap.size();
            int i3 = 0;
            int i4 = 0;
            while (i3 < i2) {
                arrayMap2.put(arrayMap.keyAt(i3), arrayMap.valueAt(i3));
                i4++;
                i3++;
                if (i4 == 999) {
                    __fetchRelationshipwayPointsTableAscomTalvarioDrivewellApiPojoWaypointV1(arrayMap2);
                    arrayMap2 = new ArrayMap<>(999);
                    i4 = 0;
                }
            }
            if (i4 > 0) {
                __fetchRelationshipwayPointsTableAscomTalvarioDrivewellApiPojoWaypointV1(arrayMap2);
                return;
            }
            return;
        }
        StringBuilder newStringBuilder = StringUtil.newStringBuilder();
        newStringBuilder.append("SELECT `id`,`order_index`,`lat`,`lon`,`ts`,`avg_moving_speed_kmh`,`max_speed_kmh`,`speed_limit_kmh`,`phone_motion`,`display_code`,`prepended` FROM `way_points_table` WHERE `id` IN (");
        int size = keySet.size();
        StringUtil.appendPlaceholders(newStringBuilder, size);
        newStringBuilder.append(")");
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire(newStringBuilder.toString(), size + 0);
        Iterator<String> it = keySet.iterator();
        // Parameters are 1-based, so binding starts at 1 and ends at the key count.
        int i5 = 1;
        while (it.hasNext()) {
            String next = it.next();
            if (next == null) {
                acquire.bindNull(i5);
            } else {
                acquire.bindString(i5, next);
            }
            i5++;
        }
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int indexOf = CursorUtil.getColumnIndex(query, "id");
            // Without an id column no waypoint can be matched to a drive. The lists stay as they
            // were, and the cursor is still closed by the finally block.
            if (indexOf == -1) {
                return;
            }
            int indexOf2 = CursorUtil.getColumnIndex(query, "id");
            int indexOf3 = CursorUtil.getColumnIndex(query, "order_index");
            int indexOf4 = CursorUtil.getColumnIndex(query, "lat");
            int indexOf5 = CursorUtil.getColumnIndex(query, "lon");
            int indexOf6 = CursorUtil.getColumnIndex(query, "ts");
            int indexOf7 = CursorUtil.getColumnIndex(query, "avg_moving_speed_kmh");
            int indexOf8 = CursorUtil.getColumnIndex(query, "max_speed_kmh");
            int indexOf9 = CursorUtil.getColumnIndex(query, "speed_limit_kmh");
            int indexOf10 = CursorUtil.getColumnIndex(query, "phone_motion");
            int indexOf11 = CursorUtil.getColumnIndex(query, "display_code");
            int indexOf12 = CursorUtil.getColumnIndex(query, "prepended");
            while (query.moveToNext()) {
                // A waypoint row's id column holds the id of its drive. Rows whose id is null or
                // was not requested attach to nothing.
                if (!query.isNull(indexOf)) {
                    ArrayList<WaypointV1> arrayList = arrayMap.get(query.getString(indexOf));
                    if (arrayList != null) {
                        // lat and lon stay null when the column is missing or NULL. Their later
                        // unboxing makes both required in practice.
                        Float valueOf = (indexOf4 == -1 || query.isNull(indexOf4)) ? null : Float.valueOf(query.getFloat(indexOf4));
                        Float valueOf2 = (indexOf5 == -1 || query.isNull(indexOf5)) ? null : Float.valueOf(query.getFloat(indexOf5));
                        if (indexOf6 == -1) {
                            date = null;
                        } else {
                            // A missing ts column gives a null date. A NULL value goes through
                            // fromTimestamp as null.
                            date = RoomConverters.fromTimestamp(query.isNull(indexOf6) ? null : Long.valueOf(query.getLong(indexOf6)));
                        }
                        // This stays null unless a display_code column is present. That column is
                        // stored as text and converted to an Integer array.
                        Integer[] arrayIntegers = null;
                        Double valueOf3 = (indexOf7 == -1 || query.isNull(indexOf7)) ? null : Double.valueOf(query.getDouble(indexOf7));
                        Double valueOf4 = (indexOf8 == -1 || query.isNull(indexOf8)) ? null : Double.valueOf(query.getDouble(indexOf8));
                        Double valueOf5 = (indexOf9 == -1 || query.isNull(indexOf9)) ? null : Double.valueOf(query.getDouble(indexOf9));
                        Integer valueOf6 = (indexOf10 == -1 || query.isNull(indexOf10)) ? null : Integer.valueOf(query.getInt(indexOf10));
                        if (indexOf11 != -1) {
                            arrayIntegers = this.__roomConverters.toArrayIntegers(query.getString(indexOf11));
                        }
                        // prepended is null when the column is missing or NULL. Otherwise it
                        // becomes an integer, mapped below to false for 0 and true for any other
                        // value.
                        Integer valueOf7 = indexOf12 != -1 ? query.isNull(indexOf12) ? null : Integer.valueOf(query.getInt(indexOf12)) : null;
                        // The constructor takes lat, lon and the three speeds as primitives. In
                        // every matched row those columns must be present and non-null, or the
                        // unboxing here throws a NullPointerException and the whole load fails.
                        WaypointV1 waypointV1 = new WaypointV1(valueOf.floatValue(), valueOf2.floatValue(), date, valueOf3.doubleValue(), valueOf4.doubleValue(), valueOf5.doubleValue(), valueOf6, arrayIntegers, valueOf7 == null ? null : Boolean.valueOf(valueOf7.intValue() != 0));
                        // id and order_index are not constructor arguments, so they are set after
                        // construction.
                        if (indexOf2 != -1) {
                            waypointV1.id = query.getString(indexOf2);
                        }
                        if (indexOf3 != -1) {
                            if (query.isNull(indexOf3)) {
                                waypointV1.order_index = null;
                            } else {
                                waypointV1.order_index = Integer.valueOf(query.getInt(indexOf3));
                            }
                        }
                        arrayList.add(waypointV1);
                    }
                }
            }
        } finally {
            query.close();
        }
    }

    @Override
    public void deleteTrip(String str) {
        // Room's guard stops this blocking call from running inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        // The shared statement must be released in the finally block so that the next caller can
        // acquire it. Otherwise every later deleteTrip would have to compile its own statement.
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteTrip.acquire();
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        this.__db.beginTransaction();
        SupportSQLiteStatement statement = acquire;
        try {
            // The delete is committed only if this returns without throwing.
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteTrip.release(acquire);
        }
    }

    @Override
    public Single<Integer> deleteTrips(final Set<String> set) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                // The statement is built inside call(), so its placeholder count equals the set
                // size at the moment call() runs.
                StringBuilder newStringBuilder = StringUtil.newStringBuilder();
                // SQLite accepts an empty list after IN, so an empty set deletes nothing and
                // yields 0.
                newStringBuilder.append("DELETE from drives_table WHERE drives_table.id in (");
                StringUtil.appendPlaceholders(newStringBuilder, set.size());
                newStringBuilder.append(")");
                SupportSQLiteStatement compileStatement = DrivesDAO_Impl.this.__db.compileStatement(newStringBuilder.toString());
                int i = 1;
                for (String str : set) {
                    // A null element compares as unknown in IN, so it matches no row.
                    if (str == null) {
                        compileStatement.bindNull(i);
                    } else {
                        compileStatement.bindString(i, str);
                    }
                    i++;
                }
                DrivesDAO_Impl.this.__db.beginTransaction();
                SupportSQLiteStatement statement = compileStatement;
                try {
                    // The value is the number of rows actually deleted, which can be fewer than
                    // the set size when some ids are not stored.
                    Integer valueOf = Integer.valueOf(statement.executeUpdateDelete());
                    DrivesDAO_Impl.this.__db.setTransactionSuccessful();
                    return valueOf;
                } finally {
                    DrivesDAO_Impl.this.__db.endTransaction();
                }
            }
        });
    }

    @Override
    public Flowable<List<DriveV1>> getAllTripsAsFlowable() {
        // The query is released in finalize() and not after call(), because call() runs again
        // every time drives_table changes while the Flowable is in use.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from drives_table", 0);
        // Only drives_table is watched. A change to events_table or way_points_table does not
        // trigger a new emission.
        return RxRoom.createFlowable(this.__db, false, new String[]{"drives_table"}, new Callable<List<DriveV1>>() {
            @Override
            public void finalize() {
                acquire.release();
            }

            @Override
            public List<DriveV1> call() {
                Cursor query = DBUtil.query(DrivesDAO_Impl.this.__db, acquire, false, null);
                try {
                    // Column indexes are looked up by name on every run, so the mapping does not
                    // depend on the column order of SELECT *.
                    int indexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int indexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dataset_id");
                    int indexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "user_id");
                    int indexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "vehicle_id");
                    int indexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "hide");
                    int indexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "utc_offset");
                    int indexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "start");
                    int indexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "end");
                    int indexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "distanceMapmatchedKm");
                    int indexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "starRating");
                    int indexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "starRatingAccel");
                    int indexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "starRatingBrake");
                    int indexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "starRatingTurn");
                    int indexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "starRatingSpeeding");
                    int indexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "starRatingPhoneMotion");
                    int indexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "night");
                    int indexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "tag_mac_address");
                    int indexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "passenger_star_rating");
                    int indexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "stopReason");
                    int indexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "classificationLabel");
                    int indexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "wayPoints");
                    int indexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "events");
                    int indexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "starRatingNight");
                    int indexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "starRatingSmoothness");
                    int indexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "starRatingAwareness");
                    int indexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "starRatingRoads");
                    int indexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "passengerScore");
                    int indexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "score");
                    int indexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "tagOnly");
                    int indexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "nightDrivingSeconds");
                    int indexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "phoneMotionSeconds");
                    int indexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "speedingSeconds");
                    int indexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "idleSeconds");
                    int indexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "transportation_mode");
                    // The list is presized to the row count. An empty table gives an empty list,
                    // never null.
                    List<DriveV1> arrayList = new ArrayList<>(query.getCount());
                    while (query.moveToNext()) {
                        DriveV1 driveV1 = new DriveV1();
                        driveV1.id = query.getString(indexOrThrow);
                        // An integer column that is NULL stays null rather than becoming 0.
                        driveV1.dataset_id = query.isNull(indexOrThrow2) ? null : Integer.valueOf(query.getInt(indexOrThrow2));
                        driveV1.user_id = query.isNull(indexOrThrow3) ? null : Integer.valueOf(query.getInt(indexOrThrow3));
                        driveV1.vehicle_id = query.getString(indexOrThrow4);
                        Integer valueOf4 = query.isNull(indexOrThrow5) ? null : Integer.valueOf(query.getInt(indexOrThrow5));
                        // A stored 0 reads as false, any other integer as true, and NULL as null.
                        driveV1.hide = valueOf4 == null ? null : Boolean.valueOf(valueOf4.intValue() != 0);
                        driveV1.utc_offset = query.getString(indexOrThrow6);
                        // start and end are text columns turned back into values by
                        // getDateTimePosition, the inverse of what bind writes.
                        driveV1.start = DrivesDAO_Impl.this.__roomConverters.getDateTimePosition(query.getString(indexOrThrow7));
                        driveV1.end = DrivesDAO_Impl.this.__roomConverters.getDateTimePosition(query.getString(indexOrThrow8));
                        driveV1.distanceMapmatchedKm = query.isNull(indexOrThrow9) ? null : Float.valueOf(query.getFloat(indexOrThrow9));
                        driveV1.starRating = query.isNull(indexOrThrow10) ? null : Float.valueOf(query.getFloat(indexOrThrow10));
                        driveV1.starRatingAccel = query.isNull(indexOrThrow11) ? null : Float.valueOf(query.getFloat(indexOrThrow11));
                        driveV1.starRatingBrake = query.isNull(indexOrThrow12) ? null : Float.valueOf(query.getFloat(indexOrThrow12));
                        driveV1.starRatingTurn = query.isNull(indexOrThrow13) ? null : Float.valueOf(query.getFloat(indexOrThrow13));
                        driveV1.starRatingSpeeding = query.isNull(indexOrThrow14) ? null : Float.valueOf(query.getFloat(indexOrThrow14));
                        driveV1.starRatingPhoneMotion = query.isNull(indexOrThrow15) ? null : Float.valueOf(query.getFloat(indexOrThrow15));
                        driveV1.night = query.getString(indexOrThrow16);
                        driveV1.tag_mac_address = query.getString(indexOrThrow17);
                        driveV1.passenger_star_rating = query.isNull(indexOrThrow18) ? null : Float.valueOf(query.getFloat(indexOrThrow18));
                        driveV1.stopReason = query.getString(indexOrThrow19);
                        driveV1.classificationLabel = query.getString(indexOrThrow20);
                        // The packed text columns are unpacked with the reading half of each
                        // converter pair used in bind.
                        driveV1.wayPoints = DrivesDAO_Impl.this.__roomConverters.getListWayPoints(query.getString(indexOrThrow21));
                        driveV1.events = DrivesDAO_Impl.this.__roomConverters.getLists(query.getString(indexOrThrow22));
                        driveV1.starRatingNight = query.isNull(indexOrThrow23) ? null : Float.valueOf(query.getFloat(indexOrThrow23));
                        driveV1.starRatingSmoothness = query.isNull(indexOrThrow24) ? null : Float.valueOf(query.getFloat(indexOrThrow24));
                        driveV1.starRatingAwareness = query.isNull(indexOrThrow25) ? null : Float.valueOf(query.getFloat(indexOrThrow25));
                        driveV1.starRatingRoads = query.isNull(indexOrThrow26) ? null : Float.valueOf(query.getFloat(indexOrThrow26));
                        driveV1.passengerScore = query.isNull(indexOrThrow27) ? null : Float.valueOf(query.getFloat(indexOrThrow27));
                        driveV1.score = query.isNull(indexOrThrow28) ? null : Float.valueOf(query.getFloat(indexOrThrow28));
                        Integer valueOf5 = query.isNull(indexOrThrow29) ? null : Integer.valueOf(query.getInt(indexOrThrow29));
                        driveV1.tagOnly = valueOf5 == null ? null : Boolean.valueOf(valueOf5.intValue() != 0);
                        driveV1.nightDrivingSeconds = query.isNull(indexOrThrow30) ? null : Integer.valueOf(query.getInt(indexOrThrow30));
                        driveV1.phoneMotionSeconds = query.isNull(indexOrThrow31) ? null : Integer.valueOf(query.getInt(indexOrThrow31));
                        driveV1.speedingSeconds = query.isNull(indexOrThrow32) ? null : Integer.valueOf(query.getInt(indexOrThrow32));
                        driveV1.idleSeconds = query.isNull(indexOrThrow33) ? null : Integer.valueOf(query.getInt(indexOrThrow33));
                        driveV1.transportationMode = query.getString(indexOrThrow34);
                        arrayList.add(driveV1);
                    }
                    return arrayList;
                } finally {
                    query.close();
                }
            }
        });
    }

    @Override
    public List<DriveV1> getAllTripsSynchronous() {
        // This runs on the calling thread and blocks until every row is mapped.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from drives_table", 0);
        // Room's guard stops this blocking call from running inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            int indexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int indexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dataset_id");
            int indexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "user_id");
            int indexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "vehicle_id");
            int indexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "hide");
            int indexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "utc_offset");
            int indexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "start");
            int indexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "end");
            int indexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "distanceMapmatchedKm");
            int indexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "starRating");
            int indexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "starRatingAccel");
            int indexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "starRatingBrake");
            int indexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "starRatingTurn");
            int indexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "starRatingSpeeding");
            int indexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "starRatingPhoneMotion");
            int indexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "night");
            int indexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "tag_mac_address");
            int indexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "passenger_star_rating");
            int indexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "stopReason");
            int indexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "classificationLabel");
            int indexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "wayPoints");
            int indexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "events");
            int indexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "starRatingNight");
            int indexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "starRatingSmoothness");
            int indexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "starRatingAwareness");
            int indexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "starRatingRoads");
            int indexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "passengerScore");
            int indexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "score");
            int indexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "tagOnly");
            int indexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "nightDrivingSeconds");
            int indexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "phoneMotionSeconds");
            int indexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "speedingSeconds");
            int indexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "idleSeconds");
            int indexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "transportation_mode");
            // An empty table gives an empty list rather than null.
            List<DriveV1> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                DriveV1 driveV1 = new DriveV1();
                driveV1.id = query.getString(indexOrThrow);
                driveV1.dataset_id = query.isNull(indexOrThrow2) ? null : Integer.valueOf(query.getInt(indexOrThrow2));
                driveV1.user_id = query.isNull(indexOrThrow3) ? null : Integer.valueOf(query.getInt(indexOrThrow3));
                driveV1.vehicle_id = query.getString(indexOrThrow4);
                Integer valueOf4 = query.isNull(indexOrThrow5) ? null : Integer.valueOf(query.getInt(indexOrThrow5));
                driveV1.hide = valueOf4 == null ? null : Boolean.valueOf(valueOf4.intValue() != 0);
                driveV1.utc_offset = query.getString(indexOrThrow6);
                driveV1.start = this.__roomConverters.getDateTimePosition(query.getString(indexOrThrow7));
                driveV1.end = this.__roomConverters.getDateTimePosition(query.getString(indexOrThrow8));
                driveV1.distanceMapmatchedKm = query.isNull(indexOrThrow9) ? null : Float.valueOf(query.getFloat(indexOrThrow9));
                driveV1.starRating = query.isNull(indexOrThrow10) ? null : Float.valueOf(query.getFloat(indexOrThrow10));
                driveV1.starRatingAccel = query.isNull(indexOrThrow11) ? null : Float.valueOf(query.getFloat(indexOrThrow11));
                driveV1.starRatingBrake = query.isNull(indexOrThrow12) ? null : Float.valueOf(query.getFloat(indexOrThrow12));
                driveV1.starRatingTurn = query.isNull(indexOrThrow13) ? null : Float.valueOf(query.getFloat(indexOrThrow13));
                driveV1.starRatingSpeeding = query.isNull(indexOrThrow14) ? null : Float.valueOf(query.getFloat(indexOrThrow14));
                driveV1.starRatingPhoneMotion = query.isNull(indexOrThrow15) ? null : Float.valueOf(query.getFloat(indexOrThrow15));
                driveV1.night = query.getString(indexOrThrow16);
                driveV1.tag_mac_address = query.getString(indexOrThrow17);
                driveV1.passenger_star_rating = query.isNull(indexOrThrow18) ? null : Float.valueOf(query.getFloat(indexOrThrow18));
                driveV1.stopReason = query.getString(indexOrThrow19);
                driveV1.classificationLabel = query.getString(indexOrThrow20);
                driveV1.wayPoints = this.__roomConverters.getListWayPoints(query.getString(indexOrThrow21));
                driveV1.events = this.__roomConverters.getLists(query.getString(indexOrThrow22));
                driveV1.starRatingNight = query.isNull(indexOrThrow23) ? null : Float.valueOf(query.getFloat(indexOrThrow23));
                driveV1.starRatingSmoothness = query.isNull(indexOrThrow24) ? null : Float.valueOf(query.getFloat(indexOrThrow24));
                driveV1.starRatingAwareness = query.isNull(indexOrThrow25) ? null : Float.valueOf(query.getFloat(indexOrThrow25));
                driveV1.starRatingRoads = query.isNull(indexOrThrow26) ? null : Float.valueOf(query.getFloat(indexOrThrow26));
                driveV1.passengerScore = query.isNull(indexOrThrow27) ? null : Float.valueOf(query.getFloat(indexOrThrow27));
                driveV1.score = query.isNull(indexOrThrow28) ? null : Float.valueOf(query.getFloat(indexOrThrow28));
                Integer valueOf5 = query.isNull(indexOrThrow29) ? null : Integer.valueOf(query.getInt(indexOrThrow29));
                driveV1.tagOnly = valueOf5 == null ? null : Boolean.valueOf(valueOf5.intValue() != 0);
                driveV1.nightDrivingSeconds = query.isNull(indexOrThrow30) ? null : Integer.valueOf(query.getInt(indexOrThrow30));
                driveV1.phoneMotionSeconds = query.isNull(indexOrThrow31) ? null : Integer.valueOf(query.getInt(indexOrThrow31));
                driveV1.speedingSeconds = query.isNull(indexOrThrow32) ? null : Integer.valueOf(query.getInt(indexOrThrow32));
                driveV1.idleSeconds = query.isNull(indexOrThrow33) ? null : Integer.valueOf(query.getInt(indexOrThrow33));
                driveV1.transportationMode = query.getString(indexOrThrow34);
                arrayList.add(driveV1);
            }
            return arrayList;
        } finally {
            query.close();
            // The query runs only once, so it is released as soon as the cursor is closed.
            acquire.release();
        }
    }

    @Override
    public DriveDetailsNew getDriveDetailsJoined(String str) {
        DriveDetailsNew driveDetailsNew;
        // A null id is bound as NULL, and id = NULL matches no row, so the result is null.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from drives_table WHERE drives_table.id = ?", 1);
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        this.__db.assertNotSuspendingTransaction();
        // The transaction groups the drive query and both relation queries, so a concurrent write
        // can't land between them.
        this.__db.beginTransaction();
        try {
            Cursor query = DBUtil.query(this.__db, acquire, true, null);
            try {
                int indexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                int indexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dataset_id");
                int indexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "user_id");
                int indexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "vehicle_id");
                int indexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "hide");
                int indexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "utc_offset");
                int indexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "start");
                int indexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "end");
                int indexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "distanceMapmatchedKm");
                int indexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "starRating");
                int indexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "starRatingAccel");
                int indexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "starRatingBrake");
                int indexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "starRatingTurn");
                int indexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "starRatingSpeeding");
                int indexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "starRatingPhoneMotion");
                int indexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "night");
                int indexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "tag_mac_address");
                int indexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "passenger_star_rating");
                int indexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "stopReason");
                int indexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "classificationLabel");
                int indexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "wayPoints");
                int indexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "events");
                int indexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "starRatingNight");
                int indexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "starRatingSmoothness");
                int indexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "starRatingAwareness");
                int indexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "starRatingRoads");
                int indexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "passengerScore");
                int indexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "score");
                int indexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "tagOnly");
                int indexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "nightDrivingSeconds");
                int indexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "phoneMotionSeconds");
                int indexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "speedingSeconds");
                int indexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "idleSeconds");
                int indexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "transportation_mode");
                // Both maps are keyed by drive id and give each id an empty list before the
                // lookups. The relation fetches then only add to existing lists. The maps are
                // separate, so events and waypoints never share a list.
                ArrayMap<String, ArrayList<EventV1>> arrayMap = new ArrayMap<>();
                ArrayMap<String, ArrayList<WaypointV1>> arrayMap2 = new ArrayMap<>();
                while (query.moveToNext()) {
                    // A row with a null id adds no key, so no related rows are looked up for it.
                    if (!query.isNull(indexOrThrow)) {
                        String string = query.getString(indexOrThrow);
                        if (arrayMap.get(string) == null) {
                            arrayMap.put(string, new ArrayList<>());
                        }
                    }
                    if (!query.isNull(indexOrThrow)) {
                        String string2 = query.getString(indexOrThrow);
                        if (arrayMap2.get(string2) == null) {
                            arrayMap2.put(string2, new ArrayList<>());
                        }
                    }
                }
                // The cursor is rewound after the key-collecting pass, so the read below starts
                // again from the first row.
                query.moveToPosition(-1);
                // Both relation lookups run inside the transaction begun above, while this cursor
                // is still open. The drive row, its events and its waypoints are therefore read
                // from one state of the database.
                __fetchRelationshipeventsTableAscomTalvarioDrivewellApiPojoEventV1(arrayMap);
                __fetchRelationshipwayPointsTableAscomTalvarioDrivewellApiPojoWaypointV1(arrayMap2);
                // Only the first row is mapped; any further rows matching the id are ignored. No
                // row at all gives a null result instead of an empty DriveDetailsNew.
                if (query.moveToFirst()) {
                    // A row with every column null yields no drive
                    DriveV1 driveV1 = (query.isNull(indexOrThrow) && query.isNull(indexOrThrow2) && query.isNull(indexOrThrow3) && query.isNull(indexOrThrow4) && query.isNull(indexOrThrow5) && query.isNull(indexOrThrow6) && query.isNull(indexOrThrow7) && query.isNull(indexOrThrow8) && query.isNull(indexOrThrow9) && query.isNull(indexOrThrow10) && query.isNull(indexOrThrow11) && query.isNull(indexOrThrow12) && query.isNull(indexOrThrow13) && query.isNull(indexOrThrow14) && query.isNull(indexOrThrow15) && query.isNull(indexOrThrow16) && query.isNull(indexOrThrow17) && query.isNull(indexOrThrow18) && query.isNull(indexOrThrow19) && query.isNull(indexOrThrow20) && query.isNull(indexOrThrow21) && query.isNull(indexOrThrow22) && query.isNull(indexOrThrow23) && query.isNull(indexOrThrow24) && query.isNull(indexOrThrow25) && query.isNull(indexOrThrow26) && query.isNull(indexOrThrow27) && query.isNull(indexOrThrow28) && query.isNull(indexOrThrow29) && query.isNull(indexOrThrow30) && query.isNull(indexOrThrow31) && query.isNull(indexOrThrow32) && query.isNull(indexOrThrow33) && query.isNull(indexOrThrow34)) ? null : new DriveV1();
                    if (driveV1 != null) {
                        driveV1.id = query.getString(indexOrThrow);
                        driveV1.dataset_id = query.isNull(indexOrThrow2) ? null : Integer.valueOf(query.getInt(indexOrThrow2));
                        driveV1.user_id = query.isNull(indexOrThrow3) ? null : Integer.valueOf(query.getInt(indexOrThrow3));
                        driveV1.vehicle_id = query.getString(indexOrThrow4);
                        Integer valueOf = query.isNull(indexOrThrow5) ? null : Integer.valueOf(query.getInt(indexOrThrow5));
                        driveV1.hide = valueOf == null ? null : Boolean.valueOf(valueOf.intValue() != 0);
                        driveV1.utc_offset = query.getString(indexOrThrow6);
                        driveV1.start = this.__roomConverters.getDateTimePosition(query.getString(indexOrThrow7));
                        driveV1.end = this.__roomConverters.getDateTimePosition(query.getString(indexOrThrow8));
                        driveV1.distanceMapmatchedKm = query.isNull(indexOrThrow9) ? null : Float.valueOf(query.getFloat(indexOrThrow9));
                        driveV1.starRating = query.isNull(indexOrThrow10) ? null : Float.valueOf(query.getFloat(indexOrThrow10));
                        driveV1.starRatingAccel = query.isNull(indexOrThrow11) ? null : Float.valueOf(query.getFloat(indexOrThrow11));
                        driveV1.starRatingBrake = query.isNull(indexOrThrow12) ? null : Float.valueOf(query.getFloat(indexOrThrow12));
                        driveV1.starRatingTurn = query.isNull(indexOrThrow13) ? null : Float.valueOf(query.getFloat(indexOrThrow13));
                        driveV1.starRatingSpeeding = query.isNull(indexOrThrow14) ? null : Float.valueOf(query.getFloat(indexOrThrow14));
                        driveV1.starRatingPhoneMotion = query.isNull(indexOrThrow15) ? null : Float.valueOf(query.getFloat(indexOrThrow15));
                        driveV1.night = query.getString(indexOrThrow16);
                        driveV1.tag_mac_address = query.getString(indexOrThrow17);
                        driveV1.passenger_star_rating = query.isNull(indexOrThrow18) ? null : Float.valueOf(query.getFloat(indexOrThrow18));
                        driveV1.stopReason = query.getString(indexOrThrow19);
                        driveV1.classificationLabel = query.getString(indexOrThrow20);
                        // These two fields are decoded from the drives_table text columns. They
                        // are separate from eventsList and wayPointsV1List, which come from
                        // events_table and way_points_table.
                        driveV1.wayPoints = this.__roomConverters.getListWayPoints(query.getString(indexOrThrow21));
                        driveV1.events = this.__roomConverters.getLists(query.getString(indexOrThrow22));
                        driveV1.starRatingNight = query.isNull(indexOrThrow23) ? null : Float.valueOf(query.getFloat(indexOrThrow23));
                        driveV1.starRatingSmoothness = query.isNull(indexOrThrow24) ? null : Float.valueOf(query.getFloat(indexOrThrow24));
                        driveV1.starRatingAwareness = query.isNull(indexOrThrow25) ? null : Float.valueOf(query.getFloat(indexOrThrow25));
                        driveV1.starRatingRoads = query.isNull(indexOrThrow26) ? null : Float.valueOf(query.getFloat(indexOrThrow26));
                        driveV1.passengerScore = query.isNull(indexOrThrow27) ? null : Float.valueOf(query.getFloat(indexOrThrow27));
                        driveV1.score = query.isNull(indexOrThrow28) ? null : Float.valueOf(query.getFloat(indexOrThrow28));
                        Integer valueOf2 = query.isNull(indexOrThrow29) ? null : Integer.valueOf(query.getInt(indexOrThrow29));
                        driveV1.tagOnly = valueOf2 == null ? null : Boolean.valueOf(valueOf2.intValue() != 0);
                        driveV1.nightDrivingSeconds = query.isNull(indexOrThrow30) ? null : Integer.valueOf(query.getInt(indexOrThrow30));
                        driveV1.phoneMotionSeconds = query.isNull(indexOrThrow31) ? null : Integer.valueOf(query.getInt(indexOrThrow31));
                        driveV1.speedingSeconds = query.isNull(indexOrThrow32) ? null : Integer.valueOf(query.getInt(indexOrThrow32));
                        driveV1.idleSeconds = query.isNull(indexOrThrow33) ? null : Integer.valueOf(query.getInt(indexOrThrow33));
                        driveV1.transportationMode = query.getString(indexOrThrow34);
                    }
                    ArrayList<EventV1> eventsList = null;
                    if (!query.isNull(indexOrThrow)) {
                        eventsList = arrayMap.get(query.getString(indexOrThrow));
                    }
                    // A drive with no events, or a row with a null id, gets an empty list, so
                    // eventsList is never null.
                    if (eventsList == null) {
                        eventsList = new ArrayList<>();
                    }
                    ArrayList<WaypointV1> wayPointsList = null;
                    if (!query.isNull(indexOrThrow)) {
                        wayPointsList = arrayMap2.get(query.getString(indexOrThrow));
                    }
                    // Waypoints follow the same rule as events: an empty list, never null.
                    if (wayPointsList == null) {
                        wayPointsList = new ArrayList<>();
                    }
                    driveDetailsNew = new DriveDetailsNew();
                    driveDetailsNew.driveV1 = driveV1;
                    driveDetailsNew.eventsList = eventsList;
                    driveDetailsNew.wayPointsV1List = wayPointsList;
                } else {
                    driveDetailsNew = null;
                }
                // The transaction is marked successful only after all mapping is done. An
                // exception on the way skips this, and endTransaction then closes it without
                // marking it successful.
                this.__db.setTransactionSuccessful();
                return driveDetailsNew;
            } finally {
                query.close();
                acquire.release();
            }
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int getNumberOfTrips() {
        // COUNT(*) always produces one row, even on an empty table.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM drives_table", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.__db, acquire, false, null);
        try {
            // If no row came back, 0 is returned.
            return query.moveToFirst() ? query.getInt(0) : 0;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public LiveData<DriveV1> getTrip(String str) {
        // The query and its bound id live as long as the callable, because the LiveData re-runs it
        // after each change to drives_table.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * from drives_table WHERE drives_table.id = ?", 1);
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        InvalidationTracker invalidationTracker = this.__db.getInvalidationTracker();
        String[] strArr = {"drives_table"};
        Callable<DriveV1> callable = new Callable<DriveV1>() {
            @Override
            public void finalize() {
                // The query is released only when the callable itself is collected, not after each
                // run.
                acquire.release();
            }

            @Override
            public DriveV1 call() {
                // The result stays null when no drive has this id, so observers receive null for
                // an unknown or deleted drive.
                DriveV1 driveV1 = null;
                Cursor query = DBUtil.query(DrivesDAO_Impl.this.__db, acquire, false, null);
                try {
                    int indexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int indexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "dataset_id");
                    int indexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "user_id");
                    int indexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "vehicle_id");
                    int indexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "hide");
                    int indexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "utc_offset");
                    int indexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "start");
                    int indexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "end");
                    int indexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "distanceMapmatchedKm");
                    int indexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "starRating");
                    int indexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "starRatingAccel");
                    int indexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "starRatingBrake");
                    int indexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "starRatingTurn");
                    int indexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "starRatingSpeeding");
                    int indexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "starRatingPhoneMotion");
                    int indexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "night");
                    int indexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "tag_mac_address");
                    int indexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "passenger_star_rating");
                    int indexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "stopReason");
                    int indexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "classificationLabel");
                    int indexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "wayPoints");
                    int indexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "events");
                    int indexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "starRatingNight");
                    int indexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "starRatingSmoothness");
                    int indexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "starRatingAwareness");
                    int indexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "starRatingRoads");
                    int indexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "passengerScore");
                    int indexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "score");
                    int indexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "tagOnly");
                    int indexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "nightDrivingSeconds");
                    int indexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "phoneMotionSeconds");
                    int indexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "speedingSeconds");
                    int indexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "idleSeconds");
                    int indexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "transportation_mode");
                    // Only the first matching row is mapped.
                    if (query.moveToFirst()) {
                        DriveV1 driveV12 = new DriveV1();
                        driveV12.id = query.getString(indexOrThrow);
                        driveV12.dataset_id = query.isNull(indexOrThrow2) ? null : Integer.valueOf(query.getInt(indexOrThrow2));
                        driveV12.user_id = query.isNull(indexOrThrow3) ? null : Integer.valueOf(query.getInt(indexOrThrow3));
                        driveV12.vehicle_id = query.getString(indexOrThrow4);
                        Integer valueOf4 = query.isNull(indexOrThrow5) ? null : Integer.valueOf(query.getInt(indexOrThrow5));
                        driveV12.hide = valueOf4 == null ? null : Boolean.valueOf(valueOf4.intValue() != 0);
                        driveV12.utc_offset = query.getString(indexOrThrow6);
                        driveV12.start = DrivesDAO_Impl.this.__roomConverters.getDateTimePosition(query.getString(indexOrThrow7));
                        driveV12.end = DrivesDAO_Impl.this.__roomConverters.getDateTimePosition(query.getString(indexOrThrow8));
                        driveV12.distanceMapmatchedKm = query.isNull(indexOrThrow9) ? null : Float.valueOf(query.getFloat(indexOrThrow9));
                        driveV12.starRating = query.isNull(indexOrThrow10) ? null : Float.valueOf(query.getFloat(indexOrThrow10));
                        driveV12.starRatingAccel = query.isNull(indexOrThrow11) ? null : Float.valueOf(query.getFloat(indexOrThrow11));
                        driveV12.starRatingBrake = query.isNull(indexOrThrow12) ? null : Float.valueOf(query.getFloat(indexOrThrow12));
                        driveV12.starRatingTurn = query.isNull(indexOrThrow13) ? null : Float.valueOf(query.getFloat(indexOrThrow13));
                        driveV12.starRatingSpeeding = query.isNull(indexOrThrow14) ? null : Float.valueOf(query.getFloat(indexOrThrow14));
                        driveV12.starRatingPhoneMotion = query.isNull(indexOrThrow15) ? null : Float.valueOf(query.getFloat(indexOrThrow15));
                        driveV12.night = query.getString(indexOrThrow16);
                        driveV12.tag_mac_address = query.getString(indexOrThrow17);
                        driveV12.passenger_star_rating = query.isNull(indexOrThrow18) ? null : Float.valueOf(query.getFloat(indexOrThrow18));
                        driveV12.stopReason = query.getString(indexOrThrow19);
                        driveV12.classificationLabel = query.getString(indexOrThrow20);
                        driveV12.wayPoints = DrivesDAO_Impl.this.__roomConverters.getListWayPoints(query.getString(indexOrThrow21));
                        driveV12.events = DrivesDAO_Impl.this.__roomConverters.getLists(query.getString(indexOrThrow22));
                        driveV12.starRatingNight = query.isNull(indexOrThrow23) ? null : Float.valueOf(query.getFloat(indexOrThrow23));
                        driveV12.starRatingSmoothness = query.isNull(indexOrThrow24) ? null : Float.valueOf(query.getFloat(indexOrThrow24));
                        driveV12.starRatingAwareness = query.isNull(indexOrThrow25) ? null : Float.valueOf(query.getFloat(indexOrThrow25));
                        driveV12.starRatingRoads = query.isNull(indexOrThrow26) ? null : Float.valueOf(query.getFloat(indexOrThrow26));
                        driveV12.passengerScore = query.isNull(indexOrThrow27) ? null : Float.valueOf(query.getFloat(indexOrThrow27));
                        driveV12.score = query.isNull(indexOrThrow28) ? null : Float.valueOf(query.getFloat(indexOrThrow28));
                        Integer valueOf5 = query.isNull(indexOrThrow29) ? null : Integer.valueOf(query.getInt(indexOrThrow29));
                        driveV12.tagOnly = valueOf5 == null ? null : Boolean.valueOf(valueOf5.intValue() != 0);
                        driveV12.nightDrivingSeconds = query.isNull(indexOrThrow30) ? null : Integer.valueOf(query.getInt(indexOrThrow30));
                        driveV12.phoneMotionSeconds = query.isNull(indexOrThrow31) ? null : Integer.valueOf(query.getInt(indexOrThrow31));
                        driveV12.speedingSeconds = query.isNull(indexOrThrow32) ? null : Integer.valueOf(query.getInt(indexOrThrow32));
                        driveV12.idleSeconds = query.isNull(indexOrThrow33) ? null : Integer.valueOf(query.getInt(indexOrThrow33));
                        driveV12.transportationMode = query.getString(indexOrThrow34);
                        driveV1 = driveV12;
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
        return invalidationTracker.createLiveData(strArr, false, callable);
    }

    @Override
    public void insert(DriveV1 driveV1) {
        // Room's guard stops this blocking call from running inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The row is inserted with the REPLACE rule of the adapter, inside this transaction. A
            // failure skips setTransactionSuccessful, so endTransaction closes the transaction
            // without marking it successful.
            this.__insertionAdapterOfDriveV1.insert(driveV1);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
