/*
 * Builds the persistent notification and its channel for the SDK's monitoring service by
 * overriding CmtServiceListener methods. The two state builders, getFleetNotification and
 * getNotification, map a ServiceState to a status line. For SUSPENDED they show text for the first
 * entry returned by ServiceUtils.getNonStartReasons. Both then hand a title and text to the
 * private four-argument getNotification, which picks the tap action: the app's settings screen
 * when a permission-missing state set a nonzero id, otherwise the app's main-activity action.
 * Strings and the package name come through the inherited cmtService field.
 */
package com.talvario.drivewell.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceListener;
import com.talvario.sdk.FleetScheduleManager;
import com.talvario.sdk.ServiceUtils;
import com.talvario.sdk.types.FleetSchedule;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.ServiceState;

import app.helpers.Helpers;

import java.util.Date;
import java.util.List;

import org.joda.time.Hours;
import org.joda.time.LocalDateTime;

public class DwServiceListener extends CmtServiceListener
{
    final public static String TAG = DwServiceListener.class.getSimpleName();

    /**
     * Each id doubles as the PendingIntent request code for its settings tap action, so the two
     * permission notifications keep separate pending intents; zero means no permission action.
     */
    public final int ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID = 19058;
    public final int GPS_PERMISSION_NOTIFICATION_ID = 19031;

    public DwServiceListener(CmtService cmtService)
    {
        super(cmtService);
    }

    /**
     * Opens the system app-details settings screen for this package, where the missing permission
     * can be granted; used only when a state sets a nonzero confirm id.
     */
    private Intent getAppPermissionsStartIntent() {
        Intent permissionsIntent = new Intent();
        permissionsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri packageUri = Uri.fromParts("package", cmtService.getPackageName(), null);
        permissionsIntent.setData(packageUri);
        return permissionsIntent;
    }

    /**
     * Null gives "-". Otherwise it shows short date and time when the date is at least 24 hours
     * before now or its hour of day is 12 or later, and short time only otherwise; e.g. 09:30
     * three hours ago gives just the time, while 14:00 earlier today gives date and time. Both use
     * the default locale's format.
     */
    private CharSequence getFormattedTime(Date dateTime) {
        if(dateTime == null){
            return "-";
        } else {
            LocalDateTime now = new LocalDateTime();
            LocalDateTime dateTimeObj = new LocalDateTime(dateTime.getTime());
            Hours timeDiffInHrs = Hours.hoursBetween(dateTimeObj, now);
            if ((timeDiffInHrs.getHours() >= 24) || (dateTimeObj.hourOfDay().get() >= 12)) {
                return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(dateTime);
            } else {
                return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(dateTime);
            }
        }
    }

    /**
     * Only the first reason decides the text, so callers must pass a non-empty list or get(0)
     * throws; a reason with no case here falls back to the whole list's toString, e.g.
     * "[BT_DISABLED]".
     */
    private String getNonStartReasonText(List<NonStartReasons> nonStartReasons) {
        String result;
        switch (nonStartReasons.get(0)) {
            case NOAUTH:
                result = getResourceString(R.string.service_notification_no_auth);
                break;
            case AIRPLANE_MODE:
                result = getResourceString(R.string.service_notification_suspended_airplane_mode);
                break;
            case INVALID_COUNTRY:
                result = getResourceString(R.string.service_notification_invalid_country);
                break;
            case USER_BEFORE_START_RECORDING_DATE:
                result = getResourceString(R.string.service_notification_user_before_start_recording_date);
                break;
            case USER_AFTER_EXPIRED_DATE:
                result = getResourceString(R.string.service_notification_user_after_expired_date);
                break;
            case REMOTE_DRIVE_DETECTOR_DISABLED:
                result = getResourceString(R.string.service_notification_remote_drive_detector);
                break;
            case USER_DRIVE_DETECTION_DISABLED:
                result = getResourceString(R.string.service_notification_user_drive_detection);
                break;
            case STANDBY_ENABLED:
                result = getResourceString(R.string.service_notification_standby_enabled);
                break;
            case LOW_BATTERY:
                result = getResourceString(R.string.service_notification_low_battery);
                break;
            case BACKGROUND_RESTRICTED:
                result = getResourceString(R.string.service_notification_background_restriction);
                break;
            default:
                result = nonStartReasons.toString();
                break;
        }
        return result;
    }

