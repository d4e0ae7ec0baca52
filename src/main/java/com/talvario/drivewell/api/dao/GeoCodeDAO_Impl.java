/*
 * Stores and reads per-drive reverse geocoding results in reverse_geo_codes_table through one Room
 * database handle. The constructor builds an insertion adapter and two shared statements that the
 * methods reuse. Every write runs between beginTransaction and endTransaction, and is committed
 * only after setTransactionSuccessful, so a thrown exception leaves the table unchanged. Reads
 * bind a pooled RoomSQLiteQuery, walk a cursor, and close the cursor and release the query in
 * finally. Rows are looked up and deleted by the id column, and a single update can zero both
 * status columns on every row.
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

import com.talvario.drivewell.api.pojo.ReverseGeoCodes;

import java.util.Set;

public final class GeoCodeDAO_Impl implements GeoCodeDAO {
  /**
   * Database that every statement compiles against and whose transactions wrap every write; the
   * table must belong to it.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<ReverseGeoCodes> __insertionAdapterOfReverseGeoCodes;

  public final SharedSQLiteStatement __preparedStmtOfDeleteGeoCodeDataFor;

  public final SharedSQLiteStatement __preparedStmtOfResetAllGeoCodeStatus;

  public GeoCodeDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a row that conflicts with an existing one on a unique column
    // replaces it instead of making the insert fail.
    this.__insertionAdapterOfReverseGeoCodes = new EntityInsertionAdapter<ReverseGeoCodes>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `reverse_geo_codes_table` (`id`,`start_geo_status`,`start_geo_locality`,`start_geo_admin_area`,`start_geo_country_code`,`end_geo_status`,`end_geo_locality`,`end_geo_admin_area`,`end_geo_country_code`,`reverse_geo_coded_text`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReverseGeoCodes value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        stmt.bindLong(2, value.startGeoStatus);
        if (value.startGeoLocality == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.startGeoLocality);
        }
        if (value.startGeoAdminArea == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.startGeoAdminArea);
        }
        if (value.startGeoCountryCode == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.startGeoCountryCode);
        }
        stmt.bindLong(6, value.endGeoStatus);
        if (value.endGeoLocality == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.endGeoLocality);
        }
        if (value.endGeoAdminArea == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.endGeoAdminArea);
        }
        if (value.endGeoCountryCode == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.endGeoCountryCode);
        }
        if (value.reverseGeoCodedText == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.reverseGeoCodedText);
        }
      }
    };
    // Compiled once and handed out by acquire; each caller must release it so the next caller can
    // reuse it.
    this.__preparedStmtOfDeleteGeoCodeDataFor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reverse_geo_codes_table WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetAllGeoCodeStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, both status columns of every row become 0.
        final String _query = "UPDATE reverse_geo_codes_table SET start_geo_status = 0, end_geo_status = 0";
        return _query;
      }
    };
  }

  @Override
  public void addSingleReverseGeoCodedData(final ReverseGeoCodes reverseGeoCodeData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReverseGeoCodes.insert(reverseGeoCodeData);
      // Only this call marks the transaction for commit; if insert throws, endTransaction in
      // finally rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteGeoCodeDataFor(final String driveID) {
    __db.assertNotSuspendingTransaction();
    // A null driveID is bound as NULL, and "id = NULL" is never true in SQL, so that call deletes
    // nothing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGeoCodeDataFor.acquire();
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
      // Released after the transaction ends so the shared statement is free again even when the
      // delete throws.
      __preparedStmtOfDeleteGeoCodeDataFor.release(_stmt);
    }
  }

  @Override
  public void deleteMultipleGeoCodedData(final Set<String> driveIDs) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is built per call with one placeholder per id, for example three ids give "in
    // (?,?,?)", so this statement is compiled fresh rather than shared.
    _stringBuilder.append("DELETE from reverse_geo_codes_table WHERE reverse_geo_codes_table.id in (");
    final int _inputSize = driveIDs.size();
    // one placeholder per id
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Ids bind in the set's iteration order starting at index 1, matching the placeholders one to
    // one.
    int _argIndex = 1;
    for (String _item : driveIDs) {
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
  public ReverseGeoCodes getDataForSingleDrive(final String driveID) {
    final String _sql = "SELECT * from reverse_geo_codes_table WHERE reverse_geo_codes_table.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (driveID == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, driveID);
    }
    __db.assertNotSuspendingTransaction();
    // Queries without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are resolved by name, so the column order of SELECT * does not matter; a missing
      // column throws here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStartGeoStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "start_geo_status");
      final int _cursorIndexOfStartGeoLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "start_geo_locality");
      final int _cursorIndexOfStartGeoAdminArea = CursorUtil.getColumnIndexOrThrow(_cursor, "start_geo_admin_area");
      final int _cursorIndexOfStartGeoCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "start_geo_country_code");
      final int _cursorIndexOfEndGeoStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "end_geo_status");
      final int _cursorIndexOfEndGeoLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "end_geo_locality");
      final int _cursorIndexOfEndGeoAdminArea = CursorUtil.getColumnIndexOrThrow(_cursor, "end_geo_admin_area");
      final int _cursorIndexOfEndGeoCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "end_geo_country_code");
      final int _cursorIndexOfReverseGeoCodedText = CursorUtil.getColumnIndexOrThrow(_cursor, "reverse_geo_coded_text");
      final ReverseGeoCodes _result;
      // Only the first matching row is mapped; when no row matches, the method returns null
      // instead of throwing.
      if(_cursor.moveToFirst()) {
        _result = new ReverseGeoCodes();
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.startGeoStatus = _cursor.getInt(_cursorIndexOfStartGeoStatus);
        _result.startGeoLocality = _cursor.getString(_cursorIndexOfStartGeoLocality);
        _result.startGeoAdminArea = _cursor.getString(_cursorIndexOfStartGeoAdminArea);
        _result.startGeoCountryCode = _cursor.getString(_cursorIndexOfStartGeoCountryCode);
        _result.endGeoStatus = _cursor.getInt(_cursorIndexOfEndGeoStatus);
        _result.endGeoLocality = _cursor.getString(_cursorIndexOfEndGeoLocality);
        _result.endGeoAdminArea = _cursor.getString(_cursorIndexOfEndGeoAdminArea);
        _result.endGeoCountryCode = _cursor.getString(_cursorIndexOfEndGeoCountryCode);
        _result.reverseGeoCodedText = _cursor.getString(_cursorIndexOfReverseGeoCodedText);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getNumberOfDrivesReverseGeoCoded() {
    final String _sql = "SELECT COUNT(*) FROM reverse_geo_codes_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // COUNT(*) always returns one row, so the fallback of 0 applies only if the cursor comes
      // back empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void resetAllGeoCodeStatus() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetAllGeoCodeStatus.acquire();
    __db.beginTransaction();
    try {
      // One execution updates all rows inside a single transaction, so either every status is
      // zeroed or none is.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetAllGeoCodeStatus.release(_stmt);
    }
  }
}
