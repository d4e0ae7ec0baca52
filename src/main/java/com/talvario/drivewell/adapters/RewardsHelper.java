/*
 * Gives static access to the reward settings kept in the client config. init stores the app Model
 * once, and settings() needs it to read config keys and to use the model's Gson. settings()
 * returns null when rewards are disabled, parses the JSON setting when they are enabled, and
 * throws when they are enabled but the setting is blank.
 */
package com.talvario.drivewell.adapters;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.types.RewardSettings;
import com.talvario.sdk.Model;

import com.google.gson.reflect.TypeToken;

/**
 * Helper for accessing data about rewards.
 */

public class RewardsHelper {
    public static final String TAG = "RewardsHelper";

    /**
     * A process-wide static, set at most once by init and read by settings().
     */
    public static Model mModel;

    // clients call init before getting reward settings data
    public static void init(Model model) {
        // The first non-null model wins; later calls, and calls passing null, change nothing.
        if (mModel == null && model != null) {
            mModel = model;
        }
    }

    /**
     * Synchronized, so concurrent callers read and parse the config one at a time; every call
     * parses the setting again, and nothing is cached.
     */
    public static synchronized RewardSettings settings() {
        if (mModel == null) {
            throw new IllegalStateException("Must call init with valid app model before getting rewards settings");
        }

        RewardSettings settings = null;

        if (DwApplication.mClientConfigManager.getBoolean(mModel.getContext().getString(R.string.mobile_config_key_enable_rewards))) {

            // rewards are enabled, we need a setting

            String stateJson = DwApplication.mClientConfigManager.getString(mModel.getContext().getString(R.string.mobile_config_key_rewards_settings));

            // Null, empty or whitespace-only JSON is rejected, since enabled rewards require a
            // setting.
            if (null != stateJson && stateJson.trim().length() > 0) {
                settings = mModel.getGson().fromJson(stateJson, new TypeToken<RewardSettings>() {
                }.getType());

            } else {
                throw new IllegalStateException("mobileui:rewards_setting is invalid even though mobileui:enable_rewards is true");
            }
        }

        // Stays null when the enable flag is false, so callers must handle a null result.
        return settings;
    }

}
