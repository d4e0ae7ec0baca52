package com.talvario.sdk.types;

import java.util.Date;
import java.util.List;

/**
 * Gson model of a trip results file, read with the snake_case naming policy (the underscored
 * field names below are the JSON names as they are).
 */
public class TripResultsJson {

    public static class JsonMapData {
        public JsonWaypoint[] waypoints;
        public List<MapEvent> events;
    }

    public static class JsonWaypoint {
        public Float lat;
        public Float lon;
        public Date ts;
        public Double avg_moving_speed_kmh;
        public Double max_speed_kmh;
        public Double speed_limit_kmh;
        public int phone_motion;
        public int[] display_code;
        public boolean prepended;
    }
}
