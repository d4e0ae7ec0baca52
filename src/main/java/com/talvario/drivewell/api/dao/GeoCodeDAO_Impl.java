package com.talvario.drivewell.api.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import b.w.E;
import b.w.b.c_2;
import b.w.b_2;
import b.w.s;
import b.y.a.a.h_2;
import b.y.a.d_2;
import b.y.a.f_2;

import com.talvario.drivewell.api.pojo.ReverseGeoCodes;

import java.util.Set;

/**
 * Holds one reverse-geocoding record per drive id in reverse_geo_codes_table. Each write runs in
 * its own transaction. If a statement throws, setTransactionSuccessful is never reached, so
 * endTransaction rolls the change back.
 */
public final class GeoCodeDAO_Impl implements GeoCodeDAO {
  public final RoomDatabase __db;

  public final b_2<ReverseGeoCodes> __insertionAdapterOfReverseGeoCodes;

  public final E __preparedStmtOfDeleteGeoCodeDataFor;

  public final E __preparedStmtOfResetAllGeoCodeStatus;

  public GeoCodeDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReverseGeoCodes = new b_2<ReverseGeoCodes>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes with an existing key overwrites that row instead of
        // failing. Saving a drive again therefore replaces its earlier result.
        return "INSERT OR REPLACE INTO `reverse_geo_codes_table` (`id`,`start_geo_status`,`start_geo_locality`,`start_geo_admin_area`,`start_geo_country_code`,`end_geo_status`,`end_geo_locality`,`end_geo_admin_area`,`end_geo_country_code`,`reverse_geo_coded_text`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(f_2 stmt, ReverseGeoCodes value) {
        if (value.id == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.id);
        }
        // The two status fields have no null branch, unlike the text columns. They are read back
        // with getInt, and 0 is their value after resetAllGeoCodeStatus.
        stmt.a(2, value.startGeoStatus);
        if (value.startGeoLocality == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.startGeoLocality);
        }
        if (value.startGeoAdminArea == null) {
          stmt.a(4);
        } else {
          stmt.a(4, value.startGeoAdminArea);
        }
        if (value.startGeoCountryCode == null) {
          stmt.a(5);
        } else {
          stmt.a(5, value.startGeoCountryCode);
        }
        stmt.a(6, value.endGeoStatus);
        if (value.endGeoLocality == null) {
          stmt.a(7);
        } else {
          stmt.a(7, value.endGeoLocality);
        }
        if (value.endGeoAdminArea == null) {
          stmt.a(8);
        } else {
          stmt.a(8, value.endGeoAdminArea);
        }
        if (value.endGeoCountryCode == null) {
          stmt.a(9);
        } else {
          stmt.a(9, value.endGeoCountryCode);
        }
        if (value.reverseGeoCodedText == null) {
          stmt.a(10);
        } else {
          stmt.a(10, value.reverseGeoCodedText);
        }
      }
    };
    this.__preparedStmtOfDeleteGeoCodeDataFor = new E(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reverse_geo_codes_table WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetAllGeoCodeStatus = new E(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row gets both statuses set to 0. Locality, admin
        // area, country code and text are kept.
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
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteGeoCodeDataFor(final String driveID) {
    __db.assertNotSuspendingTransaction();
    final f_2 _stmt = __preparedStmtOfDeleteGeoCodeDataFor.acquire();
    // A null driveID makes the query id = NULL, which never matches in SQL, so nothing is deleted.
    if (driveID == null) {
      _stmt.a(1);
    } else {
      _stmt.a(1, driveID);
    }
    __db.beginTransaction();
    try {
      ((h_2) _stmt).b();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteGeoCodeDataFor.release(_stmt);
    }
  }

  @Override
  public void deleteMultipleGeoCodedData(final Set<String> driveIDs) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = c_2.a();
    _stringBuilder.append("DELETE from reverse_geo_codes_table WHERE reverse_geo_codes_table.id in (");
    // The placeholder count must equal the set size. The loop below numbers arguments from 1 in
    // the set's iteration order, so three ids give "in (?,?,?)" bound as 1, 2, 3.
    final int _inputSize = driveIDs.size();
    // one placeholder per id
    c_2.a(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final d_2 _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : driveIDs) {
      // A null entry still uses up a placeholder, which keeps later indexes aligned. It matches no
      // row.
      if (_item == null) {
        _stmt.a(_argIndex);
      } else {
        _stmt.a(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      ((h_2) _stmt).b();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ReverseGeoCodes getDataForSingleDrive(final String driveID) {
    final String _sql = "SELECT * from reverse_geo_codes_table WHERE reverse_geo_codes_table.id = ?";
    final s _statement = s.a(_sql, 1);
    if (driveID == null) {
      _statement.a(1);
    } else {
      _statement.a(1, driveID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = b.w.b.b_2.a(__db, _statement, false, null);
    try {
      // Columns are found by name, so the order in which SELECT * returns them does not matter.
      final int _cursorIndexOfId = a.a.a.b.c_2.b(_cursor, "id");
      final int _cursorIndexOfStartGeoStatus = a.a.a.b.c_2.b(_cursor, "start_geo_status");
      final int _cursorIndexOfStartGeoLocality = a.a.a.b.c_2.b(_cursor, "start_geo_locality");
      final int _cursorIndexOfStartGeoAdminArea = a.a.a.b.c_2.b(_cursor, "start_geo_admin_area");
      final int _cursorIndexOfStartGeoCountryCode = a.a.a.b.c_2.b(_cursor, "start_geo_country_code");
      final int _cursorIndexOfEndGeoStatus = a.a.a.b.c_2.b(_cursor, "end_geo_status");
      final int _cursorIndexOfEndGeoLocality = a.a.a.b.c_2.b(_cursor, "end_geo_locality");
      final int _cursorIndexOfEndGeoAdminArea = a.a.a.b.c_2.b(_cursor, "end_geo_admin_area");
      final int _cursorIndexOfEndGeoCountryCode = a.a.a.b.c_2.b(_cursor, "end_geo_country_code");
      final int _cursorIndexOfReverseGeoCodedText = a.a.a.b.c_2.b(_cursor, "reverse_geo_coded_text");
      final ReverseGeoCodes _result;
      // Only the first row is read. An unknown drive id, including null, returns null instead of
      // throwing.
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
      // The cursor is closed and the query released even when reading a column throws.
      _cursor.close();
      _statement.b();
    }
  }

  @Override
  public long getNumberOfDrivesReverseGeoCoded() {
    final String _sql = "SELECT COUNT(*) FROM reverse_geo_codes_table";
    final s _statement = s.a(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = b.w.b.b_2.a(__db, _statement, false, null);
    try {
      final long _result;
      // COUNT(*) always yields exactly one row, so the 0 fallback only covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.b();
    }
  }

  @Override
  public void resetAllGeoCodeStatus() {
    __db.assertNotSuspendingTransaction();
    final f_2 _stmt = __preparedStmtOfResetAllGeoCodeStatus.acquire();
    __db.beginTransaction();
    try {
      ((h_2) _stmt).b();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetAllGeoCodeStatus.release(_stmt);
    }
  }
}
