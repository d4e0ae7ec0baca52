/*
 * Holds trip, distance, duration, idle, night-driving and per-type event totals for a span of
 * time. Instances are built through the nested Builder and merged in place by updateMetrics. The
 * Builder starts every count at zero and lastUpdated at its own creation time. create copies its
 * fields into a new instance, sharing the driveIds list rather than copying it. Miles and
 * formatted strings are derived on demand from the stored kilometres and minutes.
 */
package com.talvario.drivewell.managers.models;

import app.helpers.Helpers;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A custom class to hold metrics summarized over an arbitrary length of time.
 * Events are not included, but summarized into their respective type.
 */
public class SummaryMetrics implements Cloneable {

    /**
     * Kilometres-to-miles factor used by distanceMiles and roundedDistanceMiles; for example, 10
     * km gives 6.21371 miles.
     */
    public static final float CONVERT_KM_TO_MILES_PARAMETER = 0.621371f;
    public int driverTripCount;
    public float driverKilometers;
    public int driverMinutes;
    public int idleTime;

    /**
     * Shared by reference with the Builder and any clone; updateMetrics appends to it.
     */
    public List<String> driveIds;
    public int brakeEventCount;
    public int accelEventCount;
    public int corneringEventCount;
    public int distractionEventCount;
    public int speedingEventCount;
    public int nightDrivingMinutes;
    public Date lastUpdated;

    private SummaryMetrics(Builder builder) {
        driverTripCount = builder.driverTrips;
        driverKilometers = builder.driverKilometers;
        driverMinutes = builder.driverMinutes;
        driveIds = builder.driveIds;
        nightDrivingMinutes = builder.nightDrivingMinutes;
        idleTime = builder.idleTime;
        lastUpdated = builder.lastUpdated;
        brakeEventCount = builder.brakeEventCount;
        accelEventCount = builder.accelEventCount;
        corneringEventCount = builder.corneringEventCount;
        distractionEventCount = builder.distractionEventCount;
        speedingEventCount = builder.speedingEventCount;
    }

    /**
     * The copy goes through Builder, so idleTime takes the Builder's default of 0 and lastUpdated
     * becomes the time of this call. The driveIds list is the same object in both, so later
     * additions show in both.
     */
    @Override
    public Object clone() {
        return new Builder()
                .driverTrips(driverTripCount)
                .driverKilometers(driverKilometers)
                .driverMinutes(driverMinutes)
                .brakeEvents(brakeEventCount)
                .accelerationEvents(accelEventCount)
                .corneringEvents(corneringEventCount)
                .distractionEvents(distractionEventCount)
                .speedingEvents(speedingEventCount)
                .driveIds(driveIds)
                .nightDrivingMinutes(nightDrivingMinutes)
                .create();
    }

    public float distanceKilometers() {
        return driverKilometers;
    }

    public float distanceMiles() {
        return driverKilometers * CONVERT_KM_TO_MILES_PARAMETER;
    }

    public int driverMinutes() { return driverMinutes; }

    /**
     * Formats minutes as hours:minutes with two-digit minutes; 125 gives "2:05" and 59 gives
     * "0:59".
     */
    public String durationAsString() {
        int hour = driverMinutes / 60;
        int minutes = driverMinutes % 60;
        return String.format("%d:%02d", hour, minutes);
    }

    /**
     * Sum of the five per-type event counts; night-driving minutes and idle time are not counted
     * as events.
     */
    public int eventCount() {
        return brakeEventCount + accelEventCount + corneringEventCount + distractionEventCount + speedingEventCount;
    }

    public List<String> getDriveIds() {
        return driveIds;
    }

    public int idleTime() {
        return idleTime;
    }

    /**
     * Divides by 60 and shows one decimal in the device locale, so 90 gives "1.5", or "1,5" where
     * a comma is the decimal mark.
     */
    public String idleTimeAsString() {
        float idle = idleTime / 60f;
        return String.format(Locale.getDefault(), "%.1f", idle);
    }

