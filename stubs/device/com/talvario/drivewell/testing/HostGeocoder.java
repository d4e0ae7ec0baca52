package com.talvario.drivewell.testing;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoding service behind android.location.Geocoder (a Robolectric shadow; use with
 * {@code @Config(shadows = HostGeocoder.class)}): a position is named after the nearest place of a small
 * gazetteer within 20 km; elsewhere nothing is found, as a geocoder finds nothing at sea.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    /** name, state, country code, latitude, longitude */
    private static final Object[][] PLACES = {
            {"Westfield", "Pennsylvania", "US", 40.0, -75.0},
            {"Eastbrook", "Pennsylvania", "US", 40.0, -74.985},
            {"Millbrook", "New Jersey", "US", 40.2, -74.6},
            {"Lakeside", "New Jersey", "US", 40.2, -74.585},
    };

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Object[] nearest = null;
        double best = 20_000;
        for (Object[] p : PLACES) {
            double d = meters(latitude, longitude, (Double) p[3], (Double) p[4]);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest != null && maxResults > 0) {
            Address a = new Address(Locale.getDefault());
            a.setLocality((String) nearest[0]);
            a.setAdminArea((String) nearest[1]);
            a.setCountryCode((String) nearest[2]);
            a.setLatitude((Double) nearest[3]);
            a.setLongitude((Double) nearest[4]);
            found.add(a);
        }
        return found;
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
