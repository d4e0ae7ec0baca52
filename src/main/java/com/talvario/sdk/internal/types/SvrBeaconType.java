package com.talvario.sdk.internal.types;

import com.talvario.sdk.util.GsonHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Kind of stolen-vehicle beacon a tag sends. The int code is what the upload worker carries in
 * its input data.
 */
public enum SvrBeaconType {
    ACTIVE(0),
    PARKED(1),
    INACTIVE(2);

    public final int code;

    SvrBeaconType(int code) {
        this.code = code;
    }

    /**
     * Null for a code that names no beacon type, such as -1 for a missing value.
     */
    public static SvrBeaconType getBeaconType(int code) {
        for (SvrBeaconType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    public static int getBeaconTypeAsInt(SvrBeaconType type) {
        return type == null ? -1 : type.code;
    }

    /**
     * The "beacon" record for the filter engine, e.g.
     * {"tag_mac_address":"aa:bb:cc:dd:ee:ff","ts":1600000000,"beacon_type":"PARKED"}. ts is in
     * seconds.
     */
    public static String getJson(String mac, long tsSeconds, SvrBeaconType type) {
        Map<String, Object> beacon = new LinkedHashMap<>();
        beacon.put("tag_mac_address", mac);
        beacon.put("ts", tsSeconds);
        beacon.put("beacon_type", type == null ? null : type.name());
        return GsonHelper.getGson().toJson(beacon);
    }
}
