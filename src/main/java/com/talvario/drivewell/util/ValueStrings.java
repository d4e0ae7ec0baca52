package com.talvario.drivewell.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Turns the values of an app link or intent extras bundle into the strings put into a
 * measurement event's arguments.
 */
public final class ValueStrings {

    private ValueStrings() {
    }

    /**
     * Null stays null. JSON objects and arrays give their JSON text, a Collection becomes a JSON
     * array and a Map a JSON object; any other value gives its toString(). For example, a list of
     * "a" and "b" gives ["a","b"].
     */
    public static String stringOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString();
        }
        return value.toString();
    }
}
