/*
 * Immutable set of tuning values for phone-only impact detection, built either from explicit
 * arguments or from a JSON options string. The string constructor reads each value under its *_KEY
 * name. It falls back to the matching *_DEFAULT when a key is missing or the whole string is null
 * or empty. toString writes the same keys back as JSON, so a config passed through toString and
 * then the string constructor compares equal under equals for ordinary finite values. equals
 * compares every field with ==, and hashCode hashes the same fields.
 */
package com.talvario.sdk.types;

import android.text.TextUtils;

import com.google.gson.Gson;

import com.google.gson.JsonObject;

import java.util.Objects;

public class FePhoneOnlyImpactConfig {
    /**
     * Read from impactDetectionEnabled; true unless the options explicitly set it otherwise.
     */
    public final boolean impactDetectionEnabled;
    public final float impactJerkThreshold;
    public final int lowSpeedThreshold;
    public final int changeSpeedThreshold;
    public final int changeSpeedWindow;
    public final int changeSpeedSecondsBefore;
    public final int changeSpeedSecondsAfter;
    public final int lowSpeedWindow;
    public final int slowDownWindow;
    public final int impactSleepTicks;
    public final float ewmaGravAlphaValue;
    public final double ewmaGravResetThreshold;
    public final float ewmaAccelAlphaValue;
    public final double ewmaAccelResetThreshold;
    /**
     * Defaults are applied only by the string constructor when a key is absent. The explicit
     * constructor ignores them, so its callers must supply every value themselves.
     */
    public static final double EWMA_GRAV_RESET_THRESHOLD_DEFAULT = 1.0e99;
    public static final boolean IMPACT_DETECTION_ENABLED_DEFAULT = true;
    public static final float IMPACT_JERK_THRESHOLD_DEFAULT = 115.0f;
    public static final int LOW_SPEED_THRESHOLD_DEFAULT = 5;
    public static final int CHANGE_SPEED_THRESHOLD_DEFAULT = -10;
    public static final int CHANGE_SPEED_WINDOW_DEFAULT = 5;
    public static final int CHANGE_SPEED_SECONDS_BEFORE_DEFAULT = 5;
    public static final int CHANGE_SPEED_SECONDS_AFTER_DEFAULT = 5;
    public static final int LOW_SPEED_WINDOW_DEFAULT = 5;
    public static final int SLOW_DOWN_WINDOW_DEFAULT = 15;
    public static final float EWMA_GRAV_ALPHA_VALUE_DEFAULT = 0.2f;
    public static final double EWMA_ACCEL_RESET_THRESHOLD_DEFAULT = 1.0e99;
    public static final float EWMA_ACCEL_ALPHA_VALUE_DEFAULT = 0.5f;
    public static final int IMPACT_SLEEP_TICKS_DEFAULT = 10;

    /**
     * Stores each argument unchanged, with no range or sign checks; none of the *_DEFAULT
     * constants is applied here.
     */
    public FePhoneOnlyImpactConfig(boolean impactDetectionEnabled, float impactJerkThreshold, int lowSpeedThreshold, int changeSpeedThreshold, int changeSpeedWindow, int changeSpeedSecondsBefore, int changeSpeedSecondsAfter, int lowSpeedWindow, int slowDownWindow, int impactSleepTicks, float ewmaGravAlphaValue, double ewmaGravResetThreshold, float ewmaAccelAlphaValue, double ewmaAccelResetThreshold) {
        this.impactDetectionEnabled = impactDetectionEnabled;
        this.impactJerkThreshold = impactJerkThreshold;
        this.lowSpeedThreshold = lowSpeedThreshold;
        this.changeSpeedThreshold = changeSpeedThreshold;
        this.changeSpeedWindow = changeSpeedWindow;
        this.changeSpeedSecondsBefore = changeSpeedSecondsBefore;
        this.changeSpeedSecondsAfter = changeSpeedSecondsAfter;
        this.lowSpeedWindow = lowSpeedWindow;
        this.slowDownWindow = slowDownWindow;
        this.impactSleepTicks = impactSleepTicks;
        this.ewmaGravAlphaValue = ewmaGravAlphaValue;
        this.ewmaGravResetThreshold = ewmaGravResetThreshold;
        this.ewmaAccelAlphaValue = ewmaAccelAlphaValue;
        this.ewmaAccelResetThreshold = ewmaAccelResetThreshold;
    }

