package com.talvario.sdk.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.TimeZone;

/**
 * Writes a TimeZone as its ID (e.g. "Europe/Berlin"), the same value the SDK keeps in its trip
 * tables. {@link TimeZoneDeserializer} reads it back.
 */
public class TimeZoneSerializer implements JsonSerializer<TimeZone> {
    @Override
    public JsonElement serialize(TimeZone timeZone, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(timeZone.getID());
    }
}
