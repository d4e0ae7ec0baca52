/*
 * Represents one driving event parsed from JSON, plus a map event type derived from its numeric
 * event_type and, for copies, the id and position of the drive it belongs to. Both non-empty
 * constructors compute mapEventType through Utils.getMapEventType. The no-argument constructor
 * leaves mapEventType to the caller or the JSON.
 */
package com.talvario.drivewell.api.pojo;

import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.MapEventType;

import app.helpers.Helpers;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EventV1 {
    public Integer event_type;
    public Date ts;
    public Float lat;
    public Float lon;
    public Double value;
    @SerializedName("severe")public Boolean isSevere;
    @SerializedName("minor")public Boolean minor;
    @SerializedName("speed_kmh") public Double speedKmh;
    /**
     * Primitive, so when the JSON has no duration the value stays 0 rather than null.
     */
    @SerializedName("duration_sec") public float durationSec;
    @SerializedName("speed_delta_kmh")public Float speedDeltaKmh;
    @SerializedName("duration_for_speed_delta_sec")public Float durationForSpeedDeltaSec;
    @SerializedName("turn_dps")public Float turnDps;
    @SerializedName("speed_limit_kmh")public Double speedLimitKmh;
    @SerializedName("sub_type")public String subType;
    public MapEventType mapEventType;
    /**
     * Set only by the copy constructor: the owning drive's id and the event's index in that
     * drive's events list.
     */
    public String id;
    public Integer eventIndex;

    public EventV1() {
    }

    public MapEventType getMapEventType() {
        return mapEventType;
    }

    /**
     * Primitives are boxed into the wrapper fields, so none of them is null here; id and
     * eventIndex stay null.
     */
    public EventV1(int event_type, Date ts, float lat, float lon, double value, boolean isSevere, boolean minor, double speedKmh, float durationSec, float speedDeltaKmh, float durationForSpeedDeltaSec, float turnDps, double speedLimitKmh, String subType) {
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
        this.subType = subType;
        this.mapEventType = Utils.getMapEventType(event_type);
    }

    /**
     * Copies each field from event, sharing the same Date object for ts, and recomputes
     * mapEventType from event_type instead of taking the source's value.
     */
    public EventV1(final EventV1 event, final int idx, final String id) {
        this.id = id;
        this.eventIndex = idx;
        this.event_type = event.event_type;
        this.mapEventType = Utils.getMapEventType(this.event_type);
        this.ts = event.ts;
        this.lat = event.lat;
        this.lon = event.lon;
        this.value = event.value;
        this.isSevere=event.isSevere;
        this.minor = event.minor;
        this.speedKmh=event.speedKmh;
        this.durationSec = event.durationSec;
        this.speedDeltaKmh=event.speedDeltaKmh;
        this.durationForSpeedDeltaSec= event.durationForSpeedDeltaSec;
        this.turnDps=event.turnDps;
        this.speedLimitKmh = event.speedLimitKmh;
        this.subType = event.subType;
    }

    @Override
    public String toString() {
        // Shows only some fields; durations, speed delta, turn rate, speed limit and map type are
        // omitted.
        return Helpers.appendStrings(Helpers.newBuilder("Event [event_type=").append(event_type).append(", ts=").append(ts)
                        .append(", lat=").append(lat).append(", lon=").append(lon).append(", value=").append(value)
                        .append(", severe=").append(isSevere).append(", minor=").append(minor)
                        .append(", speed_kmh=").append(speedKmh).append(", subtype="), subType,
                "]");
    }
}
