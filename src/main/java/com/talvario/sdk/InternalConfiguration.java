/*
 * Reads the SDK's tunable settings from one SharedPreferences store. Each getter reads its key at
 * call time and falls back to a default when the key is absent. A single shared instance is
 * created by get(Context), and it must exist before the no-argument get() is used, which otherwise
 * throws. Numeric values go through Sp helpers, which take the default both as a number and as a
 * string; most booleans come straight from the store, with defaults held in AppConfiguration. Some
 * values are derived rather than stored: the queue and bucket names and the S3 endpoint are built
 * from region and token, and two timeouts are converted from seconds to milliseconds.
 */
package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.util.Sp;

public class InternalConfiguration {

    /**
     * Shared instance, filled lazily by get(Context); it is public and not final, so code outside
     * these methods can also replace it.
     */
    public static InternalConfiguration instance;
    /**
     * Every getter reads this store afresh and caches nothing, so a changed preference takes
     * effect on the next call.
     */
    public final SharedPreferences preferences;

    public InternalConfiguration(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Synchronized on the class so two threads cannot both see null and build two instances; the
     * context is used only on the first call and ignored afterwards.
     */
    public static synchronized InternalConfiguration get(Context context) {
        if (instance == null) {
            instance = new InternalConfiguration(Sp.get(context));
        }
        return instance;
    }

    /**
     * Needs a prior get(Context) call; until then the instance is null and this throws
     * IllegalArgumentException.
     */
    public static synchronized InternalConfiguration get() {
        if (instance == null) {
            throw new IllegalArgumentException("Must use get(Context) at least once before using this method.");
        }
        return instance;
    }

    public long getMaxForceTickUploadAge() {
        // Default 259200000 ms is 3 days.
        return Sp.getPreferenceAsLong(preferences, 259200000L, "json_stream_max_age_force_upload", "259200000");
    }

    public boolean isFullHttpHeaderLoggingEnabled() {
        return preferences.getBoolean("log_full_http_request_headers",
                AppConfiguration.PREF_LOG_FULL_HTTP_REQUEST_HEADERS_DEFAULT);
    }

    public boolean isFullHttpBodyLoggingEnabled() {
        return preferences.getBoolean("log_full_http_request_and_response_body",
                AppConfiguration.PREF_LOG_FULL_HTTP_REQUEST_RESPONSE_BODY_DEFAULT);
    }

    public boolean isNetworkEnvLoggingEnabled() {
        return preferences.getBoolean("enable_network_env_logging",
                AppConfiguration.PREF_ENABLE_NETWORK_ENV_LOGGING_DEFAULT);
    }

    public boolean isBluetoothDevicesLoggingEnabled() {
        return preferences.getBoolean("enable_bluetooth_devices_logging",
                AppConfiguration.PREF_ENABLE_BT_CONNECTED_DEVICE_LOGGING_NAME_DEFAULT);
    }

    public boolean shouldUploadLogsAfterPanic() {
        return preferences.getBoolean("enable_upload_logs_after_panic",
                AppConfiguration.PREF_ENABLE_UPLOAD_LOGS_AFTER_PANIC_DEFAULT);
    }

    public boolean isS3DownloadEnabled() {
        return preferences.getBoolean("s3_download_trip_results", AppConfiguration.PREF_ENABLE_S3_DOWNLOAD_RESULT_DEFAULT);
    }

    public boolean isTagLiveTrackingEnabled() {
        return preferences.getBoolean("enable_post_tag_location",
                AppConfiguration.PREF_ENABLE_POST_TAG_LOCATION_DEFAULT);
    }

    public boolean areAutomaticLocationUpdatesEnabled() {
        // Derived, not stored: the period defaults to -1, so automatic posting stays off until a
        // positive period is set; 0 also counts as off.
        return (getAutomaticLocationPostDelayPeriod() > 0);
    }

    public boolean isPhoneOnlyLiveTrackingEnabled() {
        return preferences.getBoolean("enable_phone_only_tracking", AppConfiguration.PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_DEFAULT);
    }

    public boolean isDeleteTripAfterUpload() {
        return preferences.getBoolean("set_trips_to_delete_after_upload",
                AppConfiguration.PREF_IS_DELETE_TRIP_AFTER_UPLOAD_DEFAULT);
    }

    public boolean isBtAutoEnabled() {
        return preferences.getBoolean("enable_bt_auto",
                AppConfiguration.PREF_ENABLE_BT_AUTO_MODE_DEFAULT);
    }

    public boolean isDockedAutoEnabled() {
        return preferences.getBoolean("enable_docked_auto",
                AppConfiguration.PREF_ENABLE_DOCKED_AUTO_MODE_DEFAULT);
    }

    public long getMaxAppForegroundElapsed() {
        // Default 86400000 ms is 1 day.
        return Sp.getPreferenceAsLong(preferences,
                86400000L,
                "max_app_foreground_elapsed",
                "86400000");
    }

    public ComponentName getComponentName(String key) {
        // The component is stored as two keys, the name plus "_CLASS" and "_PACKAGE"; for key "X"
        // these are "X_CLASS" and "X_PACKAGE".
        String cls = preferences.getString(key + "_CLASS", null);
        String pkg = preferences.getString(key + "_PACKAGE", null);
        // Both parts are needed; if either is missing the method returns null rather than a
        // half-filled ComponentName.
        if (cls != null && pkg != null) {
            return new ComponentName(pkg, cls);
        }
        // A missing component is logged as an error only for the required key; for other keys null
        // is returned quietly.
        if (AppConfiguration.REQUIRED_COMPONENT_KEY.equals(key)) {
            CLog.e("InternalConfiguration", "getComponentName " + key + " returning null. "
                    + pkg + "/" + cls, null);
        }
        return null;
    }

    public String getNotificationQueueName() {
        // Built on each call from the current region and token, so changing either preference
        // changes the queue address; the account part is the fixed text shown.
        return new StringBuilder("https://sqs.")
                .append(getAwsRegion())
                .append(".amazonaws.com/")
                .append("AWS_ACCOUNT_ID")
                .append("/in-")
                .append(getAwsToken())
                .append("-mobile-uploads").toString();
    }

    public String getUploadsBucketName() {
        // With the default token "prod" this yields "example-prod-mobile-uploads".
        return new StringBuilder("example-").append(getAwsToken())
                .append("-mobile-uploads").toString();
    }

    public String getS3endpoint() {
        // Only "us-east-1" gets the host without a region; any other value, for example
        // "eu-west-1", gives "s3-eu-west-1.amazonaws.com", and a null region also takes this
        // regional branch.
        return !"us-east-1".equals(getAwsRegion()) ?
                new StringBuilder("s3-").append(getAwsRegion()).append(".amazonaws.com").toString() : "s3.amazonaws.com";
    }

    public String getAwsRegion() {
        String awsRegion = preferences.getString("aws_region", AppConfiguration.PREF_AWS_REGION_DEFAULT);
        if (awsRegion == null) {
            // Only logs; the null region is still returned to the caller.
            CLog.w("InternalConfiguration", "Attempt to retrieve AWS region before shared preference was set.");
        }
        return awsRegion;
    }

    public String getAwsToken() {
        // Defaults to "prod" when no token is stored; the bucket and queue names above both embed
        // this value.
        return preferences.getString("aws_token", "prod");
    }

    /**
     * Default -1 leaves automatic location posting off, as areAutomaticLocationUpdatesEnabled
     * checks for a value above zero.
     */
    public long getAutomaticLocationPostDelayPeriod() { return Sp.getPreferenceAsLong(preferences, -1L, "automatic_location_post_period_ms", "-1"); }

    public int getGpsFailureMinTripDurationSec() {
        return Sp.getPreferenceAsPositiveInteger(preferences,
                240,
                "gps_failure_min_trip_duration_sec",
                "240");
    }

    public int getGpsFailureCoveragePct() {
        return Sp.getPreferenceAsPositiveInteger(preferences,
                50,
                "gps_failure_coverage_pct",
                "50");
    }

    public long getMaxTickUploadFileSize() {
        // Default 65536 bytes is 64 KiB.
        return Sp.getPreferenceAsLong(preferences, 65536L, "json_stream_max_file_size", "65536");
    }

    public boolean onlyUploadViaProxy() {
        return preferences.getBoolean("upload_via_proxy_only",
                AppConfiguration.PREF_PROXY_UPLOAD_ONLY_DEFAULT);
    }

    public boolean isToggleBluetoothForceOn() {
        return preferences.getBoolean("toggle_bluetooth_force_on",
                AppConfiguration.PREF_TOGGLE_BLUETOOTH_FORCE_ON_DEFAULT);
    }

    public long getToggleBluetoothOnScanFailedIntervalMs() {
        // Default -1 is passed through unchanged; the getter itself does not interpret it.
        return Sp.getPreferenceAsLong(preferences, -1L,
                "toggle_bluetooth_on_scan_failed_interval_ms",
                "-1");
    }

    public boolean isBt8ScanOnly() {
        return preferences.getBoolean("enable_bt8_scan_only",
                AppConfiguration.PREF_ENABLE_BT8_SCAN_ONLY_DEFAULT);
    }

    public long getTagKeepAlivePeriod() {
        // Default 60000 ms is 1 minute.
        return Sp.getPreferenceAsLong(preferences, 60000L, "tag_keep_alive_period", "60000");
    }

    public long getSafetyManagerVideoTimeoutMs() {
        // The stored value is in seconds and multiplied by 1000 here, so the default 5 becomes
        // 5000 ms.
        return 1000 * Sp.getPreferenceAsLong(preferences, 5L, "safety_manager_tag_wifi_get_video_timeout_seconds",
                "5");
    }

    public int getSafetyManagerOTAChunkSizeInBytes() {
        // Default 131072 bytes is 128 KiB.
        return Sp.getPreferenceAsInteger(preferences, 131072,
                "safety_manager_ota_chunk_size_in_bytes", "131072");
    }

    public long getSafetyManagerVideoNoDataDelaySeconds() {
        // Despite the name, the result is in milliseconds: the stored seconds are multiplied by
        // 1000, so the default 1 becomes 1000.
        return 1000 * Sp.getPreferenceAsLong(preferences, 1L, "safety_manager_tag_wifi_get_video_no_data_delay_seconds",
                "1");
    }

    /**
     * Unlike the two getters above, this one returns the stored seconds without conversion.
     */
    public long getSafetyManagerDelayBtCabinImageFetchSeconds() { return Sp.getPreferenceAsLong(preferences, 0L, "safety_manager_delay_bt_cabin_image_fetch_seconds", "0");}

    public String getSafetyManagerWiFiCabinImagePath() {return preferences.getString("safety_manager_tag_wifi_get_cabin_image_path", "cabin-image");}

    public String getSafetyManagerWiFiSsid() {return preferences.getString("safety_manager_tag_wifi_ssid", "bluebell");}

    public String getSafetyManagerSSHCommand() {return preferences.getString("safety_manager_ssh_command", null);}

    public String getSafetyManagerSSHPrivateKey() {return preferences.getString("nolog_safety_manager_ssh_private_key", "");}

    public long getTagActivationScanningTimeoutSec() {
        return Sp.getPreferenceAsLong(preferences, 8L, "tag_activation_scanning_timeout_seconds", "8");
    }

    public long getImpactAlertLifespan() {
        // Fixed at 300000 ms (5 minutes) and not read from preferences, so it cannot be tuned
        // remotely.
        return 300*1000;
    }

    public long getPanicAlertDurationMs() {
        // Default 300000 ms is 5 minutes.
        return Sp.getPreferenceAsLong(preferences, 300000L,
                "panic_button_alarm_period", "300000");
    }

    public long getMaxSecondsNetworkCanBeBlocked() {
        return Sp.getPreferenceAsLong(preferences, 120L,
                "max_seconds_network_can_be_blocked", "120");
    }

    public int getMinFailureCountToBlockNetwork() {
        return Sp.getPreferenceAsInteger(preferences, 10,
                "min_failure_count_to_block_network", "10");
    }

    public CrashDetectorAppNotificationPolicy getCrashDetectorClientNotificationPolicy() {
        try {
            // The stored text must match an enum constant name exactly, case included; valueOf
            // throws on anything else.
            return CrashDetectorAppNotificationPolicy.valueOf(preferences.getString("crash_detector_app_notification_policy", "backend_verified_only"));
        } catch (IllegalArgumentException e) {
            // Any unknown policy name falls back to backend_verified_only, the same as when
            // nothing is stored.
            return CrashDetectorAppNotificationPolicy.backend_verified_only;
        }
    }

    public int getTagBlacklistTimeGeneralFailureSeconds() { return Sp.getPreferenceAsPositiveInteger(preferences, 60, "tag_black_list_time_for_general_failure_seconds", "60"); }

    public int getTagBlacklistTimeServerRejectionSeconds() { return Sp.getPreferenceAsPositiveInteger(preferences, 300, "tag_black_list_time_for_server_rejection_seconds", "300"); }

    /**
     * Kept for older callers; it returns exactly the tag buffer value, so both names read the same
     * preference.
     */
    @Deprecated
    public int getImpactBufferHistorySeconds() { return getTagImpactBufferHistorySeconds(); }

    public int getTagImpactBufferHistorySeconds() {
        // Integer.parseInt("35") just gives 35, the same default as the string form.
        return Sp.getPreferenceAsPositiveInteger(preferences, Integer.parseInt("35"), "tag_impact_buffer_history_seconds", "35");
    }

    public int getImpactTimerExtensionSeconds() {
        return Sp.getPreferenceAsPositiveInteger(preferences, 120, "impact_timer_extension_seconds", "120");
    }

    public int getPhoneImpactBufferHistorySeconds() {
        // Integer.parseInt("50") gives the default 50 seconds.
        return Sp.getPreferenceAsPositiveInteger(preferences, Integer.parseInt("50"), "phone_impact_buffer_history_seconds", "50");
    }

    public boolean isPhoneImpactServerNotificationEnabled() {
        return Sp.getBooleanPreference(preferences, "phone_impact_server_notification_enabled", AppConfiguration.PREF_PHONE_IMPACT_SERVER_NOTIFICATION_ENABLED_DEFAULT);
    }

    public boolean isLoggingRedundantDistractionEvents() {
        return preferences.getBoolean("log_redundant_distraction_events", AppConfiguration.PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_DEFAULT);
    }

    /**
     * Default 120000 ms is 2 minutes; the four delay getters that follow default to 0, meaning no
     * added delay.
     */
    public long getTagConnectionDelayResetMillis() { return Sp.getPreferenceAsLong(preferences, 120000L, "tag_conn_delay_reset_millis", "120000"); }

    public long getTagConnectionDelayNotOnPolicy() { return Sp.getPreferenceAsLong(preferences, 0L, "tag_conn_delay_not_on_policy_millis", "0"); }

    public long getTagConnectionDelayLowBatteryOrNoLocation() { return Sp.getPreferenceAsLong(preferences, 0L, "tag_conn_delay_no_location_or_low_battery_millis", "0"); }

    public long getTagConnectionDelayPrimaryDriver() { return Sp.getPreferenceAsLong(preferences, 0L, "tag_conn_delay_primary_driver_millis", "0"); }

    public long getTagConnectionDelaySecondaryDriver() { return Sp.getPreferenceAsLong(preferences, 0L, "tag_conn_delay_secondary_driver_millis", "0"); }

    public long getGeminiDriveStatePollPeriodMs() { return Sp.getPreferenceAsLong(preferences, 5000L, "drive_state_poll_period_ms", "5000"); }

    public long getMaxDelayBetweenFailedTagConnectionsMs() { return Sp.getPreferenceAsLong(preferences, 10000L, "max_delay_between_failed_tag_connections_ms", "10000"); }

    public long getDriveDetectorStartMonitorGpsCheckDurationMs() { return Sp.getPreferenceAsLong(preferences, 60000L, "drive_detector_startmonitor_gps_checkdur", "60000"); }

    /**
     * Read through the positive-integer helper and widened to long; the default 120000 ms (2
     * minutes) fits in an int.
     */
    public long getDriveDetectorStartMonitorTimeoutMs() { return Sp.getPreferenceAsPositiveInteger(preferences, 120000, "drive_detector_startmonitor_timeout_key", "120000"); }

    /**
     * After a GPS burst has cooled down, further bursts are rejected for this long. 600000 ms is
     * 10 minutes.
     */
    public long getBurstWindowMs() { return Sp.getPreferenceAsLong(preferences, 600000L, "gps_burst_window_ms", "600000"); }

    /**
     * A passive-GPS trip start this soon after a GPS burst began counts as started by the burst.
     * 120000 ms is 2 minutes.
     */
    public long getGpsWindowMs() { return Sp.getPreferenceAsLong(preferences, 120000L, "gps_burst_start_window_ms", "120000"); }

    public int getBtScanBgServiceMaxApiLevel() {
        // Default is API level 23; this is an upper bound, as opposed to the minimum level read
        // below.
        return Sp.getPreferenceAsPositiveInteger(preferences, 23, "bt_scan_bg_service_max_api_level", "23");
    }

    public int getEnableBtHighPriorityMinApiLevel() {
        // Default is API level 21; this is a lower bound.
        return Sp.getPreferenceAsPositiveInteger(preferences, 21, "enable_bt_high_priority_min_api_level", "21");
    }

    public boolean hasBackgroundServiceLimits() {
        // Not stored: true on API level 21 and above, where Build.VERSION_CODES.LOLLIPOP equals
        // 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean isAllowCallStateMonitoring() {
        return preferences.getBoolean("allow_call_state_monitoring",
                AppConfiguration.PREF_ALLOW_CALL_STATE_MONITORING_DEFAULT);
    }

    public boolean isStoringLocationLocallyEnabled() {
        return preferences.getBoolean("store_location_locally",
                AppConfiguration.PREF_STORE_LOCATION_LOCALLY_ENABLED_DEFAULT);
    }

    public boolean getImpactAlertReportTicksMode() {
        return Sp.getBooleanPreference(preferences, "use_filterengine_impact_data",
                AppConfiguration.PREF_USE_FILTERENGINE_IMPACT_DATA_DEFAULT);
    }

    public boolean getFetchFirmwareTracesToDeviceLogs() {
        return preferences.getBoolean("tag_traces_to_device_logs",
                AppConfiguration.PREF_TAG_TRACES_TO_DEVICE_LOGS_DEFAULT);
    }

    public boolean getFetchFirmwareTracesToTicks() {
        return preferences.getBoolean("tag_traces_to_ticks",
                AppConfiguration.PREF_TAG_TRACES_TO_TICKS_DEFAULT);
    }

    public int getMaxRetainedDeviceEvents() {
        // Default keeps 1000 device events; read as a plain integer, not through the
        // positive-integer helper.
        return Sp.getPreferenceAsInteger(preferences, 1000,
                "max_retained_device_events", "1000");
    }
}
