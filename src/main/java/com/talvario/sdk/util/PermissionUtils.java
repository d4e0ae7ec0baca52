package com.talvario.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.types.Device;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers reporting granted permissions, enabled location providers and notification state,
 * branching on the device's API level.
 */
public final class PermissionUtils {

    /**
     * Checked in place of ACTIVITY_RECOGNITION below Android Q.
     */
    public static String LEGACY_ACTIVITY_RECOGNITION_PERMISSION = "com.google.android.gms" +
            ".permission.ACTIVITY_RECOGNITION";
    /**
     * Below this API level canRequestPermission reports that fine and coarse location cannot be
     * requested.
     */
    public static final int minSdk = 18;

    /**
     * Returns whether GPS permission is granted and GPS is enabled
     *
     * @param context {@link Context} instance
     * @return boolean on whether GPS can be used
     */
    public static boolean canGpsBeUsed(Context context) {
        // Needs ACCESS_FINE_LOCATION granted and the GPS provider enabled. It does not look at
        // background permission.
        return hasMinimalGpsPermission(context) && isGpsEnabled(context);
    }

    /**
     * Returns whether or not Gps is enabled
     *
     * @param context {@link Context} instance
     * @return boolean on whether GPS is enabled
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is reported as the provider being disabled.
        if (lm == null) {
            return false;
        }
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        return true;
    }

    /**
     * Needs coarse, fine and, on Q and later, background permission, plus both GPS and network
     * providers enabled.
     */
    public static boolean canLocationBeUsed(Context context) {
        return hasFullLocationPermissions(context) && isLocationEnabled(context);
    }

    /**
     * Both providers must be on. Either one off gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        return isGpsEnabled(context) && isNetLocEnabled(context);
    }

    public static boolean canNetLocBeUsed(Context context) {
        return hasMinimalNetLocPermission(context) && isNetLocEnabled(context);
    }

    public static boolean isNetLocEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        }
        return true;
    }

    /**
     * Stops at the first permission that cannot be requested. Below Q the background check is
     * skipped and counts as true.
     */
    public static boolean canRequestFullLocationPermissions(Activity activity) {
        // need both fine and coarse
        boolean coarse = canRequestPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION, minSdk);
        if (!coarse) {
            return false;
        }

