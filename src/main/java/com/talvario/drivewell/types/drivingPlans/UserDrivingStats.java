/*
 * Summary of a user's driving between two dates, holding the distance in kilometres, with the
 * snake_case field names used as JSON keys. It follows the same SerializableToJSON pattern: two
 * static TypeTokens for the plain and ResultSegment-wrapped types, and toJSONString through the
 * shared GsonHelper instance.
 */
package com.talvario.drivewell.types.drivingPlans;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;

public class UserDrivingStats implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<UserDrivingStats>() {
    }.getType();

    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<UserDrivingStats>>() {
    }.getType();

    /**
     * All fields are boxed, so keys missing from the JSON leave null rather than zero.
     */
    public Integer id;
    public Integer user_id;
    public Date    start_date;
    public Date    end_date;
    public Float   distance_km;

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public String toJSONString() {
        Gson gson = GsonHelper.getGson();
        return gson.toJson(this, UserDrivingStats.class);
    }


}
