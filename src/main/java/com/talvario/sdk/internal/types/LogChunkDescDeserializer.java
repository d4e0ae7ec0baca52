/*
 * Gson deserializer that builds a LogChunkDesc from a JSON object's start_offset and length keys,
 * with currentOffset starting at start_offset.
 */
package com.talvario.sdk.internal.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class LogChunkDescDeserializer implements JsonDeserializer<LogChunkDesc> {
    @Override
    public LogChunkDesc deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject tile = json.getAsJsonObject();

        // A missing key makes get return null, and the getAs call then throws
        // NullPointerException.
        long start_offset = tile.get("start_offset").getAsLong();
        int length = tile.get("length").getAsInt();

        return new LogChunkDesc(start_offset, length);
    }
}
