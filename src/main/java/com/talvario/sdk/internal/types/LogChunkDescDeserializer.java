package com.talvario.sdk.internal.types;

import d.e.d.g_2;
import d.e.d.h_2;
import d.e.d.i_2;
import d.e.d.k_2;

import java.lang.reflect.Type;

public class LogChunkDescDeserializer implements h_2<LogChunkDesc> {
    @Override
    public LogChunkDesc deserialize(i_2 json, Type typeOfT, g_2 context) {
        // Only start_offset and length are read; current offset restarts at start_offset.
        k_2 tile = json.f();

        long start_offset = tile.a.get("start_offset").j();
        int length = tile.a.get("length").d();

        return new LogChunkDesc(start_offset, length);
    }
}
