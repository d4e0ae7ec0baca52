package com.talvario.drivewell.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers to read values from the client configuration, be it strings, booleans or others,
 * falling back to local resources where applicable.
 */
public class ConfigUtils {
    public static final String TAG = "ConfigUtils";
    // Gets a boolean from the client config manager, falling back to the given local resource.
    public static Boolean isConfigEnabled(Context context, String key, int defaultKey) {
        if (context == null || key == null) {
            return null;
        }
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(key)) {
            return DwApplication.mClientConfigManager.getBoolean(key).booleanValue();
        } else {
            return context.getResources().getBoolean(defaultKey);
        }
    }

    /**
     * Null means "no opinion": null input, no manager yet, or key absent. There is no local
     * fallback, so callers must handle null.
     */
    public static Boolean isConfigEnabled(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(key)) {
            return DwApplication.mClientConfigManager.getBoolean(key);
        } else {
            return null;
        }
    }

    /**
     * The default comes back both when the manager is not set up and when the key is missing.
     * Callers that pass "" treat an empty result as "not configured".
     */
    public static String getConfigValue(String key, String defaultValue) {
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(key)) {
            return DwApplication.mClientConfigManager.getString(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * Same lookup as the String overload, read as an integer.
     */
    public static int getConfigValue(String key, int defaultValue) {
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(key)) {
            return DwApplication.mClientConfigManager.getInteger(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * get configured streakCandidate list
     */
    public static List<String> getConfiguredStreaks(Context context) {
        // An empty list covers every failure in getSingleKeyList: key or sub key absent, or
        // unparsable. In each case the local candidate array is used, so a configured empty array
        // also falls back to it.
        List<String> streakIds = getSingleKeyList(context, String.class, R.string.mobile_config_key_streaks_categories, R.string.mobile_config_sub_key_streaks);
        List<String> candidates = Arrays.asList(context.getResources().getStringArray(R.array.streaks_candidates_screen));
        return streakIds.isEmpty() ? candidates : streakIds;
    }

    /**
     * Gets whether formatting of currency values is enabled based on the resource bool {@code R.bool.enable_currency_formatting}.
     * @param context {@link Context} used to get resources.
     * @return boolean indicating if formatting is enabled
     */
    public static boolean isCurrencyFormattingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.enable_currency_formatting);
    }

    /**
     * Checks and returns if the duration of a trip on the summary card should be displayed
     *
     * @return                                     the flag denoting whether the duration on a summary card should be
     *                                             available or not
     */
    public static boolean shouldShowSummaryCardDuration(Context context, String TAG) {
        // The resource default is replaced only when the JSON holds the sub key. A parse error
        // logs under the caller's TAG, which shadows the class TAG, and keeps the default.
        boolean enableDuration = false;

        final String mobileConfigKey = context.getString(R.string.mobile_config_key_metrics_summaries_settings);

        enableDuration = context.getResources().getBoolean(R.bool.default_enable_duration);

        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(mobileConfigKey)) {
            try {
                JSONObject configObj = new JSONObject(DwApplication.mClientConfigManager.getString(mobileConfigKey));

                String mobileConfigSubKey = context.getString(R.string.enable_duration);
                if(configObj.has(mobileConfigSubKey)) {
                    enableDuration = configObj.getBoolean(mobileConfigSubKey);
                }
            } catch (JSONException e) {
                CLog.e(TAG, "Unexpected error while reading the mobileui config value for enable duration. Using default value.", e);
            }
        }
        return enableDuration;
    }


    /**
     * Checks and returns if the events metric card on the summary card should be displayed
     *
     * @return                                     the flag denoting whether the events metric card
     *                                             should be displayed or not
     */
    public static boolean shouldHideEventsMetric(Context context, String TAG) {
        // Same pattern as shouldShowSummaryCardDuration, with three_metrics_summary_card as the
        // local default.
        boolean shouldHide = false;

        final String mobileConfigKey = context.getString(R.string.mobile_config_key_metrics_summaries_settings);

        shouldHide = context.getResources().getBoolean(R.bool.three_metrics_summary_card);

        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(mobileConfigKey)) {
            try {
                JSONObject configObj = new JSONObject(DwApplication.mClientConfigManager.getString(mobileConfigKey));

                String mobileConfigSubKey = context.getString(R.string.three_metric_card);
                if(configObj.has(mobileConfigSubKey)) {
                    shouldHide = configObj.getBoolean(mobileConfigSubKey);
                }
            } catch (JSONException e) {
                CLog.e(TAG, "Unexpected error while reading the mobileui config value for three metric display setting. Using default value.", e);
            }
        }
        return shouldHide;
    }


    /**
     * Each card reads remote config first and then its own resource. Mileage content is enabled if
     * any of the four checks is true.
     */
    public static boolean isMileageContentEnabled(Context context) {
        // these methods fall back to local resources
        boolean shouldEnableCreditCard = isSubConfigEnabled(context.getString(R.string.mobile_config_key_enable_mileage_content),
                context.getString(R.string.mobile_sub_config_enable_credit),
                context.getResources().getBoolean(R.bool.isMileageCreditCardEnabled));

        boolean shouldEnableHistoryCard = isSubConfigEnabled(context.getString(R.string.mobile_config_key_enable_mileage_content),
                context.getString(R.string.mobile_sub_config_enable_history),
                context.getResources().getBoolean(R.bool.isHistoryCardEnabled));

        isMileageTopUpCardEnabled(context);
        return shouldEnableCreditCard || shouldEnableHistoryCard || isMileageTopUpCardEnabled(context) || isMileageHistoryCardEnabled(context);
    }

    /**
     * {@code true} if mileage top up feature is enabled
     */
    public static boolean isMileageTopUpCardEnabled(Context context) {
        // A remote boolean overrides R.bool.isTopUpCardEnabled only when the key is present.
        final String key = context.getString(R.string.mobile_config_key_mileage_top_up);
        return DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(key) ?
                DwApplication.mClientConfigManager.getBoolean(key) :
                context.getResources().getBoolean(R.bool.isTopUpCardEnabled);
    }

    /**
     * {@code true} if mileage history feature is enabled
     */
    public static boolean isMileageHistoryCardEnabled(Context context) {
        final String key = context.getString(R.string.mobile_config_key_mileage_history);
        return DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(key) ?
                DwApplication.mClientConfigManager.getBoolean(key) :
                context.getResources().getBoolean(R.bool.isHistoryCardEnabled);
    }

    /**
     * A null context gives false, so standby stays visible.
     */
    public static boolean shouldHideStandbyMode(Context context) {
        if (context == null) {
            return false;
        }
        final String MOBILE_CONFIG_KEY = context.getString(R.string.mobile_config_key_hide_standby_mode);
        boolean hideStandby;
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(MOBILE_CONFIG_KEY)) {
            hideStandby = DwApplication.mClientConfigManager.getBoolean(MOBILE_CONFIG_KEY);
        } else {
            // The resource states enablement, so it is inverted. enableStandbySetting = true means
            // do not hide.
            hideStandby = !context.getResources().getBoolean(R.bool.enableStandbySetting);
        }
        return hideStandby;
    }

    /**
    * Check if a rating bar should be shown on the trip card.
    *
    * @param context used by the method
    * @return false if showing is enabled / default case, true if hiding is enabled
    * */
    public static boolean shouldHideRatingBar(Activity context){
        // With a non-null context and key, isConfigEnabled never returns null. The null check
        // keeps the result false rather than throwing on unboxing.
        final String MOBILE_CONFIG_KEY = context.getResources().getString(R.string.mobile_config_trip_card_hide_stars);
        Boolean shouldHideStars = ConfigUtils.isConfigEnabled(context.getApplicationContext(), MOBILE_CONFIG_KEY, R.bool.shouldHideTripCardStars);
        return shouldHideStars != null && shouldHideStars;
    }

    /**
     * Helper method to get the config for hiding the missing gyro banner.
     * @param context context in which method is called.
     * @return true if banner is hidden.
     */
    public static boolean shouldHideGyroWarningBanner(Context context) {
        // Unlike shouldHideStandbyMode, a null context hides the banner.
        if (context == null) {
            return true;
        }
        final String MOBILE_CONFIG_KEY = context.getString(R.string.mobile_config_hide_missing_gyro_banner);
        boolean hideGyroBanner;
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(MOBILE_CONFIG_KEY)) {
            hideGyroBanner = DwApplication.mClientConfigManager.getBoolean(MOBILE_CONFIG_KEY);
        } else {
            hideGyroBanner = context.getResources().getBoolean(R.bool.shouldHideGyroBanner);
        }
        return hideGyroBanner;
    }

    /**
     * @return {@code true} if show the contextual popup speeding form map view without speed limit information.
     */
    public static boolean shouldShowSpeedingPopupWithoutSpeedLimit(Context context) {
        Boolean shouldShowContextCardForSpeedingWithoutLimitInfo = ConfigUtils.isConfigEnabled(context, context.getResources().getString(R.string.mobile_config_key_contextual_speeding_map_popups),
                R.bool.showSpeedingContextualPopupWithoutLimitInfo);
        // A null result is treated as not showing the popup.
        return shouldShowContextCardForSpeedingWithoutLimitInfo == null ? false : shouldShowContextCardForSpeedingWithoutLimitInfo;
    }

    /**
     * Wrapper method that allows us to do a single check for branding features.
     * @param features the specific feature that we care about to get the value for
     * @return true for enabled, false for disabled
     */
    public static boolean isBrandingFeatureEnabled(Context context, BrandingFeatures features) {
        // A null context disables every feature. A null features value throws NullPointerException
        // at the switch.
        if (context == null) {
            return false;
        }
        String tag = "";
        boolean keyValue = false;
        final String MOBILE_CONFIG_KEY = context.getString(R.string.mobile_config_key_branding_settings);
        int apiVersion = android.os.Build.VERSION.SDK_INT;

        // Each case supplies the sub key inside the branding JSON and its local default. Features
        // not listed keep the default false.
        switch (features) {
            case STAR_BALANCE:
                tag = context.getString(R.string.mobile_sub_config_enable_star_balance);
                keyValue = context.getResources().getBoolean(R.bool.enable_star_balance);
                break;
            case AVATAR_RENDERING:
                tag = context.getString(R.string.mobile_sub_config_enable_avatar);
                keyValue = context.getResources().getBoolean(R.bool.enable_avatar_rendering);
                break;
            case BRANDING:
                tag = context.getString(R.string.mobile_sub_config_enable_branding);
                keyValue = context.getResources().getBoolean(R.bool.enable_branding);
                break;
            default:
                break;
        }
        boolean shouldEnable = keyValue;
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(MOBILE_CONFIG_KEY)) { //check overrides
            try {
                JSONObject configObj = new JSONObject(DwApplication.mClientConfigManager.getString(MOBILE_CONFIG_KEY));
                if(configObj.has(tag)) {
                    shouldEnable = configObj.getBoolean(tag);
                }
            } catch (JSONException e) {
                // Errors are logged under the feature name, not the class TAG.
                CLog.e(features.getFeatureName(), "Unexpected error while reading the mobileui config value for branding feature. Using default value.", e);
            }
        }
        // Below LOLLIPOP (API 21) only BRANDING can be true. On API 19, STAR_BALANCE returns false
        // even if config enables it.
        return shouldEnable && (Build.VERSION_CODES.LOLLIPOP <= apiVersion || features == BrandingFeatures.BRANDING);  //Ensure that feature is not set to true for older api versions.
    }

    /**
     * There is no resource fallback. This is false unless remote config sets the key to true.
     */
    public static boolean usesComboCard(Context context) {
        if (context == null) {
            return false;
        }
        final String MOBILE_CONFIG_KEY = context.getString(R.string.mobile_config_key_use_combo_card);
        boolean shouldEnable = false;
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(MOBILE_CONFIG_KEY)) {
            shouldEnable = DwApplication.mClientConfigManager.getBoolean(MOBILE_CONFIG_KEY);
        }
        return shouldEnable;
    }

    /**
     * Gives the value of a sub-config from a config entry that is contained in Dynamic Config as JSON.
     * @param xmlKey the DynamicConfig key
     * @param subKey the sub-config key in the JSON
     * @param defaultValue the default value of a sub key if the key is not found on local or remote locations
     * @return whether or not it is enabled
     */
    public static boolean isSubConfigEnabled(String xmlKey, String subKey, boolean defaultValue) {

        // "" stands for "not configured". A missing manager, a missing key or an empty remote
        // value all give defaultValue.
        String configValue = getConfigValue(xmlKey, "");
        if (configValue.isEmpty()) {
            return defaultValue; // default to a config's default field in the XML
        } else {
            // Malformed JSON, or a sub key value that is not a boolean, logs and falls back to
            // defaultValue.
            try {
                JSONObject config = new JSONObject(configValue);
                return config.has(subKey) ? config.getBoolean(subKey) : defaultValue;
            } catch (JSONException e) {
                CLog.e(TAG, String.format("Unexpected error reading reading sub config %s from config: %s", subKey, configValue), e);
                return defaultValue;
            }
        }
    }

    public static boolean isReverseGeoCodingEnabledV1(Context context) {
        final String key = context.getResources().getString(R.string.mobile_config_reverse_geo_enabled);
        return DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(key) ?
                DwApplication.mClientConfigManager.getBoolean(key) :
                context.getResources().getBoolean(R.bool.isReverseGeoCodingEnabled);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getBrandImagePath(final Context context, Profile profile) {
        String brandImageKey = context.getString(R.string.mobile_config_key_brand_image);
        String url = null;
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(brandImageKey)) {
            String brandImagePath = DwApplication.mClientConfigManager.getString(brandImageKey);
            String groupIdPlaceholder = context.getString(R.string.brand_image_url_placeholder);
            // The group id is substituted only when the placeholder resource is non-empty, appears
            // in the path, and profile.groupId is non-null. With placeholder P and groupId "42",
            // "img/P/logo.png" becomes "img/42/logo.png". Otherwise the raw path is returned,
            // including any unreplaced placeholder.
            if (!TextUtils.isEmpty(groupIdPlaceholder) && brandImagePath.contains(groupIdPlaceholder) && profile != null && profile.groupId != null) {
                    url = brandImagePath.replace(groupIdPlaceholder, profile.groupId);
            } else {
                url = DwApplication.mClientConfigManager.getString(brandImageKey);
            }
        }
        return url;
    }


    public static boolean isDistractionContentEnabled(Context context) {
        final String configKey = context.getString(R.string.mobile_config_enable_distraction_content);
        boolean defaultValue = context.getResources().getBoolean(R.bool.enableDistractionContent);
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(configKey)) {
            return DwApplication.mClientConfigManager.getBoolean(configKey);
        } else {
            return defaultValue;
        }
    }

    /**
     * Date and time share one config JSON and one resource default. Each sub key overrides only
     * its own half. A null context gives false.
     */
    public static boolean isISOFormatEnabled(Context context, boolean date) {
        if (context == null) {
            return false;
        }
        final String MOBILE_CONFIG_KEY = context.getString(R.string.mobile_config_key_date_time);
        final String tag;
        if (date) {
            tag = context.getString(R.string.mobile_sub_config_ISO_date);
        } else { //time
            tag = context.getString(R.string.mobile_sub_config_ISO_time);
        }
        boolean formatEnabled = context.getResources().getBoolean(R.bool.isISOFormatEnabled);
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(MOBILE_CONFIG_KEY)) {
            try {
                JSONObject configObj = new JSONObject(DwApplication.mClientConfigManager.getString(MOBILE_CONFIG_KEY));
                if (configObj.has(tag)) {
                    formatEnabled = configObj.getBoolean(tag);
                }
            } catch (JSONException e) {
                CLog.e(TAG, "Unexpected error while reading the mobileui config value for ISO date format. Using default value.", e);
            }
        }
        return formatEnabled;
    }

    /**
     * A null context falls back to hard-coded patterns. Since isISOFormatEnabled(null) is false,
     * only the non-ISO pattern is returned then.
     */
    public static DateFormat getDateFormat(Context context, boolean date) {
        final Locale locale = Locale.getDefault();
        final String defaultDateFormatPattern = (context != null) ? context.getResources().getString(R.string.default_date_format_pattern)
                : "MMM dd, yyyy";

        // 12-hour clock with an AM/PM marker, while the ISO branch uses "HH:mm". 14:05 prints as
        // "02:05 PM" versus "14:05".
        final String defaultTimeFormatPattern = "hh:mm a";
        final String ISODateFormatPattern = (context != null) ? context.getResources().getString(R.string.iso_date_format_pattern)
                //fallback for the ISO date representation when there is no context
                : "yyyy-MM-dd";

        final String pattern = (date) ? defaultDateFormatPattern : defaultTimeFormatPattern;
        // A new SimpleDateFormat is built on every call. That class is not thread-safe, so each
        // caller gets its own instance.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
        return isISOFormatEnabled(context, date) ?
                date ? new SimpleDateFormat(ISODateFormatPattern, locale) :
                        new SimpleDateFormat("HH:mm", locale)
                : dateFormat;
    }

    /**
     * The sub key must hold a JSON array whose elements Gson maps to clazz. Any exception,
     * including Gson's, is logged and yields a new empty ArrayList.
     */
    public static <T> List<T> getSingleKeyList(Context context, Class<T> clazz, int configId, int subconfigId) {
        String configValue = getConfigValue(context.getString(configId), "");
        String subKey = context.getString(subconfigId);
        if (!configValue.isEmpty()) {
            try {
                JSONObject config = new JSONObject(configValue);
                if (config.has(subKey)) {
                    Type type = TypeToken.getParameterized(List.class, clazz).getType();
                    String subConfigValue = config.getString(subKey); // get subconfig value
                    return new Gson().fromJson(subConfigValue, type); // get subconfig json array as model type
                }
            } catch (Exception e) {
                CLog.e(TAG, String.format("Unexpected error reading sub config %s from config: %s", subKey, configValue), e);
            }
        }
        return new ArrayList<>(); // return empty list rather than null
    }

    /**
     * Returns null when the key is absent or empty, or when Gson cannot deserialize the value.
     * Callers must null-check.
     */
    public static <T> T modelFromConfig(Context context, Class<T> clazz, int configId) {
        String configValue = getConfigValue(context.getString(configId), "");
        if (TextUtils.isEmpty(configValue)) {
            return null;
        }
        try {
            return new Gson().fromJson(configValue, clazz);
        } catch (Exception e) {
            CLog.e(TAG, String.format("Failed to deserialize model %s from json", clazz.getSimpleName()), e);
            return null;
        }
    }
}
