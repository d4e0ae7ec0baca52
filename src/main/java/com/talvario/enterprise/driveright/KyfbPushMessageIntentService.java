/*
 * Push message service for this build that logs each incoming message and each helper request,
 * then defers to the base service with KyfbNotificationHelper as its notification helper.
 */
package com.talvario.enterprise.driveright;

import android.content.Context;

import com.talvario.drivewell.app.DwPushMessageIntentService;
import com.talvario.sdk.CLog;
import com.talvario.sdk.NotificationHelper;
import com.google.firebase.messaging.RemoteMessage;

public class KyfbPushMessageIntentService extends DwPushMessageIntentService {
    public static final String TAG = "KyfbPushNotification";

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        CLog.i(TAG, "Kentucky Push Notification");
        return new KyfbNotificationHelper(context);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CLog.i(TAG, "Push Message Received");
        // The log line is written before delegating, so it appears even if the base handling
        // fails.
        super.onMessageReceived(remoteMessage);
    }
}
