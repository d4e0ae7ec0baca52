/*
 * Extends the SDK's service notification receiver with this app's texts, icons, channel and tap
 * targets. display handles BACKGROUND_RESTRICTED itself, posting at most one warning per day after
 * checking a remote-config switch and a timestamp in shared preferences; every other type goes to
 * the superclass. getDescription maps each notification type to a NotificationDesc (title, text,
 * channel, icon, a flag and a notification id), and getPendingIntent sends permission warnings to
 * the main activity when Utils.useAndroid11 allows it. Both icon getters pick a drawable by
 * Android version, and getStartMainActivityIntent builds the shared intent that opens the main
 * screen.
 */
package com.talvario.drivewell.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Supplies the app's texts and icons for service notifications.
 */
public class ServiceNotificationReceiver extends com.talvario.sdk.ServiceNotificationReceiver {

    /**
     * Used both as the notification id and as the PendingIntent request code, so a new restriction
     * warning replaces the previous one.
     */
    public static final int RESTRICTION_NOTIFICATION_ID = 1003;

    private void displayBackgroundRestrictedNotification() {

        // With no context none of the strings, preferences or the notification manager can be
        // reached, so nothing is shown.
        if(getContext()==null) {
            return;
        }

        Boolean enabled= ConfigUtils.isConfigEnabled(getContext(),getContext().getString(R.string.mobile_config_key_background_restriction_enabled),R.bool.default_background_restriction_enabled);
        // A null result from the config lookup counts as disabled, just like false.
        if(enabled != null && enabled){
            // limit to once per day
            SharedPreferences pref = Sp.get();
            // 0 means no warning has been shown yet, so the age check is skipped.
            long lastShow = pref.getLong("PREF_LAST_RESTRICTION_NOTIFICATION", 0);
            if (lastShow != 0) {
                DateTime now = new DateTime();
                DateTime then = new DateTime(lastShow);
                Duration age = new Duration(then, now);
                // toDays truncates: an age of 23 h 59 min gives 0 and returns early, while 24 h
                // gives 1 and shows again. A clock set backwards gives a negative age, which also
                // returns early.
                long delta = TimeUnit.MILLISECONDS.toDays(age.getMillis());
                if (delta < 1) {
                    return;
                }
            }
            // The timestamp is saved before the notification is built, so the next call within a
            // day returns early.
            pref.edit().putLong("PREF_LAST_RESTRICTION_NOTIFICATION", new DateTime().getMillis()).apply();
            Intent intent = getStartMainActivityIntent();
            // This extra lets the main activity tell that it was opened from the
            // background-restriction warning.
            intent.putExtra("EXTRA_BACKGROUND_RESTRICTION", true);
            // A request code of its own keeps this PendingIntent apart from the one built in
            // getPendingIntent, whose intent is otherwise equal since extras are ignored for that
            // equality, so each notification keeps its own extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), RESTRICTION_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // place notification
            String text = String.format(getContext().getString(R.string.trip_recording_suspended_background_restricted), getContext().getString(R.string.app_name));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "CMT_WARNING_CHANNEL");
            builder.setSmallIcon(getWarningIconResId());
            final String title = getContext().getString(R.string.trip_recording_suspended);

            builder.setContentTitle(title);
            builder.setContentText(text);
            // BigTextStyle lets the full text show when the notification is expanded, not just one
            // truncated line.
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.bigText(text);
            builder.setStyle(bts);
            builder.setContentIntent(pendingIntent);
            // Auto-cancel removes the notification once the user taps it.
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
            final Notification notification = builder.build();
            notificationManager.notify(RESTRICTION_NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void display(ServiceNotificationType type, Integer extra) {
        // BACKGROUND_RESTRICTED is handled only here, so the superclass never shows it; this is
        // also why getDescription returns null for it.
        if (type == ServiceNotificationType.BACKGROUND_RESTRICTED) {
            displayBackgroundRestrictedNotification();
        } else {
            super.display(type, extra);
        }
    }

    @Override
    public Intent getStartMainActivityIntent() {
        String packageName = getContext().getPackageName();
        // The action is "<package>.action.START_MAIN_ACTIVITY", built at run time so it stays
        // right for any application id.
        Intent startMyActivityIntent = new Intent(packageName + ".action.START_MAIN_ACTIVITY");
        // With SINGLE_TOP, an existing main activity at the top of the stack gets the intent
        // instead of a new copy being started.
        startMyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return startMyActivityIntent;
    }

    public int getServiceIconResId() {
        int icon;
        // Lollipop and later get the dedicated status-bar icon; older versions get the older
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.noti_bar_lollipop;
        } else {
            icon = R.drawable.noti_bar_4;
        }
        return icon;
    }

    public int getWarningIconResId() {
        int icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.ic_warning_white_48dp;
        } else {
            icon = R.drawable.service_warning;
        }
        return icon;
    }

    public void vibrate() {
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrates for 1500 ms.
        v.vibrate(1500);
    }

