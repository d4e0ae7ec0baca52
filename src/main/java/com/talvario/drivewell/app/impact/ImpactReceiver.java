/*
 * Receives impact broadcasts, turns them into user notifications and keeps one retry alarm that
 * re-raises the notification later. onReceive checks the app context, authentication, the impact
 * manager and the action before passing the impact extra to handleImpactBroadcast. That method
 * parses the JSON, drops invalid or already known impacts, hands the impact to the manager, shows
 * a notification and may start the retry cycle. The retry alarm is aimed at BootReceiver with the
 * retry action, and it is created and cancelled through the same request code and intent so that
 * the two calls match.
 */
package com.talvario.drivewell.app.impact;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.impact.Impact;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.drivewell.app.BootReceiver;
import com.talvario.drivewell.app.DwApplication;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

public class ImpactReceiver extends BroadcastReceiver {

    public static final String ACTION_IMPACT_DETECTED = "com.talvario.action.ACTION_IMPACT_DETECTED";

    public static final String ACTION_RETRY_IMPACT_NOTIFICATION = "ACTION_RETRY_IMPACT_NOTIFICATION";
    /**
     * Request code shared by scheduleRetryNotification and cancelRetryNotification; both must use
     * it, with the same retry intent, for the cancel to find the scheduled alarm.
     */
    public static final int RETRY_IMPACT_NOTIFICATION_REQUEST = 1006;

    public static final String EXTRA_IMPACT_JSON = "com.talvario.extra.EXTRA_IMPACT_JSON";
    /**
     * Set on each onReceive before handleImpactBroadcast runs, so handleImpactBroadcast relies on
     * onReceive having filled it.
     */
    public ImpactManager impactManager;

    public static void cancelRetryNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // FLAG_NO_CREATE returns the existing PendingIntent or null, so cancelling never creates a
        // new one, and a null result means no alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RETRY_IMPACT_NOTIFICATION_REQUEST, getRetryIntent(context), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public static Intent getRetryIntent(Context context) {
        // The retry alarm is delivered to BootReceiver, not to this receiver, so that receiver
        // must handle ACTION_RETRY_IMPACT_NOTIFICATION.
        Intent intent = new Intent(context, BootReceiver.class);
        intent.setAction(ImpactReceiver.ACTION_RETRY_IMPACT_NOTIFICATION);
        return intent;
    }

    public static int getServiceIconResId() {
        // Lollipop and later get a separate status-bar drawable, and older versions fall back to
        // noti_bar_4.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.noti_bar_lollipop;
        }
        return R.drawable.noti_bar_4;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || context.getApplicationContext() == null) {
            return;
        }
        // Assumes the application object is a DwApplication, and ignores broadcasts while no user
        // is signed in.
        if (!((DwApplication) (context.getApplicationContext())).getModel().isAuthenticated()) {
            return;
        }

        impactManager = ImpactManager.getInstance(context.getApplicationContext());
        if (impactManager == null || !impactManager.isDetectionEnabled()) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // The action is compared ignoring case, and any other action is silently ignored.
        if (action.equalsIgnoreCase(ACTION_IMPACT_DETECTED)) {
            handleImpactBroadcast(context, intent);
        }
    }

    private void handleImpactBroadcast(Context context, Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }

        if (!intent.getExtras().containsKey(EXTRA_IMPACT_JSON)) {
            return;
        }

        String jsonImpact = intent.getStringExtra(EXTRA_IMPACT_JSON);
        // Parsing happens before validation, so isValidImpact is what screens out whatever
        // impactFromJson returns for bad JSON.
        Impact impact = impactManager.impactFromJson(jsonImpact);

        if (!impactManager.isValidImpact(impact)) {
            return;
        }

        if (impactManager.isExistingImpact(impact)) {
            return;
        }

        // The notification is shown whatever offerImpact returns, but the retry cycle starts only
        // when it returns true and retries are enabled. It resets the retry count and stamps now
        // as the last notification time, and the alarm time is measured from that stamp.
        boolean isDuplicateImpact = impactManager.offerImpact(impact);
        showImpactNotification(context);

        if (isDuplicateImpact && impactManager.isRetryEnabled()) {
            impactManager.resetRetries();
            impactManager.setLastImpactNotificationTime(new DateTime());
            scheduleRetryNotification(context);
        }
    }

    public static void scheduleRetryNotification(Context context) {
        ImpactManager im = ImpactManager.getInstance(context.getApplicationContext());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (im == null || alarmManager == null) {
            return;
        }

        // Any pending retry alarm is removed first, so at most one retry alarm is scheduled at a
        // time.
        cancelRetryNotification(context);

        BaseDateTime previousNotificationTime = im.getLastImpactNotificationTime();
        int retryItervalMinutes = im.getCurrentRetryIntervalMinutes();

        // An interval of -1 ends the retry cycle, and without a previous notification time there
        // is nothing to measure from.
        if (previousNotificationTime == null || retryItervalMinutes == -1) {
            return;
        }

        // The priority impact wins; the retry impact is used only when there is no priority
        // impact. Expired impacts stop the schedule.
        Impact impact = im.getPriorityImpact();
        if (impact == null) {
            impact = im.getRetryImpact();
        }

        if (impact == null || im.isExpiredImpact(impact)) {
            return;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RETRY_IMPACT_NOTIFICATION_REQUEST, getRetryIntent(context), 0);
        // The alarm time is the last notification time plus the interval. For example, a last
        // notification at 10:00 with a 5-minute interval gives an alarm at 10:05, and a time
        // already in the past fires the alarm right away.
        long notificationTime = previousNotificationTime.getMillis() + TimeUnit.MINUTES.toMillis(retryItervalMinutes);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, setAndAllowWhileIdle lets the RTC_WAKEUP alarm fire during
            // Doze, which plain set would defer.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime, pendingIntent);
        }
    }

    public static void showImpactNotification(Context context) {
        ImpactManager im = ImpactManager.getInstance(context.getApplicationContext());

        // The impact is chosen as in scheduleRetryNotification, priority first and then the retry
        // impact, here only when hasRetryImpact reports one.
        Impact impact = im.getPriorityImpact();
        if (impact == null && im.hasRetryImpact()) {
            impact = im.retryImpact();
        }

        if (impact == null || im.isExpiredImpact(impact)) {
            return;
        }

        // Checked after the impact lookup, so disabled notifications suppress only the display,
        // not the retry scheduling done elsewhere.
        if (!im.isNotificationsEnabled()) {
            return;
        }

        StringBuilder sb = new StringBuilder(context.getString(R.string.impact_detected_prompt));
        if (im.showImpactId()) {
            sb.append(" ")
                    .append(context.getString(R.string.impact_id, impact.getId()));
        }

        // Opens the app by an action string built from the package name, and SINGLE_TOP reuses an
        // activity already on top instead of stacking another.
        Intent actionIntent = new Intent(context.getPackageName() + ".action.START_MAIN_ACTIVITY");
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted on the CMT_WARNING_CHANNEL channel, and auto-cancel removes the notification once
        // it is tapped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "CMT_WARNING_CHANNEL");
        final int serviceIconResId = getServiceIconResId();
        b.setSmallIcon(serviceIconResId);
        b.setContentTitle(context.getString(R.string.menu_impact_detected));
        b.setContentText(sb.toString());
        b.setContentIntent(pendingIntent);
        b.setAutoCancel(true);
        b.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The id comes from the current time cast to int, so separate calls normally get different
        // ids and add new notifications instead of replacing earlier ones.
        notificationManager.notify((int) System.currentTimeMillis(), b.build());
    }
}
