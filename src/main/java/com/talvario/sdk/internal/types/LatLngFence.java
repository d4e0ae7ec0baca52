/*
 * A named point with latitude, longitude, accuracy and the Clock time at which it was built. Two
 * constant names label parked and user fences. Both distanceTo methods return meters computed by
 * Android's Location.distanceBetween, to another fence or to an SDK tuple Location. The created
 * flag starts false and changes only through setCreated.
 */
package com.talvario.sdk.internal.types;

import android.location.Location;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.Clock;

public class LatLngFence {
    public static final String PARKED_FENCE = "PARKED_FENCE";
    public static final String USER_FENCE = "USER_FENCE";
    public final double lat;
    public final double lon;
    public final float accuracy;
    public final String name;
    public final long ts;
    public boolean created;

    public LatLngFence(double lat, double lon, float accuracy, String name) {
        this.created = false; // has it been created with the SDK?
        // Set once from Clock.now() at construction and never updated.
        this.ts = Clock.now();
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.name = name;
    }

    public float distanceTo(LatLngFence fp2) {
        float[] res = new float[1];
        // distanceBetween writes the distance in meters into res[0]. A one-element array is enough
        // because only the distance is read, not the bearings.
        Location.distanceBetween(lat, lon, fp2.lat, fp2.lon, res);
        return res[0];
    }

    public float distanceTo(com.talvario.sdk.tuple.Location loc) {
        float[] res = new float[1];
        // Same calculation, but it reads lat and lon from the SDK's tuple Location.
        Location.distanceBetween(lat, lon, loc.lat, loc.lon, res);
        return res[0];
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    @Override
    public String toString() {
        // Coordinates are printed only when AppConfiguration.showLocationInLogs is true; accuracy and name are
        // always printed.
        return "LatLngFence{" +
                (AppConfiguration.showLocationInLogs ? "lat=" + lat + " " : "") +
                (AppConfiguration.showLocationInLogs ? "lon=" + lon  : "") +
                " acc=" + accuracy +
                " name='" + name +
                '}';
    }
}
