package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

import java.util.Map;

/**
 * Handles taps and dismissals of SDK notifications. It records an event for both. For an open, it
 * also starts either the target URL or the configured notification activity.
 */
public class PushNotificationActionReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_NOTIFICATION_OPENED = "com.talvario.action.PUSH_NOTIFICATION_OPENED";
    public static final String ACTION_PUSH_NOTIFICATION_DISMISSED = "com.talvario.action.PUSH_NOTIFICATION_DISMISSED";
    public static final String BUNDLE_EXTRA_KEY = "BUNDLE_EXTRA_KEY";
    public static final String TARGET_URL_KEY = "TARGET_URL_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The event is recorded only when the intent carries message data. Navigation below does
        // not depend on it.
        Map<String, String> messageData = NotificationUtils.getMessageIdFromIntent(intent);
        if (messageData != null) {
            DeviceEvent event;
            // Any action other than DISMISSED is recorded as opened.
            if (intent.getAction().equals(ACTION_PUSH_NOTIFICATION_DISMISSED)) {
                event = DeviceEvent.PUSH_NOTIFICATION_DISMISSED;
            } else {
                event = DeviceEvent.PUSH_NOTIFICATION_OPENED;
            }

            // Initialisation runs before the events manager is first used in this receiver.
            Sdk.init(context, "PushNotificationActionReceiver", intent);
            DeviceEventsManager.getInstance(context).record(
                    new DeviceEventTuple(event, NotificationUtils.getObjectMapFromMessageId(messageData)));
        }

        // A dismissal only records the event and starts nothing.
        if (intent.getAction().equals(ACTION_PUSH_NOTIFICATION_DISMISSED)) {
            return;
        }

        // A target URL takes precedence over the configured activity. NEW_TASK is needed because a
        // receiver's context is not an Activity.
        if(intent.hasExtra(TARGET_URL_KEY)) {
            String uri = intent.getStringExtra(TARGET_URL_KEY);
            Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        } else {
            InternalConfiguration config = InternalConfiguration.get(context);

            ComponentName componentName = config.getComponentName(AppConfiguration.notificationActivityKey);
            Intent notificationIntent = new Intent();
            notificationIntent.setComponent(componentName);

            // Extras of the tapped notification are passed on unchanged when present.
            Bundle bundleExtra = intent.getBundleExtra(BUNDLE_EXTRA_KEY);

            if(bundleExtra != null) {
                notificationIntent.putExtras(bundleExtra);
            }

            //create artificial back stack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            // The configured component is used when set. Otherwise the intent is resolved through
            // the package manager, and nothing is added when that also fails.
            ComponentName resolved = notificationIntent.getComponent();
            if (resolved == null) {
                resolved = notificationIntent.resolveActivity(context.getPackageManager());
            }
            if (resolved != null) {
                stackBuilder.addParentStack(resolved);
            }

            stackBuilder.addNextIntent(notificationIntent);
            stackBuilder.startActivities();
        }
    }
}
