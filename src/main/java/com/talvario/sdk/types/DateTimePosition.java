package com.talvario.sdk.types;

import java.util.Date;

/**
 * A point in time and place, e.g. the start or end of a trip, with the place names that reverse
 * geocoding found for it (null when not geocoded).
 */
public class DateTimePosition {
    public Date ts;
    public float lat;
    public float lon;
    public String locality;
    public String adminArea;
    public String countryCode;

    public DateTimePosition(Date ts, float lat, float lon) {
        this(ts, lat, lon, null, null, null);
    }

    public DateTimePosition(Date ts, float lat, float lon, String locality, String adminArea, String countryCode) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.locality = locality;
        this.adminArea = adminArea;
        this.countryCode = countryCode;
    }

    public String getLocality() {
        return locality;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateTimePosition)) return false;
        DateTimePosition that = (DateTimePosition) o;
        return Float.compare(lat, that.lat) == 0
                && Float.compare(lon, that.lon) == 0
                && equal(ts, that.ts)
                && equal(locality, that.locality)
                && equal(adminArea, that.adminArea)
                && equal(countryCode, that.countryCode);
    }

    @Override
    public int hashCode() {
        int result = ts != null ? ts.hashCode() : 0;
        result = 31 * result + Float.floatToIntBits(lat);
        result = 31 * result + Float.floatToIntBits(lon);
        return result;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "DateTimePosition [ts=" + ts + ", lat=" + lat + ", lon=" + lon
                + ", locality=" + locality + ", adminArea=" + adminArea + ", countryCode=" + countryCode + "]";
    }
}
