/*
 * Turns TripMetric data into display text for daily and weekly summary cards, one MetricType at a
 * time. getMetricValue picks the raw number for a metric, formatMetricValue renders it as text,
 * the label methods supply the title and sub-header, and getMetricValueChange gives the integer
 * difference between two metric sets. Distance labels, values and changes all depend on
 * isMilesPreferred, which reads the stored unit preference and falls back to kilometres.
 * getMetricValue returns drive time in seconds, which is the unit formatMetricValue passes on to
 * getFormattedTime.
 */
package com.talvario.drivewell.util;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.pojo.TripMetric;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.managers.MetricType;
import com.talvario.sdk.CLog;

import java.util.Locale;

public class SummaryUtils {

    public static final String TAG = "SummaryUtils";

    /**
     * metric must be non-null, because switching on a null enum throws. Event counts are truncated
     * toward zero with intValue, so 3.7 shows as 3. Distance follows showWholeNumbers through the
     * card's int or float format string, and drive time is treated as seconds. A metric with no
     * case keeps the initial "0".
     */
    public static String formatMetricValue(Context context, MetricType metric, double value, boolean showWholeNumbers) {
        String formattedValue = "0";

        switch (metric) {
            case BRAKE_ACCELERATION:
            case NIGHT_DRIVING:
            case BRAKING:
            case CORNERING:
            case ACCELERATION:
            case SPEEDING:
            case PHONE_DISTRACTION:
            case PHONE_CALL:
            case PHONE_TAPPING:
            case IDLE_TIME:
                formattedValue = String.valueOf(Double.valueOf(value).intValue());
                break;
            case DISTANCE_DRIVEN:
                if (showWholeNumbers) {
                    // With showWholeNumbers the distance is cast to int, dropping the fraction so
                    // that 12.9 becomes 12; otherwise it is passed as a float to the float format.
                    formattedValue = String.format(context.getString(R.string.daily_summary_card_int_format), (int) value);
                } else {
                    formattedValue = String.format(context.getString(R.string.daily_summary_card_float_format), (float) value);
                }
                break;
            case DRIVE_TIME:
                formattedValue = getFormattedTime(value);
                break;
            case DRIVES:
            case EVENTS:
                formattedValue = String.format(context.getString(R.string.daily_summary_card_int_format), (int) value);
                break;
        }

        return formattedValue;
    }

    /**
     * Takes seconds, rounds to whole minutes, then splits the result into hours and minutes: 5430
     * s is 90.5 min, which rounds to 91 and gives 1h 31m.
     */
    public static String getFormattedTime(double time) {
        long totalMinutes = Math.round(time / 60.0);
        // Integer division gives the whole hours and the modulus the leftover minutes, formatted
        // with the default locale.
        String formattedTime = String.format(Locale.getDefault(), "%dh %dm", (int) (totalMinutes / 60), totalMinutes % 60);
        return formattedTime;
    }

    /**
     * A missing setting and any failure while reading preferences both leave the result false, so
     * kilometres are the default.
     */
    public static boolean isMilesPreferred() {
        boolean isMilesPreferred = false;
        try {
            isMilesPreferred = AppPrefs.get().getBoolean("show_miles_preference", false);
        } catch (Exception e) {
            CLog.e(TAG, "Unable to determine unit preference", e);
        }
        return isMilesPreferred;
    }

