/*
 * Keeps a local SQLite record of known tags: version, battery and connection data, a pending
 * registration request and server response stored as Gson JSON, session keys with their hashes,
 * and a connection blacklist time. A separate table caches a company id per tag MAC for a short
 * time. One shared instance comes from get(); its constructor opens or upgrades the database,
 * resets every connected flag and prunes old rows. Most readers and writers synchronize on that
 * instance and look rows up by MAC, and many of them update an existing row or insert one with
 * last_connection_ts 0. Session keys pass through KeystoreHelper so they are kept encrypted where
 * encryption succeeds, and most query failures are caught and logged, giving null, 0, -1 or empty
 * results.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.crypto.KeystoreHelper;
import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Version;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All synchronized methods share this instance's monitor, so nested calls such as
 * getTagSummaryList into isTagBlacklisted into getBlacklistTime re-enter it on the same thread;
 * isTagBlacklisted and blacklistTag are not synchronized themselves.
 */
public class TagDb extends SQLiteOpenHelper {
    private static final String TAG = "TagDb";

    /**
     * Created lazily by get(); being public and non-final, it can also be read or replaced
     * directly by other code.
     */
    public static TagDb instance;

    /**
     * Builds the instance once with the application context, so the helper does not keep the
     * caller's context; later calls ignore their context argument.
     */
    public static synchronized TagDb get(Context context) {
        if (instance == null) {
            KeystoreHelper keyCipher = KeystoreHelper.getInstance(context);
            instance = new TagDb(context.getApplicationContext(), keyCipher);
        }
        return instance;
    }

    // column names
    private final static String mac = "mac";
    private final static String is_connected = "is_connected";
    private final static String hardware_version_major = "hardware_version_major";
    private final static String hardware_version_minor = "hardware_version_minor";
    private final static String firmware_version_major = "firmware_version_major";
    private final static String firmware_version_minor = "firmware_version_minor";
    private final static String battery = "battery";
    private final static String last_connection_ts = "last_connection_ts";
    private final static String trip_count = "trip_count";
    private final static String phone_connection_count = "phone_connection_count";
    private final static String firmware_version_beta = "firmware_version_beta";
    private final static String firmware_version_app_id = "firmware_version_app_id";
    private final static String lat = "lat";
    private final static String lon = "lon";
    private final static String epoch = "epoch";
    private final static String tag_connection_count = "tag_connection_count";
    private final static String is_pending_register = "is_pending_register";
    private final static String register_request = "register_request";
    private final static String register_response = "register_response";
    private final static String primary_session_key = "primary_session_key";
    private final static String secondary_session_key = "secondary_session_key";
    private final static String primary_session_key_encrypted = "primary_session_key_encrypted";
    private final static String secondary_session_key_encrypted= "secondary_session_key_encrypted";
    private final static String primary_session_key_hash= "primary_session_key_hash";
    private final static String secondary_session_key_hash= "secondary_session_key_hash";
    /**
     * Absolute Clock.now() time until which connecting is blocked, set by blacklistTag as now plus
     * the duration in ms; getBlacklistTime reports 0 when the tag has no row.
     */
    private final static String connect_blacklist_time = "connect_blacklist_time";
    private final static String company_id = "company_id";
    /**
     * Time of the last setCompanyId for that MAC; cleanExpiredRows drops company rows whose
     * update_ts is older than the cache duration.
     */
    private final static String update_ts = "update_ts";


    /**
     * these are the table names
     */
    private final static String tags = "tags";
    private final static String tag_companies = "tag_companies";


    // column arrays
    public final static String[] tagColumns = {
            mac, is_connected, hardware_version_major, hardware_version_minor, firmware_version_major,
            firmware_version_minor, battery, last_connection_ts, trip_count, phone_connection_count,
            firmware_version_beta, firmware_version_app_id, lat, lon, epoch, tag_connection_count, connect_blacklist_time };

    /**
     * Order fixes the cursor indices that readSessionKey and getSessionKeys use: 0 mac, 1 and 2
     * the plain primary and secondary keys, 3 and 4 their hashes, 5 and 6 the encrypted keys.
     */
    public final static String [] sessionKeyColumns = {
        mac, primary_session_key, secondary_session_key, primary_session_key_hash, secondary_session_key_hash,
        primary_session_key_encrypted, secondary_session_key_encrypted };

