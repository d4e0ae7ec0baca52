/*
 * Groups TripMetric summaries into three maps keyed by Date, filled by Gson from the daily, weekly
 * and monthly JSON keys, plus a count. Getters hand back the maps themselves, and a map stays null
 * when its key is absent from the JSON.
 */
package com.talvario.drivewell.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Map;

public class UserTripMetric {

    @SerializedName("daily")
    public Map<Date, TripMetric> mDailySummaryMap;
    @SerializedName("weekly")
    public Map<Date, TripMetric> mWeeklySummaryMap;
    @SerializedName("monthly")
    public Map<Date, TripMetric> mMonthlySummaryMap;
    @SerializedName("count")
    public int count;

    public Map<Date, TripMetric> getDailySummaryMap() {
        return mDailySummaryMap;
    }

    public Map<Date, TripMetric> getMonthlySummaryMap() {
        return mMonthlySummaryMap;
    }

    public Map<Date, TripMetric> getWeeklySummaryMap() {
        return mWeeklySummaryMap;
    }
}