    public Date lastUpdated() {
        return lastUpdated;
    }

    public int nightDrivingMinutes() { return nightDrivingMinutes; }

    /**
     * Math.round rounds halves up, so 12.5 km gives 13.
     */
    public int roundedDistance() {
        return Math.round(driverKilometers);
    }

    public int roundedDistanceMiles() {
        // Converts before rounding: 10 km is 6.21 miles, which gives 6.
        return Math.round(driverKilometers * CONVERT_KM_TO_MILES_PARAMETER);
    }

    @Override
    public String toString() {
        // Event counts and lastUpdated are not included.
        return Helpers.newBuilder("Summary: date=, driverTripCount=").append(driverTripCount)
                .append(", driverKilometers=").append(driverKilometers)
                .append(", driverMinutes=").append(driverMinutes)
                .append(", nightDrivingMinutes=").append(nightDrivingMinutes)
                .append(", idleTime=").append(idleTime)
                .append(", driveIds=").append(driveIds != null ? driveIds.toString() : "")
                .toString();
    }

    public int tripCount() {
        return driverTripCount;
    }

    /**
     * Adds each count of the given summary into this one, including idleTime, and leaves
     * lastUpdated unchanged. Drive ids are appended with duplicates kept, so this list must be
     * non-null and modifiable whenever the other summary has ids.
     */
    public void updateMetrics(SummaryMetrics summary) {
        driverTripCount += summary.driverTripCount;
        driverKilometers += summary.driverKilometers;
        driverMinutes += summary.driverMinutes;
        nightDrivingMinutes += summary.nightDrivingMinutes;
        idleTime += summary.idleTime;
        brakeEventCount += summary.brakeEventCount;
        accelEventCount += summary.accelEventCount;
        corneringEventCount += summary.corneringEventCount;
        distractionEventCount += summary.distractionEventCount;
        speedingEventCount += summary.speedingEventCount;
        if(summary.driveIds != null) {
            driveIds.addAll(summary.driveIds);
        }
    }

    /**
     * Fluent builder with no setters for idleTime or lastUpdated, so those keep their defaults
     * unless the public fields are assigned directly.
     */
    public static class Builder {
        public int driverTrips = 0;
        public float driverKilometers = 0F;
        public int driverMinutes = 0;
        public int brakeEventCount = 0;
        public int accelEventCount = 0;
        public int corneringEventCount = 0;
        public int distractionEventCount = 0;
        public int speedingEventCount = 0;
        /**
         * Left null unless set, so a summary built without it fails in updateMetrics when the
         * other summary has drive ids.
         */
        public List<String> driveIds;
        public int nightDrivingMinutes = 0;
        public int idleTime = 0;
        /**
         * Stamped when the Builder is made, not when create is called.
         */
        public Date lastUpdated = new Date();

        public Builder accelerationEvents(int numAccel) {
            this.accelEventCount = numAccel;
            return this;
        }

        public Builder brakeEvents(int numBrakes) {
            this.brakeEventCount = numBrakes;
            return this;
        }

        public Builder corneringEvents(int numCornering) {
            this.corneringEventCount = numCornering;
            return this;
        }

        public SummaryMetrics create() {
            return new SummaryMetrics(this);
        }

        public Builder distractionEvents(int numDistraction) {
            this.distractionEventCount = numDistraction;
            return this;
        }

        public Builder driveIds(List<String> driveIds) {
            this.driveIds = driveIds;
            return this;
        }

        public Builder driverKilometers(float km) {
            this.driverKilometers = km;
            return this;
        }

        public Builder driverMinutes(int minutes) {
            this.driverMinutes = minutes;
            return this;
        }

        public Builder driverTrips(int trips) {
            this.driverTrips = trips;
            return this;
        }

        public Builder nightDrivingMinutes(int minutes) {
            this.nightDrivingMinutes = minutes;
            return this;
        }

        public Builder speedingEvents(int numSpeeding) {
            this.speedingEventCount = numSpeeding;
            return this;
        }
    }
}
