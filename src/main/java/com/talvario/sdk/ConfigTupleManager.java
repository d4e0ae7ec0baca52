/*
 * Builds a snapshot of device and SDK state that affects background operation, as an
 * SdkConfigTuple, and logs it on request. buildTuple gathers Google Play Services status, app
 * importance, location permission and provider state, battery and power-saving state, stillness,
 * service state, stored background trip timestamps and optional feature flags from the
 * environment's SharedPreferences. It passes them all positionally to the SdkConfigTuple
 * constructor. The battery monitor and stillness detector are fixed when the shared instance is
 * first created, and a CoreEnv passed to a later getInstance call is ignored.
 */
package com.talvario.sdk;

import android.os.Build;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.SdkConfigTuple;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;

import com.google.android.gms.common.GoogleApiAvailability;


public class ConfigTupleManager {

    public static ConfigTupleManager instance;

    public final CoreEnv env;

    public final BatteryMonitor batteryMonitor;
    public final StillnessDetector stillnessDetector;

    public ConfigTupleManager(CoreEnv env, BatteryMonitor batteryMonitor, StillnessDetector stillnessDetector) {
        this.env = env;
        this.batteryMonitor = batteryMonitor;
        this.stillnessDetector = stillnessDetector;
    }

    public static synchronized ConfigTupleManager getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new ConfigTupleManager(env,
                                              BatteryMonitor.get(env.getContext()),
                                              StillnessDetector.get(env.getContext()));
        }
        return instance;
    }

    public SdkConfigTuple buildTuple() {
        String playServicesStatus;
        try {
            int playServicesStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(env.getContext());
            // 0 means Play Services are available
            if (playServicesStatusCode != 0) {
                // record is called on every build that sees a nonzero code, and the matching error
                // string is logged each time.
                env.getEventsManager().record(DeviceEvent.GOOGLE_PLAY_SERVICES_UNAVAILABLE);
                CLog.w(TAG, "Google Play Services Error: " + GoogleApiAvailability.getInstance().getErrorString(playServicesStatusCode));
            }
            // The status string comes from getErrorString for every code, including 0; if the
            // availability check throws IllegalStateException, the event name is used instead.
            playServicesStatus = GoogleApiAvailability.getInstance().getErrorString(playServicesStatusCode);
        } catch (IllegalStateException e) {
            playServicesStatus = DeviceEvent.GOOGLE_PLAY_SERVICES_UNAVAILABLE.toString();
        }

        AppImportance importance = BatteryOptimizationUtils.getAppImportance();
        // Only FOREGROUND and FOREGROUND_SERVICE count as high importance; every other value gives
        // false.
        boolean appImportanceHigh = importance == AppImportance.FOREGROUND ||
                                    importance == AppImportance.FOREGROUND_SERVICE;

        Device.LocationPermissionState netLocPermState = PermissionUtils.getNetLocPermissionState(env.getContext());
        // A disabled provider overrides the permission result, so a granted permission with
        // network location turned off is reported as SYSTEM_DISABLED; GPS below follows the same
        // rule.
        if (!PermissionUtils.isNetLocEnabled(env.getContext())) {
            netLocPermState = Device.LocationPermissionState.SYSTEM_DISABLED;
        }
        Device.LocationPermissionState gpsPermState = PermissionUtils.getGpsPermissionState(env.getContext());
        if (!PermissionUtils.isGpsEnabled(env.getContext())) {
            gpsPermState = Device.LocationPermissionState.SYSTEM_DISABLED;
        }

        Boolean autoRevokeWhitelisted = null;
        // isAutoRevokeWhitelisted exists only from API 30 (R), so older devices report null rather
        // than false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            autoRevokeWhitelisted = env.getContext().getPackageManager().isAutoRevokeWhitelisted();
        }

        // Each feature flag is tri-state: null when the key was never stored, otherwise the stored
        // boolean, so an unset flag stays distinguishable from false.
        Boolean enablePersonalTimeVideoOutward = null;
        if(env.getSp().contains("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_OUTWARD")) {
            enablePersonalTimeVideoOutward = env.getSp().getBoolean("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_OUTWARD", false);
        }
        Boolean enableRiderIncidentAutorespond = null;
        if(env.getSp().contains("GEMINI_ENABLE_RIDER_INCIDENT_AUTORESPOND")) {
            enableRiderIncidentAutorespond = env.getSp().getBoolean("GEMINI_ENABLE_RIDER_INCIDENT_AUTORESPOND", false);
        }
        Boolean enableNotificationForIncidents = null;
        if(env.getSp().contains("GEMINI_ENABLE_NOTIFICATION_FOR_INCIDENTS")) {
            enableNotificationForIncidents = env.getSp().getBoolean("GEMINI_ENABLE_NOTIFICATION_FOR_INCIDENTS", false);
        }
        Boolean enablePersonalTimeVideoInward = null;
        if(env.getSp().contains("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_INWARD")) {
            enablePersonalTimeVideoInward = env.getSp().getBoolean("GEMINI_ENABLE_PERSONAL_TIME_VIDEO_INWARD", false);
        }

        // The arguments are positional and many adjacent ones are Boolean or boolean, so
        // reordering them here or in the constructor would still compile yet swap fields;
        // battery-low is passed as the negation of evaluateBatteryOk(false).
        return new SdkConfigTuple(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE,
                                  playServicesStatus,
                                  env.getConfiguration().isUserPreferenceServiceForeground(),
                                  importance,
                                  appImportanceHigh,
                                  getBgTripUaReceivedMillis(),
                                  getBgTripLocationReceivedMillis(),
                                  CmtService.isRunning(),
                                  stillnessDetector.isStill(),
                                  !batteryMonitor.evaluateBatteryOk(false),
                                  BatteryOptimizationUtils.getIsIgnoringBatteryOptimizations(env.getContext()),
                                  BatteryOptimizationUtils.getIsDozeMode(env.getContext()),
                                  BatteryOptimizationUtils.getAppStandbyBucket(env.getContext()),
                                  BatteryOptimizationUtils.isAppInactive(env.getContext()),
                                  BatteryOptimizationUtils.isBackgroundRestricted(env.getContext()),
                                  BatteryOptimizationUtils.getIsPowerSaveMode(env.getContext()),
                                  netLocPermState,
                                  gpsPermState,
                                  PermissionUtils.hasUserActivityPermissions(env.getContext()),
                                  autoRevokeWhitelisted,
                                  enablePersonalTimeVideoOutward,
                                  enableRiderIncidentAutorespond,
                                  enableNotificationForIncidents,
                                  enablePersonalTimeVideoInward
                                  );
    }

    private long getBgTripUaReceivedMillis() {
        // Returns 0 when BG_TRIP_UA_RECEIVED_MILLIS was never stored; the location time below uses
        // the same default.
        return env.getSp().getLong("BG_TRIP_UA_RECEIVED_MILLIS", 0);
    }


    private long getBgTripLocationReceivedMillis() {
        return env.getSp().getLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", 0);
    }


    public void logTuple(String tag) {
        // CLog is initialized from the environment's context before the tuple is built and logged,
        // so callers of this method need not initialize it first.
        CLog.initialize(env.getContext());

        CLog.i(tag, buildTuple().toString());
    }

    private static final String TAG = "ConfigTupleManager";
}
