/*
 * Holds the drive-detection tuning values as immutable fields and builds one shared copy from
 * shared preferences. getInstance reads each value through the Sp helpers, passing a preference
 * key, a typed fallback and a string fallback. It then hands all of them, in positional order, to
 * the constructor, which copies the ones assigned below into public final fields. The built object
 * is cached in the static instance field, so after the first call every caller gets the same
 * values and preferences are not reread.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

/**
 * Every instance field is final and set exactly once in the constructor, so a changed tuning value
 * needs a new object rather than a mutation of this one.
 */
public class DriveDetectorConfig {
    /**
     * Defaults to 60 (key drive_detector_s_thr_s) when built through getInstance.
     */
    public final float startSpeedThreshold;
    /**
     * Defaults to 30 (key drive_detector_b_s).
     */
    public final float startWindowSec;
    /**
     * Read with getPreferenceAsPositiveInteger; the int fallback is 1.
     */
    public final int minInVehicleCount;

    /**
     * Defaults to 30 (key drive_detector_startmonitor_s_thr).
     */
    public final float startMonitorSpeedThreshold;

    /**
     * Defaults to 150, against 60 for the start threshold.
     */
    public final float endSpeedThreshold;
    /**
     * Defaults to 90, three times the 30 used for the start window.
     */
    public final float endWindowSec;
    /**
     * Defaults to 0.5; its counterpart stillWeightDown defaults to -0.1, so the two weights differ
     * in both sign and size.
     */
    public final float stillWeightUp;
    public final float stillWeightDown;
    /**
     * Defaults to 90 (key drive_detector_z_still).
     */
    public final float stillDurationSec;

    /**
     * The four activity weights default to 0.8, 0.2, 0.1 and 0.2, in the order the fields are
     * declared.
     */
    public final float onFootWeight;
    public final float onBicycleWeight;
    public final float tiltingWeight;
    public final float unknownWeight;
    /**
     * Defaults to 50 (key drive_detector_trafficmonitor_s_thr).
     */
    public final float trafficSpeedThreshold;
    /**
     * Read with getPreferenceAsPositiveInteger, like the other int thresholds.
     */
    public final int trafficRampThreshold;
    /**
     * Defaults to 2.0, while the paired count gpsNonzeroThreshold defaults to 3.
     */
    public final float gpsSpeedThreshold;
    public final int gpsNonzeroThreshold;
    /**
     * Defaults to 300000, the same value as recentGpsWindowMs.
     */
    public final long stopIfNoLocationMs;
    /**
     * Declared float but filled from an int constructor parameter (fallback 50), so only whole
     * values arrive through getInstance.
     */
    public final float stopIfRecentDistanceLtMeters;
    /**
     * Defaults to 1.0 (key drive_detector_stop_if_speed_less_than).
     */
    public final float stopIfSpeedLessThan;
    public final long recentGpsWindowMs;

    /**
     * These three switches take their defaults from AppConfiguration constants rather than from
     * literals.
     */
    public final boolean usePhantomDetection;
    public final boolean suppressOnUnchangedWifi;
    public final boolean useNetlocOverride;
    /**
     * Defaults to 100 (key drive_detector_min_distance_from_phantom).
     */
    public final float phantomMinDistance;
    /**
     * Stored from the constructor parameter ignoreWalk; defaults to 11.
     */
    public final float ignoreWalkSpeed;

    /**
     * Defaults to 250 (key drive_detector_wifi_loss_distance).
     */
    public final float wifiLossDistance;

    /**
     * Filled by the first getInstance call and then returned unchanged by every later call.
     */
    public static DriveDetectorConfig instance;

