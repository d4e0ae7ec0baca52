package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a time zone given as an ID ("Europe/Berlin", "GMT+01:00"), as a UTC offset in the form
 * TimeZoneUtils.getTZStringWithDST writes ("+05:30", "-05:00", also "05:30", "+0530", "+05"), or
 * as a number of seconds east of UTC (as TimeZoneUtils.getLocalOffset gives). An unknown ID gives
 * GMT, as TimeZone.getTimeZone does. JSON null gives null.
 */
public class TimeZoneDeserializer implements JsonDeserializer<TimeZone> {
    private static final Pattern OFFSET = Pattern.compile("([+-]?)(\\d{1,2}):?(\\d{2})?");

    @Override
    public TimeZone deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("TimeZone expected but was " + json);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            int offsetSeconds = primitive.getAsInt();
            return new SimpleTimeZone(offsetSeconds * 1000, gmtId(offsetSeconds / 60));
        }
        String text = primitive.getAsString().trim();
        if (text.isEmpty()) {
            return null;
        }
        Matcher m = OFFSET.matcher(text);
        if (m.matches()) {
            int minutes = Integer.parseInt(m.group(2)) * 60 + (m.group(3) != null ? Integer.parseInt(m.group(3)) : 0);
            if ("-".equals(m.group(1))) {
                minutes = -minutes;
            }
            return TimeZone.getTimeZone(gmtId(minutes));
        }
        return TimeZone.getTimeZone(text);
    }

    /**
     * "GMT+hh:mm" for an offset in minutes, e.g. -300 gives "GMT-05:00".
     */
    private static String gmtId(int offsetMinutes) {
        int abs = Math.abs(offsetMinutes);
        return String.format(Locale.US, "GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60);
    }
}