    /**
     * Default tap action: an implicit intent for the package-prefixed START_MAIN_ACTIVITY action,
     * built through TaskStackBuilder; request code 0 with FLAG_UPDATE_CURRENT makes every call
     * update the same pending intent.
     */
    private PendingIntent getNotificationStartIntent() {
        String packagename = cmtService.getPackageName();
        Intent startNotification = new Intent(packagename + ".action.START_MAIN_ACTIVITY");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(cmtService);
        stackBuilder.addNextIntent(startNotification);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntent(Intent intent, int requestCode) {
        return PendingIntent.getActivity(cmtService, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * True only when the lookup returns Boolean.TRUE, so a null result counts as false.
     */
    private boolean shouldEnhanceChannelImportance(Context context) {
        Resources resources = context.getResources();
        return Boolean.TRUE.equals(ConfigUtils.isConfigEnabled(context, resources.getString(R.string.mobile_config_enable_trip_recording_alert), R.bool.enableEnhancedTripRecordingAlert));
    }

    public String getResourceString(int id) {
        return cmtService.getString(id);
    }

    @Override
    public Notification getFleetNotification(ServiceState state) {
        // States with no case below keep this waiting-for-trip text, as does ACTIVE_IDLE or
        // ACTIVE_SEARCHING with a schedule that has no end time.
        String statusMessage = getResourceString(R.string.service_notification_waiting_for_trip);
        int confirmId = 0;
        switch(state) {
            case SUSPENDED:
                statusMessage = getResourceString(R.string.service_notification_idle);

                List<NonStartReasons> nonStartReasons = ServiceUtils.getNonStartReasons(cmtService);
                // Counted before BT_DISABLED is removed, so a list of only [BT_DISABLED] empties
                // without logging and falls through to the idle text, while an empty list logs an
                // error.
                int numNonStartReasons = nonStartReasons.size();
                // we never want a fleet notification for bluetooth disabled
                nonStartReasons.remove(NonStartReasons.BT_DISABLED);
                // List.remove(Object) drops only the first BT_DISABLED, changing the returned list
                // itself; e.g. [BT_DISABLED, LOW_BATTERY] leaves LOW_BATTERY first and shows the
                // low-battery text.
                if (!nonStartReasons.isEmpty()) {
                    // Returning early skips the shared builder call below, so this notification
                    // always opens the main activity.
                    return getNotification(
                            String.format(getResourceString(R.string.service_name_fleet),
                                    getResourceString(R.string.service_name)),
                            getNonStartReasonText(nonStartReasons));
                } else if (numNonStartReasons == 0) {
                    // no need to log if idle is only due to bt_disabled
                    CLog.e(TAG, "Received " + state + " but nonStartReasons was empty", null);
                }
                break;
            case ACTIVE_IDLE:
            case ACTIVE_SEARCHING:
                // With an end time the text is off-duty when inStandby and on-duty otherwise, each
                // filled with the formatted end time.
                FleetSchedule schedule = FleetScheduleManager.get(cmtService).getSchedule();
                if (schedule != null && schedule.endTime != null) {
                    Helpers.logVerbose("fleet waiting for trip: ", schedule, TAG);

                    statusMessage = String.format(
                            getResourceString(schedule.inStandby
                                    ? R.string.service_notification_fleet_off_duty
                                    : R.string.service_notification_fleet_on_duty),
                            getFormattedTime(schedule.endTime));
                }
                if (schedule == null) {
                    statusMessage = cmtService.getString(R.string.service_notification_fleet_on_duty_permanent);
                    CLog.v(TAG, "fleet waiting for trip, no schedule");
                }
                break;
            case ACTIVE_RECORDING:
                statusMessage = getResourceString(R.string.service_notification_recording);
                break;
            case ACTIVE_IDLE_LOCATION_PERMISSION_MISSING:
                statusMessage = getResourceString(R.string.service_notification_degraded_location_permission);
                confirmId = GPS_PERMISSION_NOTIFICATION_ID;
                break;
            case ACTIVE_IDLE_ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                statusMessage = getResourceString(R.string.service_notification_degraded_activity_recognition_permission);
                confirmId = ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID;
                break;
        }
        // Each fleet notification is titled by inserting service_name into the service_name_fleet
        // format.
        return getNotification(String.format(getResourceString(R.string.service_name_fleet),
                getResourceString(R.string.service_name)), statusMessage,
                confirmId != 0 ? getAppPermissionsStartIntent() : null, confirmId);
    }

    @Override
    public Notification getNotification(ServiceState state) {
        // Same mapping as the fleet builder, but with no schedules and no BT_DISABLED filtering,
        // so a Bluetooth-only suspension still gets a reason notification.
        String statusMessage = getResourceString(R.string.service_notification_waiting_for_trip);
        int confirmId = 0;
        switch(state) {
            case ACTIVE_IDLE_LOCATION_PERMISSION_MISSING:
                statusMessage = getResourceString(R.string.service_notification_degraded_location_permission);
                confirmId = GPS_PERMISSION_NOTIFICATION_ID;
                break;
            case ACTIVE_IDLE_ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                statusMessage = getResourceString(R.string.service_notification_degraded_activity_recognition_permission);
                confirmId = ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID;
                break;
            case SUSPENDED:
                statusMessage = getResourceString(R.string.service_notification_idle);
                List<NonStartReasons> nonStartReasons = ServiceUtils.getNonStartReasons(cmtService);
                if (!nonStartReasons.isEmpty()){
                    // Titled with app_name, while every other path in this method uses
                    // service_name.
                    return getNotification(getResourceString(R.string.app_name), getNonStartReasonText(nonStartReasons));
                }
                else {
                    CLog.e(TAG, "Received " + state + " but nonStartReasons was empty", null);
                }

                break;
            case ACTIVE_IDLE:
                statusMessage = getResourceString(R.string.service_notification_idle);
                break;
            case ACTIVE_RECORDING:
            // ACTIVE_IMPACT shares the recording text here; the fleet builder has no case for it
            // and keeps the waiting text.
            case ACTIVE_IMPACT:
                statusMessage = getResourceString(R.string.service_notification_recording);
                break;
        }
        return getNotification(getResourceString(R.string.service_name), statusMessage,
                confirmId != 0 ? getAppPermissionsStartIntent() : null, confirmId);
    }

    @Override
    public NotificationChannel getNotificationChannel(Context context) {
        String id = getNotificationChannelId(context);
        CharSequence name = getNotificationChannelName(context);
        // Low importance by default, raised to default importance when the enhanced trip-recording
        // alert config is enabled.
        int importance = NotificationManager.IMPORTANCE_LOW;
        if(shouldEnhanceChannelImportance(context)) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }

        NotificationChannel result = new NotificationChannel(id, name, importance);
        String description = getNotificationChannelDescription(context);
        result.setDescription(description);

        return result;
    }

    @Override
    public String getNotificationChannelDescription(Context context) {
        return context.getResources().getString(R.string.service_channel_description);
    }

    @Override
    public String getNotificationChannelId(Context context) {
        return DwNotificationHelper.fetchNotificationChannelId();
    }

    @Override
    public CharSequence getNotificationChannelName(Context context) {
        return context.getResources().getString(R.string.service_channel_name);
    }

    public int getNotificationIcon() {
        // API 21 and later get the lollipop drawable, older releases noti_bar_4.
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isLollipop ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4;
    }

    @Override
    public int getNotificationId() {
        // Stored as a string resource and parsed each call; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getResourceString(R.string.notification_id));
    }

    @Override
    public void onStateChanged(ServiceState state) {
        super.onStateChanged(state);
        Helpers.logVerbose("onStateChanged ", state, TAG);
    }

    private Notification getNotification(String text, String desciption) {
        return getNotification(text, desciption, null, 0);
    }

    /**
     * BigTextStyle repeats the description so long reason texts show in full when expanded; a null
     * intent selects the main-activity action, otherwise notificationId becomes the request code.
     */
    private Notification getNotification(String text, String desciption, Intent intent, int notificationId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        notificationBuilder.setContentTitle(text);
        notificationBuilder.setContentText(desciption);
        int notificationIcon = getNotificationIcon();
        notificationBuilder.setSmallIcon(notificationIcon);
        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.bigText(desciption);
        notificationBuilder.setStyle(notificationStyle);
        PendingIntent pendingIntent;
        if (null == intent) {
            pendingIntent = getNotificationStartIntent();
        } else {
            pendingIntent = getPendingIntent(intent, notificationId);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }
}
