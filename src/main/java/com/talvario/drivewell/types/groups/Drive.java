/*
 * Models one drive as Gson reads it from JSON: identity, start and end positions, distance, star
 * ratings and scores, plus nested waypoint and event lists. Getters turn raw values into SDK
 * types: the transportation mode and classification label are matched to UserTransportationMode
 * names ignoring case, and waypoints become LatLng points. updateGeoLocation posts a job to
 * GroupManager's worker that reverse-geocodes start and end once. That job is guarded by the
 * mGeoSynch lock and the mHasGeoDataP flag, which hasGeoSynched reads under the same lock. The two
 * type tokens let generic loaders parse a single drive or a ResultSegment page of drives.
 */
package com.talvario.drivewell.types.groups;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapWaypoint;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Data structure to handle creating an object based on properties from drive
 * data.
 *
 *  <pre>
 *     See link:{@link com.talvario.drivewell.groups.GroupManager}
 *  </pre>
 */
public class Drive implements SerializableToJSON {

    /**
     * Log tag used when geocoding a drive fails.
     */
    public static final String TAG = "Drive";
    /**
     * Gson Type for a single Drive, returned by getSerializableType so generic code can
     * deserialize this class.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<Drive>() {
    }.getType();
    /**
     * Gson Type for a ResultSegment whose items are drives, returned by getResultSegmentType.
     */
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Drive>>() {
    }.getType();

    @SerializedName("id")
    public String id;

    @SerializedName("version")
    public Integer version;

    @SerializedName("dataset_id")
    public Integer dataset_id;

    @SerializedName("user_id")
    public Integer user_id;

    @SerializedName("vehicle_id")
    public String vehicle_id;

    @SerializedName("hide")
    public Boolean hide;

    @SerializedName("classification_label")
    public String classificationLabel;

    @SerializedName("transportation_mode")
    public String transportationMode;

    @SerializedName("utc_offset")
    public String utc_offset;

    @SerializedName("start")
    public DateTimePosition start;

    @SerializedName("end")
    public DateTimePosition end;

    @SerializedName("distance_mapmatched_km")
    public Float distanceMapmatchedKm;

    /**
     * The overall and per-category ratings are boxed, so a rating missing from the JSON stays null
     * rather than becoming 0.
     */
    @SerializedName("star_rating")
    public Float starRating;

    @SerializedName("star_rating_accel")
    public Float starRatingAccel;

    @SerializedName("star_rating_brake")
    public Float starRatingBrake;

    @SerializedName("star_rating_turn")
    public Float starRatingTurn;

    @SerializedName("star_rating_speeding")
    public Float starRatingSpeeding;

    @SerializedName("star_rating_phone_motion")
    public Float starRatingPhoneMotion;

    @SerializedName("star_rating_night")
    public Float starRatingNight;

    @SerializedName("star_rating_smoothness")
    public Float starRatingSmoothness;

    @SerializedName("star_rating_roads")
    public Float starRatingRoads;

    @SerializedName("star_rating_awareness")
    public Float starRatingAwareness;


    @SerializedName("score")
    public Float score;

    @SerializedName("night")
    public String night;

    @SerializedName("tag_mac_address")
    public String tag_mac_address;

    @SerializedName("passenger_star_rating")
    public Float passenger_star_rating;

    @SerializedName("passenger_score")
    public Float passengerScore;

    @SerializedName("stop_reason")
    public String stopReason;

    @SerializedName("tag_only")
    public Boolean tagOnly;

    @SerializedName("waypoints")
    public List<Waypoint> waypoints;

    @SerializedName("events")
    public List<Event> events;

    /**
     * One event recorded during the drive; Gson fills the fields from JSON keys and uses
     * SerializedName where the key differs from the field name.
     */
    public static class Event {
        public Integer event_type;
        public Date ts;
        public Float lat;
        public Float lon;
        public Double value;
        @SerializedName("severe")
        public Boolean isSevere;
        public Boolean minor;

        /**
         * The -1 defaults mark values the JSON left out: Gson builds the object through the
         * no-argument constructor, so a missing key keeps the initializer.
         */
        @SerializedName("speed_kmh")
        public Double speedKmh = -1d;

        @SerializedName("duration_sec")
        public Float durationSec = -1f;

        @SerializedName("duration_for_speed_delta_sec")
        public Float durationForSpeedDeltaSec = -1f;

        @SerializedName("speed_delta_kmh")
        public Float speedDeltaKmh = -1f;

        @SerializedName("speed_limit_kmh")
        public Double speedLimitKmh = -1d;

        /**
         * Has no default, unlike the fields above, so it is null when the key is missing.
         */
        @SerializedName("turn_dps")
        public Float turnDps;


