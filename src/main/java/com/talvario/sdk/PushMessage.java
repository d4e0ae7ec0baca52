/*
 * Holds one push notification's routing data. The view or URL to open, the custom text and the
 * friend id are fixed at construction, while the note id and message-id map stay reassignable. The
 * class also defines notification id constants and two string constants.
 */
package com.talvario.sdk;

import java.util.Map;

public class PushMessage {
    public static final int NOTE_ID_FRIEND_REQUESTS = 45012;
    public static final int NOTE_ID_FRIEND_MESSAGES = 45013;
    public static final int NOTE_ID_NEW_FRIENDS = 45014;
    public static final int NOTE_ID_NEW_RESULTS = 45015;
    public static final int NOTE_ID_NEW_ACHIEVEMENTS = 45016;
    public static final int NOTE_ID_FB_CONNECT = 45017;

    /**
     * Five of the six note ids; NOTE_ID_FB_CONNECT is not in the list.
     */
    public static final int[] INFO_NOTE_LIST = { NOTE_ID_FRIEND_REQUESTS, NOTE_ID_FRIEND_MESSAGES, NOTE_ID_NEW_FRIENDS, NOTE_ID_NEW_RESULTS, NOTE_ID_NEW_ACHIEVEMENTS };

    public static final String NOTIFICATION_TARGET_FRIEND_ID = "com.talvario.drivewell.NOTIFICATION_TARGET_FRIEND_ID";
    public static final String NOTIFICATIION_OPEN_FB_DIALOG = "com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG";

    public final String targetView;
    public final String targetUrl;
    public final String customText;
    public final int targetFriendId;

    public int noteId;
    public Map<String, String> messageId;

    public PushMessage(String targetView, String targetUrl, String customText, int targetFriendId, int noteId, Map<String, String> messageId) {
        this.targetView = targetView;
        this.targetUrl = targetUrl;
        this.customText = customText;
        this.targetFriendId = targetFriendId;
        this.noteId = noteId;
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        // The messageId map is left out of the text.
        return "PushMessage [targetView=" + targetView + ", targetUrl=" + targetUrl + ", customText=" + customText + ", targetFriendId=" + targetFriendId + ", noteId=" + noteId + "]";
    }
}
