/*
 * Implements EventsDAO against events_table through a Room database. Inserts go through an adapter
 * whose INSERT OR REPLACE statement binds seventeen EventV1 fields to placeholders in column
 * order, writing NULL for absent values and converting the timestamp, waypoint type and flags to
 * numbers. Every write method wraps its statement in begin, setTransactionSuccessful and end, so
 * an exception before the success mark rolls the work back. Deleting by id reuses one shared
 * statement, while deleting a set of ids compiles a new statement sized to the set.
 */
package com.talvario.drivewell.api.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talvario.drivewell.api.database.RoomConverters;
import com.talvario.drivewell.api.pojo.EventV1;

import java.util.List;
import java.util.Set;

public final class EventsDAO_Impl implements EventsDAO {
    /**
     * Database every statement runs against; it also owns the transactions the write methods open.
     */
    public final RoomDatabase __db;

    /**
     * Compiles the insert once and fills it for each EventV1 through bind before executing.
     */
    public final EntityInsertionAdapter<EventV1> __insertionAdapterOfEventV1;

    /**
     * Instance converter used for the map event type; the timestamp conversion is called
     * statically instead.
     */
    public final RoomConverters __roomConverters = new RoomConverters();

    /**
     * Reusable delete-by-id statement, taken with acquire and handed back with release after each
     * use.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteEventsFor;

    public EventsDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEventV1 = new EntityInsertionAdapter<EventV1>(__db) {
            @Override
            public String createQuery() {
                // Placeholder order must match the bind indexes below, 1 for id through 17 for
                // sub_type. A row that conflicts with an existing one on a uniqueness constraint
                // replaces it instead of failing.
                return "INSERT OR REPLACE INTO `events_table` (`id`,`event_index`,`event_type`,`ts`,`lat`,`lon`,`value`,`map_event_type`,`isSevere`,`minor`,`speedKmh`,`durationSec`,`speed_delta_kmh`,`duration_for_speed_delta_sec`,`turn_dps`,`speedLimitKmh`,`sub_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EventV1 value) {
                // Each nullable field binds SQL NULL when absent, so the row keeps the missing
                // value rather than a default.
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                if (value.eventIndex == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.eventIndex);
                }
                if (value.event_type == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.event_type);
                }
                final Long _tmp;
                // The Date is converted to a Long through RoomConverters, and a null result stores
                // NULL.
                _tmp = RoomConverters.dateToTimestamp(value.ts);
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                if (value.lat == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindDouble(5, value.lat);
                }
                if (value.lon == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindDouble(6, value.lon);
                }
                if (value.value == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindDouble(7, value.value);
                }
                final int _tmpMapEventType;
                // The waypoint type is turned into an int by the converter and always bound, with
                // no NULL branch.
                _tmpMapEventType = __roomConverters.getRawEventIdFromWayPoint(value.mapEventType);
                stmt.bindLong(8, _tmpMapEventType);
                final Integer _tmp_1;
                final Boolean _tmpIsSevere = value.isSevere;
                if (_tmpIsSevere == null) {
                    _tmp_1 = null;
                } else {
                    // Booleans are stored as 1 or 0 and a null Boolean as NULL, which keeps three
                    // states in one integer column.
                    _tmp_1 = _tmpIsSevere ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, _tmp_1);
                }
                final Integer _tmp_2;
                final Boolean _tmpMinor = value.minor;
                if (_tmpMinor == null) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _tmpMinor ? 1 : 0;
                }
                if (_tmp_2 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, _tmp_2);
                }
                if (value.speedKmh == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindDouble(11, value.speedKmh);
                }
                // durationSec is bound directly, without the null check the other numeric columns
                // have.
                stmt.bindDouble(12, value.durationSec);
                if (value.speedDeltaKmh == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindDouble(13, value.speedDeltaKmh);
                }
                if (value.durationForSpeedDeltaSec == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindDouble(14, value.durationForSpeedDeltaSec);
                }
                if (value.turnDps == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindDouble(15, value.turnDps);
                }
                if (value.speedLimitKmh == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindDouble(16, value.speedLimitKmh);
                }
                if (value.subType == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.subType);
                }
            }
        };
        this.__preparedStmtOfDeleteEventsFor = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches the id column of events_table against the value the caller passes.
                final String _query = "DELETE FROM events_table WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public void addEventList(List<EventV1> eventV1List) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list is inserted inside one transaction, so a failure partway through
            // commits none of it.
            __insertionAdapterOfEventV1.insert(eventV1List);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void addSingleEvent(EventV1 eventV1) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfEventV1.insert(eventV1);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteEventsFor(String tripId) {
        __db.assertNotSuspendingTransaction();
        // The shared statement is bound before the transaction starts and released in the finally
        // block, so it returns to reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEventsFor.acquire();
        if (tripId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, tripId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteEventsFor.release(_stmt);
        }
    }

    @Override
    public void deleteMultipleEvents(final Set<String> eventIdSet) {
        __db.assertNotSuspendingTransaction();
        // Builds an IN clause with one placeholder per id; three ids give "DELETE from
        // events_table WHERE events_table.id in (?,?,?)".
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE from events_table WHERE events_table.id in (");
        final int _inputSize = eventIdSet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled anew on each call because the placeholder count changes with the size of the
        // set.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Binds ids in the set's iteration order starting at index 1; the order does not affect
        // which rows an IN clause matches.
        for (String _item : eventIdSet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex = _argIndex + 1;
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