        @Override
        public String toString() {
            // Prints only the type, time, position, value, severity flags and speed; the duration,
            // speed-delta, speed-limit and turn values are left out.
            return new StringBuilder("Event [event_type=").append(event_type).append(", ts=").append(ts).append(", lat=").
            append(lat).append(", lon=").append(lon).append(", value=").append(value).append(", severe=").
            append(isSevere).append(", minor=").append(minor).append(", speed_kmh=").append(speedKmh).append("]").toString();
        }

        /**
         * Builds an event in code; each primitive argument is boxed into the matching field, so
         * none of them is null afterwards.
         */
        public Event(int event_type, Date ts, float lat, float lon, double value, boolean isSevere, boolean minor,
                     double speedKmh, float durationSec, float speedDeltaKmh, float durationForSpeedDeltaSec,
                     float turnDps, double speedLimitKmh) {
            this.event_type = event_type;
            this.ts = ts;
            this.lat = lat;
            this.lon = lon;
            this.value = value;
            this.isSevere = isSevere;
            this.minor = minor;
            this.speedKmh = speedKmh;
            this.durationSec = durationSec;
            this.speedDeltaKmh = speedDeltaKmh;
            this.durationForSpeedDeltaSec = durationForSpeedDeltaSec;
            this.turnDps = turnDps;
            this.speedLimitKmh = speedLimitKmh;
        }

        /**
         * No-argument constructor that Gson can use, which keeps the -1 field defaults in place.
         */
        public Event() {
        }
    }



    @Override
    public String toString() {
        // Waypoints are shown only as a count, e.g. {+12} for twelve points, while events are
        // printed in full through Event.toString.
        return String.format("{id = %s, version = %s, dataset_id = %s, user_id = %s, vehicle_id = '%s', hide = '%s', utc_offset = '%s', start = %s, end = %s, distance_mapmatched_km = %s, star_rating = %s, star_rating_accel = %s, star_rating_brake = %s, star_rating_turn = %s, star_rating_speeding = %s, star_rating_phone_motion = %s, night = '%s', tag_mac_address = '%s', passenger_star_rating = %s, stop_reason = %s, classification_label = %s, waypoints = %s, events = %s}",
                id, version, dataset_id, user_id, vehicle_id, hide, utc_offset, start, end, distanceMapmatchedKm, starRating, starRatingAccel, starRatingBrake, starRatingTurn, starRatingSpeeding, starRatingPhoneMotion,
                night, tag_mac_address, passenger_star_rating, stopReason, classificationLabel, waypoints!=null ? new StringBuilder("{+").append(waypoints.size()).append("}").toString() : "null", events);
    }

    /**
     * Scans the enum constants and returns the first whose name equals label ignoring case, so a
     * constant named X matches "x". It returns null for a null, empty or unmatched label.
     */
    private UserTransportationMode getLabel(String label) {
        UserTransportationMode rval = null;

        if (label != null) {
            if (!TextUtils.isEmpty(label)) {
                UserTransportationMode[] vals = UserTransportationMode.values();

                for (UserTransportationMode val : vals) {
                    if (val.name().equalsIgnoreCase(label)) {
                        rval = val;
                        break;
                    }
                }
            }
        }

        return rval;
    }

    /**
     * The transportation mode of the drive.
     */
    public UserTransportationMode getUserTransportationMode() {
        // Null when the JSON had no transportation_mode or its value names no enum constant.
        return getLabel(transportationMode);
    }

    /**
     * The classification label of the drive.
     */
    public UserTransportationMode getClassificationLabel() {
        return getLabel(classificationLabel);
    }

    /**
     * The drive's waypoints as LatLng points; empty if there are none.
     */
    public List<LatLng> getWaypoints() {
        // A new list is built on each call, so changing it leaves the waypoints field untouched.
        List<LatLng> rVal = new ArrayList<>();
        if (waypoints != null) {
            for (Waypoint point : waypoints) {
                rVal.add(new LatLng(point.lat, point.lon));
            }
        }
        return rVal;
    }

    /**
     * Get the duration of this drive.
     * If end or start is null, null is returned.
     */
    public Long getDurationMillis() {
        Long duration = null;

        if (end != null && start != null) {
            // Millisecond gap between the two timestamps, e.g. a start at 10:00:00 and an end at
            // 10:25:00 give 1,500,000; it is negative if end precedes start.
            duration = end.ts.getTime() - start.ts.getTime();
        }

        return duration;
    }


    /**
     * Becomes true once both positions have been geocoded; transient, so Gson neither writes nor
     * reads it.
     */
    public transient boolean mHasGeoDataP = false;
    /**
     * Lock for mHasGeoDataP and for the replacement of start and end; the initializer also runs
     * for drives Gson creates through the implicit no-argument constructor.
     */
    public transient Object mGeoSynch = new Object();

