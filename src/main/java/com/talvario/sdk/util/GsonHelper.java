/*
 * Builds the shared Gson setup: custom adapters for Date, TimeZone, AppServerErrorCode,
 * LogChunkDesc and Map<String, Object>, plus lower-case, underscore-separated field naming.
 * getBuilder returns the configured but unbuilt builder so callers can add settings before create.
 * getGson builds a new Gson from a new builder on every call.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.LogChunkDescDeserializer;
import com.talvario.sdk.internal.types.MapDoubleAsIntDeserializer;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class GsonHelper {

    public static GsonBuilder getBuilder() {
        GsonBuilder builder = new GsonBuilder();
        // Date and TimeZone each get two registrations, one from a deserializer class and one from
        // a serializer class.
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        builder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        builder.registerTypeAdapter(LogChunkDesc.class, new LogChunkDescDeserializer());

        // The TypeToken captures the full generic type, so this adapter applies to Map<String,
        // Object> exactly and not to other map types.
        Type type = new TypeToken<Map<String, Object>>() { }.getType();
        builder.registerTypeAdapter(type, new MapDoubleAsIntDeserializer());

        // field names are written in lower case with underscores
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        // Under the naming policy, a Java field named logChunkId is read and written as
        // log_chunk_id.
        return builder;
    }

    public static Gson getGson() {
        return getBuilder().create();
    }
}
