/*
 * Stores device events in a local SQLite table that is capped at a configured number of rows, and
 * returns them oldest-first so they can be sent and then deleted by row id. record wraps an event
 * in a tuple, hands it to TupleWriter, and then inserts it through the DatabaseHelper, which is
 * created on first use. Before adding a row, insertTuple turns the blob into JSON and drops it if
 * it is too long. If the event and blob match the newest row, it folds the event into that row;
 * otherwise it trims old rows and inserts a new one. getRecent and removeSent work as a
 * read-then-delete pair keyed by rowId. The public counters insertedCount, deletedCount and
 * coalescedCount feed the periodic summary log line.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceEventsManager {

    private static final String TAG = "DeviceEventsManager";

    public static final String COL_EVENT = "event";
    public static final String COL_TS = "ts";
    public static final String COL_ID = "id";
    public static final String COL_COUNT = "count";
    public static final String COL_BLOB = "blob";
    public static final String COL_LAST_EVENT_END = "last_event_end_ts";

    /**
     * The limit is compared with the length of the JSON string in characters, not bytes. A longer
     * blob is stored as null and the event itself is kept.
     */
    private static final long DB_MAX_BLOB_SIZE = 2048L;
    /**
     * readTuple and insertTuple read cursor columns by position, 0 to 5 in this order, so
     * reordering this array breaks both of them.
     */
    public static final String[] COLUMNS = {COL_ID, COL_TS, COL_EVENT, COL_LAST_EVENT_END, COL_COUNT, COL_BLOB};

    /**
     * Filled once by getInstance under the class lock.
     */
    public static DeviceEventsManager instance;

    public final Context context;
    public final InternalConfiguration configuration;
    public DatabaseHelper database;
    /**
     * deletedCount is reset by clearAll and when removeSent empties the table. insertedCount and
     * coalescedCount are only ever incremented here.
     */
    public int insertedCount = 0, deletedCount = 0, coalescedCount = 0;
    /**
     * Stays true after the first oversized blob, so the drop warning is logged once per manager
     * instance.
     */
    public boolean blobDropped = false;

    public DeviceEventsManager(Context context, InternalConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * The first caller's context and its InternalConfiguration are kept; contexts passed in later
     * calls are ignored.
     */
    public static synchronized DeviceEventsManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceEventsManager(context, InternalConfiguration.get(context));
        }
        return instance;
    }

    public void record(DeviceEvent event) {
        DeviceEventTuple tuple = new DeviceEventTuple(event);
        record(tuple);
    }

    /**
     * The push to TupleWriter happens before storage. It therefore still happens when storage is
     * disabled (max <= 0) or when the insert throws.
     */
    public void record(DeviceEventTuple tuple) {
        TupleWriter.pushDeviceEvent(tuple);
        getDatabase().insertTuple(tuple);
    }

    /**
     * Creating the helper does not open the database; the file is opened and created on its first
     * query.
     */
    private synchronized DatabaseHelper getDatabase() {
        if (database == null) {
            database = new DatabaseHelper();
        }
        return database;
    }

    /**
     * Returns null, not an empty list, both when the table is empty and when the query fails.
     */
    public List<DeviceEventTuple> getRecent() {
        return getDatabase().getRecent();
    }

    public void removeSent(List<DeviceEventTuple> tuples) {
        getDatabase().removeSent(tuples);
    }

    public void clear() {
        getDatabase().clearAll();
    }

    public void dump() {
        getDatabase().dumpToLog();
    }

    /**
     * Inner class, so it reads the outer context and configuration. Its public methods are
     * synchronized on the helper, so all table access from this manager runs one call at a time.
     */
    class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "device_events.talvario.db";
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_TABLE = "device_events";
        private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + "(" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            COL_TS + " INTEGER not null, " +
            COL_EVENT + " INTEGER not null, " +
            COL_LAST_EVENT_END + " INTEGER, " +
            COL_COUNT + " INTEGER, " +
            COL_BLOB + " TEXT" +
            ")";

        public DatabaseHelper() {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        private SQLiteDatabase writableDatabase() {
            return getWritableDatabase();// might throw an unchecked SQLiteException
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Only a target version of 1 is handled, by dropping and recreating the table, which
         * discards every stored event. Any other version throws, so raising DATABASE_VERSION also
         * requires a matching branch here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(newVersion == 1){
                CLog.i(TAG, "Upgrading database");
                //dropping the current database
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
                onCreate(db);
            }else {
                CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
                throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
            }

        }

        /**
         * getRecent returns null on a query error as well, so "Database is empty" is also logged
         * after a failure.
         */
        public synchronized void dumpToLog() {
            List<DeviceEventTuple> list = getRecent();
            if (list != null) {
                int i = 0;
                for (DeviceEventTuple tuple : list) {
                    CLog.i(TAG, i++ + " " + tuple);
                }
            } else {
                CLog.i(TAG, "Database is empty");
            }
        }

        /**
         * Only deletedCount is reset here. Errors are logged and swallowed, so a caller cannot
         * tell whether the clear succeeded.
         */
        public synchronized void clearAll() {
            try {
                int nDeleted = writableDatabase().delete(DATABASE_TABLE, null, null);
                CLog.i(TAG, "Cleared " + nDeleted + " from database");
                deletedCount = 0;
            } catch (Exception e) {
                CLog.e(TAG, "Clear database", e);
            }
        }

        public synchronized void insertTuple(DeviceEventTuple tuple) {

            // A non-positive limit turns storage off completely; the tuple has already been pushed
            // to TupleWriter by record.
            int max = configuration.getMaxRetainedDeviceEvents();
            if (max <= 0) {
                CLog.di(TAG, "record", "Feature disabled");
                return;
            }

            String blob;
            if (tuple.blob != null) {
                blob = GsonHelper.getGson().toJson(tuple.blob);
                // For example, a blob that serializes to 3000 characters is over 2048, so it is
                // set to null. Coalescing then compares it as a row with no blob.
                if (blob.length() > DB_MAX_BLOB_SIZE) {
                    boolean newWarning = !blobDropped;
                    blobDropped = true;
                    if (newWarning) {
                        // only print this warning the first time something is dropped
                        CLog.w(TAG, "Dropping long blob " + StringUtils.getShortenedString(blob) + " from " + tuple.event);
                    }
                    blob = null;
                }
            } else {
                blob = null;
            }

            // Only the single newest row by ts is fetched, so the loop runs at most once and only
            // repeats of the immediately previous event are merged.
            Cursor cursor = null;
            try {
                // see if we can coalesce
                cursor = getWritableDatabase().query(DATABASE_TABLE,COLUMNS, null,
                    null, null, null, COL_TS + " desc", "1");
                boolean saved = false;
                while(cursor.moveToNext()){
                    if(tuple.event.getValue() == cursor.getInt(2)){
                        // A merge needs both blobs to be null, or both present and equal as
                        // strings.
                        if(blob == null && cursor.isNull(5) || blob != null && !cursor.isNull(5) && blob.equals(cursor.getString(5))) {
                            //coalesce
                            ++coalescedCount;
                            ContentValues values = new ContentValues();
                            // A null count stands for one occurrence, so the first merge writes 2,
                            // the next 3, and so on. ts keeps the first occurrence while
                            // last_event_end_ts takes the new tuple's ts.
                            values.put(COL_COUNT,!cursor.isNull(4)?cursor.getInt(4)+1:2);
                            values.put(COL_LAST_EVENT_END,tuple.ts);
                            writableDatabase().update(DATABASE_TABLE,values,"id = ?",new String[]{cursor.getLong(0) + ""});
                            saved = true;
                            break;
                        }

                    }

                }

                // If the query throws, the catch lets execution fall through, and the event is
                // stored as a new row instead.
                if(saved){return;}
            } catch(Exception e) {
                CLog.e(TAG, "record query", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // we're adding a new entry, so this may grow the DB.
            ++insertedCount;

            // try to "vacuum" the db based on some internal knowledge of the max entries we want to keep
            long n = 0;
            try {
                // Keeps the newest max-1 rows by ts and deletes the rest, leaving room for the row
                // about to be inserted. For example, with max 100 it keeps 99 and the insert
                // brings the table to 100.
                String where = COL_ID + " NOT IN (SELECT " + COL_ID + " from " + DATABASE_TABLE +
                    " ORDER BY " + COL_TS + " DESC LIMIT " + (max - 1) + ")";
                n = writableDatabase().delete(DATABASE_TABLE, where, null);
                deletedCount += n;
            } catch (Exception e) {
                CLog.e(TAG, "record delete", e);
            }

            // New rows leave count and last_event_end_ts null; readTuple maps those nulls to null
            // fields.
            ContentValues values = new ContentValues();
            values.put(COL_TS, tuple.ts);
            values.put(COL_EVENT, tuple.event.getValue());
            if (blob != null) {
                values.put(COL_BLOB, blob);
            }
            // Unlike the query and trim steps, this insert is outside any try block, so an
            // SQLiteException here reaches the caller of record.
            writableDatabase().insert(DATABASE_TABLE, null, values);

            long count = DatabaseUtils.queryNumEntries(writableDatabase(), DATABASE_TABLE);
            // n tells whether this call's trim actually removed rows, which selects between the
            // two messages.
            if(count >= max) {
                if(n>0)
                    CLog.i(TAG, "Reached max number of entries, " + max + ".  Older entries will be deleted");
                else
                    CLog.i(TAG, "Reached max number of entries, " + max);
            }

            // Logs every max/10 inserts, with a floor of 1. For example, max 50 logs on every 5th
            // insert and max 5 logs on every insert. It also logs whenever deletedCount is exactly
            // 1.
            if(insertedCount % Math.max(max / 10, 1) == 0 || deletedCount == 1) {
                CLog.i(TAG, "Storing " + DatabaseUtils.queryNumEntries(writableDatabase(), DATABASE_TABLE) + " rows. " +
                    "Total inserted=" + insertedCount + " deleted=" + deletedCount + " coalesced=" + coalescedCount);
            }
        }

        /**
         * Reads every row, not a limited window, ordered oldest first by ts.
         */
        public synchronized List<DeviceEventTuple> getRecent() {
            Cursor cursor = null;
            try {
                String order = COL_TS + " asc";
                cursor = getWritableDatabase().query(DATABASE_TABLE, COLUMNS,
                    null, null, null, null, order, null);
                List<DeviceEventTuple> result = null;
                while(cursor.moveToNext()) {
                    if (result == null) {
                        result = new ArrayList<DeviceEventTuple>();
                    }
                    result.add(readTuple(cursor));
                }
                return result;
            } catch (Exception e) {
                CLog.e(TAG, "getRecent ", e);
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * If the stored blob is not valid JSON, the error is logged at debug level and the tuple
         * is built without a blob rather than being skipped.
         */
        private DeviceEventTuple readTuple(Cursor cursor) {

            Map<String, Object> blob = null;
            if (!cursor.isNull(5)) {
                try {
                    String strBlob = cursor.getString(5);
                    final Type map_string_object = new TypeToken<Map<String, Object>>() { } .getType();
                    blob = GsonHelper.getGson().fromJson(strBlob, map_string_object);
                } catch (JsonSyntaxException ex) {
                    CLog.di(TAG, "getTuple", ex.toString());
                }
            }

            DeviceEventTuple tuple = new DeviceEventTuple(
                cursor.getLong(0),
                cursor.getLong(1),
                DeviceEvent.valueOf(cursor.getInt(2)),
                cursor.isNull(3) ? null : cursor.getLong(3),
                cursor.isNull(4) ? null : cursor.getInt(4),
                blob);
            return tuple;

        }

        /**
         * Deletes one row per tuple by rowId, as separate statements. Rows that are already gone,
         * for example after clearAll, lower nDeleted and trigger the mismatch warning.
         */
        public synchronized void removeSent(List<DeviceEventTuple> tuples) {
            if (tuples == null) {
                return;
            }
            int nDeleted = 0;
            for (DeviceEventTuple tuple : tuples) {
                String where = COL_ID + " = ?";
                nDeleted += writableDatabase().delete(DATABASE_TABLE, where, new String[] {tuple.rowId + ""});
            }
            CLog.i(TAG, "onMessageSent deleted " + nDeleted);
            if(tuples.size() != nDeleted){
                CLog.w(TAG, "onMessageSent: expected to delete " + tuples.size() + " but deleted " + nDeleted + " instead");
            }
            long numEntries = DatabaseUtils.queryNumEntries(writableDatabase(), DATABASE_TABLE);
            // deletedCount goes back to 0 only once the table is fully empty.
            if (numEntries == 0) {
                deletedCount = 0;
            }

        }
    }


}
