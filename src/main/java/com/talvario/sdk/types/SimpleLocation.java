package com.talvario.sdk.types;

import com.talvario.sdk.internal.types.LocationSource;

/**
 * A recorded position of a trip as written to the trip's local location file (one JSON object per
 * line) and read back for the map.
 */
public class SimpleLocation {
    public final long ts;
    public final double lat;
    public final double lon;
    public final double alt;
    public final LocationSource source;

    public SimpleLocation(long ts, double lat, double lon, double alt, LocationSource source) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.source = source;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public long getTimestamp() {
        return ts;
    }

    /**
     * False for a position that cannot be real: no time, a coordinate out of range or not a
     * number, or exactly 0,0 (no fix).
     */
    public boolean checkIntegrity() {
        if (ts <= 0) {
            return false;
        }
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return false;
        }
        if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
            return false;
        }
        return !(lat == 0.0 && lon == 0.0);
    }

    @Override
    public String toString() {
        return "SimpleLocation{ts=" + ts + ", lat=" + lat + ", lon=" + lon + ", alt=" + alt + ", source=" + source + '}';
    }
}