    /**
     * JSON property names shared by the string constructor and toString. Renaming one changes both
     * reading and writing, so stored option strings that use the old name would fall back to the
     * default for that field.
     */
    public static final String EWMA_GRAV_RESET_THRESHOLD_KEY = "ewmaGravResetThreshold";
    public static final String IMPACT_DETECTION_ENABLED_KEY = "impactDetectionEnabled";
    public static final String IMPACT_JERK_THRESHOLD_KEY = "impactJerkThreshold";
    public static final String LOW_SPEED_THRESHOLD_KEY = "lowSpeedThreshold";
    public static final String CHANGE_SPEED_THRESHOLD_KEY = "changeSpeedThreshold";
    public static final String CHANGE_SPEED_WINDOW_KEY = "changeSpeedWindow";
    public static final String CHANGE_SPEED_SECONDS_BEFORE_KEY = "changeSpeedSecondsBefore";
    public static final String CHANGE_SPEED_SECONDS_AFTER_KEY = "changeSpeedSecondsAfter";
    public static final String LOW_SPEED_WINDOW_KEY = "lowSpeedWindow";
    public static final String EWMA_GRAV_ALPHA_VALUE_KEY = "ewmaGravAlphaValue";
    public static final String EWMA_ACCEL_RESET_THRESHOLD_KEY = "ewmaAccelResetThreshold";
    public static final String SLOW_DOWN_WINDOW_KEY = "slowDownWindow";
    public static final String EWMA_ACCEL_ALPHA_VALUE_KEY = "ewmaAccelAlphaValue";
    public static final String IMPACT_SLEEP_TICKS_KEY = "impactSleepTicks";
    public static final String PHONE_ONLY_IMPACT_CONFIG_KEY = "phone_only_impact_detector";

    
    // Reads the options from a JSON string; absent keys fall back to the defaults.
    public FePhoneOnlyImpactConfig(String optionsString) {
        // TextUtils.isEmpty is true for both null and the empty string, so either one yields the
        // all-default config. A string of only spaces is not empty and goes on to the parser.
        if (TextUtils.isEmpty(optionsString)) {
            this.impactDetectionEnabled = IMPACT_DETECTION_ENABLED_DEFAULT;
            // This literal and the two literal 5s below equal IMPACT_JERK_THRESHOLD_DEFAULT,
            // LOW_SPEED_THRESHOLD_DEFAULT and LOW_SPEED_WINDOW_DEFAULT. Because they are written
            // out, they keep these values if those constants are changed.
            this.impactJerkThreshold = 115.0f;
            this.lowSpeedThreshold = 5;
            this.changeSpeedThreshold = CHANGE_SPEED_THRESHOLD_DEFAULT;
            this.changeSpeedWindow = CHANGE_SPEED_WINDOW_DEFAULT;
            this.changeSpeedSecondsBefore = CHANGE_SPEED_SECONDS_BEFORE_DEFAULT;
            this.changeSpeedSecondsAfter = CHANGE_SPEED_SECONDS_AFTER_DEFAULT;
            this.lowSpeedWindow = 5;
            this.slowDownWindow = SLOW_DOWN_WINDOW_DEFAULT;
            this.impactSleepTicks = IMPACT_SLEEP_TICKS_DEFAULT;
            this.ewmaGravAlphaValue = EWMA_GRAV_ALPHA_VALUE_DEFAULT;
            this.ewmaGravResetThreshold = EWMA_GRAV_RESET_THRESHOLD_DEFAULT;
            this.ewmaAccelAlphaValue = EWMA_ACCEL_ALPHA_VALUE_DEFAULT;
            this.ewmaAccelResetThreshold = EWMA_ACCEL_RESET_THRESHOLD_DEFAULT;
            // Required: without this return, the compiler rejects the second assignment of each
            // final field below.
            return;
        }
        // Gson throws for text that is not valid JSON, so a malformed string aborts construction
        // instead of falling back to defaults.
        JsonObject impactDetectionOptions = new Gson().fromJson(optionsString, JsonObject.class);
        // Every line follows the same pattern: if the key is present, its value is converted with
        // getAsBoolean, getAsFloat, getAsInt or getAsDouble; otherwise the default is used. For
        // example, {"lowSpeedThreshold":8,"impactSleepTicks":20} gives lowSpeedThreshold 8 and
        // impactSleepTicks 20, with every other field at its default. Keys not listed here are
        // ignored. A key that is present is never replaced by its default, even when its value is
        // JSON null, so the conversion must succeed or construction fails.
        this.impactDetectionEnabled = impactDetectionOptions.keySet().contains(IMPACT_DETECTION_ENABLED_KEY) ? impactDetectionOptions.get(IMPACT_DETECTION_ENABLED_KEY).getAsBoolean() : IMPACT_DETECTION_ENABLED_DEFAULT;
        this.impactJerkThreshold = impactDetectionOptions.keySet().contains(IMPACT_JERK_THRESHOLD_KEY) ? impactDetectionOptions.get(IMPACT_JERK_THRESHOLD_KEY).getAsFloat() : IMPACT_JERK_THRESHOLD_DEFAULT;
        this.lowSpeedThreshold = impactDetectionOptions.keySet().contains(LOW_SPEED_THRESHOLD_KEY) ? impactDetectionOptions.get(LOW_SPEED_THRESHOLD_KEY).getAsInt() : LOW_SPEED_THRESHOLD_DEFAULT;
        this.changeSpeedThreshold = impactDetectionOptions.keySet().contains(CHANGE_SPEED_THRESHOLD_KEY) ? impactDetectionOptions.get(CHANGE_SPEED_THRESHOLD_KEY).getAsInt() : CHANGE_SPEED_THRESHOLD_DEFAULT;
        this.changeSpeedWindow = impactDetectionOptions.keySet().contains(CHANGE_SPEED_WINDOW_KEY) ? impactDetectionOptions.get(CHANGE_SPEED_WINDOW_KEY).getAsInt() : CHANGE_SPEED_WINDOW_DEFAULT;
        this.changeSpeedSecondsBefore = impactDetectionOptions.keySet().contains(CHANGE_SPEED_SECONDS_BEFORE_KEY) ? impactDetectionOptions.get(CHANGE_SPEED_SECONDS_BEFORE_KEY).getAsInt() : CHANGE_SPEED_SECONDS_BEFORE_DEFAULT;
        this.changeSpeedSecondsAfter = impactDetectionOptions.keySet().contains(CHANGE_SPEED_SECONDS_AFTER_KEY) ? impactDetectionOptions.get(CHANGE_SPEED_SECONDS_AFTER_KEY).getAsInt() : CHANGE_SPEED_SECONDS_AFTER_DEFAULT;
        // The fallback here is the literal 5, equal to LOW_SPEED_WINDOW_DEFAULT but written
        // independently of it.
        this.lowSpeedWindow = impactDetectionOptions.keySet().contains(LOW_SPEED_WINDOW_KEY) ? impactDetectionOptions.get(LOW_SPEED_WINDOW_KEY).getAsInt() : 5;
        this.slowDownWindow = impactDetectionOptions.keySet().contains(SLOW_DOWN_WINDOW_KEY) ? impactDetectionOptions.get(SLOW_DOWN_WINDOW_KEY).getAsInt() : SLOW_DOWN_WINDOW_DEFAULT;
        this.impactSleepTicks = impactDetectionOptions.keySet().contains(IMPACT_SLEEP_TICKS_KEY) ? impactDetectionOptions.get(IMPACT_SLEEP_TICKS_KEY).getAsInt() : IMPACT_SLEEP_TICKS_DEFAULT;
        this.ewmaGravAlphaValue = impactDetectionOptions.keySet().contains(EWMA_GRAV_ALPHA_VALUE_KEY) ? impactDetectionOptions.get(EWMA_GRAV_ALPHA_VALUE_KEY).getAsFloat() : EWMA_GRAV_ALPHA_VALUE_DEFAULT;
        // Doubles are read with getAsDouble, so the 1.0E99 that toString writes for the default
        // parses back to exactly the same value.
        this.ewmaGravResetThreshold = impactDetectionOptions.keySet().contains(EWMA_GRAV_RESET_THRESHOLD_KEY) ? impactDetectionOptions.get(EWMA_GRAV_RESET_THRESHOLD_KEY).getAsDouble() : EWMA_GRAV_RESET_THRESHOLD_DEFAULT;
        this.ewmaAccelAlphaValue = impactDetectionOptions.keySet().contains(EWMA_ACCEL_ALPHA_VALUE_KEY) ? impactDetectionOptions.get(EWMA_ACCEL_ALPHA_VALUE_KEY).getAsFloat() : EWMA_ACCEL_ALPHA_VALUE_DEFAULT;
        this.ewmaAccelResetThreshold = impactDetectionOptions.keySet().contains(EWMA_ACCEL_RESET_THRESHOLD_KEY) ? impactDetectionOptions.get(EWMA_ACCEL_RESET_THRESHOLD_KEY).getAsDouble() : EWMA_ACCEL_RESET_THRESHOLD_DEFAULT;
    }