    @Override
    public NotificationDesc getDescription(final ServiceNotificationType type, final Integer extra) {
        Context c = getContext();

        // The name shown in these texts comes from service_name, not app_name, unlike
        // displayBackgroundRestrictedNotification.
        String appName = c.getString(R.string.service_name);
        NotificationDesc d;
        int icon = getWarningIconResId();
        int serviceIcon = getServiceIconResId();
        switch (type) {

            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                d = new NotificationDesc(
                        c.getString(R.string.permission_required),
                        c.getString(R.string.service_requires_activity_recognition_permissions, appName),
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID
                );
                break;

            case GPS_PERMISSION:
                d = new NotificationDesc(
                        c.getString(R.string.permission_required),
                        c.getString(R.string.service_requires_location_permissions, appName),
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        GPS_PERMISSION_NOTIFICATION_ID
                );
                break;

            case GPS:
                d = new NotificationDesc(
                        c.getString(R.string.location_service_required),
                        String.format(c.getString(R.string.service_requires_gps),appName),
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        GPS_ENABLED_NOTIFICATION_ID
                );
                break;

            case NETLOC:
                d = new NotificationDesc(
                        c.getString(R.string.location_service_required),
                        String.format(c.getString(R.string.service_requires_netloc),appName),
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID
                );
                break;

            case BTLE_DISABLED:
                d = new NotificationDesc(
                        c.getString(R.string.btle_required),
                        String.format(c.getString(R.string.service_requires_btle),appName),
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        BTLE_DISABLED_NOTIFICATION_ID
                );
                break;

            case GPS_FAILURE:
                // title and description are declared in this case, and the GOOGLE_PLAY_SERVICE
                // case reuses them, because switch cases share one scope.
                String title = c.getString(R.string.location_service_error_title);
                String description = c.getString(R.string.location_service_error_content);
                d = new NotificationDesc(
                        title,
                        description,
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        GPS_ERROR_NOTIFICATION_ID);
                break;

            case BACKGROUND_RESTRICTED:
                CLog.w("ServiceNotificationReceiver", "Received BACKGROUND_RESTRICTED warning");
                // Only reached if getDescription is called directly, because display handles this
                // type on its own.
                d = null;
                break;

            case STANDBY_MODE:
                String hoursStr;
                if (extra != null) {
                    // Integer division: an extra of 150 gives 2 hours and the plural text, 90
                    // gives 1 hour and the singular text, and 30 gives 0, which uses the plural
                    // text with "0".
                    int hours = extra.intValue() / 60;
                    hoursStr = String.format(c.getString(hours != 1
                            ? R.string.service_notification_standby_for_x_hours
                            : R.string.service_notification_standby_for_1_hour), hours + "");
                } else {
                    hoursStr = c.getString(R.string.service_notification_standby);
                }
                // Unlike the warnings, the standby notice uses the app name as its title and the
                // service icon.
                d = new NotificationDesc(
                        // title
                        appName,
                        // text
                        hoursStr,
                        "CMT_WARNING_CHANNEL",
                        serviceIcon,
                        true,
                        STANDBY_MODE_NOTIFICATION_ID
                );
                break;

            case SUSPENDED_POWER_SAVE:
                d = new NotificationDesc(
                        c.getString(R.string.trip_recording_suspended),
                        String.format(c.getString(R.string.trip_recording_suspended_power_save), appName),
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        POWER_SAVE_MODE_ID
                );
                break;

            case SUSPENDED_LOW_BATTERY:
                d = new NotificationDesc(
                        c.getString(R.string.trip_recording_suspended),
                        String.format(c.getString(R.string.trip_recording_suspended_low_battery), appName),
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        LOW_BATTERY_MODE_ID
                );
                break;

            case GOOGLE_PLAY_SERVICE:
                int resource;
                // Only an extra of exactly 1 selects the "suspended" title; null or any other
                // value selects the "failure" title.
                if (extra != null && extra.intValue() == 1) {
                    resource = R.string.google_play_services_title_suspended;
                } else {
                    resource = R.string.google_play_services_title_failure;
                }
                title = c.getString(resource);
                description = c.getString(R.string.google_play_services_message);
                d = new NotificationDesc(
                        title,
                        description,
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        GOOGLE_PLAY_ENABLED_NOTIFICATION_ID);
                break;

            default:
                d = null;
        }
        return d;
    }

    @Override
    public PendingIntent getPendingIntent(ServiceNotificationType type) {
        Context c = getContext();
        PendingIntent pendingIntent = null;
        // For the two permission types, when useAndroid11 is true, a tap opens the main activity,
        // where the permission can be granted; every other case uses the superclass's intent.
        if (c!=null && Utils.useAndroid11(c) &&
            (type == ServiceNotificationType.GPS_PERMISSION || type == ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING)) {
            Intent mainActivityIntent = getStartMainActivityIntent();
            // Request code 0, shared by both permission types, with FLAG_UPDATE_CURRENT, so
            // whichever notification is built last sets the extras of that shared PendingIntent.
            pendingIntent = PendingIntent.getActivity(getContext(), /* requestCode */ 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = super.getPendingIntent(type);
        }
        return pendingIntent;
    }

}
