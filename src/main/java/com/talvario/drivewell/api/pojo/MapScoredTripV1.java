/*
 * Wraps a drive's details as a MapTrip with a bounding box and exposes its events and legacy map
 * waypoints, returning a new empty list when the details or events are missing.
 */
package com.talvario.drivewell.api.pojo;

import com.talvario.sdk.types.BoundingBox;
import com.talvario.sdk.types.MapTrip;

import java.util.ArrayList;
import java.util.List;

public class MapScoredTripV1 extends MapTrip{
    public final DriveDetailsNew mDriveDetails;
    public MapScoredTripV1(BoundingBox boundingBox, DriveDetailsNew driveDetails) {
        super(boundingBox);
        this.mDriveDetails = driveDetails;
    }

    public List<EventV1> getEventsList(){
        if (mDriveDetails != null && mDriveDetails.eventsList != null){
            return mDriveDetails.eventsList;
        }
        return new ArrayList<>();
    }

    /**
     * Delegates to the cached conversion, so repeated calls return the same list.
     */
    public List<MapWayPointV1> getMapEventsList(){
        if (mDriveDetails != null){
            return mDriveDetails.getLegacyMapWayPoints();
        }
        return new ArrayList<>();
    }
}
