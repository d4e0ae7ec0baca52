/*
 * Immutable location sample used as a Tuple. It can be built from an Android Location, from
 * explicit fields, from a lat/lon pair or from a Parcel. The Android-based constructor replaces
 * out-of-range times via getSaneTime, chooses GPS or network as the source, and records
 * mock-provider origin. writeToParcel and Location(Parcel) move the same fields in the same order.
 * Equality and hashing cover position, altitude, accuracy, speed, bearing and the gps flag.
 */
package com.talvario.sdk.tuple;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.types.SimpleLocation;

import java.io.Serializable;

public class Location extends Tuple implements Serializable, Parcelable, Cloneable {

    public static final long serialVersionUID = -8731107216262539631L;

    public final double lat;
    public final double lon;
    public final double alt;
    public final float acc;
    public final float sp;
    public final float b;
    public final long epoch;
    public final boolean gps;
    public final Boolean isFromMockProvider;          // TRUE for mock locations, else null

    // 2017-01-01 00:00:00 UTC
    private static final long MINIMUM_TIME = 1483228800000L;

    // 2030-01-01 00:00:00 UTC
    private static final long MAXIMUM_TIME = 1893456000000L;

    /**
     * This value is stored in sp when the Android location reports no speed.
     */
    public static float INVALID_SPEED = -1f;

    /** set once a coerced epoch has been logged */
    public static boolean sDidCoercedEpoch = false;

    /**
     * Being transient keeps source out of Java serialization; the Parcel path rebuilds it from the
     * gps flag instead.
     */
    public final transient LocationSource source;

    /**
     * Clears the one-time flag, so the next coerced epoch is logged again.
     */
    public static void resetStats() {
        sDidCoercedEpoch = false;
    }

    /**
     * This constructor, which clone uses, stores every value as given and applies no time check.
     */
    public Location(long time, double lat, double lon, double alt, float acc, float speed, float bearing, long epoch, boolean gps, Boolean isFromMockProvider, LocationSource source) {
        super(time);
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.acc = acc;
        this.sp = speed;
        this.b = bearing;
        this.epoch = epoch;
        this.gps = gps;
        this.isFromMockProvider = isFromMockProvider;
        this.source = source;
    }

    public Location(android.location.Location loc) {
        this(loc, null);
    }

    public Location(android.location.Location loc, LocationSource source) {
        // The raw time goes through getSaneTime twice, once for ts and once for epoch; comparing
        // the raw time with epoch below detects that it was replaced.
        super(getSaneTime(loc.getTime()));
        acc = loc.getAccuracy();
        lat = loc.getLatitude();
        lon = loc.getLongitude();
        alt = loc.getAltitude();
        sp = loc.hasSpeed() ? loc.getSpeed() : INVALID_SPEED;
        b = loc.getBearing();
        epoch = getSaneTime(loc.getTime());
        // Only the first coercion is logged, until resetStats clears the flag.
        if (loc.getTime() != epoch && !sDidCoercedEpoch) {
            sDidCoercedEpoch = true;
            CLog.w("Location", "Coerced epoch " + loc.getTime() + " -> " + epoch);
        }
        if (source != null) {
            this.source = source;
            // An explicit source takes precedence over the provider name, and gps is true only for
            // LocationSource.GPS.
            gps = source == LocationSource.GPS;
        } else if ("gps".equals(loc.getProvider())) {
            this.source = LocationSource.GPS;
            gps = true;
        } else if ("network".equals(loc.getProvider())) {
            this.source = LocationSource.NETLOC;
            gps = false;
        } else {
            // unknown provider: treat as GPS if it has a speed and good accuracy
            loc.getProvider();
            // Example: a location from any other provider with a speed and accuracy 20 becomes
            // GPS. With accuracy exactly 50 it falls to NETLOC, because the test is strict.
            if (loc.hasSpeed() && loc.getAccuracy() < 50) {
                this.source = LocationSource.GPS;
                gps = true;
            } else {
                this.source = LocationSource.NETLOC;
                gps = false;
            }
        }

        if (loc.isFromMockProvider()) {
            isFromMockProvider = true;
        } else {
            isFromMockProvider = null;
        }
    }

    /**
     * Builds a minimal fix: accuracy 1, with zero altitude, speed, bearing and epoch, and marked
     * as GPS. ts is left to Tuple's no-argument constructor.
     */
    public Location(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        alt = 0d;
        acc = 1f;
        sp = 0f;
        b = 0f;
        epoch = 0L;
        source = LocationSource.GPS;
        gps = true;
        isFromMockProvider = null;
    }

