package com.talvario.drivewell.managers;

import com.talvario.drivewell.api.pojo.TripMetric;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Weekly view of the user's trips and their summary metrics.
 */
public interface EventsManager {

    TripMetric getCurrentOrPreviousWeekSummary(boolean currentWeek);

    // first and last day of the week that holds the date
    DateTime[] getEdgeDatesWeek(DateTime forDate);

    List<ProcessedTripSummary> getTripsForWeek(DateTime week);

    boolean isBeforeTripVisibleDate(DateTime date);

    boolean isTripListNullOrEmpty(TripList tripList);

    void onTripListChanged(TripList tripList);
}
