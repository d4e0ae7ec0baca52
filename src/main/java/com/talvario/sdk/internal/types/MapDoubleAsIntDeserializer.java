package com.talvario.sdk.internal.types;

import com.google.gson.internal.LinkedTreeMap;

import d.e.d.g_2;
import d.e.d.h_2;
import d.e.d.i_2;
import d.e.d.k_2;
import d.e.d.l_2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Deserializes a map like Gson does for Object, but any whole number
// becomes a Long instead of a Double
public class MapDoubleAsIntDeserializer implements h_2<Map<String, Object>> {

    /**
     * Converts a tree into plain lists, maps and primitives. It checks for a list first, then a
     * map, then a primitive, and returns null for anything else.
     */
    public Object read(i_2 in) {
        if (in.l()) {
            List<Object> list = new ArrayList<Object>();
            for (i_2 element : in.e()) {
                list.add(read(element));
            }
            return list;
        }

        if (in instanceof k_2) {
            // Keeps key insertion order.
            Map<String, Object> map = new LinkedTreeMap<String, Object>();
            for (Map.Entry<String, i_2> entry : in.f().o()) {
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        }

        if (in instanceof l_2) {
            l_2 value = in.i();
            Object primitive = value.b_4;
            if (primitive instanceof Boolean) {
                return value.a();
            } else if (primitive instanceof String) {
                return value.k();
            } else if (primitive instanceof Number) {
                Number num = value.o();
                // Whole values become Long: 3.0 gives 3L. Others stay Double: 3.5 has ceil 4.0,
                // which is not 3, so it stays 3.5.
                if (Math.ceil(num.doubleValue()) == num.longValue())
                    return num.longValue();
                else
                    return num.doubleValue();
            }
        }

        return null;
    }

    @Override
    public Map<String, Object> deserialize(i_2 in, Type type, g_2 ctx) {
        // Unchecked cast; a top-level value that is not a map fails here with ClassCastException.
        return (Map<String, Object>) read(in);
    }

}
