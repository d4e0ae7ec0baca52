/*
 * Holds one immutable map waypoint and decides how its line is drawn. The primary type covers
 * estimated or speeding stretches, and the secondary type covers distraction. When mapLineTypes
 * supplies codes, they set both types directly. Otherwise the constructor derives them from the
 * estimated flag, the speeds and distractedCount.
 */
package com.talvario.drivewell.api.pojo;

import com.talvario.sdk.types.MapPrimaryLineType;
import com.talvario.sdk.types.MapSecondaryLineType;

import app.helpers.Helpers;

import java.util.Date;

public class MapWayPointV1{
    public final double lat;
    public final double lon;
    public final Date ts;
    public final double avgSpeedKmh;
    public final double maxSpeedKmh;
    public final double speedLimitKmh;
    public final MapPrimaryLineType primaryLineType;
    public final MapSecondaryLineType secondaryLineType;
    public final String TAG = "MapWaypointV1";

    public MapWayPointV1(double lat, double lon, Date ts, double avgSpeedKmh, double maxSpeedKmh, double speedLimitKmh, int distractedCount, int[] mapLineTypes, boolean estimated) {
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;
        this.avgSpeedKmh = avgSpeedKmh;
        this.maxSpeedKmh = maxSpeedKmh;
        this.speedLimitKmh = speedLimitKmh;

        // This derived path yields at most SPEEDING_LOW, never the medium or high levels; any
        // distractedCount above zero marks the line distracted.
        if (mapLineTypes == null || mapLineTypes.length == 0){

            //Estimated trumps any speeding event
            //Waypoint might have speeding and distracted event
            if(estimated){
                primaryLineType=MapPrimaryLineType.ESTIMATED;
            }else{
                primaryLineType = isSpeedingScaled(this.maxSpeedKmh, this.speedLimitKmh) ? MapPrimaryLineType.SPEEDING_LOW : MapPrimaryLineType.DEFAULT;
            }
            secondaryLineType = distractedCount > 0 ? MapSecondaryLineType.DISTRACTED : MapSecondaryLineType.DEFAULT;
        } else {
            // Code -1 means estimated, and 1 to 3 map to the low, medium and high speeding levels;
            // any other value, including 0, falls back to DEFAULT. A non-empty array must hold at
            // least two entries, since index 1 is read next.
            switch (mapLineTypes[0]) {
                case -1:

                    primaryLineType = MapPrimaryLineType.ESTIMATED;
                    break;
                case 1:
                    primaryLineType = MapPrimaryLineType.SPEEDING_LOW;
                    break;
                case 2:
                    primaryLineType = MapPrimaryLineType.SPEEDING_MEDIUM;
                    break;
                case 3:
                    primaryLineType = MapPrimaryLineType.SPEEDING_HIGH;
                    break;
                default:
                    primaryLineType = MapPrimaryLineType.DEFAULT;
                    break;
            }

            // Only code 1 marks distraction; every other value gives the default secondary line.
            switch (mapLineTypes[1]) {
                case 1:
                    secondaryLineType = MapSecondaryLineType.DISTRACTED;
                    break;
                default:
                    secondaryLineType = MapSecondaryLineType.DEFAULT;
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return Helpers.appendObjectChar(Helpers.newBuilder("MapWaypointV1{lat=").append(lat).append(", lon=").append(lon).append(", ts="
                ).append(ts).append(", avgSpeedKmh=").append(avgSpeedKmh).append(", maxSpeedKmh=").append(maxSpeedKmh)
                .append(", speedLimitKmh=").append(speedLimitKmh).append(", primaryLineType=").append(primaryLineType)
                .append(", secondaryLineType="), secondaryLineType,
                '}');
    }

    /**
     * Works on its arguments, not the fields. At limits of 70 km/h or more, speeding means a
     * maximum at least 15% over, e.g. a limit of 100 needs 115. From 30 up to under 70 it means at
     * least 10 km/h over, e.g. a limit of 50 needs 60. Below 30, or with a limit of zero or less,
     * it is never speeding.
     */
    public boolean isSpeedingScaled(double maxSpeedKmh, double speedLimitKmh) {
        if (speedLimitKmh > 0) {
            double speedDiff = maxSpeedKmh - speedLimitKmh;
            if (speedLimitKmh >= 70.0) {
                if (maxSpeedKmh >= speedLimitKmh * 1.15) {
                    return true;
                }
            } else if (speedLimitKmh >= 30.0) {
                if (speedDiff >= 10.0) {
                    return true;
                }
            }
        }
        return false;

    }
}
