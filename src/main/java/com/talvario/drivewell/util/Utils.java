/*
 * Static helpers for a driving app: distance, time and date conversions, mapping between integer
 * event ids and MapEventType, normalising trend and achievement handle strings, bullet text and
 * drawable tinting, filtering streaks, and deciding whether an event is hidden from the user.
 * Event suppression works in layers: a global resource flag, a remotely configured id list, then
 * per-type resource flags. The permission helpers store a per-permission "requested" flag in
 * AppPrefs. That flag is combined with Activity.shouldShowRequestPermissionRationale to tell a
 * permission never asked for from one the user has permanently refused.
 */
package com.talvario.drivewell.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;

import androidx.core.app.ActivityCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.Streak;
import com.talvario.sdk.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Utils {

    /**
     * Canonical trend handles; getTrendsHandle maps the accepted spellings of a category onto one
     * of these.
     */
    public static final String TRENDS_OVERALL = "OVERALL";
    public static final String TRENDS_SPEEDING = "SPEEDING";
    public static final String TRENDS_ACCEL = "ACCELERATION";
    public static final String TRENDS_BRAKE = "BRAKING";
    public static final String TRENDS_CORNERING = "CORNERING";
    public static final String TRENDS_DISTRACTION = "DISTRACTION";
    public static final String TRENDS_DISTANCE = "DISTANCE";
    public static final String TRENDS_SMOOTHNESS = "SMOOTHNESS";
    public static final String TRENDS_TIME_OF_DAY = "TIME_OF_DAY";
    public static final String TRENDS_ROADS = "ROADS";
    public static final String TRENDS_COVERAGE = "COVERAGE";
    public static final String TRENDS_NIGHT = "NIGHT";

    /**
     * Raw event id that shouldSuppressEvent treats as idle time; it must match the id used in the
     * event data.
     */
    public static final int IDLE_TIME_ID = 9;

    /**
     * The two factors are approximate inverses (0.621371 × 1.60934 ≈ 1.0000), so a round trip
     * drifts by a tiny fraction.
     */
    public static final double KM_TO_MILES_PARAMETER = 0.621371;

    public static final double MILES_TO_KM_PARAMETER = 1.60934;

    public static double getAsRoundedMiles(double kilometers) {
        // Rounds to the nearest whole mile, yet still returns a double; e.g. 10 km → 6.21371 →
        // 6.0.
        return Math.round(kilometers * KM_TO_MILES_PARAMETER);
    }

    public static double getAsMiles(double kilometers) {
        return kilometers * KM_TO_MILES_PARAMETER;
    }

    public static double getAsKilometers(double miles) {
        return miles * MILES_TO_KM_PARAMETER;
    }

    /**
     * Returns the hour part, rounded up when the leftover minutes round to 60, or only the rounded
     * minute part when mmPortionOnly is true. For 3570 s, the minutes are 59.5, which round to 60
     * → hours 1, minutes 0. For 5400 s, the minutes are 30 → hours 1, minutes 30.
     */
    public static long getRoundedTime(double timeInSeconds, boolean mmPortionOnly) {
        double minutesFloat = timeInSeconds;
        if (timeInSeconds >= 3600) {
            minutesFloat = (timeInSeconds % 3600) / 60.0; //minutes portion relative to the remainder
        } else {
            minutesFloat /= 60.0;
        }
        // The cast binds before the division, so fractional seconds are dropped and the integer
        // division truncates: 7199.9 s → 1.
        long hhPortion = (int) timeInSeconds / 3600;
        // Below 59.5 minutes, Math.round cannot reach 60, so the truncated hour count is already
        // the answer.
        if (!mmPortionOnly && minutesFloat < 59.5) { // minutes do not round up to a full hour
            return hhPortion;
        }

        long minutesRounded = (int) Math.round(minutesFloat);
        long minutesFiltered = minutesRounded % 60;
        if (mmPortionOnly) {
            return minutesFiltered;
        }

        // Carries one hour only when the rounded minutes wrapped to exactly 60; this is what turns
        // 3570 s into 1 hour, not 0.
        return (minutesFiltered == 0 && minutesRounded > 0 && minutesFloat >= 59.5) ? hhPortion + 1 : hhPortion;
    }

    /**
     * Subtracts whole days from the current time in the default time zone and returns the calendar
     * date as ISO yyyy-MM-dd.
     */
    public static String getStartDate(int daysAgo) {
        DateTime now = new DateTime();
        DateTime daysAgoTime = now.minusDays(daysAgo);
        java.util.Date date = daysAgoTime.toDate();
        LocalDate localDate = LocalDate.fromDateFields(date);
        return localDate.toString();
    }

    /**
     * Both ends are truncated to midnight, so only calendar days count: 23:00 today to 01:00
     * tomorrow gives "1". A target in the past yields "0", never a negative number.
     */
    public static String getDaysRemaining(DateTime currentDate, DateTime targetDate) {
        currentDate = currentDate.withTimeAtStartOfDay();
        targetDate = targetDate.withTimeAtStartOfDay();
        int days = Days.daysBetween(currentDate, targetDate).getDays();
        if (currentDate.isAfter(targetDate)) days = 0;
        return String.valueOf(days >= 0 ? days : 0);
    }

    /**
     * Converts a MapEventType to its raw integer id by ordinal. The result depends on the enum's
     * declaration order, so reordering MapEventType changes every id. Ordinals beyond 6 yield 10.
     */
    public static int getRawEventType(MapEventType type) {
        int rawType;
        // switch on the enum's ordinal position
        switch (type.ordinal()) {
            case 0:
                rawType = 2;
                break;
            case 1:
                rawType = 4;
                break;
            case 2:
                rawType = 3;
                break;
            case 3:
                rawType = 1;
                break;
            case 4:
                rawType = 5;
                break;
            case 5:
                rawType = 7;
                break;
            case 6:
                rawType = 8;
                break;
            default:
                rawType = 10;
                break;
        }
        // PHONE_MOVED always yields 6, whatever its ordinal gives. Since getMapEventType maps both
        // 1 and 6 to PHONE_MOVED, raw id 1 comes back as 6 after a round trip.
        return type == MapEventType.PHONE_MOVED ? 6 : rawType;
    }

    /**
     * Inverse mapping from raw event id; any id not listed, including 9 and 10, becomes UNKNOWN.
     */
    public static MapEventType getMapEventType(int eventId) {
        switch (eventId) {
            case 1:
            case 6:
                return MapEventType.PHONE_MOVED;
            case 2:
                return MapEventType.HARD_BRAKE;
            case 3:
                return MapEventType.HARD_TURN;
            case 4:
                return MapEventType.HARD_ACCEL;
            case 5:
                return MapEventType.SPEEDING;
            case 7:
                return MapEventType.CALLING;
            case 8:
                return MapEventType.TAPPING;
            default:
                break;
        }
        return MapEventType.UNKNOWN;
    }

    /**
     * Each item gets its own BulletSpan covering exactly its text. Items are appended in order,
     * followed by nothing, one or two newlines depending on the spacing level.
     */
    public static SpannableStringBuilder getBulletFormattedText(String[] items, int indentation,
                                                                VerticalSpacingLevel verticalSpacingLevel) {
        SpannableStringBuilder bulletStringBuilder = new SpannableStringBuilder();
        for (String item : items) {
            SpannableString spannableString = new SpannableString(item);
            BulletSpan span = new BulletSpan(indentation);
            spannableString.setSpan(span, 0, item.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bulletStringBuilder.append(spannableString);
            if (verticalSpacingLevel == VerticalSpacingLevel.MEDIUM) {
                bulletStringBuilder.append("\n");
            }
            if (verticalSpacingLevel == VerticalSpacingLevel.LARGE) {
                bulletStringBuilder.append("\n\n");
            }
        }
        return bulletStringBuilder;
    }

    public static String getTrendsHandle(String handle) {
        // Matching ignores case (toLowerCase in the default locale). A null handle throws
        // NullPointerException.
        switch (handle.toLowerCase()) {
            case "overall":
                return TRENDS_OVERALL;
            case "speeding":
                return TRENDS_SPEEDING;
            case "acceleration":
            case "accel":
                return TRENDS_ACCEL;
            case "braking":
            case "brake":
                return TRENDS_BRAKE;
            case "turn":
            case "cornering":
                return TRENDS_CORNERING;
            case "distraction":
                return TRENDS_DISTRACTION;
            case "distance":
                return TRENDS_DISTANCE;
            case "smoothness":
                return TRENDS_SMOOTHNESS;
            case "time_of_day":
            case "timeofday":
                return TRENDS_TIME_OF_DAY;
            case "roads":
                return TRENDS_ROADS;
            case "coverage":
                return TRENDS_COVERAGE;
            case "night":
                return TRENDS_NIGHT;
        }

        // Any unrecognised handle falls back to the overall trend rather than failing.
        return TRENDS_OVERALL;
    }

    /**
     * Unlike getTrendsHandle, matching here is case-sensitive: "Braking" falls through to "TOTAL".
     */
    public static String getAchievementHandle(String achievement) {
        switch (achievement) {
            case "speeding":
                return "SPEEDING";
            case "braking":
                return "BRAKE";
            case "turning":
                return "TURN";
            case "accel":
                return "ACCEL";
            case "distraction":
                return "DISTRACTION";
            case "smoothness":
                return "SMOOTH";
            case "timeofday":
                return "TOD";
        }

        return "TOTAL";
    }

    /**
     * Applies a tint to the drawable and returns the newly tinted drawable
     * @param context the context
     * @param drawable the initial drawable
     * @param color the new color
     * @return the newly tinted drawable (tint may be overridden)
     */
    public static Drawable getTintedDrawable(Context context, Drawable drawable, int color) {
        // Colour 0 skips tinting and returns the caller's own drawable.
        if (color == 0) return drawable;
        final Drawable.ConstantState constantState = drawable.getConstantState();
        // newDrawable().mutate() gives a copy whose state is not shared, so the colour filter does
        // not tint other drawables loaded from the same resource. Without a constant state, the
        // passed drawable itself is tinted.
        if (constantState != null) drawable = constantState.newDrawable(context.getResources()).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * If there were streaks returned for the particular period of time, retrieve only the streaks
     * specified by card and in the order they are specified.
     * @param streakHandles List of streak handles in desired order
     * @param streakList Current set of streaks retrieved
     * @return Streaks ordered based on list of handles provided
     */
    public static ArrayList<Streak> filterAndOrderStreaks(final List<String> streakHandles,
                                                          final List<Streak> streakList) {
        // Matching is a case-insensitive substring test against the streak enum name, and the
        // order follows streakHandles. A streak that matches several handles is added once per
        // match, and streaks matching none are dropped.
        ArrayList<Streak> streaks = new ArrayList<>();
        for (String streakHandle : streakHandles) {
            for (Streak streak : streakList) {
                if (streak.handle.name().toLowerCase().contains(streakHandle.toLowerCase())) {
                    streaks.add(streak);
                }
            }
        }

        return streaks;
    }

    public static boolean shouldSuppressIdleTimeEvents(Context context) {
        // Local resource value, used only when no remote configuration value is available.
        boolean tempBackupSuppressionStrategy = context.getResources().getBoolean(R.bool.suppress_idle_time_events);
        String suppressProperty = context.getResources().getString(R.string.mobile_config_key_disable_idle_time);
        ClientConfigurationManager clientConfigurationManager = DwApplication.mClientConfigManager;
        // The remote config value wins when the manager exists and defines the key; otherwise the
        // resource flag decides.
        return clientConfigurationManager != null && clientConfigurationManager.hasKey(suppressProperty) ?
                DwApplication.mClientConfigManager.getBoolean(suppressProperty) : tempBackupSuppressionStrategy;
    }

    public static boolean shouldSuppressEvent(Context context, Integer eventType, String componentType) {
        // This method will determine if event notification should be viewable to the user.
        // Current implementation supports suppressing specific event numbers and mapped event
        // types. For one mapped type, the event is suppressed only when it comes from
        // `componentType == "handsfree"`.

        if (context.getResources().getBoolean(R.bool.suppress_all_events)) return true;

        // Retrieve list of mobile configs
        List<Integer> configSuppressedEvents = ConfigUtils.getSingleKeyList(context, Integer.class,
                R.string.mobile_config_key_suppressed_events, R.string.mobile_sub_config_events);
        // Integer.equals is used here, so a boxed id from the config list matches by value.
        if (configSuppressedEvents.contains(eventType)) return true;

        // switch on the enum's ordinal position
        switch (getMapEventType(eventType).ordinal()) {
            case 0:
                return context.getResources().getBoolean(R.bool.suppress_hard_braking_events);
            case 1:
                return context.getResources().getBoolean(R.bool.suppress_hard_accel_events);
            case 2:
                return context.getResources().getBoolean(R.bool.suppress_hard_turn_events);
            case 5:
                // This type is hidden only for the "handsfree" component, ignoring case; a null
                // component never suppresses it.
                return componentType != null && componentType.equalsIgnoreCase("handsfree");
            case 7:
                // The branch also requires the raw id to be IDLE_TIME_ID, so other ids that
                // resolve to this type are never suppressed here.
                return eventType == IDLE_TIME_ID && shouldSuppressIdleTimeEvents(context);
            default:
                return false;
        }
    }

    /**
     * With no component type, the handsfree-only case is never suppressed.
     */
    public static boolean shouldSuppressEvent(Context context, Integer eventType) {
        return shouldSuppressEvent(context, eventType, null);
    }

    public enum VerticalSpacingLevel {
        NONE, // no extra line break
        MEDIUM, // one '\n' after each item
        LARGE // two '\n' after each item
    }

    /*Check whether the permission was requested before and can no longer be requested*/
    public static boolean permissionRequestDenied(Activity activity, String permission) {
        boolean isDenied = false;
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent refusal. The stored flag tells these apart, so setPermissionRequested must be
        // called when asking.
        boolean permissionRequested = getPermissionRequested(activity, permission);
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Fine location uses the combined check, so it counts as denied only when no
            // permission in the location group can show a rationale.
            isDenied = permissionRequested && !canRequestFullLocationPermissions(activity);
        } else {
            isDenied = permissionRequested && !canRequestPermissions(activity, permission);
        }
        return isDenied;
    }

    public static void setPermissionRequested(Context context, String permission) {
        // The permission string itself is the preference key, so each permission has one flag that
        // is never cleared here.
        AppPrefs.get(context).edit().putBoolean(permission, true).apply();
    }

    public static boolean getPermissionRequested(Context context, String permission) {
        return AppPrefs.get(context).getBoolean(permission, false);
    }

    /**
     * Both branches call the same method, so the result is the rationale flag on every API level.
     */
    public static boolean canRequestPermissions(Activity act, String permission) {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean androidQ = sdkVersion >= Build.VERSION_CODES.Q;
        if (androidQ) {
            return act.shouldShowRequestPermissionRationale(permission);
        } else {
            return act.shouldShowRequestPermissionRationale(permission);
        }
    }

    public static boolean canRequestPermissions(Activity act, String[] permissions) {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean androidQ = sdkVersion >= Build.VERSION_CODES.Q;
        for (String permission : permissions) {
            boolean shouldShowPermissionRequest;
            if (androidQ) {
                shouldShowPermissionRequest = act.shouldShowRequestPermissionRationale(permission);
            } else {
                shouldShowPermissionRequest = act.shouldShowRequestPermissionRationale(permission);
            }
            // Returns true as soon as any permission in the array can still show a rationale; an
            // empty array gives false.
            if (shouldShowPermissionRequest) return true;
        }
        return false;
    }

    public static boolean useAndroid11(Context context) {
        // Requires both API 30 or higher and the resource flag; on older devices the flag is
        // ignored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context.getResources().getBoolean(R.bool.shouldUseAndroid11);
    }

    public static boolean useAndroid11TargetingAPI30(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context.getResources().getBoolean(R.bool.isAppTargetingApi30);
    }

    public static boolean shouldShowEducationalPopup(Activity activity) {
        // All three conditions must hold: the API 30 targeting flag, location already granted, and
        // background location still able to show a rationale.
        return useAndroid11TargetingAPI30(activity)
                && PermissionUtils.hasMinimalGpsPermission(activity) // location permission granted as far as sdk is concerned
                && activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /*Request for android Q full location permission*/
    public static void requestFullLocationPermissions(Activity act) {
        String[] perms;
        int sdkVersion = Build.VERSION.SDK_INT;
        final boolean androidR = sdkVersion >= Build.VERSION_CODES.R;
        final boolean androidQ = sdkVersion >= Build.VERSION_CODES.Q;
        // On Android 11 with the targeting flag, only fine location is requested, since background
        // location must be asked for separately there (see requestBackgroundPermission).
        if (androidR && useAndroid11TargetingAPI30(act)) {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else if (androidQ) {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        // Request code 200 is shared with requestBackgroundPermission, so a result handler cannot
        // tell the two requests apart by code.
        ActivityCompat.requestPermissions(act, perms, 200/*requestCode*/);
    }

    /*Request for background location permission*/
    public static void requestBackgroundPermission(Activity act) {
        int sdkVersion = Build.VERSION.SDK_INT;
        final boolean androidR = sdkVersion >= Build.VERSION_CODES.R;
        String[] perms;
        // Below API 30 this does nothing; background access is requested together with fine
        // location in requestFullLocationPermissions.
        if (androidR) {
            perms = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            ActivityCompat.requestPermissions(act, perms, 200/*requestCode*/);
        }
    }

    /*checking for android Q full location permission*/
    public static boolean canRequestFullLocationPermissions(Activity act) {
        String[] perms;
        int sdkVersion = Build.VERSION.SDK_INT;
        final boolean androidQ = sdkVersion >= Build.VERSION_CODES.Q;
        if (androidQ) {
            // Background location exists as a separate permission only from API 29, so it is
            // checked only there.
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        return canRequestPermissions(act, perms);
    }
}
