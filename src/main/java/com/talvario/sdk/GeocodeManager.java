/*
 * Fills in the locality, administrative area and country for the start and end coordinates of
 * stored trips, using the platform Geocoder and the trips table from TripManagerDb. Each place has
 * a status: 0 or more means it still needs a lookup, counting partial results, and -1 marks a
 * complete result that later runs skip. setLocale stores the display language and resets every row
 * to 0 so the names are looked up again. updateGeocodes notes the language when it starts and,
 * under the shared lock, drops its writes if the language has changed since then.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geocodes the start and end of trips
 */
public class GeocodeManager {
    private static final String TAG = "GeocodeManager";

    public final Model model;
    /**
     * Held around each geocode write and around the reset in setLocale, so the two never
     * interleave.
     */
    public final Object lock;

    public GeocodeManager(Model model, Object lock) {
        this.model = model;
        this.lock = lock;
    }

    private SQLiteDatabase getDatabase() {
        return TripManagerDb.getDatabase(model.getContext());
    }

    public void updateGeocodes() {
        int good = 0;
        int total = 0;
        // Language in effect when this run starts, checked again before each write.
        String geocodedLang = Sp.get().getString("com.talvario.drivewell.GEOCODED_LANGUAGE", null);

        String[] placeNames = new String[] {"start", "end"};
        Geocoder geocoder = null;
        for (int placeNameIndex = 0; placeNameIndex < placeNames.length; placeNameIndex++) {
            // any negative status is final, 0 is new
            String placeName = placeNames[placeNameIndex];
            List<Place> places = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Rows with a zero latitude or longitude are never looked up, and rows at -1 are
                // skipped as done.
                cursor = getDatabase().query("trips", new String[]{"drive_id", placeName + "_geo_status",
                                placeName + "_lat", placeName + "_lon"}, placeName+"_geo_status>=0 " +
                                "and " + placeName + "_lat!=0 " +
                                "and " + placeName + "_lon!=0",
                        null, null, null, null, null);
                while (cursor.moveToNext()) {
                    String driveId = cursor.getString(0);
                    int status = cursor.getInt(1);
                    double lat = cursor.getDouble(2);
                    double lon = cursor.getDouble(3);
                    places.add(new Place(driveId, status, lat, lon));
                }
            } catch (Exception e) {
                CLog.e(TAG, "update - reading", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The cursor is already closed at this point, so the slow network lookups below do not
            // keep it open. If reading failed partway, only the rows read so far are processed.
            for (Place place : places) {
                total++;
                try {
                    if (geocoder == null) {
                        // Created for the first place and reused for every later lookup in this
                        // run.
                        geocoder = new Geocoder(model.getContext());
                    }
                    List<Address> addresses = geocoder.getFromLocation(place.lat, place.lon, 10);
                    if (addresses == null || addresses.isEmpty()) {
                        CLog.i(TAG, "geo lookup failed for lat="+place.lat + " lon="+place.lon);
                    } else {
                        String locality = null;
                        String adminArea = null;
                        String countryCode = null;
                        // Each field takes the first non-null value among up to 10 addresses, so
                        // the three fields may come from different addresses.
                        for (Address address : addresses) {
                            if (locality == null) {
                                locality = address.getLocality();
                            }
                            if (adminArea == null) {
                                adminArea = address.getAdminArea();
                            }
                            if (countryCode == null) {
                                countryCode = address.getCountryCode();
                            }
                        }
                        ContentValues cv = new ContentValues();
                        if (locality != null) {
                            cv.put(placeName + "_geo_locality", locality);
                        }
                        if (adminArea != null) {
                            cv.put(placeName + "_geo_admin_area", adminArea);
                        }
                        if (countryCode != null) {
                            // Canada is stored by its full name
                            if ("CA".equals(countryCode)) {
                                countryCode = "Canada";
                            }
                            cv.put(placeName + "_geo_country_code", countryCode);
                        }

                        if (locality != null && adminArea != null && countryCode != null) {
                            cv.put(placeName + "_geo_status", -1);
                            good++;
                            CLog.d(TAG, "updated geocode " + place);
                        } else {
                            CLog.d(TAG, "partial geocode " + countryCode + " " + adminArea + " " + locality);
                            // A partial result is still written, but the status counts up from the
                            // value that was read (for example, 2 becomes 3), so the row is tried
                            // again on the next run.
                            cv.put(placeName + "_geo_status", place.status + 1);
                        }
                        synchronized (lock) {
                            // Results from before a language reset are dropped; the row is looked up again.
                            String currentLang = Sp.get().getString("com.talvario.drivewell.GEOCODED_LANGUAGE", null);
                            // Null-safe equality: a run that started with no stored language
                            // writes only if none is stored yet.
                            if (geocodedLang == null ? currentLang == null : geocodedLang.equals(currentLang)) {
                                getDatabase().update("trips", cv, "drive_id = ?", new String[] {"" + place.driveId});
                            }
                        }
                    }
                } catch (IOException e) {
                    // A failed lookup writes nothing, so the row keeps its status and is retried
                    // on the next run.
                    CLog.w(TAG, "update " + e.getMessage());
                }
            }
        }
        CLog.d(TAG, "update "+good+"/"+total);
    }

    private class Place {
        public final String driveId;
        public final int status;
        public final double lat, lon;

        public Place(String driveId, int status, double lat, double lon) {
            this.driveId = driveId;
            this.status = status;
            // The geocoder is asked about these rounded coordinates, and toString prints them.
            this.lat = roundCoordinate(lat);
            this.lon = roundCoordinate(lon);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Place{driveId='");
            sb.append(driveId).append('\'').append(", status=").append(status);
            sb.append(", lat=").append(lat).append(", lon=").append(lon).append('}');
            return sb.toString();
        }

        /**
         * Truncates to 4 decimal places
         */
        private double roundCoordinate(double lat) {
            // The int cast truncates toward zero. For example, 37.12349 becomes 371234.9, then
            // 371234, then 37.1234, and -122.45678 becomes -122.4567.
            return (int) (lat*10000) / 10000.0;
        }
    }

    public void setLocale(Locale locale) {
        if (locale == null) {
            CLog.w(TAG, "No default locale");
            return;
        }
        // The comparison uses the language's display name, such as English, rather than its code.
        String lang = locale.getDisplayLanguage();
        if (lang == null) {
            CLog.w(TAG, "No display language");
            return;
        }

        String oldLang = Sp.get().getString("com.talvario.drivewell.GEOCODED_LANGUAGE", null);
        // A first call with no stored language always counts as a change and resets every row.
        if (oldLang != null && oldLang.equals(lang)) {
            CLog.v(TAG, "Display language unchanged " + lang);
        } else {
            CLog.i(TAG, "User changed language to " + lang);

            // The new language is stored before the reset takes the lock. A lookup running at the
            // same time then sees a different language when it reaches its write and drops it, and
            // any result written earlier is wiped by the reset.
            Sp.get().edit().putString("com.talvario.drivewell.GEOCODED_LANGUAGE", lang).apply();

            synchronized (lock) {
                ContentValues cv = new ContentValues();
                // reset all geocodes so they are looked up again in the new language

                cv.put("start_geo_status", 0);
                cv.putNull("start_geo_locality");
                cv.putNull("start_geo_admin_area");
                cv.putNull("start_geo_country_code");

                cv.put("end_geo_status", 0);
                cv.putNull("end_geo_locality");
                cv.putNull("end_geo_admin_area");
                cv.putNull("end_geo_country_code");

                // A null where clause updates every trip row, including rows already at -1.
                getDatabase().update("trips", cv, null, null);
            }
        }
    }
}
