/*
 * Pairs a Joda-Time date with a trip count. dateTimeAsDayString gives the full weekday name, such
 * as "Monday", in the default locale.
 */
package com.talvario.drivewell.managers.models;

import org.joda.time.DateTime;

public class TripDateCount {

    public DateTime dateTime;
    public int tripCount;

    public TripDateCount(DateTime dateTime, int tripCount) {
        this.dateTime = dateTime;
        this.tripCount = tripCount;
    }

    public DateTime dateTime() {
        return dateTime;
    }

    public String dateTimeAsDayString() {
        return dateTime.toString("EEEE");
    }

    public int tripCount() {
        return tripCount;
    }
}
