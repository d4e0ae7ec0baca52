/*
 * Opens the SQLite file that holds the app_friends table and keeps one writable handle for the
 * whole process. getDatabase creates the helper only on its first call and returns the same handle
 * after that. SQLiteOpenHelper then calls onCreate for a new file, or onUpgrade when the stored
 * version is lower than VERSION.
 */
package com.talvario.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class FriendManagerDb extends SQLiteOpenHelper {
    public static final String TAG = "FriendManagerDb";
    /**
     * Cached handle, set once by getDatabase under the class lock and returned on every later
     * call.
     */
    public static SQLiteDatabase database;

    /**
     * Raising this sends an existing file through onUpgrade, which drops the table and all its
     * rows.
     */
    private static final int VERSION = 2;

    public static synchronized SQLiteDatabase getDatabase(Context context)
    {
        if (database == null) {
            FriendManagerDb friendMangerDb = new FriendManagerDb(context);
            database = friendMangerDb.getWritableDatabase();
        }

        return database;
    }

    public FriendManagerDb(Context context) {
      super(context, "social.ui.talvario.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.d(TAG, "Creating database");
        db.execSQL("CREATE TABLE app_friends("
                + "id INTEGER not null primary key, "
                + "name TEXT," // friend name
                + "email TEXT,"
                + "score REAL default 0,"
                + "rank INTEGER default 0,"
                + "photo_url TEXT," // can be null
                + "ehash TEXT,"
                + "gender INT,"
                + "badge_handle_0 TEXT,"
                + "badge_text_0 TEXT,"
                + "badge_handle_1 TEXT,"
                + "badge_text_1 TEXT,"
                + "badge_handle_2 TEXT,"
                + "badge_text_2 TEXT,"
                + "badge_handle_3 TEXT,"
                + "badge_text_3 TEXT"
                + ")" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Any target version other than VERSION aborts the open with an exception, so the drops
        // below never run.
        if (newVer != VERSION) {
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }
        CLog.i(TAG, "Upgrading database");
        switch (oldVer) {
            case 1:
                // Upgrading from version 1 discards every stored friend and rebuilds the table.
                // The inline statement repeats the column list from onCreate, so a column added
                // only in onCreate would be missing after this path.
                db.execSQL("DROP TABLE IF EXISTS app_friends");
                db.execSQL("CREATE TABLE app_friends(id INTEGER not null primary key, name TEXT,email TEXT,score REAL default 0,rank INTEGER default 0,photo_url TEXT,ehash TEXT,gender INT,badge_handle_0 TEXT,badge_text_0 TEXT,badge_handle_1 TEXT,badge_text_1 TEXT,badge_handle_2 TEXT,badge_text_2 TEXT,badge_handle_3 TEXT,badge_text_3 TEXT)");
                break;
            default:
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS app_friends");
                onCreate(db);
                break;
        }
    }
}
