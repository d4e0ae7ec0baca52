package com.talvario.drivewell.testing;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import android.graphics.Point;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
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

    /**
     * Hands a map to what the screen asked of its SupportMapFragment (getMapAsync), which waits for Play
     * services' engine here; returns that map.
     */
    public static GoogleMap handTo(Fragment mapFragment) throws Exception {
        GoogleMap map = ready();
        for (Object helper : fields(mapFragment)) {
            for (Object queued : fields(helper)) {
                if (queued instanceof List) {
                    for (Object callback : new ArrayList<>((List<?>) queued)) {
                        if (callback instanceof OnMapReadyCallback) ((OnMapReadyCallback) callback).onMapReady(map);
                    }
                }
            }
        }
        return map;
    }

    /** The driver taps a marker's info window: the map hands the tap to the listener the app set on it. */
    public static void tapInfoWindow(GoogleMap map, Marker marker) throws Exception {
        Object listener = STATES.get(fields(map).get(0)).get("OnInfoWindowClickListener");
        Object markerDelegate = fields(marker).get(0);
        for (Method m : listener.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(markerDelegate)) {
                m.setAccessible(true);
                m.invoke(listener, markerDelegate);
                return;
            }
        }
        throw new AssertionError("no info window listener on the map");
    }

    /** What the map shows: the title and position of each marker added since the map was last cleared. */
    @SuppressWarnings("unchecked")
    public static Map<String, LatLng> markers(GoogleMap map) throws Exception {
        Map<String, LatLng> shown = new HashMap<>();
        for (Map<String, Object> marker : (List<Map<String, Object>>) STATES.get(fields(map).get(0))
                .getOrDefault("markers", new ArrayList<>())) {
            shown.put((String) marker.get("Title"), (LatLng) marker.get("Position"));
        }
        return shown;
    }

    private static List<Object> fields(Object owner) throws IllegalAccessException {
        List<Object> values = new ArrayList<>();
        for (Field f : owner.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
            f.setAccessible(true);
            if (f.get(owner) != null) values.add(f.get(owner));
        }
        return values;
    }

    private static final Map<Object, Map<String, Object>> STATES = new IdentityHashMap<>();

    /**
     * An engine object: setters keep values for the getters, objects it creates are stand-ins too; a map
     * keeps the markers added to it until it is cleared.
     */
    @SuppressWarnings("unchecked")
    private static <T> T standIn(Class<T> type, Map<String, Object> state) {
        T standIn = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            String name = m.getName();
            Class<?> r = m.getReturnType();
            if (name.equals("clear") && (args == null || args.length == 0)) {
                state.remove("markers");
                return null;
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                state.put(name.substring(3), args[0]);
                return null;
            }
            if (name.startsWith("get") && (args == null || args.length == 0) && state.containsKey(name.substring(3))) {
                return state.get(name.substring(3));
            }
            // a flat projection, 100 000 pixels a degree
            if (name.equals("toScreenLocation")) {
                LatLng at = (LatLng) args[0];
                return ObjectWrapper.wrap(new Point((int) Math.round(at.longitude * 1e5), (int) Math.round(-at.latitude * 1e5)));
            }
            if (name.equals("fromScreenLocation")) {
                Point at = (Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return new LatLng(-at.y / 1e5, at.x / 1e5);
            }
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(args);
            if (r.isInterface() && r != android.os.IBinder.class) {
                Map<String, Object> created = new HashMap<>();
                if (args != null && args.length == 1 && args[0] instanceof MarkerOptions) {
                    created.put("Position", ((MarkerOptions) args[0]).getPosition());
                    created.put("Title", ((MarkerOptions) args[0]).getTitle());
                    ((List<Object>) state.computeIfAbsent("markers", k -> new ArrayList<>())).add(created);
                }
                return standIn(r, created);
            }
            if (r == boolean.class) return args != null && args.length == 1 && args[0] == proxy; // the same object
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == long.class) return 0L;
            return null;
        }));
        STATES.put(standIn, state);
        return standIn;
    }
}
