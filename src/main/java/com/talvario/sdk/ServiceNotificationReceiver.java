/*
 * Turns broadcasts about service warnings into system notifications, or removes them. onReceive
 * stores the application context, configuration and notification manager in fields. It then reads
 * the warning type, an optional integer code and a display flag from the extras, and calls display
 * or cancel. display skips some types because of the current state, asks the subclass for a
 * NotificationDesc, and stops early if a notification with the type's id is already active.
 * Otherwise it builds one, with a tap target from getPendingIntent. cancel and the duplicate check
 * both rely on getNotificationId to map a type to its id.
 */
package com.talvario.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.PermissionUtils;

import java.util.List;

/**
 * Subclasses supply the text, channel, icon and id of each warning through getDescription, and the
 * fallback tap target through getStartMainActivityIntent. The three fields below stay null until
 * onReceive assigns them, and display and cancel both use them.
 */
abstract public class ServiceNotificationReceiver extends BroadcastReceiver {
    public static final String TAG = "ServiceNotificationReceiver";
    public Context context;
    public Configuration configuration;
    public NotificationManagerCompat notificationManager;

    public static final String CMT_WARNING_CHANNEL = "CMT_WARNING_CHANNEL";

    /**
     * Holds everything getDescription returns for one warning. display copies title, content,
     * channel, icon, auto-cancel, priority and actions into the builder and posts under id. As a
     * non-static inner class, it can only be created through an instance of the receiver.
     */
    public class NotificationDesc{
        public final String title;
        public final String content;
        public final String channel;
        public final int icon;
        public final boolean isAutoCancel;
        public final int id;
        /**
         * Passed unchanged to setPriority; 0 is the default priority level.
         */
        public int priority = 0;
        /**
         * Optional; null adds no action buttons.
         */
        public List<NotificationCompat.Action> actions;

        public NotificationDesc(final String title, final String content, final String channel,
                                final int icon, final boolean isAutoCancel,
                                final int id) {
            this.title = title;
            this.content = content;
            this.channel = channel;
            this.icon = icon;
            this.isAutoCancel = isAutoCancel;
            this.id = id;
        }
    }
    /**
     * Only the ids returned by getNotificationId can be cancelled by type or found by the
     * duplicate check in display.
     */
    public final int GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID = 19030;
    public final int GPS_ENABLED_NOTIFICATION_ID = 19031;
    public final int GOOGLE_PLAY_ENABLED_NOTIFICATION_ID = 19032;
    public final int INACTIVE_BTLE_TAG_FOUND_ID = 19033;
    public final int BTLE_TAG_IMPACT_ALERT_ID = 19034;
    public final int BTLE_DISABLED_NOTIFICATION_ID = 19035;
    public final int GPS_ERROR_NOTIFICATION_ID = 19036;
    public final int PANIC_BUTTON_NOTIFICATION_ID = 19037;
    public final int GPS_PERMISSION_NOTIFICATION_ID = 19038;
    public final int SVR_NOTIFICATION_ID = 19039;
    public final int STANDBY_MODE_NOTIFICATION_ID = 19040;
    public final int ACCEL_ERROR_NOTIFICATION_ID = 19043;
    public final int GYRO_ERROR_NOTIFICATION_ID = 19044;
    public final int POWER_SAVE_MODE_ID = 19045;
    public final int LOW_BATTERY_MODE_ID = 19046;
    public final int BACKGROUND_RESTRICTED_ID = 19057;
    public final int ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID = 19058;

    /**
     * Returning null makes display log and drop the warning. code is the optional integer from the
     * broadcast, and is null when that extra was absent.
     */
    public abstract NotificationDesc getDescription(ServiceNotificationType type, Integer code);
    /**
     * Used by getPendingIntent as the tap target for every type that has no settings screen of its
     * own.
     */
    public abstract Intent getStartMainActivityIntent();

    public Configuration getConfiguration() {
        return configuration;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns a fixed id for each listed type, or 0 for any other type; cancel treats 0 as nothing
     * to cancel.
     */
    private int getNotificationId(ServiceNotificationType type){
        switch(type) {
            case GPS_PERMISSION:
                return GPS_PERMISSION_NOTIFICATION_ID;
            case GPS:
                return GPS_ENABLED_NOTIFICATION_ID;
            case NETLOC:
                return GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID;
            case GOOGLE_PLAY_SERVICE:
                return GOOGLE_PLAY_ENABLED_NOTIFICATION_ID;
            case BTLE_DISABLED:
                return BTLE_DISABLED_NOTIFICATION_ID;
            case SUSPENDED_POWER_SAVE:
                return POWER_SAVE_MODE_ID;
            case SUSPENDED_LOW_BATTERY:
                return LOW_BATTERY_MODE_ID;
            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                return ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID;
            case BACKGROUND_RESTRICTED:
                return BACKGROUND_RESTRICTED_ID;
            case BTLE_TAG_IMPACT_ALERT:
                return BTLE_TAG_IMPACT_ALERT_ID;
            case PANIC_BUTTON:
                return PANIC_BUTTON_NOTIFICATION_ID;
            case STANDBY_MODE:
                return STANDBY_MODE_NOTIFICATION_ID;

        }
        return 0;
    }

    public void cancel(ServiceNotificationType type) {
        int id = getNotificationId(type);
        CLog.v(TAG, "cancelling " + type + " id=" + id);
        // Skipping id 0 keeps an unmapped type from cancelling a notification this app posted
        // under id 0.
        if (id > 0){
            notificationManager.cancel(null, id);
        }
    }

    public void display(ServiceNotificationType type, Integer code) {
        LocationManager lm = (LocationManager)context.getSystemService(getContext().LOCATION_SERVICE);
        // A network-location warning is suppressed while PermissionUtils reports that GPS cannot
        // be used.
        if(type == ServiceNotificationType.NETLOC && !PermissionUtils.canGpsBeUsed(context)){
            return;
        }
        // suspension warnings are not shown while the service is running
        if(type == ServiceNotificationType.SUSPENDED_POWER_SAVE && CmtService.isRunning()){
            CLog.i(TAG, "Not displaying " + type + " because service is running");
            return;
        }
        if (type == ServiceNotificationType.SUSPENDED_LOW_BATTERY && CmtService.isRunning()){
            CLog.i(TAG, "Not displaying " + type + " because service is running");
            return;
        }

        NotificationDesc desc = getDescription(type, code);
        if (desc == null) {
            CLog.i(TAG, "dropping display type=" + type + " code=" + code);
            return;
        }

        PendingIntent pendingIntent;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getActiveNotifications exists only from API 23. On older releases the duplicate check is
        // skipped and notify posts again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                String packageName = context.getPackageName();
                // The check looks up the id from getNotificationId, while notify below posts under
                // desc.id. A warning already on screen is detected only when the two ids agree.
                int id = getNotificationId(type);
                for (StatusBarNotification activeNotification : activeNotifications) {
                    if (packageName.equals(activeNotification.getPackageName())) {
                        if (activeNotification.getId() == id) {
                            CLog.i(TAG, "Already displaying notification " + type);
                            return;
                        }
                    }
                }
            }
        }

