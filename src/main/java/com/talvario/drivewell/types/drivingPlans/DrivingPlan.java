/*
 * Driving plan record whose public field names are its JSON keys, and all fields are boxed so
 * missing keys stay null. The two static TypeTokens capture the plain type and the type wrapped in
 * ResultSegment, which a Class literal cannot express; they are returned through the
 * SerializableToJSON getters. toJSONString writes the record with the shared GsonHelper instance.
 */
package com.talvario.drivewell.types.drivingPlans;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class DrivingPlan implements SerializableToJSON {
    /**
     * The anonymous TypeToken subclass keeps the generic type argument available at runtime.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<DrivingPlan>() {
    }.getType();

    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<DrivingPlan>>() {
    }.getType();

    public Boolean eligible;

    public Integer id;
    public String handle;
    public String interval_type;
    public Float distance_budget_km;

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
        return gson.toJson(this, DrivingPlan.class);
    }
}
