package com.talvario.drivewell.api.dao;

import com.talvario.drivewell.api.pojo.WaypointV1;

import java.util.List;
import java.util.Set;

/**
 * Drive waypoints in way_points_table, keyed by the drive id.
 */
public interface WayPointsDAO {

    void addListWayPoint(List<WaypointV1> waypoints);

    void addWayPoint(WaypointV1 wayPoint);

    void deleteMultipleWayPoints(Set<String> driveIds);

    void deleteWayPointsFor(String driveID);

    List<WaypointV1> getWayPointsFor(String driveID);
}