    /**
     * Returns the distance in meters. Android's distanceBetween writes it into the first slot of
     * the one-element array.
     */
    public float distanceTo(Location l2) {
        float distance[] = new float[1];
        android.location.Location.distanceBetween(lat, lon, l2.lat,l2.lon,distance);
        return distance[0];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Location.class != o.getClass()) return false;

        Location location = (Location)o;

        if (Double.compare(location.lat, lat) != 0) return false;
        if (Double.compare(location.lon, lon) != 0) return false;
        if (Double.compare(location.alt, alt) != 0) return false;
        if (Float.compare(location.acc, acc) != 0) return false;
        if (Float.compare(location.sp, sp) != 0) return false;
        if (Float.compare(location.b, b) != 0) return false;
        // epoch, ts, source and isFromMockProvider are not compared, so the same fix taken at two
        // different times counts as equal.
        if (gps != location.gps) return false;

        return true;
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(lat);
        int result = (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(alt);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        // acc, sp and b hash to 0 when they equal zero, and -0.0f compares equal to +0.0f here.
        // Any other value hashes to its raw float bits.
        result = 31 * result + (acc != +0.0f ? Float.floatToIntBits(acc) : 0);
        result = 31 * result + (sp != +0.0f ? Float.floatToIntBits(sp) : 0);
        result = 31 * result + (b != +0.0f ? Float.floatToIntBits(b) : 0);
        result = 31 * result + (gps ? 1 : 0);
        return result;
    }

    /**
     * Keeps ts, position, altitude and source, and drops accuracy, speed, bearing, epoch and the
     * gps flag.
     */
    public static SimpleLocation getSimpleLocation(Location location) {
        return new SimpleLocation(location.ts, location.lat, location.lon, location.alt, location.source);
    }

    /**
     * Returns time unchanged when it lies within MINIMUM_TIME to MAXIMUM_TIME inclusive. Example:
     * a time of 0 is replaced by Clock.now() when that value is in range, and otherwise by
     * System.currentTimeMillis() with no further check.
     */
    public static long getSaneTime(long time) {
        if ((time < MINIMUM_TIME) || (time > MAXIMUM_TIME)) {
            long elapsedTime = Clock.now();
            if ((elapsedTime < MINIMUM_TIME) || (elapsedTime > MAXIMUM_TIME)) {
                time = System.currentTimeMillis();
            } else {
                time = elapsedTime;
            }
        }

        return time;
    }

    @Override
    public String toString() {
        return "[gps=" + gps +
                ", lat=" + (AppConfiguration.showLocationInLogs ? lat : "X") +
                ", lon=" + (AppConfiguration.showLocationInLogs ? lon : "X") +
                ", alt=" + alt +
                ", acc=" + acc +
                ", sp=" + sp +
                ", b=" + b +
                ", ts=" + ts +
                " src=" + ((source == null) ? "" : (source.toString())) +
                ", age=" + (Clock.now() - epoch) +
                "]";
    }

    /**
     * Android requires this Parcelable factory to rebuild single Location objects and arrays from
     * a Parcel.
     */
    public static Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel parcel) {
            return new Location(parcel);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * The write order here must match the read order in Location(Parcel); the mock flag is written
     * as 1 only when it is TRUE.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(lat);
        parcel.writeDouble(lon);
        parcel.writeDouble(alt);
        parcel.writeFloat(acc);
        parcel.writeFloat(sp);
        parcel.writeFloat(b);
        parcel.writeLong(epoch);
        parcel.writeInt(gps ? 1 :0);
        parcel.writeInt(Boolean.TRUE.equals(isFromMockProvider) ? 1 : 0);
    }

    /**
     * Reads the fields in the order writeToParcel writes them. source is derived from the gps
     * flag, and the mock flag comes back as TRUE or null.
     */
    public Location(Parcel parcel) {
        lat = parcel.readDouble();
        lon = parcel.readDouble();
        alt = parcel.readDouble();
        acc = parcel.readFloat();
        sp = parcel.readFloat();
        b = parcel.readFloat();
        epoch = parcel.readLong();
        gps = parcel.readInt() == 1;
        source = gps ? LocationSource.GPS : LocationSource.NETLOC;
        isFromMockProvider = parcel.readInt() == 1 ? Boolean.TRUE : null;
    }

    /**
     * Copies every field, including ts and source, through the full constructor.
     */
    public Location clone() {
        return new Location(ts, lat, lon, alt, acc, sp, b, epoch, gps,
                isFromMockProvider, source);
    }

}
