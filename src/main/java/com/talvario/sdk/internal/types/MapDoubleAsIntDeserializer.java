package com.talvario.sdk.internal.types;

import com.google.gson.internal.LinkedTreeMap;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Deserializes a map like Gson does for Object, but any whole number
// becomes a Long instead of a Double
public class MapDoubleAsIntDeserializer implements JsonDeserializer<Map<String, Object>> {

    /**
     * Converts a tree into plain lists, maps and primitives. It checks for a list first, then a
     * map, then a primitive, and returns null for anything else.
     */
    public Object read(JsonElement in) {
        if (in.isJsonArray()) {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement element : in.getAsJsonArray()) {
                list.add(read(element));
            }
            return list;
        }

        if (in instanceof JsonObject) {
            // Keeps key insertion order.
            Map<String, Object> map = new LinkedTreeMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : in.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        }

        if (in instanceof JsonPrimitive) {
            JsonPrimitive value = in.getAsJsonPrimitive();
            if (value.isBoolean()) {
                return value.getAsBoolean();
            } else if (value.isString()) {
                return value.getAsString();
            } else if (value.isNumber()) {
                Number number = value.getAsNumber();
                // Whole values become Long: 3.0 gives 3L. Others stay Double: 3.5 and -3.5
                // differ from their truncated long, so they stay as they are.
                if (number.doubleValue() == number.longValue())
                    return number.longValue();
                else
                    return number.doubleValue();
            }
        }

        return null;
    }

    @Override
    public Map<String, Object> deserialize(JsonElement in, Type type, JsonDeserializationContext ctx) {
        // Unchecked cast; a top-level value that is not a map fails here with ClassCastException.
        return (Map<String, Object>) read(in);
    }

}
