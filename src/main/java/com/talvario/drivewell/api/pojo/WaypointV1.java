/*
 * Holds one point of a trip route: position, time, speeds, phone motion and display codes. Every
 * field is a boxed type, so Gson can leave any absent JSON value as null. The copy constructor
 * gives a source point a new id and order index. toLegacy converts the point to MapWayPointV1,
 * replacing a null phone_motion with 0 and a null prepended with true.
 */
package com.talvario.drivewell.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Date;

public class WaypointV1 {

    @SerializedName("id")
    public String id;
    public Date ts;

    public Integer order_index;

    public Float lat;
    public Float lon;

    public Double avg_moving_speed_kmh;
    public Double speed_limit_kmh;
    public Double max_speed_kmh;
    public Integer phone_motion;
    public Boolean prepended;

    public Integer[] display_code;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Waypoint [lat=");
        builder.append(lat);
        builder.append(", lon=");
        builder.append(lon);
        builder.append(", ts=");
        builder.append(ts);
        builder.append(", avg_moving_speed_kmh=");
        builder.append(avg_moving_speed_kmh);
        builder.append(", max_speed_kmh=");
        builder.append(max_speed_kmh);
        builder.append(", speed_limit_kmh=");
        builder.append(speed_limit_kmh);
        builder.append(", phone_motion=");
        builder.append(phone_motion);
        builder.append(", display_code=");
        // Arrays.toString prints "null" for a null array, so no null check is needed here.
        builder.append(Arrays.toString(display_code));
        builder.append(", prepended=");
        builder.append(prepended);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Fields are copied by reference, so display_code is the same array as in source; changing its
     * elements through one point shows in the other. source must not be null.
     */
    public WaypointV1(String resource, int orderIdx, WaypointV1 source) {
        this.id = resource;
        this.order_index = orderIdx;

        this.lat = source.lat;
        this.lon = source.lon;
        this.ts = source.ts;
        this.avg_moving_speed_kmh = source.avg_moving_speed_kmh;
        this.max_speed_kmh = source.max_speed_kmh;
        this.speed_limit_kmh = source.speed_limit_kmh;
        this.phone_motion = source.phone_motion;
        this.display_code = source.display_code;
        this.prepended = source.prepended;
    }

    /**
     * The primitive speed and position arguments are boxed into the fields, and id and order_index
     * stay null.
     */
    @Deprecated
    public WaypointV1(float lat, float lon, Date ts, double avgSpeedKmh,
                      double maxSpeedKmh, double speedLimitKmh, Integer phoneMotionDisplayCode,
                      Integer[] displayCode, Boolean prepended) {
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;

        this.avg_moving_speed_kmh = avgSpeedKmh;
        this.max_speed_kmh = maxSpeedKmh;
        this.speed_limit_kmh = speedLimitKmh;
        this.phone_motion = phoneMotionDisplayCode;
        this.display_code = displayCode;
        this.prepended = prepended;
    }

    public MapWayPointV1 toLegacy() {
        // convert the display_code to an int[] from Integer[]
        int[] code = null;

        // A null array gives a null int[], but each element must be non-null, since unboxing a
        // null Integer throws NullPointerException.
        if (display_code != null) {
            code = new int[display_code.length];
            for (int i = 0; i < display_code.length; i++)
                code[i] = display_code[i];
        }

        // A missing prepended flag counts as true, so only an explicit false reaches the legacy
        // point as false.
        return new MapWayPointV1(lat, lon,
                                 ts,
                                 avg_moving_speed_kmh,
                                 max_speed_kmh,
                                 speed_limit_kmh,
                                 phone_motion != null ? phone_motion : 0,
                                 code,
                                 prepended == null || prepended);
    }
}
