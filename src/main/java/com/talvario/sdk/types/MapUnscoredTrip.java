package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip that has no results yet, read from the locations recorded on the phone: all points for
 * the line, and the last checked locations.
 */
public class MapUnscoredTrip extends MapTrip {
    public final ArrayList<SimpleLocation> locations;
    public final List<LatLng> points;

    public MapUnscoredTrip(BoundingBox boundingBox, ArrayList<SimpleLocation> locations, List<LatLng> points) {
        super(boundingBox);
        this.locations = locations;
        this.points = points;
    }
}
