package com.talvario.drivewell.testing;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Google Maps' engine lives in Google Play services, which the host lacks, so a map never becomes ready
 * here. This stands in for it as the library hands it to the app: {@link #ready()} initialises the camera
 * and bitmap factories (as MapsInitializer does) and returns a GoogleMap for the screen's
 * OnMapReadyCallback. The map keeps what the app sets (markers with their position, title, icon) and
 * draws nothing.
 */
public final class Maps {
    private Maps() {
    }

    public static GoogleMap ready() throws Exception {
        for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Method m : factory.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class && p.length == 1
                        && p[0].isInterface()) {
                    m.invoke(null, standIn(p[0], new HashMap<>()));
                }
            }
        }
        return new GoogleMap(standIn(IGoogleMapDelegate.class, new HashMap<>()));
    }

    /** An engine object: setters keep values for the getters, objects it creates are stand-ins too. */
    private static <T> T standIn(Class<T> type, Map<String, Object> state) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            String name = m.getName();
            Class<?> r = m.getReturnType();
            if (name.startsWith("set") && args != null && args.length == 1) {
                state.put(name.substring(3), args[0]);
                return null;
            }
            if (name.startsWith("get") && (args == null || args.length == 0) && state.containsKey(name.substring(3))) {
                return state.get(name.substring(3));
            }
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(args);
            if (r.isInterface() && r != android.os.IBinder.class) {
                Map<String, Object> created = new HashMap<>();
                if (args != null && args.length == 1 && args[0] instanceof MarkerOptions) {
                    created.put("Position", ((MarkerOptions) args[0]).getPosition());
                    created.put("Title", ((MarkerOptions) args[0]).getTitle());
                }
                return standIn(r, created);
            }
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == long.class) return 0L;
            return null;
        }));
    }
}
