package com.talvario.sdk.types;

/**
 * A point of a trip line (the SDK's own type, not the one of the maps library).
 */
public class LatLng {
    public final double lat;
    public final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString() {
        return "LatLng{lat=" + lat + ", lng=" + lng + '}';
    }
}