    /**
     * Update the geo positions.
     */
    public void updateGeoLocation() {

        // Check if we are valid
        if (!mHasGeoDataP) {

            // When no geocoder backend is present, nothing is scheduled and the flag stays false.
            if (Geocoder.isPresent()) {
                // Create the runnable
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked again under the lock because several calls can post
                        // jobs before any of them runs; only the first job to take the lock
                        // geocodes, and the others find the flag set.
                        synchronized (mGeoSynch) {
                            if (!mHasGeoDataP) {
                                try {
                                    if (end != null) {
                                        // Each position is replaced by a new one carrying
                                        // locality, admin area and country code, or kept as it was
                                        // when no address is found.
                                        end = getGeoPosition(end);
                                    }

                                    if (start != null) {
                                        start = getGeoPosition(start);
                                    }

                                    // The flag is set only after both lookups succeed. If either
                                    // throws, the flag stays false and a later call retries,
                                    // geocoding both positions again.
                                    mHasGeoDataP = true;
                                } catch (Exception e) {
                                    CLog.e(TAG, "Errors getting geo result for: " + Drive.this.toString(), e);
                                }
                            }
                        }
                    }
                };

                // Post work
                GroupManager.get().postWork(runnable);
            }
        }
    }

    public boolean hasGeoSynched() {
        // Reads the flag under the geocoding job's lock, so true means start and end have already
        // been replaced.
        synchronized (mGeoSynch) {
            return mHasGeoDataP;
        }
    }

    /**
     * Asks GroupManager's geocoder for at most one address at the position's coordinates. The
     * first address supplies locality, admin area and country code; otherwise the same position
     * object is returned. Geocoder lookups block, which is why updateGeoLocation calls this from a
     * posted job.
     */
    public DateTimePosition getGeoPosition(DateTimePosition position) throws IOException {
        DateTimePosition rVal = position;
        Geocoder geocoder = GroupManager.get().getGeocode();

        List<Address> addresses = geocoder.getFromLocation(position.lat, position.lon, 1);
        if (addresses != null) {
            if (addresses.size() > 0) {
                Address add = addresses.get(0);
                rVal = new DateTimePosition(position.ts, position.lat, position.lon, add.getLocality(),
                        add.getAdminArea(), add.getCountryCode());
            }
        }
        return rVal;
    }

    /**
     * One point on the drive's path, with time, speeds, phone motion and display codes; the field
     * names match the JSON keys directly.
     */
    public static class Waypoint {
        public Float lat;
        public Float lon;
        public Date ts;

        public Double avg_moving_speed_kmh;

        public Double max_speed_kmh;

        public Double speed_limit_kmh;


        public Integer phone_motion;

        public Integer[] display_code;
        public Boolean prepended;

        /**
         * The primitive arguments are boxed, so a waypoint built here has none of those fields
         * null.
         */
        public Waypoint(float lat, float lon, Date ts, double avg_moving_speed_kmh, double max_speed_kmh, double speed_limit_kmh, Integer phone_motion,
                        Integer[] display_code, boolean prepended) {
            super();
            this.lat = lat;
            this.lon = lon;
            this.ts = ts;
            this.avg_moving_speed_kmh = avg_moving_speed_kmh;
            this.max_speed_kmh = max_speed_kmh;
            this.speed_limit_kmh = speed_limit_kmh;
            this.phone_motion = phone_motion;
            this.display_code = display_code;
            this.prepended = prepended;
        }

        // A missing phone_motion becomes 0, a missing prepended flag counts as true
        public MapWaypoint toLegacy() {
            // The boxed Integer array is copied element by element into a fresh int array for
            // MapWaypoint, which unboxes each entry.
            int[] display_code;
            if (this.display_code != null) {
                display_code = new int[this.display_code.length];
                for (int i = 0; i < display_code.length; i++)
                    display_code[i] = this.display_code[i];
            } else
                display_code = null;

            return new MapWaypoint(lat, lon, ts, avg_moving_speed_kmh, max_speed_kmh, speed_limit_kmh, phone_motion==null ? 0 : phone_motion, display_code, prepended==null || prepended);
        }

        @Override
        public String toString() {
            // display_code prints through Arrays.toString, e.g. [1, 4], or as null when absent.
            return new StringBuilder("Waypoint [lat=").append(lat).append(", lon=").append(lon).append(", ts=").append(ts).
                    append(", avg_moving_speed_kmh=").append(avg_moving_speed_kmh).append(", max_speed_kmh=").append(max_speed_kmh).
                    append(", speed_limit_kmh=").append(speed_limit_kmh).append(", phone_motion=").append(phone_motion).
                    append(", display_code=").append(Arrays.toString(display_code)).append(", prepended=").append(prepended).append("]").toString();
        }
    }

    @Override
    public String toJSONString() {
        // Serializes with the shared Gson instance; transient fields such as mGeoSynch are left
        // out.
        return GsonHelper.getGson().toJson(this, Drive.class);
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }
}