    /**
     * Returns an empty string for a null context or metric, and also for any metric without a case
     * below. getWeeklyMetricLabel falls back to this method for the metrics it does not relabel.
     */
    public static String getDailyMetricLabel(Context context, MetricType metric) {
        String label = "";

        if (context == null || metric == null) {
            return label;
        }

        switch(metric) {
            case ACCELERATION:
                label = context.getString(R.string.summary_acceleration_title);
                break;
            case BRAKE_ACCELERATION:
                label = context.getString(R.string.hard_brake_accel);
                break;
            case BRAKING:
                label = context.getString(R.string.summary_braking_title);
                break;
            case PHONE_DISTRACTION:
                label = context.getString(R.string.summary_distraction_title);
                break;
            case SPEEDING:
                label = context.getString(R.string.summary_speeding_title);
                break;
            case CORNERING:
                label = context.getString(R.string.summary_cornering_title);
                break;
            case NIGHT_DRIVING:
                label = context.getString(R.string.night_time_driving);
                break;
            case DISTANCE_DRIVEN:
                // Distance is the only daily label that changes with the unit preference, which is
                // read afresh on each call.
                label = (isMilesPreferred()) ?
                        context.getString(R.string.summary_card_distance_label_miles) :
                        context.getString(R.string.summary_card_distance_label_kms);
                break;
            case DRIVE_TIME:
                label = context.getString(R.string.summary_card_duration_label);
                break;
            case IDLE_TIME:
                label = context.getString(R.string.idle_time);
                break;
            case PHONE_TAPPING:
                label = context.getString(R.string.summary_card_tapping_label);
                break;
            case PHONE_CALL:
                label = context.getString(R.string.summary_card_calls_label);
                break;
            case DRIVES:
                label = context.getString(R.string.summary_card_trips_label);
                break;
            case EVENTS:
                label = context.getString(R.string.summary_card_events_label);
                break;
        }

        return label;
    }

    /**
     * Unlike the label methods there is no null check here, so context and metric must be
     * non-null. Every metric not singled out below, drive time and drives included, gets the
     * events sub-header.
     */
    public static String getMetricSubHeader(Context context, MetricType metric) {
        String subHeaderLabel;

        switch(metric) {
            case NIGHT_DRIVING:
                subHeaderLabel = context.getString(R.string.metric_sub_header_minutes);
                break;
            case DISTANCE_DRIVEN:
                subHeaderLabel = (isMilesPreferred()) ?
                        context.getString(R.string.metric_sub_header_mileage) :
                        context.getString(R.string.metric_sub_header_km);
                break;
            case IDLE_TIME:
                // Idle time is labelled as a percentage, matching getIdleTimeAsRoundedPercent,
                // which supplies its value.
                subHeaderLabel = context.getString(R.string.metric_sub_header_percent);
                break;
            default :
                subHeaderLabel = context.getString(R.string.metric_sub_header_events);
                break;
        }

        return subHeaderLabel;
    }

    /**
     * Only braking, acceleration, combined brake/acceleration, night driving, idle time and
     * distance have weekly wording; the default branch reuses the daily label.
     */
    public static String getWeeklyMetricLabel(Context context, MetricType metric) {
        String label = "";

        if (context == null || metric == null) {
            return label;
        }

        switch(metric) {
            case BRAKING:
                label = context.getString(R.string.summary_card_weekly_brake_label);
                break;
            case ACCELERATION:
                label = context.getString(R.string.summary_card_weekly_accel_label);
                break;
            case BRAKE_ACCELERATION:
                label = context.getString(R.string.summary_card_weekly_brake_accel_label);
                break;
            case NIGHT_DRIVING:
                label = context.getString(R.string.summary_card_weekly_night_driving_label);
                break;
            case IDLE_TIME:
                label = context.getString(R.string.summary_card_weekly_idle_time_label);
                break;
            case DISTANCE_DRIVEN:
                label = (isMilesPreferred()) ?
                        context.getString(R.string.summary_card_weekly_distance_miles_label) :
                        context.getString(R.string.summary_card_weekly_distance_km_label);
                break;
            default :
                label = getDailyMetricLabel(context, metric);
        }

        return label;
    }

    /**
     * Sums acceleration and brake events, the same total getMetricValue returns for
     * BRAKE_ACCELERATION; metric must be non-null.
     */
    public static int totalEventCount(TripMetric metric) {
        int totalEventCount = metric.getAccelerationEventsCount() + metric.getBrakeEventsCount();
        return totalEventCount;
    }

