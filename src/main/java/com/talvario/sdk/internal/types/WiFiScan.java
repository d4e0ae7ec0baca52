package com.talvario.sdk.internal.types;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.util.StringUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class WiFiScan {

    @SerializedName(value="bssid")
    public final String BSSID;
    public final int level;
    @SerializedName(value="ssid")
    public final String SSID;
    public final int frequency;
    public final long age; // age of last scan in seconds
    public final Boolean isConnected;

    public static final String OPT_OUT_STRING_1 = "_nomap";
    public static final String OPT_OUT_STRING_2 = "_optout";

    public WiFiScan(final String BSSID, final int level, final String SSID, final int frequency, final long ageInSeconds, final boolean isConnected) {
        // BSSID and SSID are only ever stored as shortened hashes, never raw. A null input stays
        // null.
        this.BSSID = ((BSSID != null) ? StringUtils.getShortenedString(StringUtils.hash(BSSID)) : null);
        this.level = level;
        this.SSID = ((SSID != null) ? StringUtils.getShortenedString(StringUtils.hash(SSID)) : null);
        this.frequency = frequency;
        this.age = ageInSeconds;
        // Holds either TRUE or null, never FALSE. A disconnected scan leaves the field unset.
        this.isConnected = isConnected ? Boolean.TRUE : null;
    }

    public static boolean isOptOutScan(String scanName) {
        if (scanName == null) return false;
        // Lowercasing with Locale.US makes the marker match case-insensitive and independent of
        // the device locale.
        String noMapSSID = scanName.toLowerCase(Locale.US);
        return noMapSSID.contains(WiFiScan.OPT_OUT_STRING_1) || noMapSSID.contains(WiFiScan.OPT_OUT_STRING_2);
    }

    @Override
    public String toString() {
        // Field values are printed only when this flag is set. Otherwise a fixed placeholder is
        // returned.
        if (AppConfiguration.recordTuples) {
            return "[" +
                    "BSSID:" + BSSID +
                    ", SSID:" + SSID +
                    ", level:" + level +
                    ", freq:" + frequency +
                    ", age:" + age +
                    ", isConnected:" + isConnected + "]";
        }
        return "[WiFiScan]";
    }

}
