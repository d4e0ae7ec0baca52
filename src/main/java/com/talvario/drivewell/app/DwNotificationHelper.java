/*
 * Supplies the SDK notification helper with app-specific values: DwApp as the activity to open, an
 * icon chosen by platform version, the app name as title and a fixed channel id, and creates that
 * channel on Android O and later.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.talvario.drivewell.R;
import com.talvario.sdk.NotificationHelper;

public class DwNotificationHelper extends NotificationHelper {
    public static final String DW_NOTIFICATION_CHANNEL = "DW_NOTIFICATION_CHANNEL";

    public DwNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }

    @Override
    public int getIcon() {
        int buildVersion = Build.VERSION.SDK_INT;
        // JELLY_BEAN or later uses noti_bar_lollipop; older versions use noti_bar_4.
        if (buildVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            return R.drawable.noti_bar_lollipop;
        } else {
            return R.drawable.noti_bar_4;
        }
    }

    @Override
    public String getContentTitle() {
        return getContext().getString(R.string.app_name);
    }

    @Override
    public String getNotificationChannelId() {
        return DW_NOTIFICATION_CHANNEL;
    }

    @Override
    public void setupNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions skip this. Creating a
        // channel with an id that already exists is accepted by the platform, so repeated calls
        // are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getContext().getString(R.string.push_channel_name);
            String description = getContext().getString(R.string.push_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(getNotificationChannelId(), name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Gives static access to the same channel id without needing a helper instance.
     */
    public static String fetchNotificationChannelId(){
        return DW_NOTIFICATION_CHANNEL;
    }
}
