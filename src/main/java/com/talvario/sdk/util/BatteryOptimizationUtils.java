/*
 * Queries the system power and app-standby services about how the current app and device are being
 * throttled. The Boolean getters are three-valued: they return true or false from the platform, or
 * null when the call throws (logged through CLog) or, for the API 28 checks, when the device is
 * older. isInDozeMode and isInPowerSave wrap two of these getters and turn null into false, and
 * getAppStandbyBucket maps the numeric bucket to a short label.
 */
package com.talvario.sdk.util;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppImportance;

public class BatteryOptimizationUtils {

    public static final String TAG = "BatteryOptimizationUtils";

    /**
     * Returns null rather than false if the lookup or query throws. For example, a null
     * PowerManager causes a NullPointerException, which is caught here.
     */
    public static Boolean getIsIgnoringBatteryOptimizations(Context context) {
        try {
            PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pwrm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Exception e) {
            CLog.e(TAG, "getIsIgnoringBatteryOptimizations", e);
            return null;
        }
    }

    public static Boolean getIsPowerSaveMode(Context context) {
        try {
            PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pwrm.isPowerSaveMode();
        } catch (Exception e) {
            CLog.e(TAG, "getIsPowerSaveMode", e);
            return null;
        }
    }

    public static Boolean getIsDozeMode(Context context) {
        try {
            PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pwrm.isDeviceIdleMode();
        } catch (Exception e) {
            CLog.e(TAG, "getIsDozeMode", e);
            return null;
        }
    }

    /**
     * Asks UsageStatsManager whether this app's own package is currently inactive; any failure
     * yields null.
     */
    public static Boolean isAppInactive(Context context) {
        try {
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            return manager.isAppInactive(context.getPackageName());
        } catch (Exception e) {
            CLog.e(TAG, "isAppInactive", e);
            return null;
        }
    }

    public static Boolean isBackgroundRestricted(Context context) {
        // ActivityManager.isBackgroundRestricted exists only from API 28 (P), so older devices get
        // null without the call being made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        try {
            ActivityManager ams = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return ams.isBackgroundRestricted();
        } catch (Exception e) {
            CLog.e(TAG, "isBackgroundRestricted", e);
            return null;
        }
    }

    /**
     * Returns the app's standby bucket as a string, or null below API 28 or on error.
     */
    public static String getAppStandbyBucket(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        int standbyBucket;
        try {
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            standbyBucket = manager.getAppStandbyBucket();
        } catch (Exception e) {
            CLog.e(TAG, "getAppStandbyBucket", e);
            return null;
        }

        // Only the four listed buckets get labels; any other value from the platform maps to
        // "unknown".
        switch(standbyBucket) {
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                return "active";
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                return "frequent";
            case UsageStatsManager.STANDBY_BUCKET_RARE:
                return "rare";
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                return "workingSet";
            default:
            return "unknown";
        }
    }

    /**
     * Collapses the null from getIsDozeMode into false, so an error reads the same as the device
     * not being idle.
     */
    public static boolean isInDozeMode(Context context) {
        Boolean b = getIsDozeMode(context);
        if (b == null) {
            return false;
        }
        return b;
    }

    public static boolean isInPowerSave(Context context) {
        Boolean b = getIsPowerSaveMode(context);
        if (b == null) {
            return false;
        }
        return b;
    }

    /**
     * Fills a RunningAppProcessInfo with this process's own memory state and passes its importance
     * value to AppImportance.getAppImportance, so no Context is needed.
     */
    public static AppImportance getAppImportance() {
        final ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return AppImportance.getAppImportance(appProcessInfo.importance);
    }
}
