/*
 * Base class that builds and posts push notifications, with subclasses supplying channel setup,
 * channel id, title, icon and main activity. Tapping a notification broadcasts an opened action to
 * PushNotificationActionReceiver that carries either a target URL or a bundle of navigation
 * extras. When message id data is given, a dismissed broadcast is attached as the delete intent.
 * Pending intents take request codes from two rotating ranges, so each new notification gets its
 * own PendingIntent rather than overwriting the extras of a recent one.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import java.util.Map;
import java.util.Random;

public abstract class NotificationHelper {
    private static final String TAG = "ContextOnlyNotificationHelper";

    public final Context context;
    public Random random;
    public final NotificationManager notificationManager;
    /**
     * Primary codes cycle through 2001 to 3000 and dismiss codes through 3001 to 4000, so the two
     * ranges never overlap.
     */
    public int primaryRequestCode = 2000;
    public int dismissRequestCode = 3000;

    /**
     * Calls the abstract setupNotificationChannel and getMainActivityClass before any subclass
     * constructor body runs, so implementations must not depend on subclass instance fields.
     */
    public NotificationHelper(Context context) {
        this.context = context.getApplicationContext();

        random = new Random();

        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, so setup is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannel();
        }
        // Registers the subclass's main activity with the app configuration for use by push
        // notifications.
        ComponentName cn = new ComponentName(this.context, getMainActivityClass());
        AppConfiguration appConfiguration = AppConfiguration.getConfiguration(this.context);
        appConfiguration.setComponentNameForPushNotification(cn);
    }

    public Context getContext() { return this.context; }

    public void postNotification(PushMessage info, NotificationCompat.Action action) {

        Intent intent = new Intent(this.context.getApplicationContext(), PushNotificationActionReceiver.class);
        intent.setAction("com.talvario.action.PUSH_NOTIFICATION_OPENED");
        // The URL is used only when there is no target view; for example, a message with both a
        // URL and a view gets the view bundle and the URL is dropped.
        if ((null != info.targetUrl) && (null == info.targetView)) {
            intent.putExtra("TARGET_URL_KEY", info.targetUrl);
        } else {
            Bundle bundle = new Bundle();
            // Bundle keys are only added when they apply, so the bundle can be empty, but it is
            // still attached.
            if (info.noteId == PushMessage.NOTE_ID_FB_CONNECT) {
                bundle.putBoolean("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG", true);
            }
            if (null != info.targetView) {
                bundle.putString("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", info.targetView);
            }
            // A friend id of 0 or below means no target friend and is left out.
            if (info.targetFriendId > 0) {
                bundle.putInt("com.talvario.drivewell.NOTIFICATION_TARGET_FRIEND_ID", info.targetFriendId);
            }
            intent.putExtra("BUNDLE_EXTRA_KEY", bundle);
        }

        showNotification(info.customText, intent, info.noteId, action,
            info.messageId);
    }

    /**
     * Lighter overload with no URL or friend id; the extras bundle is attached only when a target
     * view is given.
     */
    public void postNotification(String text, String targetView, int noteId, NotificationCompat.Action action, Map<String,String> messageId) {
        Intent intent = new Intent(this.context.getApplicationContext(), PushNotificationActionReceiver.class);
        intent.setAction("com.talvario.action.PUSH_NOTIFICATION_OPENED");
        if (null != targetView) {
            Bundle bundle = new Bundle();
            bundle.putString("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", targetView);
            intent.putExtra("BUNDLE_EXTRA_KEY", bundle);
        }
        showNotification(text, intent, noteId, action, messageId);
    }

    private void showNotification(String bodyText,
                                              Intent intent,
                                              int noteId,
                                              NotificationCompat.Action action,
                                              Map<String,String> messageId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, getNotificationChannelId());

        builder.setContentTitle(getContentTitle());
        builder.setSmallIcon(getIcon());
        if (null != action) {
            builder.addAction(action);
        }

        if (null != bodyText && !bodyText.isEmpty()) {
            // longer texts get the expanded text style
            if (bodyText.length() > 20) {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(bodyText);
                builder.setStyle(style);
            }
            builder.setContentText(bodyText);
        }

        // Message id extras go onto the tap intent so the receiver can tell which message was
        // opened.
        NotificationUtils.addMessageIdToIntent(intent, messageId);

        PendingIntent contentIntent = PendingIntent.getBroadcast(this.context.getApplicationContext(), nextPrimaryRequestCode(),
            intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // Without a message id there is no delete intent, so a dismissal is not reported.
        if (null != messageId) {
            Intent dismissIntent = new Intent(context.getApplicationContext(), PushNotificationActionReceiver.class);
            dismissIntent.setAction("com.talvario.action.PUSH_NOTIFICATION_DISMISSED");
            NotificationUtils.addMessageIdToIntent(dismissIntent, messageId);
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context.getApplicationContext(), nextDismissRequestCode(),
                dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(deleteIntent);
        }

        Notification note = builder.build();
        // Auto-cancel removes the notification from the shade once it is tapped.
        note.flags |= Notification.FLAG_AUTO_CANCEL;
        // An id of 0 is replaced by a random int, which may be negative, so each such notification
        // normally takes a new slot instead of replacing an earlier one.
        if (0 == noteId) {
            noteId = random.nextInt();
        }
        notificationManager.notify(noteId, note);

        CLog.d(TAG, "posted note id="+noteId);
    }

    /**
     * Pre-increments, so the first call returns 2001; after 3000 the next value wraps back to
     * 2001.
     */
    private int nextPrimaryRequestCode() {
        primaryRequestCode += 1;
        if (primaryRequestCode > 3000) {
            primaryRequestCode = 2001;
        }
        return primaryRequestCode;
    }

    /**
     * Same wraparound in the dismiss range: the first call returns 3001, and after 4000 the next
     * value is 3001.
     */
    private int nextDismissRequestCode() {
        dismissRequestCode += 1;
        if (dismissRequestCode > 4000) {
            dismissRequestCode = 3001;
        }
        return dismissRequestCode;
    }

    public void cancelNotification(int noteId) {
        notificationManager.cancel(noteId);
    }

    /**
     * Cancels only the ids listed in INFO_NOTE_LIST; other posted notifications stay.
     */
    public void cancelNotificationsOnAppForegrounding() {
        CLog.v(TAG, "cancelNotificationsOnAppForegrounding");
        for (int i = 0; i < PushMessage.INFO_NOTE_LIST.length; i++) {
            notificationManager.cancel(PushMessage.INFO_NOTE_LIST[i]);
        }
    }

    @TargetApi(26)
    public abstract void setupNotificationChannel();

    @TargetApi(26)
    public abstract String getNotificationChannelId();

    public abstract String getContentTitle();

    public abstract int getIcon();

    public abstract Class<? extends Activity> getMainActivityClass();
}
