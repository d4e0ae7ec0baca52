/*
 * Keeps a local SQLite copy of the vehicle list and routes the vehicle and tag endpoints of the
 * app server through PassThruRequester. Server calls that return the full vehicle list
 * (getVehicles, putVehicle) write it into the vehicles table through setVehicles before passing
 * the result on. searchVehicles and the tag-location and link-state calls only forward their
 * results. Reads build Vehicle objects with readVehicle from rows queried in vehicleColumns order.
 * One shared instance comes from get, and the query and write methods are synchronized on it, so
 * reads and merges do not interleave.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.internal.types.SetVehicleTagResponse;
import com.talvario.sdk.types.AppServerResponseObserver;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleType;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.GsonHelper;

import app.helpers.Helpers;
import com.google.gson.GsonBuilder;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VehicleDb extends SQLiteOpenHelper {

    /**
     * Set on the first call to get and then returned to every caller, so the Context given on that
     * first call is the one the helper keeps.
     */
    public static VehicleDb instance;
    /**
     * Sends the HTTP requests for the server-backed methods; it is handed in by the constructor.
     */
    public final PassThruRequester requester;

    /**
     * A single string holding the whole comma-separated column list, which query accepts as its
     * column selection; readVehicle reads the cursor by position, so this order must match both
     * readVehicle and the Vehicle constructor.
     */
    public static final String[] vehicleColumns = {"short_vehicle_id,vehicle_id,registration,vin,make,model,nickname,power_ratio,vehicle_type" +
            ",allow_all_drivers,primary_driver_short_user_id,icon_id,policy_number" +
            ",group_id,tag_mac_address,tag_link_date,tag_is_active,effective_date" +
            ",expiration_date,start_recording_date"};

    public static final String[] shortIdColumns = {"short_vehicle_id"};

    public static final String[] tagMacColumns = {"tag_mac_address"};

    /**
     * Synchronized so two threads racing on the first call cannot build two helpers over the same
     * database file.
     */
    public static synchronized VehicleDb get(Context ctx) {
        if(instance==null) {
            instance = new VehicleDb(ctx,PassThruRequester.get(ctx));
        }
        return instance;
    }

    /**
     * Runs streamCachedVehicles on the RxJava io scheduler and hands the stream to
     * Helpers.subscribeOnMain with the callback; an exception thrown by the query inside subscribe
     * reaches the callback's onError through Observable.create.
     */
    public void getCachedVehicles(final Observer<List<Vehicle>> callback) {
        Helpers.subscribeOnMain(
                Observable.create(new ObservableOnSubscribe<List<Vehicle>>() {
                    public void subscribe(ObservableEmitter<List<Vehicle>> emitter) {
                        streamCachedVehicles(emitter);
                    }
                }).subscribeOn(Schedulers.io()),
                callback);
    }


    /**
     * Emits exactly one list, empty when the table has no rows, then completes; the cursor is
     * closed before emitting, so no database resource is held while observers run.
     */
    public synchronized void streamCachedVehicles(ObservableEmitter<List<Vehicle>> emitter) {
        Cursor c = null;
        List<Vehicle> results = new ArrayList<>();
        try {
            c = getDb().query("vehicles", vehicleColumns, null, null,
                    null, null, null);
            while(c.moveToNext()) {
                results.add(readVehicle(c));
            }
        } finally {
            if(c!=null) {
                c.close();
            }
        }
        emitter.onNext(results);
        emitter.onComplete();
    }

    /**
     * Forwards straight to the server; tag locations are not cached.
     */
    public void getVehicleLocations(Observer<VehicleLocations> callback) {
        requester.get("/mobile/v3/get_tag_locations",VehicleLocations.class,callback);
    }

    public void getVehicles(final Observer<Vehicles> callback) {
        requester.get("/mobile/v3/get_vehicles_v2", null, null, null, Vehicles.class,
                new AppServerResponseObserver<Vehicles>(callback) {
                    public void onNext(Vehicles vehicles) {
                        // The response is written to the table before the callback sees it, so
                        // code that reacts in onNext by reading the cache gets the new list; an
                        // empty list clears the table.
                        setVehicles(vehicles.vehicles);
                        super.onNext(vehicles);
                    }
                }, null);
    }

    public void linkVehicleToTag(final SetVehicleTagRequest request, final Observer<SetVehicleTagResponse> callback) {
        PassThruRequester linkRequester = this.requester;
        GsonBuilder builder = GsonHelper.getBuilder();
        // serializeNulls makes null request fields go out as explicit JSON nulls instead of being
        // dropped from the body.
        builder.serializeNulls();
        linkRequester.post("/mobile/v3/set_vehicle_tag_v2", builder.create(), request, SetVehicleTagRequest.class, null, null,
                SetVehicleTagResponse.class, new AppServerResponseObserver<SetVehicleTagResponse>(callback) {
                    public void onNext(SetVehicleTagResponse response) {
                        // Both outcomes are logged with the request before the outer callback is
                        // notified; the table is not changed on either path.
                        CLog.i("VehicleDb", Helpers.newBuilder("Tag linking SUCCESS: ").append(request).toString());
                        super.onNext(response);
                    }

                    public void onError(Throwable e) {
                        CLog.i("VehicleDb", Helpers.newBuilder("Tag linking FAILED: ").append(request).append(" ").append(e).toString());
                        super.onError(e);
                    }
                }, null);
    }

    /**
     * Debug aid that logs each cached vehicle with its position, or a single line when the table
     * is empty.
     */
    public void dump() {
        List<Vehicle> vehicles = getCachedVehicles();
        int i = 0;
        for(Vehicle vehicle : vehicles) {
            CLog.i("VehicleDb", i + " " + vehicle);
            ++i;
        }
        if(vehicles.size()==0) CLog.i("VehicleDb","Database is empty");
    }

    /**
     * Blocking form of the same query as streamCachedVehicles; it runs on the calling thread and
     * returns an empty list for an empty table.
     */
    public synchronized List<Vehicle> getCachedVehicles() {
        Cursor c = null;
        List<Vehicle> results = new ArrayList<Vehicle>();
        try {
            c = getDb().query("vehicles", vehicleColumns, null, null,
                    null, null, null);
            while(c.moveToNext()) {
                results.add(readVehicle(c));
            }
        } finally {
            if(c!=null) {
                c.close();
            }
        }
        return results;
    }

    /**
     * Reads also go through the writable handle; SQLiteOpenHelper opens it on first use and runs
     * onCreate or onUpgrade at that point.
     */
    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    /**
     * Used by setVehicles to learn which ids are already stored before merging.
     */
    public synchronized List<Long> getShortVehicleIds() {
        Cursor c = null;
        try {
            List<Long> vehicles = new ArrayList<>();
            c = getDb().query("vehicles", shortIdColumns, null, null,
                    null, null, null);
            while(c.moveToNext()) {
                vehicles.add(c.getLong(0));
            }
            return vehicles;
        } finally {
            if(c!=null) {
                c.close();
            }
        }
    }

    /**
     * Forwards the request as a POST; the result is not stored.
     */
    public void getTagLinkState(TagsLinkStateRequest request,final Observer<TagsLinkStateResponse> callback){
        requester.post("/mobile/v3/get_tags_link_state",request,TagsLinkStateRequest.class,
                TagsLinkStateResponse.class,callback);
    }

    /**
     * @return MAC addresses of all stored vehicles that have a tag linked
     */
    public synchronized List<String> getTagMacAddresses() {
        Cursor c = null;
        try {
            List<String> devices = new ArrayList<String>();
            c = getDb().query("vehicles", tagMacColumns,"tag_mac_address is not null", null,
                    null, null, null);
            while(c.moveToNext()) {
                devices.add(c.getString(0));
            }
            return devices;
        } finally {
            if(c!=null) {
                c.close();
            }
        }
    }


    /**
     * Returns null when no row has this id; the query is capped at one row, and moveToNext
     * positions the cursor on it before readVehicle.
     */
    public synchronized Vehicle getVehicle(long shortVehicleId) {
        Cursor c = null;
        try {
            c = getDb().query("vehicles", vehicleColumns, "short_vehicle_id=?",
                    new String[]{""+shortVehicleId}, null, null, null, "1");
            if(c.getCount()>0) {
                c.moveToNext();
                return readVehicle(c);
            } else {
                return null;
            }
        } finally {
            if(c!=null) {
                c.close();
            }
        }
    }

    /**
     * A null address returns null before any query runs. If several rows share the address, only
     * the first row the query yields is read.
     */
    public synchronized Vehicle getVehicle(String tagMacAddress) {
        if (tagMacAddress == null) return null;
        Cursor c = null;
        try {
            c = getDb().query("vehicles", vehicleColumns, "tag_mac_address=?",
                    new String[]{tagMacAddress}, null, null, null, "1");
            if(c.getCount()>0) {
                c.moveToNext();
                return readVehicle(c);
            } else {
                return null;
            }
        } finally {
            if(c!=null) {
                c.close();
            }
        }
    }

    /**
     * Null dates are stored as 0 and toDate turns 0 back into null, so a Date at epoch millisecond
     * 0 would read back as null.
     */
    private long toMillis(Date date) {
        return date == null ? 0 : date.getTime();
    }

    private Date toDate(long time) {
        return time == 0 ? null : new Date(time);
    }

    public void putVehicle(Vehicle vehicle, final Observer<Vehicles> callback) {
        // A shortVehicleId of 0 selects the add endpoint, any other value the update endpoint;
        // either way the Vehicles list in the response replaces the cache through setVehicles,
        // deleting rows absent from it.
        boolean isExisting = vehicle.shortVehicleId != 0;
        requester.post(isExisting ? "/mobile/v3/update_vehicle_v2" : "/mobile/v3/add_vehicle_v2", null,
                vehicle, Vehicle.class, null, null, Vehicles.class,
                new AppServerResponseObserver<Vehicles>(callback) {
                    public void onNext(Vehicles vehicles) {
                        setVehicles(vehicles.vehicles);
                        super.onNext(vehicles);
                    }
                }, null);
    }

    /**
     * Same endpoint as getVehicles but with query parameters; the result is only forwarded and
     * never written to the table, which keeps a filtered result from deleting cached vehicles
     * outside the filter.
     */
    public void searchVehicles(Map<String,String> searchParameters, final Observer<Vehicles> callback) {
        requester.get("/mobile/v3/get_vehicles_v2", searchParameters, null, null, Vehicles.class,
                new AppServerResponseObserver<Vehicles>(callback) {
                    public void onNext(Vehicles vehicles) {
                        super.onNext(vehicles);
                    }
                }, null);
    }

    /**
     * Merges without clobber, so stored vehicles missing from the list are deleted.
     */
    public synchronized void setVehicles(List<Vehicle> vehicles) {
        setVehicles(vehicles, false);
    }

    // when clobber is false, stored records missing from newVehicles are deleted; when true, they are kept
    public synchronized void setVehicles(List<Vehicle> newVehicles, boolean clobber) {
        // Null or empty input: with clobber false the whole table is cleared, with clobber true
        // nothing changes.
        if (newVehicles == null || newVehicles.size() == 0) {
            if(!clobber) {
                deleteAll();
            }
        } else {
            // Starts as every stored id; ids seen in newVehicles are taken out in the loop, so
            // what remains are rows the new list no longer contains.
            List<Long> existingVehicleIds = getShortVehicleIds();
            for (Vehicle vehicle : newVehicles) {
                existingVehicleIds.remove(vehicle.shortVehicleId);
                Vehicle existing = getVehicle(vehicle.shortVehicleId);
                // Skips the write when the stored row equals the incoming vehicle; for a null
                // existing row the standard equals contract gives false, so new vehicles go on to
                // the insert.
                if(vehicle.equals(existing)) continue;
                // short_vehicle_id is left out here so an update never rewrites the key; it is
                // added only on the insert path below.
                ContentValues content = new ContentValues();
                content.put("vehicle_id", vehicle.vehicleId);
                content.put("registration",vehicle.registration);
                content.put("vin", vehicle.vin);
                content.put("make", vehicle.make);
                content.put("model", vehicle.model);
                content.put("nickname", vehicle.nickname);
                content.put("power_ratio", vehicle.powerRatio);
                // The enum is stored as its numeric code and mapped back with
                // VehicleType.getVehicleType in readVehicle.
                content.put("vehicle_type", VehicleType.getVehicleTypeCode(vehicle.vehicleType));
                // Booleans are stored as 1 or 0, and readVehicle treats only 1 as true.
                content.put("allow_all_drivers", vehicle.allowAllDrivers?1:0);
                content.put("primary_driver_short_user_id", vehicle.primaryDriverShortUserId);
                content.put("icon_id", vehicle.iconId);
                content.put("policy_number", vehicle.policyNumber);
                content.put("group_id", vehicle.groupId);
                content.put("tag_mac_address", vehicle.tagMacAddress);
                content.put("tag_link_date", toMillis(vehicle.tagLinkDate));
                content.put("tag_is_active", vehicle.tagIsActive?1:0);
                content.put("effective_date", toMillis(vehicle.effectiveDate));
                content.put("expiration_date", toMillis(vehicle.expirationDate));
                content.put("start_recording_date", toMillis(vehicle.startRecordingDate));

                if(existing==null) {
                    content.put("short_vehicle_id", vehicle.shortVehicleId);
                    getDb().insert("vehicles", null, content);
                } else {
                    getDb().update("vehicles", content, "short_vehicle_id = ?",
                            new String[]{""+vehicle.shortVehicleId});
                }
            }

            // Stale rows are deleted only after every incoming vehicle is written, and not at all
            // when clobber is true. Example: stored ids 1, 2, 3 and incoming 2, 4 update 2, insert
            // 4, then delete 1 and 3.
            if(!clobber) {
                for(Long obsoleteId : existingVehicleIds) {
                    getDb().delete("vehicles", "short_vehicle_id = ?", new String[]{"" + obsoleteId});
                }
            }
        }
    }

    /**
     * Reads columns by position in vehicleColumns order, so adding or reordering a column there or
     * in the Vehicle constructor without the other shifts every later field.
     */
    private Vehicle readVehicle(Cursor c) {
        int i = 0;
        Vehicle vehicle = new Vehicle(
            c.getLong(i++),
        c.getString(i++),
                c.getString(i++),
                c.getString(i++),
                c.getString(i++),
                c.getString(i++),
                c.getString(i++),
                c.getFloat(i++),
                VehicleType.getVehicleType(c.getInt(i++)),
                c.getInt(i++)==1,
                c.getLong(i++),
                c.getInt(i++),
                c.getString(i++),
                c.getString(i++),
                c.getString(i++),
                toDate(c.getLong(i++)),
                c.getInt(i++)==1,
                toDate(c.getLong(i++)),
                toDate(c.getLong(i++)),
                toDate(c.getLong(i++)));
        return vehicle;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Column types mirror setVehicles: dates are INTEGER milliseconds with 0 for none,
        // booleans are INTEGER 1 or 0, and vehicle_type holds its numeric code.
        sqLiteDatabase.execSQL("CREATE TABLE vehicles(" +
                "short_vehicle_id INTEGER not null primary key," +
                "vehicle_id TEXT," +
                "registration TEXT," +
                "vin TEXT," +
                "make TEXT," +
                "model TEXT," +
                "nickname TEXT," +
                "power_ratio REAL," +
                "vehicle_type INTEGER," +
                "allow_all_drivers INTEGER," +
                "primary_driver_short_user_id INTEGER," +
                "icon_id INTEGER," +
                "policy_number TEXT," +
                "group_id TEXT," +
                "tag_mac_address TEXT," +
                "tag_link_date INTEGER," +
                "tag_is_active INTEGER," +
                "effective_date INTEGER," +
                "expiration_date INTEGER," +
                "start_recording_date INTEGER" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only target version 1 is handled; any other version throws, so the open fails instead of
        // running on an unknown schema.
        if (newVersion != 1) {
            String message = "someone updated the sqlite db version without updating OpenHelper";
            CLog.w("VehicleDb", message);
            throw new SQLiteException(message);
        }
        CLog.i("VehicleDb", "Upgrading database");
        CLog.i("VehicleDb","Upgrading database by dropping tables and recreating.");

        // The upgrade drops the table and recreates it, so every cached vehicle is lost until the
        // next setVehicles call.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS vehicles");
        onCreate(sqLiteDatabase);
    }

    public VehicleDb(Context context, PassThruRequester requester) {
        // Version 1 here is the number onUpgrade checks against; the file name is the database
        // that SQLiteOpenHelper opens or creates.
        super(context, "vehicles.talvario.db", null, 1);
        this.requester = requester;
    }

    // clear all records from the vehicles table
    public synchronized void deleteAll() {
        // A null where clause deletes every row, and delete then returns how many rows were
        // removed.
        int rowsDeleted = getDb().delete("vehicles", null,null);
        CLog.i("VehicleDb","Cleared "+rowsDeleted+" from vehicle database");
    }
}
