/*
 * Room type converters that store structured values in a single column and read them back: lists,
 * arrays and nested objects go to Gson JSON text, dates go to epoch milliseconds, and map event
 * types go to ints through Utils. Each write converter is paired with a read converter of the
 * opposite types, and Room picks one by matching column and field types. Every call builds its own
 * Gson instance, so the converters share no state.
 */
package com.talvario.drivewell.api.database;

import androidx.room.TypeConverter;

import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.MapWayPointV1;
import com.talvario.drivewell.api.pojo.WaypointV1;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapEventType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * An helper class for helping during room db operations to marshall the structured data
 * from a list of objects, to a single column in the database.
 * <p>
 * So that it will contain all the relevant data that is needed, and will get marshaled out and
 * back into the object
 */

public class RoomConverters {

    /* Integer[] Converter. */

    @TypeConverter
    public Integer[] toArrayIntegers(String listInt) {
        // The anonymous TypeToken subclass keeps the generic element type, which erasure would
        // otherwise lose, so Gson builds a List of Integer rather than of raw numbers.
        Type type = new TypeToken<List<Integer>>() {
        }.getType();
        List<Integer> list = new Gson().fromJson(listInt, type);
        // Sizing the array to the list lets toArray fill and return that same array; for example
        // "[4,7,9]" becomes a three-element Integer array.
        Integer[] trackpointsArray = new Integer[list.size()];
        return list.toArray(trackpointsArray);
    }

    @TypeConverter
    public String fromListIntegers(Integer[] trackpointsArray) {
        // Arrays.asList wraps the array as a list view, so Gson writes a JSON array such as
        // "[4,7,9]", the same form toArrayIntegers reads back.
        List<Integer> list = Arrays.asList(trackpointsArray);
        return new Gson().toJson(list);
    }

    /* DateTimePosition Converter. */

    @TypeConverter
    public DateTimePosition getDateTimePosition(String dateTimePosition) {
        // A TypeToken is not needed for a non-generic class, but it gives the same result as
        // passing the class directly.
        Type type = new TypeToken<DateTimePosition>() {
        }.getType();
        return new Gson().fromJson(dateTimePosition, type);
    }

    @TypeConverter
    public String setDateTimePosition(DateTimePosition listPosition) {
        return new Gson().toJson(listPosition);
    }

    /* WayPointV1[] Converter. */

    @TypeConverter
    public List<WaypointV1> getListWayPoints(String listPosition) {
        Type type = new TypeToken<List<WaypointV1>>() {
        }.getType();
        return new Gson().fromJson(listPosition, type);
    }

    @TypeConverter
    public String toListWayPoints(List<WaypointV1> listPosition) {
        return new Gson().toJson(listPosition);
    }

    /* EventV1[] Converter. */

    @TypeConverter
    public List<EventV1> getLists(String listPosition) {
        Type type = new TypeToken<List<EventV1>>() {
        }.getType();
        return new Gson().fromJson(listPosition, type);
    }

    @TypeConverter
    public String makeListEvents(List<EventV1> listPosition) {
        return new Gson().toJson(listPosition);
    }


    /* Date Timestamp Converter. */
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        // A null column stays a null Date instead of becoming the epoch start.
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        // Dates are stored as milliseconds since the epoch, the inverse of fromTimestamp.
        return date == null ? null : date.getTime();
    }

    /* MapWaypoint[] Converter. */

    @TypeConverter
    public List<MapWayPointV1> getMapWayPoints(String listPosition) {
        Type type = new TypeToken<List<MapWayPointV1>>() {
        }.getType();
        return new Gson().fromJson(listPosition, type);
    }

    @TypeConverter
    public String toMapWayPoints(List<MapWayPointV1> listPosition) {
        return new Gson().toJson(listPosition);
    }


    /* ResultSegment Converter. */

    @TypeConverter
    public ResultSegment.Link fromDriveLink(String link) {
        // The nested Link type is stored as a JSON object in one text column.
        Type type = new TypeToken<ResultSegment.Link>() {
        }.getType();
        return new Gson().fromJson(link, type);
    }

    @TypeConverter
    public String toDriveLink(ResultSegment.Link link) {
        return new Gson().toJson(link);
    }


    /* List of LatLng Converter. */
    @TypeConverter
    public List<LatLng> getListLatLng(String listPosition) {
        Type type = new TypeToken<List<LatLng>>() {
        }.getType();
        return new Gson().fromJson(listPosition, type);
    }

    @TypeConverter
    public String toListLatLng(List<LatLng> listPosition) {
        return new Gson().toJson(listPosition);
    }

    /* Int eventID to MapEvent Converter. */
    @TypeConverter
    public MapEventType getMapEventType(int eventId) {
        // Stored event ids are turned into MapEventType by Utils, and the inverse below must stay
        // consistent so that a round trip returns the same type.
        return Utils.getMapEventType(eventId);
    }

    @TypeConverter
    public int getRawEventIdFromWayPoint(MapEventType mapEventType) {
        return Utils.getRawEventType(mapEventType);
    }

}
