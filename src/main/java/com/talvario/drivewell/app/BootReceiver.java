/*
 * Dispatches on the broadcast action string. After boot it schedules the auto-reset alarm and the
 * impact retry notification again. On "AUTO_RESET" it may post a notification that opens the app's
 * system settings page, limited to one per configured number of days by a timestamp stored in
 * shared preferences. On the retry action it shows the impact notification again and reschedules
 * itself until ImpactManager reports that the maximum number of retries is reached.
 */
package com.talvario.drivewell.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.drivewell.app.impact.ImpactReceiver;
import com.talvario.sdk.util.Sp;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Handles boot, auto-reset check and impact notification retry broadcasts.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Preference key whose value is the DateTime string of the last auto-reset notification; an
     * empty value means none has been posted yet.
     */
    public static final String PREF_LAST_AUTO_RESET_NOTIFICATION = "PREF_LAST_AUTO_RESET_NOTIFICATION";
    /**
     * Notification id; because the same id is always used, a new auto-reset notification replaces
     * the previous one rather than adding another.
     */
    public int AUTO_RESET_NOTIFICATION = 5605;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a context or an action are ignored.
        if (context == null || intent.getAction() == null) return;
        DwApplication app = (DwApplication) context.getApplicationContext();
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Alarms do not survive a reboot, so both schedules are set up again here.
            app.scheduleAutoResetNotificationAlarm();
            ImpactReceiver.scheduleRetryNotification(context);
        } else if (intent.getAction().equals("AUTO_RESET")) {
            checkAutoResetStatus(app);
        } else if (intent.getAction().equals("ACTION_RETRY_IMPACT_NOTIFICATION")) {
            handleRetryNotification(context);
        }
    }

    private void checkAutoResetStatus(DwApplication app) {
        // The warning applies only from Android 11, only when the app is not exempt from
        // auto-revoke, and only for an authenticated user who has these notifications enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !app.getPackageManager().isAutoRevokeWhitelisted()
                && app.getModel().isAuthenticated()
                && app.isAutoResetNotificationsEnabled()) {
            SharedPreferences sp = Sp.get();
            if (sp == null) {
                return;
            }
            String last = sp.getString(PREF_LAST_AUTO_RESET_NOTIFICATION, "");
            // With no stored timestamp the delay check is skipped and the notification is posted
            // straight away.
            if (last != null && !last.isEmpty()) {
                int daysDiff = Days.daysBetween(new DateTime(last), new DateTime()).getDays();
                int days = app.getResources().getInteger(R.integer.auto_reset_days_delay);
                // Example: if the last notification was 3 days ago and the resource held 7, 3 < 7
                // and nothing is posted; from day 7 on it is posted again.
                if (daysDiff < days) {
                    return;
                }
            }
            android.content.Intent intent = new android.content.Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = android.net.Uri.fromParts("package", app.getPackageName(), null);
            intent.setData(uri);
            // The pending intent opens the system application-details screen for this package,
            // where the user can change the auto-revoke setting.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String msg = app.getString(R.string.requires_auto_revoke_disabled, app.getString(R.string.app_name), app.getString(R.string.app_name));
            // showing app specific warning
            NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "CMT_WARNING_CHANNEL");
            builder.setSmallIcon(R.drawable.service_warning);
            builder.setContentTitle(app.getString(R.string.disable_auto_revoke_permission));
            builder.setContentText(msg);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(msg);
            builder.setStyle(style);
            builder.setContentIntent(resultPendingIntent);
            builder.setAutoCancel(true);

            // notify user permission is needed to be changed
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(AUTO_RESET_NOTIFICATION, builder.build());

            // The timestamp is written only after posting, so the next delay is counted from this
            // notification.
            sp.edit().putString(PREF_LAST_AUTO_RESET_NOTIFICATION, new DateTime().toString()).apply();
        }
    }

    private void handleRetryNotification(Context context) {
        ImpactManager impactManager = ImpactManager.getInstance(context.getApplicationContext());
        boolean isDetectionEnabled = impactManager.isDetectionEnabled();
        boolean isRetryEnabled = impactManager.isRetryEnabled();
        // Nothing happens, and nothing is rescheduled, unless both impact detection and retries
        // are enabled.
        if (!isDetectionEnabled || !isRetryEnabled) {
            return;
        }

        ImpactReceiver.showImpactNotification(context);
        impactManager.setLastImpactNotificationTime(new DateTime());
        // The count is updated before the limit check, so the notification just shown counts
        // toward the maximum.
        impactManager.updateRetryCount();
        if (!impactManager.reachedMaxRetries()) {
            ImpactReceiver.scheduleRetryNotification(context);
        }
    }
}