    /**
     * getBlacklistTime reads index 1, the blacklist time; mac at index 0 only selects the row.
     */
    public final static String [] blacklistColumns = {
            mac, connect_blacklist_time };



    /**
     * recordTagConnection reads index 0 of this projection to increment the stored phone
     * connection count.
     */
    public final static String []  connectionCountColumns = {
            phone_connection_count
    };

    public final String  [] macColumn = { mac };
    public final String  [] companyIdColumn = { company_id };

    /**
     * Used by putSessionKeyValues and readSessionKey; it is assigned after markAllDisconnected in
     * the constructor, which touches no session key code.
     */
    public final KeystoreHelper keyCipher;

    /**
     * markAllDisconnected makes the first getWritableDatabase call, so onCreate or onUpgrade runs
     * before anything else. Resetting is_connected here means no tag looks connected from an
     * earlier process, and cleanExpiredRows then prunes stale rows.
     */
    public TagDb(Context context, KeystoreHelper keyCipher) {
        super(context, "tags.talvario.db", null, 6);
        markAllDisconnected();
        this.keyCipher = keyCipher;
        cleanExpiredRows();
    }

    private void cleanExpiredRows() {
        long now = Clock.now();
        // 14 * 24 * 3600000 = 1,209,600,000 ms.
        long timeoutMs = 14 * 24 * 3600000L; // 2 weeks in ms

        long cutoff = now - timeoutMs;
        // Rows created by setBlacklistTime, saveSessionKeys, saveServerRequest or
        // saveServerResponse carry last_connection_ts 0. That is below the cutoff whenever
        // Clock.now() exceeds two weeks, so such rows are removed the next time this runs unless
        // recordTagConnection has since stored a real time.
        int count = getDb().delete(tags, last_connection_ts + " < ?", new String[]{""+cutoff});
        if (count > 0) {
            CLog.i(TAG, "cleaning " + count + " tags from db");
        }

        // Company cache lifetime in ms, read through Sp under tag_company_id_cache_duration; with
        // 14400000 it is 4 hours, so an id saved 5 hours ago is deleted and one saved 3 hours ago
        // is kept.
        long startTimeMs  = (Sp.getPreferenceAsLong(Sp.get(), 14400000L, "tag_company_id_cache_duration", "14400000"));
        cutoff = now - startTimeMs;
        count = getDb().delete(tag_companies, update_ts + " < ?", new String[]{""+cutoff});
        if (count > 0) {
            CLog.i(TAG, "cleaning " + count + " tag_companies from db");
        }
    }

