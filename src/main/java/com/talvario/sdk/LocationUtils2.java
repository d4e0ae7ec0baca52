package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.Sp;

import java.util.List;

public class LocationUtils2 {
    public final Context context;
    public static String TAG = "LocationUtils";
    public static LocationUtils2 instance;

    public static synchronized LocationUtils2 getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils2(context);
        }
        return instance;
    }

    public LocationUtils2(Context context) {
        this.context = context;
    }

    public boolean isLegacyDevice() {
        int sdkInt = Build.VERSION.SDK_INT;
        return false;
    }

    /**
     * Holds the last logged rejection so identical back-to-back messages are logged once.
     */
    public static String lastMockLogMessage = null;

    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * A null location returns the stored one unchanged; otherwise the better of the two is saved
     * and returned.
     */
    public Location updateUserLocation(SharedPreferences.Editor editor, Location location) {
        if (location == null)
            return getUserLocation();

        Location currentLocation = getUserLocation();
        if (LocationUtils2.isBetterLocation(location, currentLocation)) {
            Sp.save(editor, "USER_LOCATION", location, Location.class, TAG);
            return location;
        }

        return currentLocation;
    }

    /**
     * Returns true if the {@link Location} candidate is better than the current {@link Location} for tracking
     * the user's movements.
     *
     * @param candidate the new Location candidate
     * @param current the current Location, may be null
     * @return true if the candidate is considered to be better than the current Location
     */
    public static boolean isBetterLocation(Location candidate, Location current) {
        if (current == null) {
            // A new location is always better than no location
            return true;
        }

        // 2 * 60 * 1000 is 120000, so epoch is taken as milliseconds. A gap of exactly two minutes
        // is neither significantly newer nor older and falls through to the accuracy rules.
        long timeDelta = candidate.epoch - current.epoch;
        boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
        boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;
        boolean isNewer = timeDelta > 0;
        // Truncated to int, so differences under 1 count as 0, i.e. equally accurate.
        int accuracyDelta = (int) (candidate.acc - current.acc);

        if (isSignificantlyNewer) {
            // More than two minutes newer: use it, unless it is much less accurate and
            // lies within its own accuracy radius of the current location
            float distance = candidate.distanceTo(current);
            // Example: 3 min newer, acc 150 vs 20 gives delta 130; at distance 80 < 150 it is
            // rejected, at 200 it is accepted.
            if (accuracyDelta > 100 && distance < candidate.acc) {

                final String message = "ignoring low accuracy location new_acc=" + candidate.acc + " curr_acc=" + current.acc + " dist=" + distance;
                if (!message.equals(lastMockLogMessage)) {
                    lastMockLogMessage = message;
                    CLog.i(TAG, message);
                }
                return false;
            } else {
                return true;
            }

        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
            return false;
        }

        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = candidate.gps == current.gps;

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        // Equal epoch and equal accuracy reach here, so an identical location is not saved again.
        return false;
    }


    public Location getUserLocation() {
        // Sp.get(context) is called first; Sp.load itself is given no context.
        Sp.get(context);
        final Location loc = Sp.load("USER_LOCATION", Location.class, TAG);
        return loc;
    }

    private boolean isMockLocationEnabled() {
        boolean isMockLocationOn;
        String mockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // Any value other than "0" counts as enabled.
        isMockLocationOn = !mockLocation.equals("0");
        return isMockLocationOn;
    }

    /**
     * Counts installed apps other than this one that request ACCESS_MOCK_LOCATION. A package that
     * disappears between listing and lookup is logged and skipped.
     */
    private boolean hasMockLocationApps() {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        int count = 0;
        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                CLog.w(TAG, "areThereMockPermissionApps " + e.getMessage());
            }
        }
        return count > 0;
    }

}
