/*
 * Location snapshot for live tracking, with lat and lon narrowed to float. It is built either from
 * a full SDK Location or from coordinates plus epoch seconds alone; in the second case alt, acc,
 * sp and b are null.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.tuple.Location;

public class LiveTrackingLocation {
    public final float lat;
    public final float lon;
    public final Float alt;
    public final Float acc;
    public final Float sp;
    public final Float b;
    public final long epoch;

    public LiveTrackingLocation(Location loc) {
        // Casting double to float keeps only about seven significant digits of each coordinate.
        this.lat = (float) loc.lat;
        this.lon = (float) loc.lon;
        // alt is cast and then auto-boxed, so this constructor always yields a non-null alt.
        this.alt = (float) loc.alt;
        this.acc = loc.acc;
        this.sp = loc.sp;
        this.b = loc.b;
        this.epoch = loc.epoch;
    }

    public LiveTrackingLocation(float lat, float lon, long epochSec) {
        this.lat = lat;
        this.lon = lon;
        this.alt = null;
        this.acc = null;
        this.sp = null;
        this.b = null;
        this.epoch = epochSec;
    }

    @Override
    public String toString() {
        // Coordinates print as X unless AppConfiguration.showLocationInLogs is true, while every
        // other field always prints.
        return "LiveTrackingLocation{" +
                "lat=" + (AppConfiguration.showLocationInLogs ? lat : "X") +
                ", lon=" + (AppConfiguration.showLocationInLogs ? lon : "X") +
                ", alt=" + alt +
                ", acc=" + acc +
                ", sp=" + sp +
                ", b=" + b +
                ", epoch=" + epoch +
                '}';
    }
}
