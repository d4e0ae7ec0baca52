package com.talvario.sdk.internal.types;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the app may post notifications and, from Android O, the state of each of its
 * notification channels. Sent to the server with the device settings.
 */
public class NotificationPermissionState {
    public final boolean enabled;
    public final List<ChannelState> channels;
    public final String listenerChannelId;
    /**
     * Null below Android O or when the service channel is not known.
     */
    public final Boolean listenerChannelEnabled;

    public NotificationPermissionState(boolean enabled) {
        this.enabled = enabled;
        this.channels = null;
        this.listenerChannelId = null;
        this.listenerChannelEnabled = null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public NotificationPermissionState(boolean enabled, List<NotificationChannel> notificationChannels, String listenerChannelId) {
        this.enabled = enabled;
        this.listenerChannelId = listenerChannelId;
        this.channels = new ArrayList<>();
        Boolean listenerEnabled = null;
        if (notificationChannels != null) {
            for (NotificationChannel channel : notificationChannels) {
                ChannelState state = new ChannelState(channel.getId(), channel.getImportance());
                channels.add(state);
                if (listenerChannelId != null && listenerChannelId.equals(state.id)) {
                    listenerEnabled = state.enabled;
                }
            }
        }
        this.listenerChannelEnabled = listenerEnabled;
    }

    public static class ChannelState {
        public final String id;
        public final int importance;
        public final boolean enabled;

        public ChannelState(String id, int importance) {
            this.id = id;
            this.importance = importance;
            // A channel the user switched off has importance NONE.
            this.enabled = importance != NotificationManager.IMPORTANCE_NONE;
        }

        @Override
        public String toString() {
            return "{" + id + " importance=" + importance + '}';
        }
    }

    @Override
    public String toString() {
        return "NotificationPermissionState{" +
                "enabled=" + enabled +
                ", channels=" + channels +
                ", listenerChannelId='" + listenerChannelId + '\'' +
                ", listenerChannelEnabled=" + listenerChannelEnabled +
                '}';
    }
}