        boolean fine = canRequestPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION, minSdk);
        if (!fine) {
            return false;
        }

        boolean background = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            background = canRequestPermission(activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Build.VERSION_CODES.Q);
        }

        return background;
    }

    /**
     * Below minapi this returns false. From API 24 up, shouldShowRequestPermissionRationale is
     * false both before the first request and after the user chose not to be asked again, so true
     * comes only after a plain earlier denial.
     */
    public static boolean canRequestPermission(Activity activity, String permission,
                                                int minapi) {
        if (Build.VERSION.SDK_INT < minapi) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Always false below Q.
     */
    public static boolean canRequestUserActivityPermissions(Activity activity) {
        return canRequestPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION,
                Build.VERSION_CODES.Q);

    }

    /**
     * Only GRANTED or DENIED is ever returned.
     */
    public static Device.ActivityRecognitionPermissionState getActivityRecognitionPermissionState(
            Context context) {
        if (hasUserActivityPermissions(context)) {
            return Device.ActivityRecognitionPermissionState.GRANTED;
        }
        return Device.ActivityRecognitionPermissionState.DENIED;

    }

    /**
     * Below Q the background check is skipped, so coarse permission alone maps to ALWAYS. On Q and
     * later, coarse without background maps to WHEN_IN_USE.
     */
    public static Device.LocationPermissionState getNetLocPermissionState(Context context) {
        boolean hasMin = hasMinimalNetLocPermission(context);
        boolean hasFull = !(Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.Q) || hasBackgroundLocationPermission(context);
        if (hasMin && hasFull) {
            return Device.LocationPermissionState.ALWAYS;
        }
        else if (hasMin && !hasFull) {
            return Device.LocationPermissionState.WHEN_IN_USE;
        }
        else {
            return Device.LocationPermissionState.PERMISSION_DENIED;
        }
    }

    /**
     * Same mapping as getNetLocPermissionState, keyed on fine location.
     */
    public static Device.LocationPermissionState getGpsPermissionState(Context context) {
        boolean hasMin = hasMinimalGpsPermission(context);
        boolean hasFull = !(Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.Q) || hasBackgroundLocationPermission(context);
        if (hasMin && hasFull) {
            return Device.LocationPermissionState.ALWAYS;
        }
        else if (hasMin && !hasFull) {
            return Device.LocationPermissionState.WHEN_IN_USE;
        }
        else {
            return Device.LocationPermissionState.PERMISSION_DENIED;
        }
    }

    /**
     * Below O only the enabled flag is reported. From O the app's channels and
     * CmtService.listenerNotificationChannelId are passed as well.
     */
    public static NotificationPermissionState getNotificationPermissionState(Context context) {
        boolean hasPerm = hasNotificationPermission(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationPermissionState(hasPerm);
        }
        else {
            NotificationManagerCompat nmc = NotificationManagerCompat.from(context);

            List<NotificationChannel> chanList = Collections.EMPTY_LIST;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                chanList = nmc.getNotificationChannels();
            }
            return new NotificationPermissionState(hasPerm, chanList,
                    CmtService.getListenerNotificationChannelId());
        }
    }

    /**
     * Returns if {@link Context} was granted of full GPS permission.
     * On Android Q and later; that includes permission for foreground and background location.
     *
     * @param context {@link Context} instance
     * @return boolean on whether full location permission has been granted
     */
    public static boolean hasFullGpsPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasMinimalGpsPermission(context);
        }
        else {
            return hasMinimalGpsPermission(context) && hasBackgroundLocationPermission(context);
        }
    }

    /**
     * Coarse permission, plus background permission on Q and later.
     */
    public static boolean hasFullNetLocPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasMinimalNetLocPermission(context);
        }
        else {
            return hasMinimalNetLocPermission(context) && hasBackgroundLocationPermission(context);
        }
    }

    /**
     * Returns if full location permission has been granted
     *
     * @param context {@link Context} instance
     * @return boolean on whether full location permission has been granted
     */
    public static boolean hasFullLocationPermissions(Context context) {
        // Below Q both coarse and fine are required. From Q background is also required.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return (hasMinimalNetLocPermission(context) && hasMinimalGpsPermission(context));
        }
        else {
            return (hasMinimalNetLocPermission(context) && hasMinimalGpsPermission(context) &&
                    hasBackgroundLocationPermission(context));
        }
    }

    /**
     * Returns if location permission has been granted
     *
     * @param context {@link Context} instance
     * @return boolean on whether location permission has been granted
     */
    public static boolean hasMinimalLocationPermission(Context context) {
        // Requires both fine and coarse. Either one missing gives false.
        return hasMinimalGpsPermission(context) && hasMinimalNetLocPermission(context);
    }

    /**
     * Returns if {@link Context} was granted
     * {@link Manifest.permission#ACCESS_FINE_LOCATION} on the whole app
     *
     * @param context {@link Context} instance
     * @return boolean on whether {@link Manifest.permission#ACCESS_FINE_LOCATION}
     * has been granted
     */
    public static boolean hasMinimalGpsPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ;
    }

    public static boolean hasMinimalNetLocPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns if {@link Context} was granted of
     * {@link Manifest.permission#ACTIVITY_RECOGNITION} permission on the whole app
     *
     * @param context {@link Context} instance
     * @return boolean on whether {@link Context} has been granted
     * {@link Manifest.permission#ACTIVITY_RECOGNITION} on the whole app
     */
    public static boolean hasUserActivityPermissions(Context context) {
        // The check follows the device's API level, not the target SDK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            return ContextCompat.checkSelfPermission(context,
                    LEGACY_ACTIVITY_RECOGNITION_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns if {@link Context} was granted
     * {@link android.Manifest.permission#ACCESS_BACKGROUND_LOCATION}} permission on the whole app
     *
     * @param context {@link Context} instance
     * @return boolean on whether background location permissions has been granted
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        // Within this class it is only reached on Q and later, because every caller checks the
        // version first.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns whether or not notifications are enabled.
     *
     * @return boolean on whether or not notifications are enabled.
     */
    public static boolean hasNotificationPermission(Context context) {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
        // From N the public API answers. Below N, AppOpsManager.checkOpNoThrow is looked up by
        // reflection with the OP_POST_NOTIFICATION op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return nmc.areNotificationsEnabled();
        }
        else {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(
                    Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext()
                    .getPackageName();
            int uid = appInfo.uid;

            Class<?> appOpsClass;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer
                        .TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(
                        "OP_POST_NOTIFICATION");

                // For a static field the argument passed to get is ignored.
                int value = (int) opPostNotificationValue.get(Integer.class);
                return ((int) checkOpNoThrowMethod.invoke(appOps,
                        value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

            }
            catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException |
                    InvocationTargetException | IllegalAccessException | RuntimeException e) {
                return true; // assume notifications are enabled
            }
        }
    }
}
