package com.talvario.sdk.types;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The SDK configuration as the SDK and the app read it: what the app hands in through
 * {@link ServiceConfiguration}, the values the server sends with get_config, and the settings kept
 * in preferences. {@code AppConfiguration.getConfiguration(Context)} returns the instance.
 */
public interface Configuration {

    // --- values from the app (ServiceConfiguration) ---

    /**
     * Takes over endpoint, API key, release mode and the service components of the app.
     */
    void customizeService(ServiceConfiguration serviceConfiguration);

    String getEndpoint();

    String getApiKey();

    boolean isReleaseMode();

    String getDeviceID();

    String getAppVersion();

    String getSdkVersion();

    /**
     * The app version for display; in a build that is not in release mode a development marker.
     */
    String getProdVersionOrDev();

    // --- server configuration (get_config) ---

    /**
     * Stores the key/value map sent by the server; the getters below then see the server values.
     */
    void setServerConfiguration(HashMap<String, String> serverConfiguration);

    Set<String> getValidCountries();

    List<Short> getTagCompanyIds();

    /**
     * A tag UUID that replaces the company ids when scanning for tags, or null.
     */
    byte[] getOverrideTagUuid();

    TagEncryptionMode getTagEncryptionMode();

    boolean isSvrEnabled();

    boolean isCustomDriveIdEnabled();

    boolean isDriveDetectionAllowedByServer();

    int getMinBatteryLevelToStartTrip();

    boolean doesServiceRunInBackground();

    boolean isServiceForegroundForced();

    // --- settings kept in preferences ---

    DriveDetectorType getActiveDriveDetector();

    void setActiveDriveDetector(DriveDetectorType driveDetectorType);

    boolean isDriveDetectionAllowedByClient();

    boolean isFleetUser();

    boolean isUploadOnWifiOnly();

    void setUploadOnWifiOnly(boolean uploadOnWifiOnly);

    boolean isUserPreferenceServiceForeground();

    void setUserPreferenceForServiceForeground(boolean foreground);

    boolean isRunningServiceInForegroundPreferred();

    boolean isRecordBicycleTrips();

    void setRecordBicycleTrips(boolean recordBicycleTrips);

    boolean canShowToasts();

    void enableToasts(boolean enable);

    boolean isLogcatVerbose();

    void enableVerboseLogcat(boolean enable);

    // --- life cycle ---

    /**
     * Drops every stored and server value and returns to the defaults (used on logout).
     */
    void reinitialize();

    /**
     * Stores the defaults again and asks for the server configuration: once, or also periodically;
     * with clearCacheBeforeFetch the answer counts as changed.
     */
    void reload(Context context, boolean startPeriodicFetch, boolean clearCacheBeforeFetch);
}
