package com.talvario.sdk.types;

import java.util.List;

/**
 * A trip with results, read from the results file: its events, its waypoints with speeding and
 * distraction line types, and the points of its line.
 */
public class MapScoredTrip extends MapTrip {
    public final List<MapEvent> events;
    public final List<MapWaypoint> waypoints;
    public final List<LatLng> points;

    public MapScoredTrip(BoundingBox boundingBox, List<MapEvent> events, List<MapWaypoint> waypoints, List<LatLng> points) {
        super(boundingBox);
        this.events = events;
        this.waypoints = waypoints;
        this.points = points;
    }
}
