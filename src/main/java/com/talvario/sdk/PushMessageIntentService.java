package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.util.GsonHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Base class for FCM receiving service that will fire notifications to the user.
 * Subclasses supply the notification helper and the target view.
 */
public abstract class PushMessageIntentService extends FirebaseMessagingService {

    public static final String DATA_KEY = "cmt_command";
    //e.g. "fetch_config"
    public static final String COMMAND_NAME_KEY = "name";
    public static final String TAG = "PushMessageIntentService";

    public NotificationHelper notificationHelper;

    /**
     * Builds an action from the JSON under DATA_KEY, using its "name" member. Without that key, it
     * uses message.getCollapseKey(), the value onMessageReceived logs as the collapse key. Either way the whole
     * message data map becomes the arguments. Returns null when no name is found.
     */
    public static RemoteAction actionFromMessage(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().containsKey(DATA_KEY)) {
            String commandJson = remoteMessage.getData().get(DATA_KEY);
            JsonObject gson = GsonHelper.getGson().fromJson(commandJson, JsonObject.class);
            // A JSON command with no "name" member returns null; the getCollapseKey() fallback is not tried in
            // that case.
            JsonElement nameMember = gson.get(COMMAND_NAME_KEY);
            if (nameMember != null) {
                String name = gson.get(COMMAND_NAME_KEY).getAsString();
                return RemoteAction.make(name, remoteMessage.getData());
            }
        } else {
            if (remoteMessage.getCollapseKey() != null) {
                return RemoteAction.make(remoteMessage.getCollapseKey(), remoteMessage.getData());
            }
        }
        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        CLog.i(TAG, String.format(
                "Received new push notification message: collapse key: %1$s, data: %2$s",
                message.getCollapseKey(), message.getData()));

        // The do/while(false) lets each failed step break out to ordinary notification handling.
        // Only an action the dispatcher accepts ends processing here.
        do {
            RemoteAction action = actionFromMessage(message);
            if (action == null) break;
            // processAction is true only when a handler is registered and the action was queued. A
            // break therefore means no handler for this name.
            if (!RemoteActionDispatcher.get(null).processAction(action)) break; // be careful logic is inverted

            // processed a command, done
            return;

        }  while (false);

        // didn't process a command, carry on

        Map<String, String> data = message.getData();
        String collapseKey = message.getCollapseKey();
        String targetView = data.get("target_view");
        String targetUrl = data.get("target_url");
        String customText = data.get("custom_text");
        for (String key : data.keySet()) {
            CLog.v(TAG, key + " -> " + data.get(key));
        }

        // A message with none of these three fields gets no notification and no received event.
        if (collapseKey == null && targetView == null && customText == null) {
            CLog.w(TAG, "unexpected message: collapseKey=" + collapseKey + " targetView=" + targetView + " customText= message=" + message);
            return;
        }
        // Created on first use and reused for later messages to this service instance.
        if (notificationHelper == null) {
            notificationHelper = getNotificationHelper(this);
        }

        // A missing or non-numeric target_friend_id becomes -1.
        int targetFriendId = parseIntOrDefault(data, "target_friend_id", -1);
        Context ctx = getApplicationContext();
        String targetViewResolved = getTargetView(targetView);
        Map<String, String> messageId = NotificationUtils.getMessageIdFromMessageData(
                data, AppConfiguration.getConfiguration(ctx).getDeviceID(), UserManager.get(ctx).getUserID());
        // noteId stays 0 unless one of the branches below replaces it.
        PushMessage msg = new PushMessage(targetViewResolved, targetUrl, customText, targetFriendId, 0, messageId);

        CLog.v(TAG, "targetView=" + targetView + " targetUrl=" + targetUrl + " customText=" + customText);
        // The collapse key is checked before targetView, so a message matching both takes the
        // collapse-key branch. Anything unmatched that still has targetView or customText is
        // posted with noteId 0.
        if("NEW_FRIEND_REQUESTS".equals(collapseKey)) {
            msg.noteId = PushMessage.NOTE_ID_FRIEND_REQUESTS;
        } else if("NEW_FRIEND_MESSAGES".equals(collapseKey)) {
            msg.noteId = PushMessage.NOTE_ID_FRIEND_MESSAGES;
        } else if("NEW_FRIENDS".equals(collapseKey)) {
            msg.noteId = PushMessage.NOTE_ID_NEW_FRIENDS;
        } else if("NEW_RESULTS".equals(collapseKey)) {
            msg.noteId = PushMessage.NOTE_ID_NEW_RESULTS;
            //Fetch new results
            FetchNewResultsWorker.schedule(this);
        } else if("ACHIEVEMENTS".equals(targetView)) {
            msg.noteId = PushMessage.NOTE_ID_NEW_ACHIEVEMENTS;
        } else if("FBCONNECT".equals(targetView)) {
            msg.noteId = PushMessage.NOTE_ID_FB_CONNECT;
        } else if (targetView == null && customText == null) {
            //no explicit targetView, nor customText. We don't know how to respond.
            CLog.w(TAG, "Received a push with content that this app does not know how to handle: targetView=" + targetView + " targetUrl="  + targetUrl + " customText=" + customText);
            return;
        }
        CLog.v(TAG, "msg=" + msg);

        // The received event is queued on the dispatcher thread, so it may be recorded after the
        // notification is posted.
        RemoteActionDispatcher.get(null).processAction(
                RemoteAction.make(RemoteActionDispatcher.RECORD_NOTIFICATION_RECEIVED_EVENT, message.getData()));

        notificationHelper.postNotification(msg, null);
    }

    /**
     * Attempt to interpret this push as a CMT Platform remote command, and if there is some action that we know how
     * to process provide it to the RemoteActionDispatcher
     * @return True if processed an action as a known command, otherwise false.
     */
    public boolean processCmtActionFromMessage(RemoteMessage message) {
        RemoteAction action = actionFromMessage(message);
        if (action == null) return false;
        if (!RemoteActionDispatcher.get(null).processAction(action)) return false;
        return true;
    }

    /**
     * An absent key or unparsable value gives defaultValue. For example "12" gives 12, and "abc"
     * gives the default plus a warning.
     */
    public int parseIntOrDefault(Map<String, String> map, String key, int defaultValue) {
        if (map.containsKey(key)) {
            try {
                return Integer.parseInt(map.get(key));
            } catch (NumberFormatException ex) {
                CLog.w(TAG, "Failed to parse " + key);
            }
        }
        return defaultValue;
    }

    public abstract String getTargetView(String targetView);
    public abstract NotificationHelper getNotificationHelper(Context ctx);
}