    /**
     * A null metrics object yields 0 for every metric, as does a metric type with no case.
     * DRIVE_TIME returns raw seconds for getFormattedTime, while night driving, distance and idle
     * time come back as values that are already rounded.
     */
    public static double getMetricValue(MetricType metricType, TripMetric metrics) {
        double displayValue = 0;

        switch(metricType) {
            case ACCELERATION:
                displayValue = (metrics != null ) ? metrics.getAccelerationEventsCount() : displayValue;
                break;
            case BRAKE_ACCELERATION:
                displayValue = (metrics != null) ? (metrics.getAccelerationEventsCount() + metrics.getBrakeEventsCount()) : displayValue;
                break;
            case BRAKING:
                displayValue = (metrics != null ) ? metrics.getBrakeEventsCount() : displayValue;
                break;
            case PHONE_DISTRACTION:
                displayValue = (metrics != null) ? metrics.getPhoneMotionEventsCount() : displayValue;
                break;
            case SPEEDING:
                displayValue = (metrics != null) ? metrics.getSpeedingEventsCount() : displayValue;
                break;
            case CORNERING:
                displayValue = (metrics != null ) ? metrics.getTurnEventsCount(): displayValue;
                break;
            case NIGHT_DRIVING:
                displayValue = (metrics != null ) ? metrics.getTotalNightDrivingMinutesRounded() : displayValue;
                break;
            case DISTANCE_DRIVEN:
                // The unit preference decides whether the rounded miles or the rounded kilometres
                // getter is used; with null metrics the result stays 0.
                boolean isMilesPreferred = isMilesPreferred();
                displayValue = (metrics != null ) ? (isMilesPreferred) ? metrics.getTotalDistanceMilesRounded() : metrics.getTotalDistanceKmRounded() : displayValue;
                break;
            case DRIVE_TIME:
                displayValue = (metrics != null ) ? metrics.getTotalTimeSeconds() : displayValue;
                break;
            case IDLE_TIME:
                displayValue = (metrics != null ) ? metrics.getIdleTimeAsRoundedPercent() : displayValue;
                break;
            case PHONE_TAPPING:
                displayValue = (metrics != null ) ? metrics.getTappingEventsCount() : displayValue;
                break;
            case PHONE_CALL:
                displayValue = (metrics != null ) ? metrics.getHandheldCallEventsCount() : displayValue;
                break;
            case DRIVES:
                displayValue = (metrics != null ) ? metrics.getTotalTripsCount() : displayValue;
                break;
            case EVENTS:
                displayValue = (metrics != null ) ? metrics.getTotalEventsCount() : displayValue;
                break;
        }

        return displayValue;
    }

