/*
 * Models one scored drive as Gson reads it from and writes it to JSON, with star ratings, timing
 * totals, waypoints and events. Helpers derive fresh lists of indexed events and waypoints tagged
 * with the drive id, a duration, a transportation mode enum and plain coordinates. getGeoPosition
 * reverse-geocodes a start or end position and swaps in an enriched copy. It does nothing once
 * setGeoSyncSuccess has set the transient flag.
 */
package com.talvario.drivewell.api.pojo;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.GsonHelper;

import app.helpers.Helpers;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DriveV1 implements SerializableToJSON {
    public static final String TAG = "Drive";
    @SerializedName("id")public String id;
    @SerializedName("dataset_id") public Integer dataset_id;
    @SerializedName("user_id") public Integer user_id;
    @SerializedName("vehicle_id") public String vehicle_id;
    @SerializedName("hide") public Boolean hide;
    @SerializedName("utc_offset") public String utc_offset;
    @SerializedName("start") public DateTimePosition start;
    @SerializedName("end") public DateTimePosition end;
    @SerializedName("distance_mapmatched_km")public Float distanceMapmatchedKm;
    @SerializedName("score") public Float score;
    @SerializedName("passenger_score") public Float passengerScore;
    @SerializedName("star_rating") public Float starRating;
    @SerializedName("star_rating_accel") public Float starRatingAccel;
    @SerializedName("star_rating_brake")public Float starRatingBrake;
    @SerializedName("star_rating_turn")public Float starRatingTurn;
    @SerializedName("star_rating_speeding")public Float starRatingSpeeding;
    @SerializedName("star_rating_phone_motion") public Float starRatingPhoneMotion;
    @SerializedName("star_rating_smoothness") public Float starRatingSmoothness;
    @SerializedName("star_rating_awareness") public Float starRatingAwareness;
    @SerializedName("star_rating_roads") public Float starRatingRoads;
    @SerializedName("star_rating_night") public Float starRatingNight;

    @SerializedName("night") public String night;
    @SerializedName("tag_mac_address") public String tag_mac_address;
    @SerializedName("passenger_star_rating") public Float passenger_star_rating;
    @SerializedName("stop_reason") public String stopReason;
    @SerializedName("classification_label") public String classificationLabel;

    @SerializedName("nightdriving_sec") public Integer nightDrivingSeconds;
    @SerializedName("speeding_sec") public Integer speedingSeconds;
    @SerializedName("phone_motion_sec") public Integer phoneMotionSeconds;
    @SerializedName("idle_sec") public Integer idleSeconds;
    @SerializedName("transportation_mode") public String transportationMode;
    @SerializedName("tag_only") public Boolean tagOnly;
    @SerializedName("waypoints") public List<WaypointV1> wayPoints;
    @SerializedName("events") public List<EventV1> events;
    @SerializedName("_links") public ResultSegment.Link driveLink;

    /**
     * Gson needs these captured Type objects because erasure drops the type argument of a generic
     * such as ResultSegment<DriveV1>; the SerializableToJSON methods below return them.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<DriveV1>(){}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<DriveV1>>(){}.getType();

    /**
     * Transient, so Gson neither writes nor reads it; it becomes true only through
     * setGeoSyncSuccess, and getGeoPosition never sets it.
     */
    public transient boolean mHasGeoDataP=false;

    /**
     * Each copy records this drive's id and its index in events, so an event can be traced back to
     * its drive; a null events list yields an empty list, and every call builds a new list.
     */
    public List<EventV1> getCombinedV1Event(){
        final List<EventV1> events = new ArrayList<>();
        if(this.events == null){
            return events;
        }
        for(int idx=0;idx<this.events.size();idx++){
            events.add(new EventV1(this.events.get(idx), idx, this.id));
        }
        return events;
    }

    /**
     * Pairs each waypoint with the drive id and its index in wayPoints, keeping the same order.
     */
    public List<WaypointV1> getCombinedV1WayPoints(){
        final List<WaypointV1> wayPoints = new ArrayList<>(this.wayPoints.size());
        for(int idx=0;idx<this.wayPoints.size();idx++){
            wayPoints.add(new WaypointV1(this.id, idx, this.wayPoints.get(idx)));
        }
        return wayPoints;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }
    @Override
    public String toString(){
        // Waypoints are reduced to their count while events print in full; score, passengerScore
        // and the smoothness, awareness, roads and night ratings are left out.
        return String.format("{id = %s, dataset_id = %s, user_id = %s, vehicle_id = '%s', hide = '%s', utc_offset = '%s', start = %s, end = %s, distance_mapmatched_km = %s, star_rating = %s, star_rating_accel = %s, star_rating_brake = %s, star_rating_turn = %s, star_rating_speeding = %s, star_rating_phone_motion = %s, night = '%s', tag_mac_address = '%s', passenger_star_rating = %s, stop_reason = %s, classification_label = %s, nightdriving_sec = %s, speeding_sec = %s, phone_motion_sec = %s, idle_sec = %s, waypoints = %s, events = %s}",
                this.id,dataset_id,user_id,vehicle_id,hide,utc_offset,start,end,distanceMapmatchedKm,starRating,starRatingAccel,starRatingBrake,starRatingTurn,starRatingSpeeding,starRatingPhoneMotion,night,tag_mac_address,passenger_star_rating,stopReason,classificationLabel,nightDrivingSeconds,speedingSeconds,phoneMotionSeconds,idleSeconds, (wayPoints==null?"null": Helpers.newBuilder("{+").append(wayPoints.size()).append("}").toString()),events);
    }

    /**
     * Milliseconds between the two timestamps, e.g. a start at 10:00:00 and an end at 10:25:00
     * give 1,500,000; null when either position is missing.
     */
    public Long getDurationMillis(){
        return (end!=null && start!=null)?(end.ts.getTime()-start.ts.getTime()):null;
    }

    public void setGeoSyncSuccess() { mHasGeoDataP=true;}

    /**
     * Synchronized so that geocoding the start and the end from different threads cannot
     * interleave their writes to this drive. Returns true only when an address was found and start
     * or end was replaced. It returns false when the flag is set, no geocoder backend is present,
     * the lookup finds nothing, or it throws IOException, which is logged.
     */
    public synchronized boolean getGeoPosition(DateTimePosition dtpos, Geocoder geocoder, boolean isStartPos) {
        if(!mHasGeoDataP && Geocoder.isPresent()) {
            List<Address> addresses;
            try {
                // Asks for at most one result; only its locality, admin area and country code are
                // kept, together with the original timestamp and coordinates.
                addresses = geocoder.getFromLocation(dtpos.lat, dtpos.lon, 1);
                if (addresses != null && addresses.size() > 0) {
                    final Address address = addresses.get(0);
                    final DateTimePosition geocodedPosition = new DateTimePosition(dtpos.ts, dtpos.lat, dtpos.lon, address.getLocality(), address.getAdminArea(), address.getCountryCode());
                    if (isStartPos) {
                        this.start = geocodedPosition;
                    } else {
                        this.end=geocodedPosition;
                    }
                    return true;
                }
            } catch (IOException e) {
                CLog.e(TAG, "Errors getting geo result for: " + toString(), e);
            }
        }
        return false;
    }

    /**
     * Compares the stored string with enum constant names, ignoring case; a null or empty string,
     * or one that names no constant, gives null.
     */
    public UserTransportationMode getUserTransportationMode() {
        if(TextUtils.isEmpty(transportationMode)){
            return null;
        }
        for(final UserTransportationMode mode:UserTransportationMode.values()){
            if(mode.name().equalsIgnoreCase(transportationMode)){
                return mode;
            }
        }
        return null;
    }

    @Override
    public String toJSONString() {
        // Serializing against DriveV1.class limits Gson to this class's declared fields, and the
        // transient flag is skipped.
        return GsonHelper.getGson().toJson(this, DriveV1.class);
    }

    /**
     * Builds a new list on every call, unlike the cached list in DriveDetailsNew, and narrows each
     * coordinate to float; a null wayPoints gives an empty list.
     */
    public List<LatLng> getWaypoints() {
        List<LatLng> locations = new ArrayList<LatLng>();
        if (wayPoints != null) {
            for (WaypointV1 ww : wayPoints) {
                locations.add(new LatLng(ww.lat.floatValue(), ww.lon.floatValue()));
            }
        }
        return locations;
    }
}
