package com.talvario.sdk.internal.types;

import com.talvario.sdk.tuple.Location;

/**
 * Body of stolen_vehicle_alert: when (epoch ms) and where a tag's beacon was seen, and its kind.
 * The location is null when no fix could be taken.
 */
public class SvrAlert {
    public final long ts;
    public final String tagMacAddress;
    public final Location location;
    public final SvrBeaconType beaconType;

    public SvrAlert(long ts, String tagMacAddress, Location location, SvrBeaconType beaconType) {
        this.ts = ts;
        this.tagMacAddress = tagMacAddress;
        this.location = location;
        this.beaconType = beaconType;
    }

    @Override
    public String toString() {
        return "SvrAlert{" +
                "ts=" + ts +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", location=" + location +
                ", beaconType=" + beaconType +
                '}';
    }
}
