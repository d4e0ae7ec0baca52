package com.talvario.drivewell.util;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.CurrencyConfig;
import com.talvario.drivewell.types.RewardCardConfig;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.CoreProfile;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class RewardUtils {

    public static final String TAG = RewardUtils.class.getSimpleName();

    public static HashMap<String, String> currencyLocaleMap;
    /**
     * Built once at class load. It maps config keys to string resource ids.
     */
    public static HashMap<String, Integer> rewardScoreMap = createRewardScoreMap();

    /**
     * Calculates the distribution date based off the given activationDate and redeemIntervalDays
     *
     * @return the formatted distribution date
     */
    public static String calculateRewardDistributeDate(Context context,
                                                       String activationDate,
                                                       int redeemIntervalDays)
            throws ParseException {
        // YYYY-MM-DDTHH:mm:ssZ
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date today = new Date();
        Date effectiveDate = sdf.parse(activationDate);

        //whole days between the activation date and now
        long difference = Math.max(0L, today.getTime() - effectiveDate.getTime());
        long differenceDays = difference / (24 * 60 * 60 * 1000);
        long periodsSinceEffectiveDate = differenceDays / redeemIntervalDays;

        Calendar c = Calendar.getInstance();
        c.setTime(effectiveDate);
        c.add(Calendar.DAY_OF_YEAR, (int) (periodsSinceEffectiveDate * redeemIntervalDays));
        Date distributeDate = c.getTime();

        //if the computed date has already passed, move on to the next period
        if(distributeDate.before(today)){
            c.add(Calendar.DATE, redeemIntervalDays);
            distributeDate = c.getTime();
        }

        // formatDate parses exactly the Date.toString layout, so the two must stay in step.
        return formatDate(context, distributeDate.toString());
    }

    public static HashMap<String, Integer> createRewardScoreMap() {
        HashMap<String, Integer> map = new HashMap<>();
        map.put("user_score", R.string.reward_score_overall);
        map.put("user_score_accel", R.string.reward_score_accel);
        map.put("user_score_brake", R.string.reward_score_brake);
        map.put("user_score_turn", R.string.reward_score_turn);
        map.put("user_score_speeding", R.string.reward_score_speed);
        map.put("user_score_phone_motion", R.string.reward_score_phone_motion);
        map.put("user_score_night", R.string.reward_score_night);
        return map;
    }

    /**
     * Takes a numerical value and formats it with the correct currency symbol and in the correct order. The
     * currency code and locale come from the currency config when present; otherwise the default currency
     * code and the locale mapped to it are used.
     *
     * @param context        used to look up string resource and configs
     * @param amount       amount to be formatted
     * @return the formatted String representation of the amount
     */
    public static String formatCurrency(Context context, float amount) {
        // Get the default currency code from remote config (if it's missing, use the string resource value)
        String defaultCode = context.getString(R.string.default_currency_code);
        String value = ConfigUtils.getConfigValue(context.getString(R.string.mobile_config_currency_config), "");
        CurrencyConfig config = null;
        try {
            // An empty config value deserialises to null, so the resource defaults are used.
            config = new Gson().fromJson(value, new TypeToken<CurrencyConfig>(){}.getType());
        } catch (Exception e) {
            CLog.e("Unable to deserialize currency config: %s", value, e);
        }
        String currencyCode = defaultCode;
        if (config != null && !config.currencyCode.isEmpty()) {
            currencyCode = config.currencyCode;
        }

        Locale userLocale = null;
        if (config != null && config.locale != null && !config.locale.isEmpty()){
            userLocale = getLocaleFromId(config.locale);
        }
        if (userLocale == null) {
            // Falls back to the locale mapped to the currency code, which is Locale.US when there
            // is no mapping.
            userLocale = getLocale(context, currencyCode);
        }

        try {
            NumberFormat formatter = NumberFormat.getCurrencyInstance(userLocale);
            // Set the currency code if possible for the given locale
            Currency currency = Currency.getInstance(currencyCode);
            formatter.setCurrency(currency);
            //allow as many decimal places as the currency uses
            if (currency.getDefaultFractionDigits() > formatter.getMaximumFractionDigits()) {
                formatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            }
            String formatted;

            RewardCardConfig rewardCardConfig = RewardUtils.getRewardCardConfig(context);
            if (rewardCardConfig.roundToWhole) {
                formatter.setMaximumFractionDigits(0);
                // Example: 12.5 becomes 13, printed with no decimals.
                formatted = formatter.format(Math.round(amount));
            } else {
                formatted = formatter.format(amount);
            }
            // Remove the currency symbol if the config says not to show the currency symbol
            if (!rewardCardConfig.showCurrencySymbol && currency.getSymbol() != null) {
                // Removes the symbol text only. Any spacing the formatter placed next to it
                // remains.
                formatted = formatted.replace(currency.getSymbol(), "");
            }

            return formatted;
        } catch(IllegalArgumentException e){
            CLog.e(TAG, String.format("Failed to format currency %s with locale %s", currencyCode, userLocale.toString()), e);
            return String.valueOf(amount);
        }
    }

    /**
     * Reformats a {@link Date} in String form as a short month and day
     *
     * @return the date as a{@link String}
     * @throws ParseException
     */
    public static String formatDate(Context context, String date) throws ParseException {
        // Parses the Date.toString layout in Locale.US, then reformats with the same formatter, so
        // the output is also in UTC.
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date formatted = sdf.parse(date);
        if (ConfigUtils.isISOFormatEnabled(context, true)) {
            sdf.applyPattern("MM-dd");
        } else {
            sdf.applyPattern("MMM dd");
        }
        return sdf.format(formatted);
    }

    /**
     * Returns a map containing all the known currency to locale mappings
     *
     * @param context used to look up the string resource
     * @return map containing currency to locale mappings
     */
    public static HashMap<String, String> getCurrencyLocaleMap(Context context) {
        HashMap<String, String> currencyLocales = new HashMap<String, String>();
        String[] entries = context.getResources().getStringArray(R.array.currency_locale);
        for (String s : entries) {
            // Each entry is "CODE|locale". Entries without '|' are skipped, and for duplicate
            // codes the later entry wins.
            String[] parts = s.split("\\|");
            if (parts.length > 1)
                currencyLocales.put(parts[0], parts[1]);
        }
        return currencyLocales;
    }

    /**
     * Returns the Locale matching the given currency code.
     *
     * @param currencyCode a valid supported currency code
     * @return the matched locale
     */
    public static Locale getLocale(Context context, String currencyCode) {
        // Cached after the first call, so later resource changes are not picked up.
        if (currencyLocaleMap == null) {
            currencyLocaleMap = getCurrencyLocaleMap(context);
        }

        Locale locale = Locale.US;
        if (currencyCode != null && currencyLocaleMap.containsKey(currencyCode)) {
            String localeString = currencyLocaleMap.get(currencyCode);
            Locale foundLocale = getLocaleFromId(localeString);
            if (foundLocale != null) {
                locale = foundLocale;
            } else {
                CLog.e(TAG, String.format("Unable to find locale for the '%s' identifier. Resorting to the default locale.", localeString), null);
            }
        } else {
            CLog.e(TAG, String.format("Unable to find locale for the currency code '%s'. Resorting to the default locale.", currencyCode), null);
        }
        return locale;
    }

    /**
     * Matches the Locale.toString form, such as "en_US", ignoring case. Returns null for null
     * input or for a locale the device does not offer.
     */
    public static Locale getLocaleFromId(String localeString) {
        if (localeString != null) {
            Locale[] allLocales = Locale.getAvailableLocales();
            for (Locale locale : allLocales) {
                if (localeString.equalsIgnoreCase(locale.toString())) {
                    return locale;
                }
            }
        }
        return null;
    }

    /**
     * @param context
     * @return RewardCardConfig
     */
    public static RewardCardConfig getRewardCardConfig(Context context) {
        // Set the defaults to the config values from resources
        boolean showCurrencySymbol = context.getResources().getBoolean(R.bool.default_reward_card_show_currency_symbol);
        boolean roundToWhole = context.getResources().getBoolean(R.bool.default_reward_card_round_to_whole);
        boolean showProgressBar = context.getResources().getBoolean(R.bool.default_reward_card_show_progress_bar);
        boolean showImprovementGoal = context.getResources().getBoolean(R.bool.default_reward_card_show_improvement_goal);
        boolean showRewardsAsPoints = context.getResources().getBoolean(R.bool.default_reward_card_show_rewards_as_points);
        int currencyToPointsMultiplier = context.getResources().getInteger(R.integer.default_reward_card_currency_to_points_multiplier);
        String[] rewardTypes = context.getResources().getStringArray(R.array.default_reward_types);
        boolean shouldHideEmptyRedeemableTypes = context.getResources().getBoolean(R.bool.default_should_hide_empty_redeemable_reward_types);
        boolean redeemRewardsAfterEffectiveDate = context.getResources().getBoolean(R.bool.default_redeem_rewards_after_effective_date);
        boolean hideProgressBarBeforeEffectiveDate = context.getResources().getBoolean(R.bool.default_hide_progress_bar_before_effective_date);
        boolean hideImprovementGoalBeforeEffectiveDate = context.getResources().getBoolean(R.bool.default_hide_improvement_goal_before_effective_date);
        RewardCardConfig defaultRewardConfig = new RewardCardConfig(showCurrencySymbol, roundToWhole, showProgressBar, showImprovementGoal,
                hideProgressBarBeforeEffectiveDate, hideImprovementGoalBeforeEffectiveDate, redeemRewardsAfterEffectiveDate, rewardTypes, shouldHideEmptyRedeemableTypes,
                showRewardsAsPoints, currencyToPointsMultiplier);
        RewardCardConfig rewardCardConfig;

        // Check for the mobile config override
        String rawValue = ConfigUtils.getConfigValue(context.getString(R.string.mobile_config_key_reward_card_config), "");
        try {
            rewardCardConfig = new Gson().fromJson(rawValue, new TypeToken<RewardCardConfig>(){}.getType());
        } catch (Exception e) {
            CLog.e("Unable to deserialize reward card config: %s", rawValue, e);
            rewardCardConfig = null;
        }
        // Set defaults for anything that wasn't overriden
        if (rewardCardConfig != null)
            rewardCardConfig.setDefaults(defaultRewardConfig);
        else
            rewardCardConfig = defaultRewardConfig;

        return rewardCardConfig;
    }

    /**
     * Returns the corresponding display name for a given reward type.
     *
     * @param context    app context for looking up string resources
     * @param rewardType the reward type (canonical case)
     * @return the display name for the reward type
     */
    public static String getRewardDisplayType(Context context, String rewardType) {
        // Display type for gift card
        if (rewardType.equals(context.getString(R.string.rewards_tab_gift_card_config)))
            return context.getResources().getString(R.string.rewards_tab_gift_card);
            // Display type for donations
        else if (rewardType.equals(context.getString(R.string.rewards_tab_donations_config)))
            return context.getResources().getString(R.string.rewards_tab_donations);
            // Display type for other
        else
            return context.getResources().getString(R.string.rewards_tab_cash_equivalent);
    }

    /**
     * Returns the corresponding display name for the configured reward score metric,
     * or an empty string if the metric is unknown.
     * @param context
     * @return the name of the current score type
     */
    public static String getRewardScoreMetric(Context context) {
        String key = ConfigUtils.getConfigValue(context.getString(R.string.mobile_config_key_rewards_score_metric), "");
        // Unknown or empty metric keys give "" instead of throwing.
        if (key != null && rewardScoreMap.containsKey(key)) {
            return context.getString(rewardScoreMap.get(key));
        }
        return "";
    }

    /**
     * @param app
     * @return true if effective date reached
     */
    public static boolean isEffectiveDateReached(DwApp app) {
        // Returns false when there is no profile or no effective date.
        Date effectiveDate = app.mProfile != null ? app.mProfile.effectiveDate : null;
        if (effectiveDate != null) {
            DateTime effectiveDateTime = new DateTime(effectiveDate);
            long serverTimestamp = AppPrefs.get().getLong("SERVER_TIMESTAMP", 0L);
            // The stored server time is preferred. 0 means none was stored, so the device clock is
            // used. At the exact effective instant the result is false, since isAfter is strict.
            DateTime currentDate = serverTimestamp != 0 ? new DateTime(serverTimestamp) : new DateTime();
            return currentDate.isAfter(effectiveDateTime);
        }
        return false;
    }
}