    @Override
    public boolean equals(Object o) {
        // Checks for the same instance first. This also makes an object equal to itself when a
        // float field is NaN, which the == comparisons below would report as unequal.
        if (this == o) {
            return true;
        }
        // Requires an exact class match rather than instanceof, so an instance of a subclass never
        // equals a FePhoneOnlyImpactConfig.
        if (o == null || FePhoneOnlyImpactConfig.class != o.getClass()) {
            return false;
        }
        FePhoneOnlyImpactConfig that = (FePhoneOnlyImpactConfig) o;
        // Primitive == on floats and doubles treats 0.0 and -0.0 as equal and NaN as unequal to
        // everything. The comparison is exact: the default 0.2f and 0.2f parsed from the text 0.2
        // match, but two floats differing in their last bit do not.
        return impactDetectionEnabled == that.impactDetectionEnabled 
                && impactJerkThreshold == that.impactJerkThreshold 
                && lowSpeedThreshold == that.lowSpeedThreshold 
                && changeSpeedThreshold == that.changeSpeedThreshold
                && changeSpeedWindow == that.changeSpeedWindow
                && changeSpeedSecondsBefore == that.changeSpeedSecondsBefore
                && changeSpeedSecondsAfter == that.changeSpeedSecondsAfter
                && lowSpeedWindow == that.lowSpeedWindow 
                && slowDownWindow == that.slowDownWindow 
                && impactSleepTicks == that.impactSleepTicks
                && ewmaGravAlphaValue == that.ewmaGravAlphaValue 
                && ewmaGravResetThreshold == that.ewmaGravResetThreshold 
                && ewmaAccelAlphaValue == that.ewmaAccelAlphaValue 
                && ewmaAccelResetThreshold == that.ewmaAccelResetThreshold;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 maps -0.0 to 0.0, matching equals, which treats the two as equal.
        return Objects.hash(impactDetectionEnabled, impactJerkThreshold + 0.0f, lowSpeedThreshold,
                changeSpeedThreshold, changeSpeedWindow, changeSpeedSecondsBefore,
                changeSpeedSecondsAfter, lowSpeedWindow, slowDownWindow, impactSleepTicks,
                ewmaGravAlphaValue + 0.0f, ewmaGravResetThreshold + 0.0d,
                ewmaAccelAlphaValue + 0.0f, ewmaAccelResetThreshold + 0.0d);
    }

