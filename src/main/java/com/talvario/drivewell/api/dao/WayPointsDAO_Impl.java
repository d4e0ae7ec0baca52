/*
 * Stores and reads the waypoints of drives in way_points_table, where the id column holds the
 * drive id and many rows may share it. The insertion adapter turns each WaypointV1 into one row:
 * the Date goes to a long through static RoomConverters methods, display_code goes to a string
 * through a converter instance, and the Boolean prepended goes to 1 or 0. getWayPointsFor reverses
 * each of these conversions when rebuilding objects from a cursor. Writes run in begin/commit/end
 * transactions, and deletes work by a single drive id or by a set of ids.
 */
package com.talvario.drivewell.api.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talvario.drivewell.api.database.RoomConverters;
import com.talvario.drivewell.api.pojo.WaypointV1;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class WayPointsDAO_Impl implements WayPointsDAO {
  public final RoomDatabase __db;

  /**
   * Converter instance that serializes display_code when writing and parses it back when reading.
   */
  public final RoomConverters __roomConverters = new RoomConverters();

  public final EntityInsertionAdapter<WaypointV1> __insertionAdapterOfWaypointV1;

  public final SharedSQLiteStatement __preparedStmtOfDeleteWayPointsFor;

  public WayPointsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWaypointV1 = new EntityInsertionAdapter<WaypointV1>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `way_points_table` (`id`,`order_index`,`lat`,`lon`,`ts`,`avg_moving_speed_kmh`,`max_speed_kmh`,`speed_limit_kmh`,`phone_motion`,`display_code`,`prepended`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WaypointV1 value) {
        // Nullable fields bind SQL NULL; otherwise each binds under the column type its
        // placeholder expects.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.order_index == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.order_index.intValue());
        }
        if (value.lat == null) {
          stmt.bindNull(3);
        } else {
          // lat and lon are bound from their float values widened to double, so the stored numbers
          // have float precision.
          stmt.bindDouble(3, value.lat.floatValue());
        }
        if (value.lon == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.lon.floatValue());
        }
        final Long _tmp;
        // A null Date is expected to convert to null and is then stored as NULL.
        _tmp = RoomConverters.dateToTimestamp(value.ts);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp.longValue());
        }
        if (value.avg_moving_speed_kmh == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.avg_moving_speed_kmh.doubleValue());
        }
        if (value.max_speed_kmh == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.max_speed_kmh.doubleValue());
        }
        if (value.speed_limit_kmh == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.speed_limit_kmh.doubleValue());
        }
        if (value.phone_motion == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.phone_motion.intValue());
        }
        final String _tmp_1;
        // display_code is written as the converter's string form and read back by toArrayIntegers
        // as an Integer array.
        _tmp_1 = __roomConverters.fromListIntegers(value.display_code);
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_1);
        }
        final Integer _tmp_2;
        // true is stored as 1, false as 0, and null stays NULL; reading maps any nonzero value
        // back to true.
        if (value.prepended == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.prepended ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2.intValue());
        }
      }
    };
    this.__preparedStmtOfDeleteWayPointsFor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM way_points_table WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void addListWayPoint(final List<WaypointV1> waypoints) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so if any waypoint fails, none of the list
      // is kept.
      __insertionAdapterOfWaypointV1.insert(waypoints);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addWayPoint(final WaypointV1 wayPoint) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWaypointV1.insert(wayPoint);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMultipleWayPoints(final Set<String> driveIds) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One placeholder per drive id, for example two ids give "in (?,?)"; every waypoint row with a
    // listed id is deleted.
    _stringBuilder.append("DELETE from way_points_table WHERE way_points_table.id in (");
    final int _inputSize = driveIds.size();
    // one placeholder per id
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : driveIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteWayPointsFor(final String driveID) {
    __db.assertNotSuspendingTransaction();
    // Removes every waypoint row of the drive. A null id binds NULL, which matches no rows.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWayPointsFor.acquire();
    if (driveID == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, driveID);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, after the transaction ends, so the shared statement is returned even
      // when the delete throws.
      __preparedStmtOfDeleteWayPointsFor.release(_stmt);
    }
  }

  @Override
  public List<WaypointV1> getWayPointsFor(final String driveID) {
    // No ORDER BY is applied, so rows come back in the order SQLite produces them; the sequence
    // within a drive is carried by order_index on each item.
    final String _sql = "SELECT * FROM way_points_table WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (driveID == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, driveID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "order_index");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfAvgMovingSpeedKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "avg_moving_speed_kmh");
      final int _cursorIndexOfMaxSpeedKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "max_speed_kmh");
      final int _cursorIndexOfSpeedLimitKmh = CursorUtil.getColumnIndexOrThrow(_cursor, "speed_limit_kmh");
      final int _cursorIndexOfPhoneMotion = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_motion");
      final int _cursorIndexOfDisplayCode = CursorUtil.getColumnIndexOrThrow(_cursor, "display_code");
      final int _cursorIndexOfPrepended = CursorUtil.getColumnIndexOrThrow(_cursor, "prepended");
      // Sized to the row count. If no rows match, the method returns an empty list, not null.
      final List<WaypointV1> _result = new ArrayList<WaypointV1>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WaypointV1 _item;
        final Float _tmpLat;
        // Each nullable column is checked with isNull first, so NULL becomes a null wrapper
        // instead of the 0 that getFloat or getInt would return.
        if (_cursor.isNull(_cursorIndexOfLat)) {
          _tmpLat = null;
        } else {
          _tmpLat = _cursor.getFloat(_cursorIndexOfLat);
        }
        final Float _tmpLon;
        if (_cursor.isNull(_cursorIndexOfLon)) {
          _tmpLon = null;
        } else {
          _tmpLon = _cursor.getFloat(_cursorIndexOfLon);
        }
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTs)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTs);
        }
        final Date _tmpTs;
        _tmpTs = RoomConverters.fromTimestamp(_tmp);
        final Double _tmpAvg_moving_speed_kmh;
        if (_cursor.isNull(_cursorIndexOfAvgMovingSpeedKmh)) {
          _tmpAvg_moving_speed_kmh = null;
        } else {
          _tmpAvg_moving_speed_kmh = _cursor.getDouble(_cursorIndexOfAvgMovingSpeedKmh);
        }
        final Double _tmpMax_speed_kmh;
        if (_cursor.isNull(_cursorIndexOfMaxSpeedKmh)) {
          _tmpMax_speed_kmh = null;
        } else {
          _tmpMax_speed_kmh = _cursor.getDouble(_cursorIndexOfMaxSpeedKmh);
        }
        final Double _tmpSpeed_limit_kmh;
        if (_cursor.isNull(_cursorIndexOfSpeedLimitKmh)) {
          _tmpSpeed_limit_kmh = null;
        } else {
          _tmpSpeed_limit_kmh = _cursor.getDouble(_cursorIndexOfSpeedLimitKmh);
        }
        final Integer _tmpPhone_motion;
        if (_cursor.isNull(_cursorIndexOfPhoneMotion)) {
          _tmpPhone_motion = null;
        } else {
          _tmpPhone_motion = _cursor.getInt(_cursorIndexOfPhoneMotion);
        }
        final Integer[] _tmpDisplay_code;
        final String _tmp_1;
        // The raw string, which may be null, is handed to the converter, which decides what array
        // results.
        _tmp_1 = _cursor.getString(_cursorIndexOfDisplayCode);
        _tmpDisplay_code = __roomConverters.toArrayIntegers(_tmp_1);
        final Boolean _tmpPrepended;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfPrepended)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfPrepended);
        }
        // For example 1 gives true, 0 gives false, and NULL gives null.
        _tmpPrepended = _tmp_2 == null ? null : _tmp_2 != 0;
        // The constructor takes the measured values only; id and order_index are set on the item
        // afterwards from their own columns.
        _item = new WaypointV1(_tmpLat.floatValue(),_tmpLon.floatValue(),_tmpTs,_tmpAvg_moving_speed_kmh.doubleValue(),_tmpMax_speed_kmh.doubleValue(),_tmpSpeed_limit_kmh.doubleValue(),_tmpPhone_motion,_tmpDisplay_code,_tmpPrepended);
        _item.id = _cursor.getString(_cursorIndexOfId);
        // order_index keeps NULL as null rather than defaulting to 0.
        if (_cursor.isNull(_cursorIndexOfOrderIndex)) {
          _item.order_index = null;
        } else {
          _item.order_index = _cursor.getInt(_cursorIndexOfOrderIndex);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }
}
