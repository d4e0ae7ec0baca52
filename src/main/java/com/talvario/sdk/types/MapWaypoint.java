package com.talvario.sdk.types;

import java.util.Date;

/**
 * A waypoint of a scored trip with the line types the map draws from it. A speed the results do
 * not give is -1.
 */
public class MapWaypoint {
    public final double lat;
    public final double lon;
    public final Date ts;
    public final double avgMovingSpeedKmh;
    public final double maxSpeedKmh;
    public final double speedLimitKmh;
    public final MapPrimaryLineType primaryLineType;
    public final MapSecondaryLineType secondaryLineType;

    /**
     * @param phoneMotion  number of phone-motion (distraction) samples at this waypoint
     * @param displayCode  line types from the server: [0] primary (-1 estimated, 1/2/3 speeding
     *                     low/medium/high, else default), [1] secondary (1 distracted, else
     *                     default); when null or empty the types are worked out here
     * @param prepended    the point was estimated, not measured
     */
    public MapWaypoint(Float lat, Float lon, Date ts, Double avgMovingSpeedKmh, Double maxSpeedKmh,
                       Double speedLimitKmh, int phoneMotion, int[] displayCode, boolean prepended) {
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;
        this.avgMovingSpeedKmh = avgMovingSpeedKmh != null ? avgMovingSpeedKmh : -1;
        this.maxSpeedKmh = maxSpeedKmh != null ? maxSpeedKmh : -1;
        this.speedLimitKmh = speedLimitKmh != null ? speedLimitKmh : -1;

        if (displayCode == null || displayCode.length == 0) {
            // an estimated point is never drawn as speeding
            if (prepended) {
                primaryLineType = MapPrimaryLineType.ESTIMATED;
            } else {
                primaryLineType = isSpeeding(this.maxSpeedKmh, this.speedLimitKmh)
                        ? MapPrimaryLineType.SPEEDING_LOW : MapPrimaryLineType.DEFAULT;
            }
            secondaryLineType = phoneMotion > 0 ? MapSecondaryLineType.DISTRACTED : MapSecondaryLineType.DEFAULT;
        } else {
            switch (displayCode[0]) {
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
            secondaryLineType = displayCode.length > 1 && displayCode[1] == 1
                    ? MapSecondaryLineType.DISTRACTED : MapSecondaryLineType.DEFAULT;
        }
    }

    /**
     * Speeding when the limit is 70 km/h or more and the speed at least 15% above it, or the limit
     * is from 30 up to 70 km/h and the speed at least 10 km/h above it. Lower or unknown limits
     * never count.
     */
    private static boolean isSpeeding(double maxSpeedKmh, double speedLimitKmh) {
        if (speedLimitKmh >= 70.0) {
            return maxSpeedKmh >= speedLimitKmh * 1.15;
        } else if (speedLimitKmh >= 30.0) {
            return maxSpeedKmh - speedLimitKmh >= 10.0;
        }
        return false;
    }

    @Override
    public String toString() {
        return "MapWaypoint{lat=" + lat + ", lon=" + lon + ", ts=" + ts + ", avgMovingSpeedKmh=" + avgMovingSpeedKmh
                + ", maxSpeedKmh=" + maxSpeedKmh + ", speedLimitKmh=" + speedLimitKmh
                + ", primaryLineType=" + primaryLineType + ", secondaryLineType=" + secondaryLineType + '}';
    }
}
