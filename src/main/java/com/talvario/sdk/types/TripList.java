package com.talvario.sdk.types;

import java.util.List;

/**
 * The scored trips the trip manager loaded, newest first; posted on the bus and handed to
 * callbacks.
 */
public class TripList {
    public final List<ProcessedTripSummary> trips;
    /**
     * The drive the list was loaded for, or null for the whole list.
     */
    public final String driveId;

    public TripList(List<ProcessedTripSummary> trips, String driveId) {
        this.trips = trips;
        this.driveId = driveId;
    }

    @Override
    public String toString() {
        return "TripList [driveId=" + driveId + ", trips=" + (trips != null ? trips.size() : 0) + "]";
    }
}
