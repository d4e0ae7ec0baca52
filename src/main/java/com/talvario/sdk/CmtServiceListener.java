/*
 * Subclasses provide the notifications and channel details, while this class decides per service
 * state whether to stop the service, stay in the background or call startForeground. The
 * constructor creates the notification channel on Android O and later. Each handled state passes
 * through updateState, which stores it under stateLock and pushes a ServiceStateTuple only when it
 * differs from the last one, so repeated identical states emit nothing.
 */
package com.talvario.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talvario.sdk.tuple.ServiceStateTuple;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.BatteryOptimizationUtils;

/* Keeps the service in the foreground with a notification for each service state,
 * unless the configuration lets the service run in the background.
 */
abstract public class CmtServiceListener {
    public final Configuration configuration;
    public final CmtService cmtService;
    public ServiceState lastState = null;
    public final Object stateLock = new Object();

    abstract public Notification getNotification(ServiceState state);

    abstract public Notification getFleetNotification(ServiceState state);

    abstract public String getNotificationChannelId(Context context);

    abstract public CharSequence getNotificationChannelName(Context context);

    abstract public String getNotificationChannelDescription(Context context);

    abstract public int getNotificationId();

    /**
     * The channel methods are called from this constructor, before subclass fields are
     * initialised, so implementations must not rely on their own fields.
     */
    public CmtServiceListener(CmtService service) {
        cmtService = service;
        configuration = AppConfiguration.getConfiguration(service);
        boolean foregroundRequired = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        if (foregroundRequired) {
            createChannel(cmtService, getNotificationChannel(cmtService));
        }
    }

    /**
     * Low importance makes the channel's notifications show without sound.
     */
    public NotificationChannel getNotificationChannel(Context context) {
        String id = getNotificationChannelId(context);
        CharSequence name = getNotificationChannelName(context);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        String description = getNotificationChannelDescription(context);
        channel.setDescription(description);
        return channel;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        String id = getNotificationChannelId(cmtService);
        return new NotificationCompat.Builder(cmtService, id);
    }

    public void onStateChanged(ServiceState state) {
        // The state is recorded as not in the foreground before the service asks to stop itself.
        if (state == ServiceState.NO_AUTH) {
            updateState(false, state);
            CLog.i("CmtServiceListener", "Stopping service: NOAUTH and not bound");
            cmtService.stopSelf();
        } else if (configuration.doesServiceRunInBackground()) {
            // a service we run in the background without any notification
            // (careful if Android changes policies!)
            updateState(false, state);
        } else {
            Notification notification;
            // Fleet users get the fleet notification variant for the same state.
            if (!configuration.isFleetUser()) {
                notification = getNotification(state);
            } else {
                notification = getFleetNotification(state);
            }
            // Returning here skips updateState, so the stored state stays at its previous value.
            if (notification == null) {
                CLog.w("CmtServiceListener", "onStateChanged "
                        + state + ": no notification provided");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // we pass in the same channelID to the builder
                if (!getNotificationChannelId(cmtService).equals(notification.getChannelId())) {
                    CLog.w("CmtServiceListener", "getNotificationChannelId"
                            + " does not match notification channel ID");
                }
            }
            int notificationId = getNotificationId();
            // Android does not accept 0 as a foreground notification id, so in that case the
            // service is not put in the foreground and no state is stored.
            if (notificationId == 0) {
                CLog.e("CmtServiceListener", "onStateChanged "
                        + state + " id=" + notificationId
                        + " noti=" + notification, null);
            } else {
                cmtService.startForeground(getNotificationId(), notification);
                updateState(true, state);
            }
        }
    }

    private void setState(ServiceState state) {
        synchronized (stateLock) {
            lastState = state;
        }
    }

    /**
     * @param foreground true if notification was made
     */
    private void updateState(boolean foreground, ServiceState state) {
        // A repeated state is ignored, so no duplicate tuple is pushed; the first state always
        // passes because the stored state starts as null.
        ServiceState lastState = getServiceState();
        if (state.equals(lastState)) {
            return;
        }
        setState(state);

        AppImportance importance = BatteryOptimizationUtils.getAppImportance();
        CLog.i("CmtServiceListener", "serviceState: " + state
                + " importance=" + importance);
        TupleWriter.pushServiceState(new ServiceStateTuple(foreground, state, importance));
    }

    public ServiceState getServiceState() {
        synchronized (stateLock) {
            return lastState;
        }
    }

    /**
     * Recorded as not in the foreground; it only emits a tuple if the previous state was
     * different.
     */
    public void onDestroy() {
        updateState(false, ServiceState.ON_DESTROY);
    }

    /**
     * A null channel means nothing is created.
     */
    private void createChannel(Context ctx, NotificationChannel channel) {
        if (channel == null) {
            return;
        }
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }
}
