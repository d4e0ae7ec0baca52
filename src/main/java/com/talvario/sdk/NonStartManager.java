/*
 * Lists every current reason that trip recording cannot run. It checks airplane mode, country,
 * user dates and trial, server and user switches, fleet schedule, detector-specific device state,
 * background restriction and authentication. The list is rebuilt on each call, and an empty list
 * means recording is enabled. The monitors it needs are fetched once in the constructor and reused
 * by the shared instance.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

import static com.talvario.sdk.types.NonStartReasons.*;

public class NonStartManager {
    public final CoreEnv env;
    public final BatteryMonitor batteryMonitor;
    public final StandbyModeManager standbyModeManager;
    public final LocationUtils2 airplaneModeMonitor;
    public final FleetScheduleManager fleetScheduleManager;

    public static NonStartManager instance;

    /**
     * Creates the instance on the first call only; later calls ignore the env they are given.
     */
    public static synchronized NonStartManager get(CoreEnv env) {
        if (null == instance) {
            instance = new NonStartManager(env);
        }
        return instance;
    }

    public NonStartManager(CoreEnv env){
        this.env = env;
        this.batteryMonitor = BatteryMonitor.get(env.getContext());
        this.standbyModeManager = StandbyModeManager.get(env.getContext());
        this.airplaneModeMonitor = LocationUtils2.getInstance(env.getContext());
        this.fleetScheduleManager = FleetScheduleManager.get(env.getContext());
    }

    /**
     * Checks are independent, so several reasons can appear together, in check order; for example,
     * airplane mode on and 0 trial days left give AIRPLANE_MODE followed by
     * USER_AFTER_EXPIRED_DATE.
     */
    public List<NonStartReasons> getNonStartReasons(){
        Configuration config = env.getConfiguration();
        UserManager um = env.getUserManager();
        List<NonStartReasons> reasons = new ArrayList<>();

        if (airplaneModeMonitor.isAirplaneModeOn()) {
            reasons.add(AIRPLANE_MODE); // device in airplane mode
        }

        if (!env.getConnectionManager().isValidCountry()) {
            reasons.add(INVALID_COUNTRY); // country not allowed
        }
        if (!um.isAfterStartRecordingDate()) {
            reasons.add(USER_BEFORE_START_RECORDING_DATE); // cannot record trips before a certain date
        }
        // Zero counts as expired as well as negative values, so a user with 0 days remaining is
        // already blocked.
        if (um.getDaysRemainingInTrial() <= 0) {
            reasons.add(USER_AFTER_EXPIRED_DATE); // trips cannot be recorded because the trial has expired
        }
        if (!config.isDriveDetectionAllowedByServer()) {
            reasons.add(REMOTE_DRIVE_DETECTOR_DISABLED); // the backend has switched this off
        }
        if (!config.isDriveDetectionAllowedByClient()) {
            reasons.add(USER_DRIVE_DETECTION_DISABLED); // the end user has switched off trip recording
        }
        // The off-duty schedule is consulted only for fleet users; other users never get
        // FLEET_OFF_DUTY.
        if (config.isFleetUser() && fleetScheduleManager.isOffDuty()){
            reasons.add(FLEET_OFF_DUTY); // fleet users can schedule trip recording on/off
        }


        // TAG detection checks only Bluetooth, and PHONE_ONLY checks only standby, battery and
        // power save; any other detector adds nothing in this switch.
        switch (config.getActiveDriveDetector()) {
            case TAG:
                if (!com.talvario.sdk.util.TagUtils.isBtEnabled(env.getContext())) {
                    reasons.add(BT_DISABLED); // bluetooth is disabled on the phone
                }
                break;
            case PHONE_ONLY:
                if (standbyModeManager.isInStandby()){
                    reasons.add(STANDBY_ENABLED); // Standby is ON
                }
                if (!batteryMonitor.evaluateBatteryOk(true)) {
                    reasons.add(LOW_BATTERY); // device battery is low
                }
                if (BatteryOptimizationUtils.isInPowerSave(env.getContext())) {
                    reasons.add(POWER_SAVE); // power save mode is active
                }
                break;
            default:
                break;
        }

        // The helper can return null, which is treated as not restricted.
        Boolean backgroundRestricted = BatteryOptimizationUtils.isBackgroundRestricted(env.getContext());
        if (backgroundRestricted != null && backgroundRestricted) {
            reasons.add(BACKGROUND_RESTRICTED); // background activity is restricted
        }

        if (!um.isAuthenticated()) {
            reasons.add(NOAUTH);
        }

        return reasons;
    }

    /** @hide */
    public boolean isTripRecordingEnabled() {
        // True only when the list is empty, so any single reason disables recording.
        List<NonStartReasons> nonStartReasons = getNonStartReasons();
        return nonStartReasons.isEmpty();
    }
}
