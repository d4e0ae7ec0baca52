/*
 * Pairs a driving plan id with a start date kept as a plain string. It follows the same
 * SerializableToJSON pattern as DrivingPlan, with static TypeTokens for the plain and
 * ResultSegment-wrapped types.
 */
package com.talvario.drivewell.types.drivingPlans;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SelectedDrivingPlan implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<SelectedDrivingPlan>() {
    }.getType();

    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<SelectedDrivingPlan>>() {
    }.getType();

    public Integer driving_plan;
    public String start_date;

    /**
     * The int argument is boxed into the Integer field, so an instance built here never has a null
     * plan id. startDate is stored as given, with no format check.
     */
    public SelectedDrivingPlan(int drivingPlan, String startDate) {

        driving_plan = drivingPlan;
        start_date = startDate;
    }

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
        // Passing the class explicitly makes Gson serialize by this declared type rather than by
        // the runtime class.
        return gson.toJson(this, SelectedDrivingPlan.class);
    }
}