        pendingIntent = getPendingIntent(type);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, desc.channel);
        builder.setSmallIcon(desc.icon);
        builder.setContentTitle(desc.title);
        builder.setContentText(desc.content);
        // Big text style shows the full content when the notification is expanded, instead of
        // cutting it to one line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(desc.content);
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(desc.isAutoCancel);
        builder.setPriority(desc.priority);
        // A null intent, which getPendingIntent returns for some types and API levels, leaves the
        // notification with no tap action.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        if (desc.actions != null) {
            for (NotificationCompat.Action action : desc.actions) {
                builder.addAction(action);
            }
        }

        CLog.i(TAG, "display type=" + type + " id=" + desc.id);
        // Posting with no tag under desc.id replaces any earlier notification this app posted with
        // the same id.
        notificationManager.notify(desc.id, builder.build());
    }

    /**
     * Chooses the screen opened when the notification is tapped and wraps it in an activity
     * PendingIntent. It returns null when no intent applies: GPS_PERMISSION once full location
     * permission is held, SUSPENDED_POWER_SAVE below API 21, or BACKGROUND_RESTRICTED below API
     * 24.
     */
    public PendingIntent getPendingIntent(ServiceNotificationType type) {
        Intent settingsIntent = null;
        switch(type){
            case GPS_PERMISSION:
                boolean fullLocationPermission = PermissionUtils.hasFullGpsPermissions(getContext());
                if(!fullLocationPermission){
                    settingsIntent = SleepySamsungHelper.get(context).getAppSettingsIntent();
                }
                break;
            case GPS:
            case NETLOC:
                settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case GOOGLE_PLAY_SERVICE:
                String setupPlayServiceApp = "com.google.android.gms";
                // Opens the store listing for the play services package through the market URI
                // scheme.
                settingsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + setupPlayServiceApp));
                break;
            case BTLE_DISABLED:
                settingsIntent = new Intent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                break;

            case SUSPENDED_POWER_SAVE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    settingsIntent = SleepySamsungHelper.get(context).getBatterySettingsIntent();
                }
                break;
            case SUSPENDED_LOW_BATTERY:
                settingsIntent = SleepySamsungHelper.get(context).getBatterySettingsIntent();
                break;
            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                settingsIntent = SleepySamsungHelper.get(context).getAppSettingsIntent();
                break;
            case BACKGROUND_RESTRICTED:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    settingsIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                }
                break;
            // Types without a case here, such as PANIC_BUTTON, STANDBY_MODE and
            // BTLE_TAG_IMPACT_ALERT, open the main activity.
            default:
                settingsIntent = getStartMainActivityIntent();
                break;
        }
        PendingIntent pendingIntent;
        if (settingsIntent != null) {
            CLog.v(TAG, "set pending intent");
            // Every type uses request code 0, so intents that compare equal share one
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
            pendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = null;
        }
        return pendingIntent;
    }

    @Override
    public void onReceive(Context contextIn, Intent intent) {
        // Sdk.init runs first; the fields below are assigned next and must be set before display
        // or cancel runs.
        Sdk.init(contextIn, TAG, intent);

        context = contextIn.getApplicationContext();
        configuration = AppConfiguration.getConfiguration(context);
        notificationManager = NotificationManagerCompat.from(context);

        // The extras are expected to carry a parcelable ServiceNotificationType. A missing display
        // flag reads as false, so such a broadcast cancels.
        Bundle extras = intent.getExtras();
        CLog.v(TAG, "onReceive");
        ServiceNotificationType type = extras.getParcelable("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE");
        Integer code = null;
        // Checking the key keeps code null when the extra is absent, rather than 0, so
        // getDescription can tell no code from a code of 0.
        if(extras.containsKey("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA")){
            code = extras.getInt("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA");
        }
        boolean display = extras.getBoolean("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY");

        if (display) {
            display(type, code);
        } else {
            cancel(type);
        }

        CLog.v(TAG, "onReceive display=" + display + " type=" + type);
    }
}
