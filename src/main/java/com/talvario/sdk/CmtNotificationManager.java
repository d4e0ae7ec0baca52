/*
 * Sends show and hide requests for service warning notifications as explicit broadcasts to the
 * anomaly receiver component looked up from InternalConfiguration. It keeps a per-type timestamp
 * so that types which suppress repeats are shown at most once per six hours. display first drops
 * standby and suspension warnings unless the phone-only drive detector is active, then checks the
 * timestamp map, then broadcasts with the display flag set to true. hide always broadcasts a hide
 * and forgets the timestamp, while hideIfShowing broadcasts only when a timestamp is held. The
 * public methods are synchronized on the shared instance, which guards the map.
 */
package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CmtNotificationManager {
    public static CmtNotificationManager instance;
    static final String TAG = "CmtNotificationManager";
    public final Context context;

    /**
     * Holds uptime timestamps only for types whose shouldSuppressRepeats is true, because
     * isRepeatSuppressed returns before writing for any other type; so hideIfShowing never
     * broadcasts for non-suppressing types.
     */
    public final Map<ServiceNotificationType, Long> lastShownTimes = new HashMap<>();
    private static final long REPEAT_SUPPRESSION_INTERVAL_MS = TimeUnit.HOURS.toMillis(6);

    public static synchronized CmtNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CmtNotificationManager(context.getApplicationContext());
        }
        return instance;
    }

    public CmtNotificationManager(Context context) {
        this.context = context;
        Sp.get(context); // preload settings
    }

    // a type that suppresses repeats is shown at most once per interval
    private boolean isRepeatSuppressed(ServiceNotificationType type) {
        if (!ServiceNotificationType.shouldSuppressRepeats(type)) return false;

        long now = SystemClock.uptimeMillis();

        // A suppressed call does not refresh the stored time, so the window counts from the last
        // real display: shown at uptime 1000 ms, a call at 1000 ms + 5 h returns true, while one
        // at 1000 ms + 6 h (difference 21,600,000 ms, not less than the interval) is shown again
        // and stores the new time.
        boolean repeat = lastShownTimes.containsKey(type) && (now - lastShownTimes.get(type) < REPEAT_SUPPRESSION_INTERVAL_MS);
        if (!repeat) {
            // mark it now
            lastShownTimes.put(type, now);
        }
        return repeat;
    }

    public synchronized void hide(ServiceNotificationType type) {
        InternalConfiguration config = InternalConfiguration.get(context);
        ComponentName cn = config.getComponentName(AppConfiguration.COMPONENT_NAME_FOR_ANOMALY_RECEIVER);
        Intent i = new Intent().setComponent(cn);
        i.setAction("com.talvario.action.WARNING_NOTIFICATION");
        i.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
        i.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
        context.sendBroadcast(i);

        // clear the display state
        lastShownTimes.remove(type);
    }

    public synchronized void display(ServiceNotificationType type, int productName) {
        AppConfiguration config = AppConfiguration.getConfiguration(context);
        DriveDetectorType activeDriveDetector = config.getActiveDriveDetector();

        // standby and suspension warnings only apply to the phone-only drive detector
        if (activeDriveDetector != DriveDetectorType.PHONE_ONLY &&
            (type == ServiceNotificationType.STANDBY_MODE ||
             type == ServiceNotificationType.SUSPENDED_POWER_SAVE ||
             type == ServiceNotificationType.SUSPENDED_LOW_BATTERY)) {
              CLog.w(TAG, "display: dropping " + type + " because " + activeDriveDetector + " drive detector");
              return;
        }

        if (isRepeatSuppressed(type)) {
            return;
        }

        InternalConfiguration internalConfig = InternalConfiguration.get(context);
        ComponentName cn = internalConfig.getComponentName(AppConfiguration.COMPONENT_NAME_FOR_ANOMALY_RECEIVER);
        Intent i = new Intent().setComponent(cn);
        i.setAction("com.talvario.action.WARNING_NOTIFICATION");
        i.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", true);
        i.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", productName);
        i.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
        context.sendBroadcast(i);

        CLog.i(TAG, "display " + type + " extra=" + productName);
    }

    public synchronized void hideIfShowing(ServiceNotificationType type) {
        if (lastShownTimes.containsKey(type)) {
            InternalConfiguration config = InternalConfiguration.get(context);
            ComponentName cn = config.getComponentName(AppConfiguration.COMPONENT_NAME_FOR_ANOMALY_RECEIVER);
            Intent i = new Intent().setComponent(cn);
            i.setAction("com.talvario.action.WARNING_NOTIFICATION");
            i.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
            i.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
            context.sendBroadcast(i);
        }

        // clear the display state either way
        lastShownTimes.remove(type);
    }
}