    /**
     * Returns the cached company id for the MAC, or -1 when no row exists or the query fails;
     * setCompanyId refuses negative ids, so -1 never matches a stored value.
     */
    public synchronized short getCompanyId(String tagMacAddress) {
        Cursor cursor = null;
        try {
            cursor = getDb().query(tag_companies, companyIdColumn, mac + "=?",
                    new String[]{tagMacAddress}, null, null, null, "1"
            );
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                return cursor.getShort(0);
            }

        } catch (Exception e) {
            CLog.e(TAG, "getCompanyId ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * duration is in seconds: 60 gives Clock.now() + 60000, with the multiplication done in int
     * before it is added to the long time. The new end time always replaces the stored one, even
     * an earlier one, and a log line is written only when the tag was not already blacklisted.
     */
    public void blacklistTag(String macAddr, int duration) {
        if (!isTagBlacklisted(macAddr)) {
            CLog.i(TAG, String.format(Locale.US, "Blacklisting tag %s for %d seconds ",macAddr, duration ));
        }
        setBlacklistTime(macAddr,Clock.now() + duration * 1000);
    }

    /**
     * Returns the stored blacklist end time, or 0 when the tag has no row or the query fails;
     * isTagBlacklisted treats 0 as not blacklisted.
     */
    public synchronized long getBlacklistTime(String macAddress) {
        Cursor cursor = null;
        try {
            cursor = getDb().query(tags, blacklistColumns, mac + " = ?",
                    new String[]{ macAddress }, null, null, null);

            if (cursor.moveToNext()) {
                return cursor.getLong(1);
            }

        } catch (Exception e) {
            CLog.e(TAG, "getTagConnectionBlacklistTime ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }



    /**
     * return summary for tag that is currently connected (if any)
     */
    public TagSummary getConnectedTag() {
        List<TagSummary> list = getTagSummaryList();
        if ((list == null) || (list.size() == 0)) {
            return null;
        }

        // Only the newest row by last_connection_ts is checked. Only recordTagConnection sets
        // is_connected to 1, after clearing it on every row, so at most one row has it set; if
        // that row is not the newest, this returns null.
        TagSummary first = list.get(0);
        if (!first.isConnected) {
            return null;
        }
        return first;
    }

    /**
     * Logs each summary with its position, newest connection first.
     */
    public void dump() {
        List<TagSummary> list = getTagSummaryList();
        int i = 0;

        for (TagSummary row : list) {
            CLog.i(TAG, "" + i + " " + row);
            ++i;
        }

        if (list.size() == 0) {
            CLog.i(TAG, "Database is empty");
        }
    }

    /**
     * A null projection returns every column, so the indices below assume the table's columns are
     * in onCreate order.
     */
    public synchronized void dumpFullDb() {
        CLog.i(TAG, "Dumping full tag db to logcat");

        Cursor cursor = null;
        try {
            cursor = getDb().query(tags, null, null, null, null, null, last_connection_ts + " desc", null);

            while (cursor.moveToNext()) {
                CLog.i(TAG, mac + "=" + cursor.getString(0)
                        + " " + is_connected + "=" + cursor.getInt(1)
                        + " " + hardware_version_major + "=" + cursor.getInt(2)
                        + " " + hardware_version_minor + "=" + cursor.getInt(3)
                        + " " + firmware_version_major + "=" + cursor.getInt(4)
                        + " " + firmware_version_minor + "=" + cursor.getInt(5)
                        + " " + battery + "=" + cursor.getInt(6)
                        + " " + last_connection_ts + "=" + cursor.getInt(7)
                        + " " + trip_count + "=" + cursor.getInt(8)
                        + " " + phone_connection_count + "=" + cursor.getInt(9)
                        + " " + firmware_version_beta + "=" + cursor.getInt(10)
                        + " " + firmware_version_app_id + "=" + cursor.getInt(11)
                        + " " + lat + "=" + cursor.getFloat(12)
                        + " " + lon + "=" + cursor.getFloat(13)
                        + " " + epoch + "=" + cursor.getInt(14)
                        + " " + tag_connection_count + "=" + cursor.getInt(15)
                        + " " + is_pending_register + "=" + cursor.getInt(16)
                        + " " + register_request + "=" + cursor.getString(17)
                        + " " + register_response + "=" + cursor.getString(18)
                        // unencrypted session keys are not written to the log
                        + " " + primary_session_key + "=" + (cursor.isNull(19) ? "null" : "<redacted>")
                        + " " + secondary_session_key + "=" + (cursor.isNull(20) ? "null" : "<redacted>")
                        + " " + primary_session_key_encrypted + "=" + cursor.getString(21)
                        + " " + secondary_session_key_encrypted + "=" + cursor.getString(22)
                        + " " + primary_session_key_hash + "=" + cursor.getString(23)
                        + " " + secondary_session_key_hash + "=" + cursor.getString(24)
                        + " " + connect_blacklist_time + "=" + cursor.getInt(25));
            }
        } catch (Exception e) {
            CLog.e(TAG, "exception dumping full tag db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when the MAC has no row or the query fails; the row is converted by
     * readTagSummary, which runs one more blacklist query.
     */
    public synchronized TagSummary getTagSummary(String tagMacAddress) {
        Cursor cursor = null;
        try {
            long now = Clock.now();
            cursor = getDb().query(tags, tagColumns, mac + "=?",
                    new String[]{tagMacAddress}, null, null, null, "1"
            );
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                return readTagSummary(cursor, now);
            }

        } catch (Exception e) {
            CLog.e(TAG, "getTagSummary ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the MACs with is_pending_register set, newest connection first; the result is null,
     * not empty, when none match or the query fails.
     */
    public synchronized List<String> getPendingRegisterMacs() {
        Cursor cursor = null;
        List<String> list = null;
        try {
            cursor = getDb().query(tags, macColumn, is_pending_register + "=1",
                    null, null, null, last_connection_ts + " desc", null);
            while (cursor.moveToNext()) {
                String tagMac = cursor.getString(0);
                // Allocated only on the first match, so no matches leaves the result null.
                if (list == null) {
                    list = new ArrayList<String>();
                }
                list.add(tagMac);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getPendingRegisterTagConnections ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * Indices follow tagColumns: 0 mac, 1 is_connected, 2 and 3 hardware major and minor, 4 and 5
     * firmware major and minor, 6 battery, 7 last_connection_ts, 8 trip_count, 9
     * phone_connection_count, 10 beta, 11 app id, 15 tag_connection_count.
     */
    private TagSummary readTagSummary(Cursor cursor, long now) {
        String tagMacAddress = cursor.getString(0);

       // The hardware version has only major and minor, padded with zeros, while the firmware
       // version adds beta and app id; the counts are passed as trip, tag connection, then phone
       // connection.
       return  new TagSummary(
                tagMacAddress,
                cursor.getInt(1) == 1,
                new Version((short) cursor.getInt(2), (short) cursor.getInt(3), (short) 0, (short) 0),
                new Version((short) cursor.getInt(4), (short) cursor.getInt(5), (short) cursor.getInt(10), (short) cursor.getInt(11)),
                cursor.getInt(6),
                cursor.getLong(7),
                cursor.getInt(8),
                cursor.getInt(15),
                cursor.getInt(9),
               isTagBlacklisted(tagMacAddress));

    }

    /**
     * Newest last_connection_ts comes first, which getConnectedTag relies on; null is returned
     * only when the query throws, an empty table gives an empty list.
     */
    public synchronized List<TagSummary> getTagSummaryList() {
        Cursor cursor = null;
        try {
            long now = Clock.now();
            cursor = getDb().query(tags, tagColumns, null,
                    null, null, null, last_connection_ts + " desc", null
            );
            List<TagSummary> list = new ArrayList<TagSummary>();
            while (cursor.moveToNext()) {
                list.add(readTagSummary(cursor, now));
            }
            return list;
        } catch (Exception e) {
            CLog.e(TAG, "getTagSummaryList ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }



    /**
     * A stored 0 means not blacklisted; otherwise the tag stays blacklisted while now is strictly
     * below the end time, so with end 5000, now 4999 gives true and now 5000 gives false.
     */
    public boolean isTagBlacklisted(String tagMacAddress) {
        long blacklistTime = getBlacklistTime(tagMacAddress);
        long now = Clock.now();
        if ( blacklistTime == 0) {
            return false;
        }
        return now < blacklistTime;
    }

    /**
     * Parses register_response JSON with Gson; null when there is no row, the column is null, or
     * parsing fails, since JsonSyntaxException falls under the caught Exception.
     */
    public synchronized TagConnectionResponse loadServerResponse(String tagMacAddress) {
        Cursor cursor = null;
        try {
            cursor = getDb().query(tags, new String[]{register_response}, mac + "=?",
                    new String[]{tagMacAddress}, null, null, null, "1"
            );
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                String json = cursor.getString(0);
                if (json != null) {
                    return GsonHelper.getGson().fromJson(json, new TypeToken<TagConnectionResponse>() {
                    }.getType());
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "loadServerResponse ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * mac is the primary key, so each MAC has at most one row, which is why lookups use limit 1.
     * last_connection_ts and update_ts are NOT NULL without defaults, so every insert elsewhere
     * supplies them, with 0 for tags rows made outside recordTagConnection.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String create = "CREATE TABLE tags("
                + mac + " TEXT not null primary key, "
                + is_connected + " INTEGER default 0, "
                + hardware_version_major + " INTEGER default 0, "
                + hardware_version_minor + " INTEGER default 0, "
                + firmware_version_major + " INTEGER default 0, "
                + firmware_version_minor + " INTEGER default 0, "
                + battery + " INTEGER default -1, "
                + last_connection_ts + " INTEGER not null, "
                + trip_count + " INTEGER default 0, "
                + phone_connection_count + " INTEGER default 0, "
                + firmware_version_beta + " INTEGER default 0, "
                + firmware_version_app_id + " INTEGER default 15677,"
                + lat + " REAL default 0,"
                + lon + " REAL default 0,"
                + epoch + " INTEGER default 0,"
                + tag_connection_count + " INTEGER default 0,"
                + is_pending_register + " INTEGER default 0,"
                + register_request + " TEXT,"
                + register_response + " TEXT, "
                + primary_session_key + " TEXT default null, "
                + secondary_session_key + " TEXT default null, "
                + primary_session_key_encrypted + " TEXT default null, "
                + secondary_session_key_encrypted + " TEXT default null, "
                + primary_session_key_hash + " TEXT default null, "
                + secondary_session_key_hash + " TEXT default null, "
                + connect_blacklist_time + " INTEGER default null "
                + ")";
        db.execSQL(create);
        create = "CREATE TABLE tag_companies("
                + mac + " TEXT not null primary key, "
                + company_id + " INTEGER not null default 0, "
                + update_ts + " INTEGER not null"
                + ")";
        db.execSQL(create);
    }

    /**
     * Versions 1, 2 and 4 fall through to every later step. Every other old version,
     * including 3, loses all tag and company rows through drop and recreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int expectedVersion = 6;

        // Any newVersion other than 6 throws, so changing the version passed to super also needs
        // this value and a matching migration case.
        if (newVersion != expectedVersion) {
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }

        CLog.i(TAG, "Upgrading database");
        // Later cases assume the earlier cases have already run, so adding a version means
        // appending a case above default, not reordering these.
        switch (oldVersion) {
            case 1:
            case 2:
                // manually create new tag_companies table
                String create = "CREATE TABLE tag_companies("
                        + mac + " TEXT not null primary key, "
                        + company_id + " INTEGER not null default 0, "
                        + update_ts + " INTEGER not null"
                        + ")";
                db.execSQL(create);
                // fall through

            case 4:
                // Adds the blacklist column, both for version 4 databases and for those coming
                // from 1 or 2.
                db.execSQL("ALTER TABLE tags ADD COLUMN connect_blacklist_time INTEGER default null");
                // fall through

            case 5:
                // Version 5 databases only lack the two encrypted key columns; the break keeps
                // every migrated version out of the drop-and-recreate path below.
                db.execSQL("ALTER TABLE tags ADD COLUMN primary_session_key_encrypted TEXT default null");
                db.execSQL("ALTER TABLE tags ADD COLUMN secondary_session_key_encrypted TEXT default null");
                break;

            default:
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                // Dropping both tables first lets onCreate run its CREATE TABLE statements without
                // hitting existing tables.
                db.execSQL("DROP TABLE IF EXISTS " + tags);
                db.execSQL("DROP TABLE IF EXISTS " + tag_companies);
                onCreate(db);
        }
    }

    /**
     * Returns null for a null MAC; otherwise it returns a list with a primary entry when
     * primary_session_key_hash is set, then a secondary entry when its hash is set, so 0 to 2
     * items. A key inside may be null when decryption fails or only a hash is stored, and reading
     * can rewrite the row through readSessionKey.
     */
    public synchronized List<TagSessionKey> getSessionKeys(String tagMacAddress) {
        List<TagSessionKey> ret = new ArrayList<>();
        if (tagMacAddress == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // lookup
            cursor = getDb().query(tags, sessionKeyColumns, mac + " = ?",
                    new String[]{ tagMacAddress }, null, null, null);
            while (cursor.moveToNext()) {
                // Both slots are read before the hash checks, so the rewrite in readSessionKey
                // runs even for a slot whose hash is null.
                String key_b64 = readSessionKey(cursor, true);
                String key_b64_secondary = readSessionKey(cursor, false);

                if (!cursor.isNull(3)) {
                    String hash_b64 = cursor.getString(3);
                    ret.add(new TagSessionKey(key_b64, hash_b64));
                }

                if (!cursor.isNull(4)) {
                    String hash_b64 = cursor.getString(4);
                    ret.add(new TagSessionKey(key_b64_secondary, hash_b64));
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "getTagSessionKeys ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }


    /**
     * Writes the reported status as the only connected row; epoch is written to
     * last_connection_ts, the column cleanExpiredRows ages on, not to the epoch column.
     */
    public synchronized void recordTagConnection(TagStatus tagStatus, long epoch) {
        // Cleared first so the row written below ends up the only one with is_connected 1.
        markAllDisconnected();
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();

            values.put(last_connection_ts, epoch);
            values.put(is_connected, 1);
            values.put(hardware_version_major, tagStatus.getHardwareVersion().major);
            values.put(hardware_version_minor, tagStatus.getHardwareVersion().minor);
            values.put(firmware_version_major, tagStatus.getCurrentFirmwareVersion().major);
            values.put(firmware_version_minor, tagStatus.getCurrentFirmwareVersion().minor);
            values.put(firmware_version_beta, tagStatus.getCurrentFirmwareVersion().beta);
            values.put(tag_connection_count, tagStatus.getCountConnections());
            values.put(trip_count, tagStatus.getTripCount());

            // query for the stored phone connection count so it can be incremented

            cursor = getDb().query(tags, connectionCountColumns, mac + "=?",
                    new String[]{"" + tagStatus.getTagMacAddress()}, null, null, null, "1"
            );
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                int count = cursor.getInt(0);
                // A stored negative count restarts at 1; otherwise it is incremented, so 3 becomes
                // 4.
                if (count < 0) {
                    count = 1;
                } else {
                    ++count;
                }
                values.put(phone_connection_count, count);
                getDb().update(tags, values, mac + " = ?", new String[]{tagStatus.tagMacAddress});
            } else {
                // tag row does not exist, start a new phone connection count
                values.put(mac, tagStatus.getTagMacAddress());
                values.put(phone_connection_count, 1);
                getDb().insert(tags, null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "recordTagConnection", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets is_connected to 0 on every tags row; an empty table makes this a no-op.
     */
    public synchronized void markAllDisconnected() {
        ContentValues values = new ContentValues();
        values.put(is_connected, 0);
        getDb().update(tags, values, null, null);
    }

    /**
     * Deletes every row of both tables but keeps the schema; if the first delete throws, the
     * second is skipped.
     */
    public synchronized void clearTables() {
        try {
            int count = getDb().delete(tags, null, null);
            CLog.i(TAG, "Cleared " + count + " from tag database");
            count = getDb().delete(tag_companies, null, null);
            CLog.i(TAG, "Cleared " + count + " from tag companies database");
        } catch (Exception e) {
            CLog.e(TAG, "Clear tag database", e);
        }
    }

    /**
     * SQLiteOpenHelper keeps the database open after the first call, so repeated calls reuse it;
     * the first call is what runs onCreate or onUpgrade.
     */
    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    /**
     * @return server request corresponding to tag registration.  May be null if none has been
     * saved.
     */
    public synchronized TagConnectionRequest getServerRequest(String tagMacAddress) {
        Cursor cursor = null;
        try {
            // A JSON parse failure is caught like a query error and yields null.
            cursor = getDb().query(tags, new String[]{register_request}, mac + "=?",
                    new String[]{tagMacAddress}, null, null, null, "1"
            );
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                String json = cursor.getString(0);
                if (json != null) {
                    return GsonHelper.getGson().fromJson(json, new TypeToken<TagConnectionRequest>() {}.getType());
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "loadServerRequest ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Updates the row when the MAC exists; otherwise inserts a minimal row with last_connection_ts
     * 0 because that column is NOT NULL.
     */
    public synchronized void setBlacklistTime(String tagMacAddress, long time) {
        Cursor cursor = null;
        try {
            CLog.i(TAG,"setTagConnectionBlacklistTime " + tagMacAddress + " time " + String.valueOf(time));
            ContentValues values = new ContentValues();
            values.put(connect_blacklist_time, time);
            cursor = getDb().query(tags, blacklistColumns, mac + " = ?",
                    new String[]{tagMacAddress}, null, null, null);
            if (cursor.getCount() > 0) {
                getDb().update(tags, values, mac + " = ?", new String[]{tagMacAddress});
            } else {
                values.put(mac, tagMacAddress);
                values.put(last_connection_ts, 0);
                getDb().insert(tags, null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "setTagConnectionBlacklistTime ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves the primary and secondary session keys of a tag; nothing is written when they
     * equal the stored ones.
     */
    public synchronized void saveSessionKeys(String tagMacAddress, TagSessionKey key0, TagSessionKey key1) {
        if (tagMacAddress == null) {
            return;
        }
        Cursor cursor = null;
        try {
            // The comparison relies on TagSessionKey equality and on getSessionKeys ordering; when
            // a stored hash is null that slot is missing from prevKeys, so the lists differ and
            // the row is rewritten.
            List<TagSessionKey> prevKeys = getSessionKeys(tagMacAddress);
            List<TagSessionKey> curKeyList = new ArrayList<>();
            curKeyList.add(key0);
            curKeyList.add(key1);
            if (curKeyList.equals(prevKeys)) {
                return;
            }
            CLog.i(TAG, "saveTagSessionKeys " + tagMacAddress + " key0 " + key0 + " key1 " + key1);
            ContentValues values = new ContentValues();
            // A null key0 or key1 writes nulls to all three columns of that slot, clearing it.
            putSessionKeyValues("primary", values, key0);
            putSessionKeyValues("secondary", values, key1);

            if (values.size() == 0) {
                return ;
            }

            // lookup
            cursor = getDb().query(tags, sessionKeyColumns, mac + " = ?",
                    new String[] {tagMacAddress }, null, null, null);
            if (cursor.getCount() > 0) {
                getDb().update(tags, values, mac + " = ?", new String[]{tagMacAddress});
            } else {
                values.put(mac, tagMacAddress);
                // last_connection_ts is NOT NULL, so new rows get 0.
                values.put(last_connection_ts, 0);
                getDb().insert(tags, null, values);
            }
        } catch (Exception e) {
            CLog.e(TAG, "saveTagSessionKeys ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Column names are built from the prefix, so "primary" gives primary_session_key,
     * primary_session_key_encrypted and primary_session_key_hash; the prefix must match existing
     * columns.
     */
    private synchronized void putSessionKeyValues(String primaryOrSecondary, ContentValues values, TagSessionKey skey) {
        String col, enc_col, hash_col;
        enc_col = primaryOrSecondary + "_session_key_encrypted";
        col = primaryOrSecondary + "_session_key";
        hash_col = primaryOrSecondary +  "_session_key_hash";

        // null handling
        if (skey == null || skey.key_b64 == null || skey.hash_b64 == null) {
            values.putNull(enc_col);
            values.putNull(col);
            values.putNull(hash_col);
            return;
        }

        // On success the ciphertext goes to the encrypted column and the plain column is nulled;
        // on any exception the reverse happens. The hash is always written, so only one of the two
        // key columns holds the key.
        try {
            values.put(enc_col, keyCipher.encryptString(skey.key_b64));
            values.putNull(col); // clear out the unencrypted value at the same time as updating encrypted
        } catch (Exception e) {
            // The encrypted column is cleared on this path, so no older value it held stays.
            values.putNull(enc_col);
            CLog.w(TAG, "saveTagSessionKeyToContentValues " + e.getMessage());

            // fall back to storing the unencrypted value
            values.put(col, skey.key_b64);
        }

        values.put(hash_col, skey.hash_b64);
    }

    /**
     * true selects the primary slot. The encrypted index is the plain index plus 4, giving 5 or 6,
     * and the hash index is the plain index plus 2, giving 3 or 4, all matching sessionKeyColumns.
     */
    private synchronized String readSessionKey(Cursor cursor, boolean primaryOrSecondary) {
        // assume that cursor and column defines (sessionKeyColumns)
        // currently index in cursor == index in sessionKeyColumns)
        int unencryptedIdx;
        int encryptedIdx;

        // indexing is different for primary vs secondary, this just makes it easier for non-duplicated code
        if (primaryOrSecondary) {
            // primary = 0, 1, 5
            unencryptedIdx = 1;
        } else {
            // secondary = 0, 2, 6
            unencryptedIdx = 2;
        }

        encryptedIdx = unencryptedIdx + 4;

        String retval = cursor.getString(unencryptedIdx);
        String encrypted = cursor.getString(encryptedIdx);

        // check if we need to copy to encrypted version, then null out old
        if (retval != null && encrypted != null) {
            // The plain value is encrypted again and written back with the same hash; the plain
            // column is nulled only if that encryption succeeds.
            CLog.di(TAG, "getSessionKeyStringFromDatabase", "Removing unnecessary unencrypted session key from database");
            String tagMac = cursor.getString(0);
            String hash = cursor.getString(unencryptedIdx + 2);
            ContentValues values = new ContentValues();
            putSessionKeyValues(primaryOrSecondary ? "primary" : "secondary", values, new TagSessionKey(retval, hash));
            // The only caller reaches this inside a successful moveToNext loop, so the count is
            // above 0 there.
            if (cursor.getCount() > 0) {
                getDb().update(tags, values, mac + " = ?", new String[]{tagMac});
            } else {
                CLog.w(TAG, "Cursor has no rows but is trying to update the database");
            }
        }

        // if there is no encrypted version, then keep the current unencrypted version
        // if there is an encrypted version, then the original value was null'd out and now
        // we just need to decrypt the encrypted entry
        if (encrypted == null) {
            return retval;
        }

        try {
            // The result is decrypted from the encrypted string read above, not taken from the
            // plain value just saved; a decryption error returns null.
            retval = keyCipher.decryptString(encrypted);
        } catch (Exception e) {
            retval = null;
            CLog.e(TAG, "getSessionKeyStringFromDatabase " + "decryption failed" + e, null);
        }
        return retval;
    }

    /**
     * Marks the tag as pending registration and stores the request as JSON under
     * req.tagMacAddress; only JsonSyntaxException is caught, so database errors reach the caller.
     */
    public synchronized void saveServerRequest(TagConnectionRequest req) {
        try {
            ContentValues values = new ContentValues();
            values.put(is_pending_register, 1);
            values.put(register_request, GsonHelper.getGson().toJson(req, new TypeToken<TagConnectionRequest>() {}.getType()));

            int count = getDb().update(tags, values, mac + " = ?", new String[]{req.tagMacAddress});
            // update returns 0 when no row matches, so a new row is inserted with
            // last_connection_ts 0.
            if (count == 0) {
                // the row does not exist so create a new one
                values.put(mac, req.tagMacAddress);
                values.put(last_connection_ts, 0);
                getDb().insert(tags, null, values);
            }
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "saveServerRequest", e);
        }
    }

    /**
     * The pending flag is cleared only when bulkProcessed is true; with false, as
     * recordPulledLogChunk passes, it keeps its value.
     */
    public synchronized  void saveServerResponse(String tagMacAddress, boolean bulkProcessed, TagConnectionResponse response) {
        try {
            ContentValues values = new ContentValues();
            if (bulkProcessed) {
                values.put(is_pending_register, 0);
            }
            values.put(register_response, GsonHelper.getGson().toJson(response, new TypeToken<TagConnectionResponse>() {}.getType()));
            int count = getDb().update(tags, values, mac + " = ?", new String[]{tagMacAddress});
            if (count == 0) {
                values.put(mac, tagMacAddress);
                values.put(last_connection_ts, 0);
                getDb().insert(tags, null, values);
            }
        } catch (JsonSyntaxException e) {
            CLog.e(TAG, "saveServerResponse", e);
        }
    }

    /**
     * Loads the stored response, removes one entry equal to desc from missingLogChunks and saves
     * the rest back, so the stored list shrinks as chunks are pulled. The whole load, modify and
     * save runs under the instance monitor; a missing response, an empty list or no matching chunk
     * is only logged.
     */
    public synchronized void recordPulledLogChunk(String tagMacAddress, LogChunkDesc desc) {
        TagConnectionResponse srvResponse = loadServerResponse(tagMacAddress);
        if ((srvResponse != null) && (srvResponse.missingLogChunks != null) && (srvResponse.missingLogChunks.size() != 0)) {
            if (srvResponse.missingLogChunks.remove(desc)) {
                saveServerResponse(tagMacAddress, false, srvResponse);
            } else {
                CLog.e(TAG, "recordPulledMissingChunk: could not find chunk " + desc, null);
            }
        } else {
            CLog.e(TAG, "recordPulledMissingChunk: could not find server response", null);
        }
    }

    /**
     * Resets the registration state; it only updates, so a MAC without a row is left as it is.
     */
    public synchronized void clearPendingRegister(String tagMacAddress) {
        ContentValues values = new ContentValues();
        values.put(is_pending_register, 0);
        values.putNull(register_request);
        values.putNull(register_response);

        getDb().update(tags, values, mac + " = ?", new String[]{tagMacAddress});
    }

    /**
     * Only updates, so no row is created for an unknown MAC; TagDb.battery names the column
     * because the parameter hides the field.
     */
    public synchronized void setBattery(String tagMacAddress, int battery) {
        ContentValues values = new ContentValues();
        values.put(TagDb.battery, battery);

        getDb().update(tags, values, mac + " = ?", new String[]{tagMacAddress});
    }

    /**
     * Negative ids are logged and dropped so getCompanyId's -1 stays unambiguous; update_ts is
     * refreshed on every save, restarting the cache lifetime.
     */
    public synchronized void setCompanyId(String tagMacAddress, short companyId) {
        if (companyId < 0) {
            CLog.e(TAG, "setCompanyId: tagMacAddress=" + tagMacAddress + " companyId=" + companyId, null);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(company_id, companyId);
        values.put(update_ts, Clock.now());

        int count = getDb().update(tag_companies, values, mac + " = ?", new String[]{tagMacAddress});
        if (count == 0) {
            values.put(mac, tagMacAddress);
            getDb().insert(tag_companies, null, values);
        }
    }
}
