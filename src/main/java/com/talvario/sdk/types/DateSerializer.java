package com.talvario.sdk.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talvario.sdk.util.TimeZoneUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a Date as an ISO 8601 UTC string, e.g. "2020-03-01T17:05:09Z" (the app-server format,
 * {@link TimeZoneUtils#ISO_8601_FORMAT}). Milliseconds are dropped. {@link DateDeserializer}
 * reads it back.
 */
public class DateSerializer implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(TimeZoneUtils.ISO_8601_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JsonPrimitive(format.format(date));
    }
}
