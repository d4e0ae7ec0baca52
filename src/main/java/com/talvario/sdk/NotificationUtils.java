/*
 * Moves push message identity data between three forms: the raw push payload, with a JSON string
 * under "ump_data", Intent extras, and a typed map for a DeviceEventTuple. MESSAGE_ID_FIELDS names
 * the five keys of a complete message id, and UMP_FIELDS names the three read from the payload.
 * The device id and short user id are supplied by the caller.
 */
package com.talvario.sdk;

import android.content.Intent;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class NotificationUtils {
    public static final String[] MESSAGE_ID_FIELDS = new String[]{"short_user_id", "sent_time_utc", "message_id", "message_type", "device_id"};
    public static final String[] UMP_FIELDS = new String[]{"sent_time_utc", "message_id", "message_type"};

    /**
     * Copies keys in MESSAGE_ID_FIELDS order and stops at the first missing one, so keys before it
     * are still added; a map lacking message_type puts short_user_id, sent_time_utc and message_id
     * only.
     */
    public static void addMessageIdToIntent(Intent intent, Map<String, String> map) {
        if (null == map) {
            return;
        }
        for (String key : MESSAGE_ID_FIELDS) {
            String value = map.get(key);
            if (null == value) {
                return;
            }
            intent.putExtra(key, value);
        }
    }

    /**
     * Returns null when the data, the uuid or any payload field is missing.
     */
    public static DeviceEventTuple getDeviceEventTupleFromMessageData(DeviceEvent deviceEvent, Map<String, String> data, String uuid, long shortUserId) {
        if ((null == data) || (null == uuid)) {
            return null;
        }
        Map<String, String> map = getMessageIdFromMessageData(data, uuid , shortUserId);
        if (null == map) {
            return null;
        }
        return new DeviceEventTuple(deviceEvent, getObjectMapFromMessageId(map));
    }

    /**
     * All-or-nothing: returns null unless all five extras are present.
     */
    public static Map<String, String> getMessageIdFromIntent(Intent intent) {
        Map<String, String> map = new HashMap<>();
        for (String key : MESSAGE_ID_FIELDS) {
            String value = intent.getStringExtra(key); // returns null if not found
            if (null == value) {
                return null;
            }
            map.put(key, value);
        }
        return map;
    }

    public static Map<String,String> getMessageIdFromMessageData(Map<String, String> data, String uuid, long shortUserId) {
        if ((null == data) || (!data.containsKey("ump_data")) || (null == uuid)) {
            return null;
        }
        // Each UMP field is read from the parsed JSON as a string; any missing field makes the
        // whole result null.
        JsonObject jsonObject = GsonHelper.getGson().fromJson(data.get("ump_data"), JsonObject.class);
        Map<String, String> map = new HashMap<>();
        for (String key: UMP_FIELDS) {
            if (jsonObject.get(key)== null) {
                return null;
            }
            map.put(key, jsonObject.get(key).getAsString());
        }
        // Device id and short user id come from the caller rather than the payload, which
        // completes the five MESSAGE_ID_FIELDS keys.
        map.put("device_id", uuid);
        map.put("short_user_id", String.valueOf(shortUserId));
        return map;
    }

    /**
     * Expects all five keys with numeric ids and time; a missing or non-numeric value makes the
     * parse calls throw NumberFormatException.
     */
    public static Map<String, Object> getObjectMapFromMessageId(Map<String, String> messageId) {
        Map<String, Object> map = new HashMap<>();
        map.put("short_user_id", Long.parseLong(messageId.get("short_user_id")));
        map.put("sent_time_utc", Long.parseLong(messageId.get("sent_time_utc")));
        map.put("message_id", Integer.parseInt(messageId.get("message_id")));
        map.put("message_type", messageId.get("message_type"));
        map.put("device_id", messageId.get("device_id"));
        return map;
    }


}
