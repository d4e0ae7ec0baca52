package com.talvario.drivewell.types.groups;

import com.talvario.sdk.types.BoundingBox;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapTrip;
import com.talvario.sdk.types.MapWaypoint;

import java.util.List;

/**
 * The map data of a family member's scored drive: its events, waypoints and route points within
 * the drive's bounding box.
 */
public class FamilyScoredTrip extends MapTrip {
    public final List<Drive.Event> events;
    public final List<MapWaypoint> waypoints;
    public final List<LatLng> points;

    public FamilyScoredTrip(BoundingBox boundingBox, List<Drive.Event> events, List<MapWaypoint> waypoints, List<LatLng> points) {
        super(boundingBox);
        this.events = events;
        this.waypoints = waypoints;
        this.points = points;
    }
}
