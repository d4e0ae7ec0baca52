package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.types.TagEncryptionMode;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK configuration. Every value lives in the SDK preferences (Sp), so each getter sees the
 * latest value and all SDK classes that read the same keys agree with it:
 * <ul>
 * <li>what the app hands in through {@link #customizeService(ServiceConfiguration)} (endpoint, API
 * key, release mode, service components),</li>
 * <li>the key/value map the server sends with get_config ({@link #setServerConfiguration}); a
 * "true"/"false" value is stored as a boolean and anything else as text, the form in which the
 * SDK reads its settings,</li>
 * <li>the settings the user changes in the app.</li>
 * </ul>
 * The device id is kept in the persisted preferences, so it survives a logout.
 */
public class AppConfiguration implements Configuration {

    private static final String TAG = "AppConfiguration";

    // keys of the service components; InternalConfiguration.getComponentName reads them
    public static final String COMPONENT_NAME_FOR_TRIP_RECORDING_SERVICE = "com.talvario.TRIP_RECORDING_SERVICE";
    public static final String COMPONENT_NAME_FOR_ANOMALY_RECEIVER = "com.talvario.ANOMALY_RECEIVER";
    public static final String notificationActivityKey = "com.talvario.PUSH_NOTIFICATION_ACTIVITY";
    /**
     * The component the SDK cannot work without; a missing entry is logged as an error.
     */
    public static final String REQUIRED_COMPONENT_KEY = COMPONENT_NAME_FOR_TRIP_RECORDING_SERVICE;

    /**
     * Every ISO 3166-1 alpha-2 country code, e.g. "US" or "DE".
     */
    public static final Set<String> ISO3166_ALPHA_2_CODES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(Locale.getISOCountries())));

    // defaults of the preference-backed settings that other SDK classes read
    public static final boolean PREF_ALLOW_CALL_STATE_MONITORING_DEFAULT = true;
    public static final boolean PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT = false;
    public static final String PREF_AWS_REGION_DEFAULT = "us-east-1";
    public static final boolean PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT = false;
    public static final boolean PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT = false;
    public static final boolean PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT = true;
    public static final boolean PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT = false;
    public static final boolean PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT = true;
    public static final boolean PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT = true;
    public static final boolean PREF_ENABLE_BT8_SCAN_ONLY_DEFAULT = false;
    public static final boolean PREF_ENABLE_BT_AUTO_MODE_DEFAULT = false;
    public static final boolean PREF_ENABLE_BT_CONNECTED_DEVICE_LOGGING_NAME_DEFAULT = true;
    public static final boolean PREF_ENABLE_DOCKED_AUTO_MODE_DEFAULT = false;
    public static final boolean PREF_ENABLE_IMPACT_ALERT_DEFAULT = true;
    public static final Boolean PREF_ENABLE_KEYSTORE_DEFAULT = Boolean.TRUE;
    public static final boolean PREF_ENABLE_NETWORK_ENV_LOGGING_DEFAULT = false;
    public static final boolean PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_DEFAULT = false;
    public static final boolean PREF_ENABLE_POST_TAG_LOCATION_DEFAULT = false;
    public static final boolean PREF_ENABLE_S3_DOWNLOAD_RESULT_DEFAULT = false;
    public static final boolean PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT = false;
    public static final boolean PREF_ENABLE_UPLOAD_LOGS_AFTER_PANIC_DEFAULT = false;
    public static final boolean PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT = true;
    public static final boolean PREF_IS_DELETE_TRIP_AFTER_UPLOAD_DEFAULT = true;
    public static final boolean PREF_LOG_FULL_HTTP_REQUEST_HEADERS_DEFAULT = false;
    public static final boolean PREF_LOG_FULL_HTTP_REQUEST_RESPONSE_BODY_DEFAULT = false;
    public static final boolean PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_DEFAULT = false;
    public static final boolean PREF_PHONE_IMPACT_SERVER_NOTIFICATION_ENABLED_DEFAULT = true;
    public static final boolean PREF_PROXY_UPLOAD_ONLY_DEFAULT = false;
    public static final boolean PREF_RECORD_MAGNETOMETER_DEFAULT = false;
    public static final boolean PREF_RECORD_PRESSURE_DEFAULT = false;
    public static final boolean PREF_STORE_LOCATION_LOCALLY_ENABLED_DEFAULT = false;
    public static final boolean PREF_TAG_SEND_KEEPALIVE_DEFAULT = true;
    public static final boolean PREF_TAG_TRACES_TO_DEVICE_LOGS_DEFAULT = false;
    public static final boolean PREF_TAG_TRACES_TO_TICKS_DEFAULT = false;
    public static final boolean PREF_TOGGLE_BLUETOOTH_FORCE_ON_DEFAULT = false;
    public static final boolean PREF_USE_FILTERENGINE_IMPACT_DATA_DEFAULT = false;
    public static final boolean RECORD_BICYCLE_DEFAULT = false;

    public static final int MIN_BATTERY_LEVEL_TO_START_TRIP_DEFAULT = 15;

    // switches for debugging, changed only at run time
    /**
     * Whether tuples (locations, device state, activity, battery) are written to the filter engine.
     */
    public static boolean recordTuples = true;
    /**
     * Whether Wi-Fi scans and Wi-Fi info are written as well; needs recordTuples.
     */
    public static boolean recordWifi = true;
    /**
     * Whether log lines show coordinates; otherwise they print "X".
     */
    public static boolean showLocationInLogs = false;
    public static boolean useHighSensorRate = false;

    // values handed in by the app
    static final String KEY_ENDPOINT = "endpoint";
    static final String KEY_API_KEY = "api_key";
    static final String KEY_RELEASE_MODE = "release_mode";
    static final String KEY_APP_VERSION = "app_version";
    static final String KEY_DEVICE_ID = "device_id";

    // values sent by the server
    static final String KEY_SERVER_CONFIGURATION_KEYS = "server_configuration_keys";
    static final String KEY_VALID_COUNTRIES = "valid_countries";
    static final String KEY_TAG_COMPANY_IDS = "tag_company_ids";
    static final String KEY_OVERRIDE_TAG_UUID = "override_tag_uuid";
    static final String KEY_TAG_ENCRYPTION_MODE = "tag_encryption_mode";
    static final String KEY_SVR_ENABLED = "enable_svr";
    static final String KEY_CUSTOM_DRIVE_ID_ENABLED = "enable_custom_drive_id";
    static final String KEY_DRIVE_DETECTION_ENABLED = "enable_drive_detection";
    static final String KEY_MIN_BATTERY_LEVEL_TO_START_TRIP = "min_battery_level_to_start_trip";
    static final String KEY_SERVICE_RUNS_IN_BACKGROUND = "service_runs_in_background";
    static final String KEY_FORCE_FOREGROUND_SERVICE = "force_foreground_service";

    // settings kept for the user
    static final String KEY_ACTIVE_DRIVE_DETECTOR = "active_drive_detector";
    static final String KEY_USER_DRIVE_DETECTION_ENABLED = "user_drive_detection_enabled";
    static final String KEY_UPLOAD_WIFI_ONLY = "upload_wifi_only";
    static final String KEY_SERVICE_FOREGROUND = "service_foreground_preferred";
    static final String KEY_RECORD_BICYCLE = "record_bicycle";
    static final String KEY_SHOW_TOASTS = "show_toasts";
    static final String KEY_VERBOSE_LOGCAT = "VERBOSE_LOGCAT";

    private static final String[] SETTINGS_KEYS = {
            KEY_ENDPOINT, KEY_API_KEY, KEY_RELEASE_MODE,
            KEY_ACTIVE_DRIVE_DETECTOR, KEY_USER_DRIVE_DETECTION_ENABLED, KEY_UPLOAD_WIFI_ONLY,
            KEY_SERVICE_FOREGROUND, KEY_RECORD_BICYCLE, KEY_SHOW_TOASTS, KEY_VERBOSE_LOGCAT,
            RecordingSchedule.RECORDING_SCHEDULE_ACTIVE_KEY
    };

    private static final String[] COMPONENT_KEYS = {
            COMPONENT_NAME_FOR_TRIP_RECORDING_SERVICE, COMPONENT_NAME_FOR_ANOMALY_RECEIVER, notificationActivityKey
    };

    public static AppConfiguration instance;

    public final Context context;
    public final SharedPreferences prefs;
    public final SharedPreferences persistedPrefs;

    public AppConfiguration(Context context) {
        this.context = context;
        this.prefs = Sp.get(context);
        this.persistedPrefs = Sp.getPersisted(context);
        writeDefaults();
    }

    /**
     * Creates the configuration with the application context on first use. Later calls return the
     * same instance.
     */
    public static synchronized AppConfiguration getConfiguration(Context context) {
        if (instance == null) {
            instance = new AppConfiguration(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Throws IllegalArgumentException until getConfiguration(Context) has run once.
     */
    public static synchronized AppConfiguration getConfiguration() {
        if (instance == null) {
            throw new IllegalArgumentException("Must use getConfiguration(Context) at least once before using this method.");
        }
        return instance;
    }

    /**
     * Asks for the server configuration: once, or also periodically from now on. With
     * clearCacheBeforeFetch the next answer counts as changed even if it equals the last one.
     */
    public static void fetchConfiguration(Context context, boolean startPeriodicFetch, boolean clearCacheBeforeFetch) {
        getConfiguration(context);
        ConfigFetcher.getInstance(context).scheduleFetch(startPeriodicFetch, clearCacheBeforeFetch);
    }

    /**
     * Reloads the configuration and asks for the server configuration, see reload.
     */
    public static void refresh(Context context, boolean startPeriodicFetch, boolean clearCacheBeforeFetch) {
        getConfiguration(context).reload(context, startPeriodicFetch, clearCacheBeforeFetch);
    }

    /**
     * Sets up the configuration with its defaults and schedules the server configuration fetch;
     * called when the SDK schedules its background jobs.
     */
    public static void startBackgroundTasks(Context context, boolean startPeriodicFetch, boolean clearCacheBeforeFetch) {
        CLog.i(TAG, "startBackgroundTasks periodic=" + startPeriodicFetch + " clear=" + clearCacheBeforeFetch);
        fetchConfiguration(context, startPeriodicFetch, clearCacheBeforeFetch);
    }

    /**
     * Stores the values that do not come from the server: the installed app version, and a device
     * id if there is none yet.
     */
    private synchronized void writeDefaults() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_APP_VERSION, readAppVersion());
        edit.apply();
        if (persistedPrefs.getString(KEY_DEVICE_ID, null) == null) {
            persistedPrefs.edit().putString(KEY_DEVICE_ID, UUID.randomUUID().toString()).apply();
        }
    }

    private String readAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            CLog.w(TAG, "app version not found: " + e.getMessage());
        }
        return "mock";
    }

    // --- values from the app ---

    @Override
    public synchronized void customizeService(ServiceConfiguration serviceConfiguration) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_ENDPOINT, serviceConfiguration.getEndpoint());
        edit.putString(KEY_API_KEY, serviceConfiguration.getCmtApiKey());
        edit.putBoolean(KEY_RELEASE_MODE, serviceConfiguration.isReleaseMode());
        putComponentName(edit, COMPONENT_NAME_FOR_TRIP_RECORDING_SERVICE, serviceConfiguration.getTripRecordingService());
        putComponentName(edit, COMPONENT_NAME_FOR_ANOMALY_RECEIVER, serviceConfiguration.getAnomalyReceiver());
        edit.apply();
        CLog.i(TAG, "customizeService endpoint=" + serviceConfiguration.getEndpoint()
                + " release=" + serviceConfiguration.isReleaseMode());
    }

    /**
     * Names the activity that a tapped push notification opens.
     */
    public synchronized void setComponentNameForPushNotification(ComponentName componentName) {
        SharedPreferences.Editor edit = prefs.edit();
        putComponentName(edit, notificationActivityKey, componentName);
        edit.apply();
    }

    /**
     * Stored in the two entries InternalConfiguration.getComponentName reads; null removes them.
     */
    private static void putComponentName(SharedPreferences.Editor edit, String key, ComponentName componentName) {
        if (componentName == null) {
            edit.remove(key + "_CLASS");
            edit.remove(key + "_PACKAGE");
        } else {
            edit.putString(key + "_CLASS", componentName.getClassName());
            edit.putString(key + "_PACKAGE", componentName.getPackageName());
        }
    }

    @Override
    public String getEndpoint() {
        return prefs.getString(KEY_ENDPOINT, null);
    }

    /**
     * Empty when the app gave no key, so request headers can always be built.
     */
    @Override
    public String getApiKey() {
        return prefs.getString(KEY_API_KEY, "");
    }

    /**
     * True until the app says otherwise, so debug features stay off by default.
     */
    @Override
    public boolean isReleaseMode() {
        return Sp.getBooleanPreference(prefs, KEY_RELEASE_MODE, true);
    }

    @Override
    public String getDeviceID() {
        String deviceId = persistedPrefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            writeDefaults();
            deviceId = persistedPrefs.getString(KEY_DEVICE_ID, null);
        }
        return deviceId;
    }

    @Override
    public String getAppVersion() {
        return prefs.getString(KEY_APP_VERSION, readAppVersion());
    }

    /**
     * The version tag of the SDK resources, or "mock" where they are not packaged.
     */
    @Override
    public String getSdkVersion() {
        try {
            return context.getString(com.talvario.sdk.core.R.string.sdk_version_tag);
        } catch (Resources.NotFoundException e) {
            return "mock";
        }
    }

    /**
     * E.g. "3.4.1" in release mode and "3.4.1 (dev)" otherwise.
     */
    @Override
    public String getProdVersionOrDev() {
        String version = getAppVersion();
        return isReleaseMode() ? version : version + " (dev)";
    }

    // --- server configuration ---

    /**
     * Stores the server's values in the preferences; keys the previous configuration had and this
     * one lacks are removed, so their defaults apply again. A null map counts as empty.
     */
    @Override
    public synchronized void setServerConfiguration(HashMap<String, String> serverConfiguration) {
        Map<String, String> values = serverConfiguration == null ? Collections.<String, String>emptyMap() : serverConfiguration;
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : prefs.getStringSet(KEY_SERVER_CONFIGURATION_KEYS, Collections.<String>emptySet())) {
            if (!values.containsKey(key)) {
                edit.remove(key);
            }
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            putServerValue(edit, entry.getKey(), entry.getValue());
        }
        edit.putStringSet(KEY_SERVER_CONFIGURATION_KEYS, new HashSet<>(values.keySet()));
        edit.apply();
        CLog.i(TAG, "setServerConfiguration " + values.size() + " keys");
    }

    /**
     * "true" and "false" (any case) become booleans, everything else stays text; null removes the
     * key.
     */
    private static void putServerValue(SharedPreferences.Editor edit, String key, String value) {
        if (value == null) {
            edit.remove(key);
        } else if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            edit.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            edit.putString(key, value);
        }
    }

    /**
     * Comma-separated codes, e.g. "US,CA"; null when the server names none, which allows every
     * country.
     */
    @Override
    public Set<String> getValidCountries() {
        return Sp.getCsvPreferenceAsSetOfStrings(prefs, KEY_VALID_COUNTRIES);
    }

    /**
     * Comma-separated ids, e.g. "12,40"; null when the server names none, which allows every tag.
     */
    @Override
    public List<Short> getTagCompanyIds() {
        return Sp.getCsvPreferenceAsListOfShorts(prefs, KEY_TAG_COMPANY_IDS);
    }

    /**
     * Hex text of the UUID; null when none is set.
     */
    @Override
    public byte[] getOverrideTagUuid() {
        String hex = prefs.getString(KEY_OVERRIDE_TAG_UUID, null);
        if (hex == null || hex.trim().isEmpty()) {
            return null;
        }
        return StringUtils.hexToBytes(hex.trim());
    }

    /**
     * OPTIONAL unless the server names another mode (case does not matter).
     */
    @Override
    public TagEncryptionMode getTagEncryptionMode() {
        String mode = prefs.getString(KEY_TAG_ENCRYPTION_MODE, null);
        if (mode == null) {
            return TagEncryptionMode.OPTIONAL;
        }
        try {
            return TagEncryptionMode.valueOf(mode.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            CLog.w(TAG, "unknown tag encryption mode " + mode);
            return TagEncryptionMode.OPTIONAL;
        }
    }

    @Override
    public boolean isSvrEnabled() {
        return Sp.getBooleanPreference(prefs, KEY_SVR_ENABLED, false);
    }

    @Override
    public boolean isCustomDriveIdEnabled() {
        return Sp.getBooleanPreference(prefs, KEY_CUSTOM_DRIVE_ID_ENABLED, false);
    }

    @Override
    public boolean isDriveDetectionAllowedByServer() {
        return Sp.getBooleanPreference(prefs, KEY_DRIVE_DETECTION_ENABLED, true);
    }

    /**
     * Battery percentage below which no trip starts on battery power.
     */
    @Override
    public int getMinBatteryLevelToStartTrip() {
        return Sp.getPreferenceAsPositiveInteger(prefs, MIN_BATTERY_LEVEL_TO_START_TRIP_DEFAULT,
                KEY_MIN_BATTERY_LEVEL_TO_START_TRIP, String.valueOf(MIN_BATTERY_LEVEL_TO_START_TRIP_DEFAULT));
    }

    /**
     * Whether the trip service may run without a foreground notification.
     */
    @Override
    public boolean doesServiceRunInBackground() {
        return Sp.getBooleanPreference(prefs, KEY_SERVICE_RUNS_IN_BACKGROUND, false);
    }

    @Override
    public boolean isServiceForegroundForced() {
        return Sp.getBooleanPreference(prefs, KEY_FORCE_FOREGROUND_SERVICE, false);
    }

    // --- settings ---

    @Override
    public DriveDetectorType getActiveDriveDetector() {
        return DriveDetectorType.getEnum(prefs.getInt(KEY_ACTIVE_DRIVE_DETECTOR,
                DriveDetectorType.getCode(DriveDetectorType.PHONE_ONLY)));
    }

    /**
     * A change is announced with CONFIGURATION_CHANGED, so a running service switches detector.
     */
    @Override
    public void setActiveDriveDetector(DriveDetectorType driveDetectorType) {
        boolean changed;
        synchronized (this) {
            changed = getActiveDriveDetector() != driveDetectorType;
            prefs.edit().putInt(KEY_ACTIVE_DRIVE_DETECTOR, DriveDetectorType.getCode(driveDetectorType)).apply();
        }
        if (changed) {
            CLog.i(TAG, "setActiveDriveDetector " + driveDetectorType);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvario.action.CONFIGURATION_CHANGED"));
        }
    }

    @Override
    public boolean isDriveDetectionAllowedByClient() {
        return Sp.getBooleanPreference(prefs, KEY_USER_DRIVE_DETECTION_ENABLED, true);
    }

    /**
     * Set for users whose recording follows a fleet schedule.
     */
    @Override
    public boolean isFleetUser() {
        return Sp.getBooleanPreference(prefs, RecordingSchedule.RECORDING_SCHEDULE_ACTIVE_KEY, false);
    }

    @Override
    public boolean isUploadOnWifiOnly() {
        return Sp.getBooleanPreference(prefs, KEY_UPLOAD_WIFI_ONLY, false);
    }

    @Override
    public void setUploadOnWifiOnly(boolean uploadOnWifiOnly) {
        prefs.edit().putBoolean(KEY_UPLOAD_WIFI_ONLY, uploadOnWifiOnly).apply();
    }

    /**
     * The user's choice to keep the trip service in the foreground; on unless the user turned it
     * off.
     */
    @Override
    public boolean isUserPreferenceServiceForeground() {
        return Sp.getBooleanPreference(prefs, KEY_SERVICE_FOREGROUND, true);
    }

    /**
     * Announced with ACTION_UI_SETTING_CHANGED, so a running service applies it at once.
     */
    @Override
    public void setUserPreferenceForServiceForeground(boolean foreground) {
        prefs.edit().putBoolean(KEY_SERVICE_FOREGROUND, foreground).apply();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvario.action.ACTION_UI_SETTING_CHANGED"));
    }

    /**
     * Foreground when the server forces it or the user prefers it.
     */
    @Override
    public boolean isRunningServiceInForegroundPreferred() {
        return isServiceForegroundForced() || isUserPreferenceServiceForeground();
    }

    /**
     * The phone-only detector reads the same preference.
     */
    @Override
    public boolean isRecordBicycleTrips() {
        return Sp.getBooleanPreference(prefs, KEY_RECORD_BICYCLE, RECORD_BICYCLE_DEFAULT);
    }

    @Override
    public void setRecordBicycleTrips(boolean recordBicycleTrips) {
        prefs.edit().putBoolean(KEY_RECORD_BICYCLE, recordBicycleTrips).apply();
    }

    @Override
    public boolean canShowToasts() {
        return Sp.getBooleanPreference(prefs, KEY_SHOW_TOASTS, false);
    }

    @Override
    public void enableToasts(boolean enable) {
        prefs.edit().putBoolean(KEY_SHOW_TOASTS, enable).apply();
    }

    /**
     * CLog reads the same preference to decide which lines reach logcat.
     */
    @Override
    public boolean isLogcatVerbose() {
        return Sp.getBooleanPreference(prefs, KEY_VERBOSE_LOGCAT, false);
    }

    @Override
    public void enableVerboseLogcat(boolean enable) {
        prefs.edit().putBoolean(KEY_VERBOSE_LOGCAT, enable).apply();
    }

    // --- life cycle ---

    /**
     * Removes the server values, the app's values and the settings, and forgets the cached server
     * answer, so the next fetch applies the configuration again. The device id is kept.
     */
    @Override
    public void reinitialize() {
        synchronized (this) {
            SharedPreferences.Editor edit = prefs.edit();
            for (String key : prefs.getStringSet(KEY_SERVER_CONFIGURATION_KEYS, Collections.<String>emptySet())) {
                edit.remove(key);
            }
            edit.remove(KEY_SERVER_CONFIGURATION_KEYS);
            for (String key : SETTINGS_KEYS) {
                edit.remove(key);
            }
            for (String key : COMPONENT_KEYS) {
                putComponentName(edit, key, null);
            }
            edit.apply();
        }
        ConfigFetcher.getInstance(context).clearCachedConfig();
        writeDefaults();
        CLog.i(TAG, "reinitialize");
    }

    /**
     * Stores the defaults again (e.g. after an app update) and asks for the server configuration:
     * once, or also periodically; with clearCacheBeforeFetch the answer counts as changed.
     */
    @Override
    public void reload(Context context, boolean startPeriodicFetch, boolean clearCacheBeforeFetch) {
        writeDefaults();
        ConfigFetcher.getInstance(context).scheduleFetch(startPeriodicFetch, clearCacheBeforeFetch);
    }
}