    @Override
    public String toString() {
        // Writes every field under its key, in the same order the string constructor reads them.
        // The output starts {"impactDetectionEnabled":true,"impactJerkThreshold":115.0,... for
        // defaults. Floats are boxed as Float so Gson prints them in float form, for example 0.2f
        // as 0.2 rather than the widened double 0.20000000298023224.
        JsonObject json = new JsonObject();
        json.addProperty(IMPACT_DETECTION_ENABLED_KEY, Boolean.valueOf(this.impactDetectionEnabled));
        json.addProperty(IMPACT_JERK_THRESHOLD_KEY, Float.valueOf(this.impactJerkThreshold));
        json.addProperty(LOW_SPEED_THRESHOLD_KEY, Integer.valueOf(this.lowSpeedThreshold));
        json.addProperty(CHANGE_SPEED_THRESHOLD_KEY, Integer.valueOf(this.changeSpeedThreshold));
        json.addProperty(CHANGE_SPEED_WINDOW_KEY, Integer.valueOf(this.changeSpeedWindow));
        json.addProperty(CHANGE_SPEED_SECONDS_BEFORE_KEY, Integer.valueOf(this.changeSpeedSecondsBefore));
        json.addProperty(CHANGE_SPEED_SECONDS_AFTER_KEY, Integer.valueOf(this.changeSpeedSecondsAfter));
        json.addProperty(LOW_SPEED_WINDOW_KEY, Integer.valueOf(this.lowSpeedWindow));
        json.addProperty(SLOW_DOWN_WINDOW_KEY, Integer.valueOf(this.slowDownWindow));
        json.addProperty(IMPACT_SLEEP_TICKS_KEY, Integer.valueOf(this.impactSleepTicks));
        json.addProperty(EWMA_GRAV_ALPHA_VALUE_KEY, Float.valueOf(this.ewmaGravAlphaValue));
        // Doubles are written in Java's double form, so the default reset threshold appears as
        // 1.0E99.
        json.addProperty(EWMA_GRAV_RESET_THRESHOLD_KEY, Double.valueOf(this.ewmaGravResetThreshold));
        json.addProperty(EWMA_ACCEL_ALPHA_VALUE_KEY, Float.valueOf(this.ewmaAccelAlphaValue));
        json.addProperty(EWMA_ACCEL_RESET_THRESHOLD_KEY, Double.valueOf(this.ewmaAccelResetThreshold));
        // Compact JSON with no whitespace, suitable as input to the string constructor.
        return json.toString();
    }
}
