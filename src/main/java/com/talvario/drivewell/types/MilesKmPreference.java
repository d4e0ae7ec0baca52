package com.talvario.drivewell.types;

/**
 * An explicit app preference can be set for miles and km display. Default is from device
 * region setting.
 */
public enum MilesKmPreference {
    /**
     * Only KM and MILES override the device region; LOCALE defers to it.
     */
    LOCALE,     // i.e. use the locale setting
    KM,         // explicitly chose to use km
    MILES       // explicitly chose to use miles
}