    /**
     * Returns today's value minus the compared value, so a negative result means a drop: 12 brake
     * events today against 15 gives -3. A null todayMetric counts as all zeros, but comparedMetric
     * is read without a check and must be non-null.
     */
    public static int getMetricValueChange(MetricType metricType, TripMetric todayMetric, TripMetric comparedMetric) {
        int valueChange = 0;

        switch(metricType) {
            case BRAKE_ACCELERATION:
                // todayValue and comparedValue are declared in this first case; Java scopes them
                // to the whole switch block, so each later case assigns them afresh before using
                // them.
                boolean isTodayValueNonZero = todayMetric != null;
                int todayAcceleraionEvents = isTodayValueNonZero ? todayMetric.getAccelerationEventsCount() : 0;
                int todayBrakeEvents= isTodayValueNonZero ? todayMetric.getBrakeEventsCount() : 0;

                int comparedAcceleraionEvents = comparedMetric.getAccelerationEventsCount();
                int comparedBrakeEvents = comparedMetric.getBrakeEventsCount();

                int todayValue = todayAcceleraionEvents + todayBrakeEvents;
                int comparedValue = comparedAcceleraionEvents + comparedBrakeEvents;
                valueChange = todayValue - comparedValue;
                break;
            case ACCELERATION:
                todayValue = (todayMetric != null) ? todayMetric.getAccelerationEventsCount() : 0;
                comparedValue = comparedMetric.getAccelerationEventsCount();
                valueChange =  todayValue - comparedValue;
                break;
            case BRAKING:
                todayValue = (todayMetric != null ) ? todayMetric.getBrakeEventsCount() : 0;
                comparedValue = comparedMetric.getBrakeEventsCount();
                valueChange = todayValue - comparedValue;
                break;
            case PHONE_DISTRACTION:
                todayValue = (todayMetric != null) ? todayMetric.getPhoneMotionEventsCount() : 0;
                comparedValue = comparedMetric.getPhoneMotionEventsCount();
                valueChange = todayValue - comparedValue;
                break;
            case SPEEDING:
                todayValue = (todayMetric != null) ? todayMetric.getSpeedingEventsCount() : 0;
                comparedValue = comparedMetric.getSpeedingEventsCount();
                valueChange = todayValue - comparedValue;
                break;
            case CORNERING:
                todayValue = (todayMetric != null ) ? todayMetric.getTurnEventsCount(): 0;
                comparedValue = comparedMetric.getTurnEventsCount();
                valueChange = todayValue - comparedValue;
                break;
            case NIGHT_DRIVING:
                todayValue = (todayMetric != null ) ? todayMetric.getTotalNightDrivingMinutesRounded() : 0;
                comparedValue = comparedMetric.getTotalNightDrivingMinutesRounded();
                valueChange = todayValue - comparedValue;
                break;
            case DISTANCE_DRIVEN:
                boolean isMilesPreferred = isMilesPreferred();
                // The stored preference picks the unit, so 20 miles today against 25 gives -5,
                // measured in whichever unit is preferred.
                todayValue = 0;
                comparedValue = 0; int distanceChange = 0;
                if (isMilesPreferred) {
                    todayValue = (todayMetric != null ) ? todayMetric.getTotalDistanceMilesRounded() : todayValue;
                    comparedValue = comparedMetric.getTotalDistanceMilesRounded();
                    distanceChange = todayValue - comparedValue;
                } else {
                    todayValue = (todayMetric != null ) ? todayMetric.getTotalDistanceKmRounded() : todayValue;
                    comparedValue = comparedMetric.getTotalDistanceKmRounded();
                    distanceChange = todayValue - comparedValue;
                }
                valueChange = distanceChange;
                break;
            // Compares rounded minutes rather than the seconds getMetricValue returns for drive
            // time, so this change is counted in minutes.
            case DRIVE_TIME:
                todayValue = (todayMetric != null ) ? todayMetric.getTotalTimeRoundedMinutes() : 0;
                comparedValue = comparedMetric.getTotalTimeRoundedMinutes();
                valueChange = todayValue - comparedValue;
                break;
            case IDLE_TIME:
                todayValue = (todayMetric != null ) ? todayMetric.getIdleTimeAsRoundedPercent() : 0;
                comparedValue = comparedMetric.getIdleTimeAsRoundedPercent();
                valueChange = todayValue - comparedValue;
                break;
            case PHONE_TAPPING:
                todayValue = (todayMetric != null ) ? todayMetric.getTappingEventsCount() : 0;
                comparedValue = comparedMetric.getTappingEventsCount();
                valueChange = todayValue - comparedValue;
                break;
            case PHONE_CALL:
                todayValue = (todayMetric != null ) ? todayMetric.getHandheldCallEventsCount() : 0;
                comparedValue = comparedMetric.getHandheldCallEventsCount();
                valueChange = todayValue - comparedValue;
                break;
            case DRIVES:
                todayValue = (todayMetric != null ) ? todayMetric.getTotalTripsCount() : 0;
                comparedValue = comparedMetric.getTotalTripsCount();
                valueChange = todayValue - comparedValue;
                break;
            case EVENTS:
                todayValue = (todayMetric != null ) ? todayMetric.getTotalEventsCount() : 0;
                comparedValue = comparedMetric.getTotalEventsCount();
                valueChange = todayValue - comparedValue;
                break;
        }

        return valueChange;
    }
}
