/*
 * Holds one user's driving score values as read from JSON, one Float per category plus totals and
 * a date. `getDataMap()` lazily builds a lookup from `ScoreHistory.Handle` to the category scores.
 * The two type tokens let Gson parse a single score or a `ResultSegment` page of them.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.sdk.types.ScoreHistory;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

public class Score implements SerializableToJSON {

    static public Type SERIALIZABLE_TYPE = new TypeToken<Score>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Score>>() {}.getType();

    public Integer user_id;
    public Float accel;
    public Float brake;
    public Float coverage;
    public Float distance;
    public Float distraction;
    public Float night;
    public Float overall;
    public Float roads;
    public Float smoothness;
    public Float speeding;
    public Float timeofday;
    public Float turn;
    public Float trips;
    public Float total_distance_miles;
    public Float km;
    public Date date;

    /**
     * Null until `getDataMap()` first runs. After that the same map is returned, so later changes
     * to the fields are not reflected in it.
     */
    public HashMap<ScoreHistory.Handle, Float> mDataMap = null;

    /**
     * Maps twelve categories to their fields; `trips`, the distance totals, `km`, `date` and
     * `user_id` are left out. A category missing from the JSON is stored as a null value, not
     * omitted, so `containsKey` is true for all twelve handles.
     */
    public HashMap<ScoreHistory.Handle, Float> getDataMap() {
        if (mDataMap == null) {
            mDataMap = new HashMap<ScoreHistory.Handle, Float>();
            mDataMap.put(ScoreHistory.Handle.ACCELERATION, accel);
            mDataMap.put(ScoreHistory.Handle.BRAKING, brake);
            mDataMap.put(ScoreHistory.Handle.CORNERING, turn);
            mDataMap.put(ScoreHistory.Handle.COVERAGE, coverage);
            mDataMap.put(ScoreHistory.Handle.DISTANCE, distance);
            mDataMap.put(ScoreHistory.Handle.DISTRACTION, distraction);
            mDataMap.put(ScoreHistory.Handle.SMOOTHNESS, smoothness);
            mDataMap.put(ScoreHistory.Handle.SPEEDING, speeding);
            mDataMap.put(ScoreHistory.Handle.ROADS, roads);
            mDataMap.put(ScoreHistory.Handle.NIGHT, night);
            mDataMap.put(ScoreHistory.Handle.TIME_OF_DAY, timeofday);
            mDataMap.put(ScoreHistory.Handle.OVERALL, overall);
        }
        return mDataMap;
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
        return GsonHelper.getGson().toJson(this, Score.class);
    }
}
