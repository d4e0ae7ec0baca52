/*
 * Bundles one drive's record with its event and waypoint lists, and derives two cached views of
 * the waypoints: legacy map waypoints and plain coordinates. Each getter builds its list on the
 * first call and returns that same list afterwards, so waypoints added later do not show up.
 */
package com.talvario.drivewell.api.pojo;

import com.talvario.sdk.types.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DriveDetailsNew {
    public DriveV1 driveV1;
    public List<EventV1> eventsList;
    public List<WaypointV1> wayPointsV1List;
    public List<MapWayPointV1> mapWayPointsList;
    public List<LatLng> pointsLatLngList;

    public List<MapWayPointV1> getLegacyMapWayPoints(){
        // A list already assigned to mapWayPointsList, even an empty one, is returned as is with
        // no conversion.
        if(mapWayPointsList == null){
            mapWayPointsList = new ArrayList<>();
            for(int i = 0; i< wayPointsV1List.size(); i++){
                WaypointV1 waypoint = wayPointsV1List.get(i);
                mapWayPointsList.add(waypoint.toLegacy());
            }
        }
        return mapWayPointsList;
    }

    public List<LatLng> getWayPoints(){
        if(pointsLatLngList == null){
            pointsLatLngList = new ArrayList<>();
            if(wayPointsV1List != null){
                for(WaypointV1 waypoint : wayPointsV1List){
                    pointsLatLngList.add(new LatLng(waypoint.lat.floatValue(), waypoint.lon.floatValue()));
                }
            }
        }
        return pointsLatLngList;
    }
}
