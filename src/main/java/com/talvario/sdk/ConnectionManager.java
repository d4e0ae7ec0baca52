/*
 * Answers connectivity questions for the SDK and keeps a geocoded country code in shared
 * preferences. get lazily builds one process-wide instance, and the constructor reads the
 * valid-country set and the two geocoding distance thresholds once. addNetLocation
 * reverse-geocodes a location when it is far enough from the last stored fix and saves the fix
 * together with its country code. isValidCountry reads that code back, and isNetworkAvailable
 * combines it with the Wi-Fi, roaming and upload-on-Wi-Fi-only checks to decide whether the
 * current connection may be used.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Checks of the connection type.
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    public final Configuration configuration;
    public final ConnectivityManager connectivityManager;
    public final Context context;

    /**
     * Set only by get; it stays null until the first get call.
     */
    public static ConnectionManager instance;

    //next fields are to id the valid countries and compute things about geocoder caching
    public Set<String> validCountries;
    /**
     * Distances in meters, compared with the result of Location.distanceBetween in addNetLocation;
     * they are set by readConfiguration.
     */
    public float maxDistanceForceGeocoding;
    public float minDistanceGeocoding;

    /**
     * Derived from the configuration's release flag; it only enables extra logging.
     */
    public final boolean debugMode;

    public ConnectionManager(Context context, ConnectivityManager connectivityManager, Configuration conf) {
        configuration = conf;
        this.connectivityManager = connectivityManager;
        this.context = context;
        this.debugMode = !configuration.isReleaseMode();
        // Must run after configuration is assigned, because it reads the valid countries from it.
        readConfiguration();
    }

    /**
     * Returns null until addNetLocation has stored a code; isValidCountry treats null as valid.
     */
    private String getCountryCode()
    {
        SharedPreferences sp =Sp.get();
        return sp.getString("com.talvario.drivewell.countryCode", null);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The application context
     * is stored, not the caller's context.
     */
    public static synchronized ConnectionManager get(Context context) {
        if (instance == null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Configuration config = AppConfiguration.getConfiguration(context);
            instance = new ConnectionManager(context.getApplicationContext(), cm,config);
        }
        return instance;
    }

    /**
     * Public, so it can be called again to refresh the thresholds after the preferences change.
     */
    public void readConfiguration()
    {
        validCountries = configuration.getValidCountries();

        // The defaults passed in are 100000 and 10000, that is 100 km for a forced geocode and 10
        // km for a normal one.
        maxDistanceForceGeocoding = Sp.getPreferenceAsFloat(Sp.get(),100000.0F,"max_distance_force_geocoding", "100000");
        minDistanceGeocoding = Sp.getPreferenceAsFloat(Sp.get(),10000.0F,"min_distance_geocoding", "10000");

        if (debugMode) {
            CLog.i(TAG,"readConfiguration: validCountries="+validCountries+" MAX_DISTANCE_FORCE_GEOCODING="+maxDistanceForceGeocoding+" MIN_DISTANCE_GEOCODING="+minDistanceGeocoding);
        }
    }

    /**
     * Scans all networks, not only the active one. It returns the BSSID only when some Wi-Fi
     * network is connected or connecting, and null otherwise.
     */
    public String getWiFiBssid() {
        // might be connected to a wifi
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return null;
        }
        boolean connected = false;
        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connected = true;
                    break;
                }
            }
        }
        if (connected) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // The BSSID comes from the WifiManager's current connection info, not from the
                    // Network object that was found.
                    return wifiInfo.getBSSID();
                }
            }
        }
        return null;
    }

    /**
     * Is any connection available?
     */
    public boolean isAnyNetworkAvailable() {
        // Checks only whether the active network is connected, without the roaming, country or
        // Wi-Fi-only rules. Any exception is logged and the method returns false.
        boolean networkAvailable = false;
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            networkAvailable = activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            CLog.e(TAG,"isAnyNetworkAvailable", e);
        }
        return networkAvailable;
    }

    /**
     * Whether a cellular network is available.
     *
     * @return true if there is a cellular network available, false otherwise.
     */
    public boolean isCellularNetworkAvailable() {
        // Needs both cellular transport and internet capability on the same network, which does
        // not have to be the active one.
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order of checks matters: connected Wi-Fi returns true before the Wi-Fi-only, roaming and
     * country checks run. Any other connected network has to pass all three checks.
     */
    public boolean isNetworkAvailable() {
        boolean networkAvailable = false;
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            networkAvailable = activeNetwork != null && activeNetwork
                    .isConnected();
            if (networkAvailable) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    // on wifi do not care if we are in service or roaming
                    return (true);
                }
                if (configuration.isUploadOnWifiOnly() &&
                    activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                    return false;
                }

                // A roaming network is refused even when the country is valid.
                if (activeNetwork.isRoaming()) {
                    CLog.i(TAG,"Not using network connection while roaming");
                    return false;
                }

                if (!isValidCountry()) {
                    CLog.i(TAG,"Not using network connection outside of valid country");
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            CLog.e(TAG,"isNetworkAvailable", e);
            return false;
        }
        return networkAvailable;
    }

    /**
     * Returns false when there is no active network or it is not connected.
     */
    public boolean isRoaming() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.isRoaming();
        }
        return false;
    }

    public boolean isUploadWiFiOnly() {
        return configuration.isUploadOnWifiOnly();
    }

    /**
     * Is connectivity configured for a country that is considered valid.
     */
    public boolean isValidCountry() {
        String countryCode = getCountryCode();
        Set<String> validCountries = this.validCountries;
        if ((validCountries == null) || (countryCode == null)) {
            return true;
        }
        if (validCountries.contains(countryCode)) {
            return true;
        }
        return false;
    }

    /**
     * Only the active network is considered, unlike getWiFiBssid.
     */
    public boolean isWiFiConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Best-effort: every failure is logged and swallowed, and no result is returned.
     */
    public void addNetLocation(Location loc) {
        // get the country code using Geocoder
        try {
            // Returns early when no network is connected at all.
            if (!isAnyNetworkAvailable()) {
                return;
            }

            // A latitude or longitude of exactly zero is taken as an invalid location, matching
            // the 0f defaults of the stored fix.
            if (loc==null || 0==loc.lat || 0==loc.lon) {
                CLog.w(TAG,"addNetLocation: ignoring invalid location");
                return;
            }
            SharedPreferences sp = Sp.get();
            // have good accuracy location
            float lastStoredLat = sp.getFloat("com.talvario.drivewell.countryCode.lat",
                0f);
            float lastStoredLon = sp.getFloat("com.talvario.drivewell.countryCode.lon",
                0f);

            // 0.0f means no stored location, so -1 means "we don't know where we are" (and default
            //      cannot be -1 or we'll call distanceBetween every time)
            float meters = -1f;
            // Only when both stored values are zero does the method treat the location as never
            // stored, and meters stays -1.
            if (lastStoredLat != 0.0f || lastStoredLon != 0.0f) {
                float[] results = new float[1];
                android.location.Location.distanceBetween(lastStoredLat, lastStoredLon, loc.lat,
                    loc.lon, results);
                meters = results[0];
            }

            // Example: a stored fix 20 km away with a usable network gives 20000 > 10000, so it
            // geocodes. A fix 50 km away while roaming makes isNetworkAvailable false and 50000 is
            // not > 100000, so it skips. A fix 150 km away always geocodes. Note that
            // isNetworkAvailable itself depends on the stored country code.
            if (meters < 0.0f || // first time asking
                    (isNetworkAvailable()
                    && meters > minDistanceGeocoding) || //have connection and moved far enough from last geocoding query
                    meters > maxDistanceForceGeocoding  //far enough to query even without connectivity
                    ) {
                Geocoder geocoder = new Geocoder(context);
                // Asks for up to 10 addresses so that a later result can provide the code when
                // earlier ones lack a valid one.
                List<Address> addr = geocoder.getFromLocation(loc.lat, loc.lon,  10);
                if (addr == null || addr.isEmpty()) {
                    if (debugMode) {
                        CLog.i(TAG,"addNetLocation: geocoding failed " + loc);
                    }
                    return;
                }
                //set the country code to be the first valid one
                String countryCode = null;
                // The first address whose code is on the ISO 3166 alpha-2 list wins.
                for (Address address:addr)
                {
                    String cc = address.getCountryCode();
                    if (cc!=null && isIso3166Alpha2Code(cc))
                    {
                        countryCode = cc;
                        break;
                    }
                }
                // The fix is stored only together with a valid code. After a failed lookup the
                // reference point stays where it was, so the next call measures from the old point
                // again.
                if (countryCode != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putFloat("com.talvario.drivewell.countryCode.lat", (float) loc.lat);
                    editor.putFloat("com.talvario.drivewell.countryCode.lon", (float) loc.lon);
                    editor.putString("com.talvario.drivewell.countryCode", countryCode);
                    CLog.i(TAG,"addNetLocation: set " + countryCode);
                    // apply writes asynchronously; the in-memory preferences already hold the new
                    // values for getCountryCode.
                    editor.apply();
                }
            }
        } catch (IOException e) {
            CLog.w(TAG,"addNetLocation " + e.getMessage());
        } catch (Exception e) {
            CLog.e(TAG,"addNetLocation", e);
        }
    }

    /**
     * Each code missing from AppConfiguration's list is logged before it is rejected.
     */
    private boolean isIso3166Alpha2Code(String countryCode) {
        if (AppConfiguration.ISO3166_ALPHA_2_CODES.contains(countryCode))
        {
            return true;
        }
        else {
            CLog.w(TAG, "addNetLocation: invalid " + countryCode);
            return false;
        }
    }


}