    /**
     * Arguments are positional and many neighbouring parameters share a type, so swapping two
     * floats still compiles. stillDurationSec comes before stillWeightDown here, although the
     * fields are declared the other way round. Only the values assigned in the body are kept on
     * the object.
     */
    public DriveDetectorConfig(float startSpeedThreshold, float startWindowSec, int minInVehicleCount,
                                float startMonitorSpeedThreshold, int startMonitorTimeoutMs, int startMonitorGpsIntersampleTimeMs,
                                long startMonitorGpsCheckDurMs, float startMonitorGpsSpeedThreshold, int startMonitorGpsNonzeroThreshold,
                                float endSpeedThreshold, float endWindowSec, float stillWeightUp, float stillDurationSec, float stillWeightDown,
                                float onFootWeight, float onBicycleWeight, float tiltingWeight, float unknownWeight,
                                float trafficSpeedThreshold, int trafficRampThreshold, int trafficGpsIntersampleMs,
                                long trafficGpsCheckDurMs, float gpsSpeedThreshold, int gpsNonzeroThreshold, long recentGpsWindowMs,
                                long periodicStillnessCheckDurMs, long inDriveCheckDurMs, long stopIfNoLocationMs, long inDriveActivityCheckMs,
                                int stopIfRecentDistanceLtMeters, int netlocOverrideDelaySec, boolean useNetlocOverride, boolean tripStartSuppressionForTest,
                                float stopIfSpeedLessThan, float phantomMinDistance, long phantomMinAge, boolean usePhantomDetection,
                                boolean allowMockPhantoms, boolean suppressOnUnchangedWifi,
                                float ignoreWalk, float wifiLossDistance) {
        this.startSpeedThreshold = startSpeedThreshold;
        this.startWindowSec = startWindowSec;
        this.minInVehicleCount = minInVehicleCount;
        this.startMonitorSpeedThreshold = startMonitorSpeedThreshold;
        this.endSpeedThreshold = endSpeedThreshold;
        this.endWindowSec = endWindowSec;
        this.stillWeightUp = stillWeightUp;
        this.stillWeightDown = stillWeightDown;
        this.stillDurationSec = stillDurationSec;
        this.onFootWeight = onFootWeight;
        this.onBicycleWeight = onBicycleWeight;
        this.tiltingWeight = tiltingWeight;
        this.unknownWeight = unknownWeight;
        this.trafficSpeedThreshold = trafficSpeedThreshold;
        this.trafficRampThreshold = trafficRampThreshold;
        this.gpsSpeedThreshold = gpsSpeedThreshold;
        this.gpsNonzeroThreshold = gpsNonzeroThreshold;
        this.stopIfNoLocationMs = stopIfNoLocationMs;
        this.stopIfRecentDistanceLtMeters = stopIfRecentDistanceLtMeters;
        this.stopIfSpeedLessThan = stopIfSpeedLessThan;
        this.recentGpsWindowMs = recentGpsWindowMs;

        this.usePhantomDetection = usePhantomDetection;
        this.suppressOnUnchangedWifi = suppressOnUnchangedWifi;
        this.useNetlocOverride = useNetlocOverride;
        this.phantomMinDistance = phantomMinDistance;
        this.ignoreWalkSpeed = ignoreWalk;

        this.wifiLossDistance = wifiLossDistance;
    }

