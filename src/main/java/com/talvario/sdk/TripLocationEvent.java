/*
 * Pairs a trip id with one location; CurrentTripRecorder treats a null location as ending that
 * trip's file.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.SimpleLocation;

public class TripLocationEvent {
    public final String tripId;
    public final SimpleLocation location;

    public TripLocationEvent(String tripId, SimpleLocation location) {
        this.tripId = tripId;
        this.location = location;
    }
}
