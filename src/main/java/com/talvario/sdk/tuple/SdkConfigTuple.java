/*
 * Bundles one snapshot of the SDK's setup and the app's situation into a single Tuple. It holds
 * the Play services version and status, foreground preference and state, app importance, two
 * received timestamps, and service and stillness flags. It also holds power-management state,
 * location and activity-recognition permission state, an auto-revoke flag and four feature
 * toggles. The constructor only copies its 24 arguments into final fields, and toString prints
 * each one, so the object is a read-only record for logging or reporting.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Device;

public class SdkConfigTuple extends Tuple {
    public static final String TAG = "SdkConfigTuple";

    public final int googlePlayServicesVersion;
    public final boolean fgPref;
    public final String googlePlayStatus;
    public final AppImportance appImportance;
    public final boolean inFg;
    /**
     * Both timestamps are stored as given, with no range check like the one Location.getSaneTime
     * applies.
     */
    public final long uaReceivedTs;
    public final long locReceivedTs;

    // debug info about app/configuration
    public final boolean svcRunning;
    public final boolean deviceStill;

    // system state
    public final boolean phoneLowBattery;
    /**
     * This Boolean and the other boxed ones can be null, which toString prints as null; the
     * primitive fields always hold a value.
     */
    public final Boolean ignBatteryOpt;
    public final Boolean doze;
    public final String appStandbyBucket;
    public final Boolean appInactive;
    public final Boolean bgRestricted;
    public final Boolean powerSave;

    // permissions
    public final Device.LocationPermissionState netloc;
    /**
     * Both permission fields use Device.LocationPermissionState rather than a boolean, unlike
     * activityRecognitionPermission.
     */
    public final Device.LocationPermissionState gps;
    public final boolean activityRecognitionPermission;

    public final Boolean autoRevokeWhitelisted;

    // gemini messaging
    public final Boolean geminiEnablePersonalTimeVideoOutward;
    public final Boolean geminiEnableRiderIncidentAutorespond;
    public final Boolean geminiEnableNotificationForIncidents;
    public final Boolean geminiEnablePersonalTimeVideoInward;

    /**
     * The parameter order differs from the field order, with googlePlayStatus second instead of
     * fgPref. Callers must follow this signature exactly, because many neighbouring parameters
     * share a type, and a swapped pair of booleans or Booleans still compiles.
     */
    public SdkConfigTuple(int googlePlayServicesVersion,
                   String googlePlayStatus,
                   boolean fgPref,
                   AppImportance appImportance,
                   boolean inFg,
                   long uaReceivedTs,
                   long locReceivedTs,
                   boolean svcRunning,
                   boolean deviceStill,
                   boolean phoneLowBattery,
                   Boolean ignBatteryOpt,
                   Boolean doze,
                   String appStandbyBucket,
                   Boolean appInactive,
                   Boolean bgRestricted,
                   Boolean powerSave,
                   Device.LocationPermissionState netloc,
                   Device.LocationPermissionState gps,
                   boolean activityRecognitionPermission,
                   Boolean autoRevokeWhitelisted,
                   Boolean geminiEnablePersonalTimeVideoOutward,
                   Boolean geminiEnableRiderIncidentAutorespond,
                   Boolean geminiEnableNotificationForIncidents,
                   Boolean geminiEnablePersonalTimeVideoInward) {
        this.googlePlayServicesVersion = googlePlayServicesVersion;
        this.googlePlayStatus = googlePlayStatus;
        this.fgPref = fgPref;
        this.appImportance = appImportance;
        this.inFg = inFg;
        this.uaReceivedTs = uaReceivedTs;
        this.locReceivedTs = locReceivedTs;
        this.svcRunning = svcRunning;
        this.deviceStill = deviceStill;

        // system state
        this.phoneLowBattery = phoneLowBattery;
        this.ignBatteryOpt = ignBatteryOpt;
        this.doze = doze;
        this.appStandbyBucket = appStandbyBucket;
        this.appInactive = appInactive;
        this.bgRestricted = bgRestricted;
        this.powerSave = powerSave;

        // permissions
        this.netloc = netloc;
        this.gps = gps;
        this.activityRecognitionPermission = activityRecognitionPermission;

        this.autoRevokeWhitelisted = autoRevokeWhitelisted;

        // gemini messaging
        this.geminiEnablePersonalTimeVideoOutward = geminiEnablePersonalTimeVideoOutward;
        this.geminiEnableRiderIncidentAutorespond = geminiEnableRiderIncidentAutorespond;
        this.geminiEnableNotificationForIncidents = geminiEnableNotificationForIncidents;
        this.geminiEnablePersonalTimeVideoInward = geminiEnablePersonalTimeVideoInward;
    }

    /**
     * Overrides Object.toString without the annotation. The two String fields are wrapped in
     * single quotes, so a null status prints as 'null'.
     */
    public String toString() {
        return "[googlePlayServicesVersion=" + googlePlayServicesVersion +
                ", googlePlayStatus='" + googlePlayStatus + '\'' +
                ", fgPref=" + fgPref +
                ", appImportance=" + appImportance +
                ", inFg=" + inFg +
                ", uaReceivedTs=" + uaReceivedTs +
                ", locReceivedTs=" + locReceivedTs +
                ", svcRunning=" + svcRunning +
                ", deviceStill=" + deviceStill +
                ", phoneLowBattery=" + phoneLowBattery +
                ", ignBatteryOpt=" + ignBatteryOpt +
                ", doze=" + doze +
                ", appStandbyBucket='" + appStandbyBucket + '\'' +
                ", appInactive=" + appInactive +
                ", bgRestricted=" + bgRestricted +
                ", powerSave=" + powerSave +
                ", netloc=" + netloc +
                ", gps=" + gps +
                ", activityRecognitionPermission=" + activityRecognitionPermission +
                ", autoRevokeWhitelisted=" + autoRevokeWhitelisted +
                ", geminiEnablePersonalTimeVideoOutward=" + geminiEnablePersonalTimeVideoOutward +
                ", geminiEnableRiderIncidentAutorespond=" + geminiEnableRiderIncidentAutorespond +
                ", geminiEnableNotificationForIncidents=" + geminiEnableNotificationForIncidents +
                ", geminiEnablePersonalTimeVideoInward=" + geminiEnablePersonalTimeVideoInward +
                ']';
    }
}