    /**
     * Synchronized on the class, so two threads making the first call at once cannot both build an
     * instance. The Context is only consulted on the call that actually builds it.
     */
    public static synchronized DriveDetectorConfig getInstance(Context c) {
        if (instance == null) {
            SharedPreferences prefs = Sp.get(c);

            // Each read passes a key, a typed fallback and a string fallback; the typed values
            // here are the defaults quoted on the fields.
            float startSpeedThreshold = Sp.getPreferenceAsFloat(prefs, 60.f, "drive_detector_s_thr_s", "60");
            float startWindowSec = Sp.getPreferenceAsFloat(prefs, 30.f, "drive_detector_b_s", "30");
            int minInVehicleCount = Sp.getPreferenceAsPositiveInteger(prefs, 1, "drive_detector_c_min_in_vehicle", "1");
            float startMonitorSpeedThreshold = Sp.getPreferenceAsFloat(prefs, 30.f, "drive_detector_startmonitor_s_thr", "30");
            // These start-monitor timings and thresholds are read here and passed to the
            // constructor along with the rest.
            int startMonitorTimeoutMs = Sp.getPreferenceAsPositiveInteger(prefs, 120 * 1000, "drive_detector_startmonitor_timeout_key", "120000");
            int startMonitorGpsIntersampleTimeMs = Sp.getPreferenceAsPositiveInteger(prefs, 1000, "drive_detector_startmonitor_gps_intersample_time", "1000");
            long startMonitorGpsCheckDurMs = Sp.getPreferenceAsLong(prefs, 30 * 1000L, "drive_detector_startmonitor_gps_checkdur", "60000");
            float startMonitorGpsSpeedThreshold = Sp.getPreferenceAsFloat(prefs, 3.f, "drive_detector_startmonitor_gpsspd_spd_thr", "3");
            int startMonitorGpsNonzeroThreshold = Sp.getPreferenceAsPositiveInteger(prefs, 3, "drive_detector_startmonitor_gpsspd_nonzero_thr", "3");
            float endSpeedThreshold = Sp.getPreferenceAsFloat(prefs, 150.f, "drive_detector_s_thr_e", "150");
            float endWindowSec = Sp.getPreferenceAsFloat(prefs, 90.f, "drive_detector_b_e", "90");
            float stillWeightUp = Sp.getPreferenceAsFloat(prefs, 0.5f, "drive_detector_w_still_u", "0.5");
            float stillDurationSec = Sp.getPreferenceAsFloat(prefs, 90.f, "drive_detector_z_still", "90");
            float stillWeightDown = Sp.getPreferenceAsFloat(prefs, -0.10f, "drive_detector_w_still_d", "-0.1");
            float onFootWeight = Sp.getPreferenceAsFloat(prefs, 0.8f, "drive_detector_w_on_foot", "0.8");
            float onBicycleWeight = Sp.getPreferenceAsFloat(prefs, 0.2f, "drive_detector_w_on_bicycle", "0.2");
            float tiltingWeight = Sp.getPreferenceAsFloat(prefs, 0.1f, "drive_detector_w_tilting", "0.1");
            float unknownWeight = Sp.getPreferenceAsFloat(prefs, 0.2f, "drive_detector_w_unknown", "0.2");
            float trafficSpeedThreshold = Sp.getPreferenceAsFloat(prefs, 50.f, "drive_detector_trafficmonitor_s_thr", "50");
            int trafficRampThreshold = Sp.getPreferenceAsPositiveInteger(prefs, 65000, "drive_detector_trafficmonitor_ramp_thr", "25000");
            int trafficGpsIntersampleMs = Sp.getPreferenceAsPositiveInteger(prefs, 2000, "drive_detector_trafficmonitor_gps_intersample_time", "2000");
            long trafficGpsCheckDurMs = Sp.getPreferenceAsLong(prefs, 20000L, "drive_detector_trafficmonitor_gps_checkdur", "20000");
            float gpsSpeedThreshold = Sp.getPreferenceAsFloat(prefs, 2.0f, "drive_detector_trafficmonitor_gpsspd_thr", "2");
            int gpsNonzeroThreshold = Sp.getPreferenceAsPositiveInteger(prefs, 3, "drive_detector_trafficmonitor_gpsspd_nonzero_thr", "3");
            long recentGpsWindowMs = Sp.getPreferenceAsLong(prefs, 300000L, "drive_detector_recent_gps_window_ms", "300000");
            long periodicStillnessCheckDurMs = Sp.getPreferenceAsLong(prefs, 300000L, "drive_detector_periodic_check_ms", "300000");

            // Defaults to 299000, one second below the 300000 used for periodicStillnessCheckDurMs
            // and stopIfNoLocationMs.
            long inDriveCheckDurMs = Sp.getPreferenceAsLong(prefs, 299000L, "drive_detector_assume_still_after_ms", "299000");
            long stopIfNoLocationMs = Sp.getPreferenceAsLong(prefs, 300000L, "drive_detector_stop_if_no_location_ms_key", "300000");
            long inDriveActivityCheckMs = Sp.getPreferenceAsLong(prefs, 180000L, "drive_detector_in_drive_activity_check_ms_key", "180000");
            int stopIfRecentDistanceLtMeters = Sp.getPreferenceAsPositiveInteger(prefs, 50, "drive_detector_stop_if_recent_distance_less_than_x_meters", "50");

            int netlocOverrideDelaySec = Sp.getPreferenceAsPositiveInteger(prefs, 120, "netloc_override_delay_sec", "120");

            // Boolean switches are read with getBooleanPreference and fall back to
            // AppConfiguration constants.
            boolean useNetlocOverride = Sp.getBooleanPreference(prefs, "use_netloc_override", AppConfiguration.PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT);
            boolean tripStartSuppressionForTest = Sp.getBooleanPreference(prefs, "distance_wifi_trip_start_suppression",  AppConfiguration.PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT);

            float stopIfSpeedLessThan = Sp.getPreferenceAsFloat(prefs, 1.0f, "drive_detector_stop_if_speed_less_than", "1");
            float phantomMinDistance = Sp.getPreferenceAsFloat(prefs, 100.f, "drive_detector_min_distance_from_phantom", "100");
            long phantomMinAge = Sp.getPreferenceAsLong(prefs, 1800000L, "drive_detector_min_time_since_phantom", "1800000");
            boolean usePhantomDetection = Sp.getBooleanPreference(prefs, "drive_detector_use_phantom_detection", AppConfiguration.PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT);
            boolean allowMockPhantoms = Sp.getBooleanPreference(prefs, "drive_detector_allow_mock_phantoms", AppConfiguration.PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT);

            boolean suppressOnUnchangedWifi = Sp.getBooleanPreference(prefs, "drive_detector_suppress_on_unchanged_wifi", AppConfiguration.PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT);

            float ignoreWalk = Sp.getPreferenceAsFloat(prefs, 11.f, "drive_detector_ignore_walk_speed", "11");

            float wifiLossDistance = Sp.getPreferenceAsFloat(prefs, 250.f, "drive_detector_wifi_loss_distance", "250");

            // The argument order must mirror the constructor signature exactly, including
            // stillDurationSec before stillWeightDown and the int stopIfRecentDistanceLtMeters in
            // its slot.
            instance = new DriveDetectorConfig(startSpeedThreshold, startWindowSec, minInVehicleCount,
                    startMonitorSpeedThreshold, startMonitorTimeoutMs, startMonitorGpsIntersampleTimeMs,
                    startMonitorGpsCheckDurMs, startMonitorGpsSpeedThreshold, startMonitorGpsNonzeroThreshold,
                    endSpeedThreshold, endWindowSec,
                    stillWeightUp, stillDurationSec, stillWeightDown,
                    onFootWeight, onBicycleWeight,
                    tiltingWeight, unknownWeight, trafficSpeedThreshold, trafficRampThreshold, trafficGpsIntersampleMs, trafficGpsCheckDurMs,
                    gpsSpeedThreshold, gpsNonzeroThreshold, recentGpsWindowMs, periodicStillnessCheckDurMs, inDriveCheckDurMs, stopIfNoLocationMs, inDriveActivityCheckMs, stopIfRecentDistanceLtMeters,
                    netlocOverrideDelaySec, useNetlocOverride, tripStartSuppressionForTest, stopIfSpeedLessThan, phantomMinDistance, phantomMinAge, usePhantomDetection, allowMockPhantoms,
                    suppressOnUnchangedWifi, ignoreWalk, wifiLossDistance);
        }
        // Later calls skip the whole block and return the cached object, so preference changes
        // made after the first call are not picked up here.
        return instance;
    }
}
