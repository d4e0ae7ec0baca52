/*
 * Holds driving totals for one period, filled from JSON through Gson's SerializedName keys, with
 * raw seconds, kilometres and event counts kept as public fields. Getters turn these into rounded
 * minutes, miles and percentages of total driving time, and add up groups of event counts.
 * updateMetrics adds another instance's totals into this one, field by field, so an instance from
 * the no-arg constructor can start at zero and act as a running sum over many trips. The date is
 * never changed by updateMetrics. clone gives a shallow copy that shares the same Date object with
 * the source.
 */
package com.talvario.drivewell.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TripMetric implements Cloneable{

    /* Properties: Trip */

    @SerializedName("total_trips")
    public int mTotalTripsCount;
    /**
     * Total driving time, used as the denominator of every percentage getter; when it is zero
     * those getters return 0.
     */
    @SerializedName("total_time_sec")
    public double mTotalTimeSeconds;
    @SerializedName("total_distance_km")
    public double mTotalDistanceKm;
    @SerializedName("total_nightdriving_sec")
    public double mTotalNightDrivingSeconds;
    @SerializedName("total_idle_sec")
    public double mTotalIdleSeconds;
    /**
     * Set to the current time by the no-arg constructor, and left unchanged when other metrics are
     * added in.
     */
    @SerializedName("date")
    public Date mDate;

    /* Properties: Events */

    @SerializedName("count_accel_events")
    public int mAccelEventsCount;
    @SerializedName("count_brake_events")
    public int mBrakeEventsCount;
    @SerializedName("count_turn_events")
    public int mTurnEventsCount;
    /**
     * Counted among distraction events only when getTotalDistractionEventsCount is called with
     * false.
     */
    @SerializedName("count_phone_motion_events")
    public int mPhoneMotionEventsCount;
    @SerializedName("total_speeding_sec")
    public double mTotalSpeedingSeconds;
    @SerializedName("total_phone_motion_sec")
    public double mTotalPhoneMotionSeconds;
    @SerializedName("count_speeding_events")
    public int mSpeedingEventsCount;

    /* Properties: Distractions */

    @SerializedName("count_tapping_screen_on_events")
    public int mTappingEventsCount;
    @SerializedName("count_phonecall_handheld_events")
    public int mHandheldCallEventsCount;
    @SerializedName("total_tapping_screen_on_sec")
    public double mTotalTappingSeconds;
    @SerializedName("total_phonecall_handheld_sec")
    public double mTotalHandheldCallSeconds;

    /* Constructors */

    public TripMetric() {
        // Every numeric field keeps its default of zero, so this instance is a neutral start for
        // updateMetrics.
        mDate = new Date();
    }

    /**
     * Counts and seconds are mixed in the parameter list, so callers must match positions exactly;
     * an int given for a double slot compiles without any warning.
     */
    public TripMetric(Date mDate, int mTotalTripsCount, double mTotalTimeSeconds,
                      double mTotalDistanceKm, double mTotalNightDrivingSeconds,
                      double mTotalIdleSeconds, int mAccelEventsCount,
                      int mBrakeEventsCount, int mTurnEventsCount,
                      int phoneMotionEventsCount, double totalSpeedingSeconds,
                      double totalPhoneMotionSeconds, int speedingCount,
                      int tappingCount, int handheldCallCount,
                      double tappingSeconds, double handheldCallSeconds) {
        this.mDate = mDate;
        this.mTotalTripsCount = mTotalTripsCount;
        this.mTotalTimeSeconds = mTotalTimeSeconds;
        this.mTotalDistanceKm = mTotalDistanceKm;
        this.mTotalNightDrivingSeconds = mTotalNightDrivingSeconds;
        this.mTotalIdleSeconds = mTotalIdleSeconds;
        this.mAccelEventsCount = mAccelEventsCount;
        this.mBrakeEventsCount = mBrakeEventsCount;
        this.mTurnEventsCount = mTurnEventsCount;
        this.mPhoneMotionEventsCount = phoneMotionEventsCount;
        this.mTotalSpeedingSeconds = totalSpeedingSeconds;
        this.mTotalPhoneMotionSeconds = totalPhoneMotionSeconds;
        this.mSpeedingEventsCount = speedingCount;
        this.mTappingEventsCount = tappingCount;
        this.mHandheldCallEventsCount = handheldCallCount;
        this.mTotalTappingSeconds = tappingSeconds;
        this.mTotalHandheldCallSeconds = handheldCallSeconds;
    }

    /* Object overrides */

    @Override
    public Object clone() {
        // Object.clone copies each field as is, so the clone and this instance point to the same
        // Date.
        TripMetric clone = null;
        try {
            clone = (TripMetric) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable; the
            // rebuild through the full constructor also shares mDate.
            clone = new TripMetric(mDate, mTotalTripsCount, mTotalTimeSeconds,
                    mTotalDistanceKm, mTotalNightDrivingSeconds, mTotalIdleSeconds,
                    mAccelEventsCount, mBrakeEventsCount, mTurnEventsCount,
                    mPhoneMotionEventsCount, mTotalSpeedingSeconds, mTotalPhoneMotionSeconds,
                    mSpeedingEventsCount, mTappingEventsCount, mHandheldCallEventsCount,
                    mTotalTappingSeconds, mTotalHandheldCallSeconds);
        }
        return clone;
    }

    /* Getters */

    public int getAccelerationEventsCount() {
        return mAccelEventsCount;
    }

    public int getBrakeEventsCount() {
        return mBrakeEventsCount;
    }

    public Date getDateForEvents() {
        return mDate;
    }

    public int getHandheldCallEventsCount() {
        return mHandheldCallEventsCount;
    }

    /**
     * Rounds up, so any non-zero share shows at least 1: 30 s of handheld calls in 1000 s gives
     * 3.0, so 3, while 31 s gives 3.1, so 4.
     */
    public int getHandheldCallsAsPercent() {
        if(mTotalTimeSeconds == 0){
            return 0;
        } else{
            return (int)Math.ceil((mTotalHandheldCallSeconds / mTotalTimeSeconds) * 100);
        }
    }

    public int getIdleSecondsRoundedMinutes() {
        // Math.round rounds halves up: 90 s gives 1.5, so 2 minutes, and 89 s gives 1.48, so 1.
        return (int)Math.round(mTotalIdleSeconds / 60);
    }

    /**
     * Left unrounded so the public getter does the rounding: 120 s idle in 1600 s gives 7.5.
     */
    private double getIdleTimeAsPercent() {
        if(mTotalTimeSeconds == 0){
            return 0;
        } else{
            return (mTotalIdleSeconds / mTotalTimeSeconds) * 100;
        }
    }

    public int getIdleTimeAsRoundedPercent() {
        // Uses Math.round, so 7.5 becomes 8, unlike the tapping and call percentages, which round
        // up.
        return (int)Math.round(getIdleTimeAsPercent());
    }

    public int getPhoneMotionEventsCount() {
        return mPhoneMotionEventsCount;
    }

    public int getSpeedingEventsCount() {
        return mSpeedingEventsCount;
    }

    public int getTappingAsPercent() {
        if(mTotalTimeSeconds == 0){
            return 0;
        } else{
            return (int)Math.ceil((mTotalTappingSeconds / mTotalTimeSeconds) * 100);
        }
    }

    public int getTappingEventsCount() {
        return mTappingEventsCount;
    }

    public double getTotalDistanceKm() {
        return mTotalDistanceKm;
    }

    public int getTotalDistanceKmRounded() {
        return (int)Math.round(mTotalDistanceKm);
    }

    public double getTotalDistanceMiles() {
        // Converts kilometres to miles: 10 km gives 6.21371.
        return mTotalDistanceKm * 0.621371;
    }

    public int getTotalDistanceMilesRounded() {
        // 10 km gives 6.21371 miles, which rounds to 6.
        return (int)Math.round(mTotalDistanceKm * 0.621371);
    }

    public int getTotalDistractionAsPercentage() {
        // Both parts are already rounded up, so the sum can exceed the true share: 3.1% and 2.1%
        // give 4 + 3 = 7, and the result is capped at 100.
        int totalTime = getTappingAsPercent();
        totalTime += getHandheldCallsAsPercent();
        return Math.min(totalTime, 100);
    }

    public int getTotalDistractionEventsCount() {
        // Uses false, so phone motion events are included.
        return getTotalDistractionEventsCount(false);
    }

    public int getTotalDistractionEventsCount(boolean completeTripOnly) {
        int count = 0;
        // true counts only tapping and handheld calls; false also adds phone motion events: 2
        // taps, 1 call and 4 motion events give 3 or 7.
        if (completeTripOnly) {
            count += mTappingEventsCount;
            count += mHandheldCallEventsCount;
        } else {
            count += (mTappingEventsCount + mHandheldCallEventsCount);
            count += mPhoneMotionEventsCount;
        }
        return count;
    }

    public int getTotalEventsCount() {
        // Adds all seven event counts, speeding included; the seconds fields play no part.
        int totalCount = mAccelEventsCount + mBrakeEventsCount + mTurnEventsCount;
        totalCount += mPhoneMotionEventsCount + mSpeedingEventsCount;
        totalCount += mTappingEventsCount + mHandheldCallEventsCount;
        return totalCount;
    }

    public double getTotalHandheldCallSeconds() {
        return mTotalHandheldCallSeconds;
    }

    public double getTotalIdleSeconds() {
        return mTotalIdleSeconds;
    }

    public int getTotalNightDrivingMinutesRounded() {
        // Seconds to whole minutes, halves rounded up: 150 s gives 2.5, so 3.
        return (int)Math.round(mTotalNightDrivingSeconds / 60);
    }

    public double getTotalNightDrivingSeconds() {
        return mTotalNightDrivingSeconds;
    }

    public double getTotalPhoneMotionSeconds() {
        return mTotalPhoneMotionSeconds;
    }

    public double getTotalSpeedingSeconds() {
        return mTotalSpeedingSeconds;
    }

    public double getTotalTappingSeconds() {
        return mTotalTappingSeconds;
    }

    public int getTotalTimeRoundedMinutes() {
        return (int)Math.round(mTotalTimeSeconds / 60);
    }

    public double getTotalTimeSeconds() {
        return mTotalTimeSeconds;
    }

    public int getTotalTripsCount() {
        return mTotalTripsCount;
    }

    public int getTurnEventsCount() {
        return mTurnEventsCount;
    }

    /* Public Methods */

    public void updateMetrics(TripMetric trip) {
        // Adds each numeric field of trip into this one; mDate stays as it was, and trip must not
        // be null.
        mTotalTripsCount += trip.getTotalTripsCount();
        mTotalTimeSeconds += trip.getTotalTimeSeconds();
        mTotalDistanceKm += trip.getTotalDistanceKm();
        mTotalNightDrivingSeconds += trip.getTotalNightDrivingSeconds();
        mTotalIdleSeconds += trip.getTotalIdleSeconds();
        mAccelEventsCount += trip.getAccelerationEventsCount();
        mBrakeEventsCount += trip.getBrakeEventsCount();
        mTurnEventsCount += trip.getTurnEventsCount();
        mPhoneMotionEventsCount += trip.getPhoneMotionEventsCount();
        mTotalSpeedingSeconds += trip.getTotalSpeedingSeconds();
        mTotalPhoneMotionSeconds += trip.getTotalPhoneMotionSeconds();
        mSpeedingEventsCount += trip.getSpeedingEventsCount();

        mTappingEventsCount += trip.getTappingEventsCount();
        mHandheldCallEventsCount += trip.getHandheldCallEventsCount();
        mTotalTappingSeconds += trip.getTotalTappingSeconds();
        mTotalHandheldCallSeconds += trip.getTotalHandheldCallSeconds();
    }
}
