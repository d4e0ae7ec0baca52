package com.talvario.sdk.util;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.FePhoneOnlyImpactConfig;
import com.google.gson.Gson;

import com.google.gson.JsonObject;

/**
 * A util class to build the filter engine json configuration, including the
 * phone_only_impact_detector filter config params.
 */
public class ConfigUtil {

    public static final String TAG = "ConfigUtil";

    /**
     * The key in the given json string which indicates the phone_only_impact_detector filter params
     */
    private static final String PHONE_ONLY_IMPACT_DETECTOR_KEY = "phone_only_impact_detector";

    /**
     * Creates the filter engine json config string from the given json config string, with the
     * phone_only_impact_detector filter configuration filled in.
     *
     * @param fePhoneOnlyImpactDetectorConfigJsonString the given filter engine json config, may be null or empty
     * @return The json string representation of the complete filter engine configuration
     */
    public static String createFeJsonConfigString(String fePhoneOnlyImpactDetectorConfigJsonString) {

        // parse the given json string into a json object
        Gson gson = new Gson();
        JsonObject mFileConfig;
        String phoneOnlyImpactDetectorJsonStr;
        try {
            // Null or empty input still yields a config that carries the default
            // phone_only_impact_detector entry.
            if (fePhoneOnlyImpactDetectorConfigJsonString == null ||
                    fePhoneOnlyImpactDetectorConfigJsonString.isEmpty()) {
                // If the given json config string is empty or null, create an empty
                // filter engine config object instead.
                mFileConfig = new JsonObject();
            } else {
                mFileConfig =
                        gson.fromJson(
                                fePhoneOnlyImpactDetectorConfigJsonString,
                                JsonObject.class);
            }

            // Now retrieve the phone_only_impact_detector object and serialize it.
            // If its not found, create a new one with the defaults of FePhoneOnlyImpactConfig
            if (mFileConfig.keySet().contains(PHONE_ONLY_IMPACT_DETECTOR_KEY)) {
                // An existing detector entry is turned back into a string and passed through
                // FePhoneOnlyImpactConfig. The stored params go through the same constructor as
                // the default case below.
                phoneOnlyImpactDetectorJsonStr =
                        mFileConfig

                                .get(PHONE_ONLY_IMPACT_DETECTOR_KEY)
                                .toString();
                phoneOnlyImpactDetectorJsonStr =
                        new FePhoneOnlyImpactConfig(
                                phoneOnlyImpactDetectorJsonStr)
                                .toString();
            } else {
                phoneOnlyImpactDetectorJsonStr =
                        new FePhoneOnlyImpactConfig(null).toString();
            }
        } catch (Exception exp) {
            // Any failure, including malformed input, discards the whole given config. The result
            // then holds only the default detector entry, not a partial copy.
            CLog.e(TAG,
                    String.format(
                            "Error in serializing the given filter engine json config: %s due to error: ",
                            fePhoneOnlyImpactDetectorConfigJsonString),
                    exp);
            mFileConfig = new JsonObject();
            phoneOnlyImpactDetectorJsonStr = new FePhoneOnlyImpactConfig(null).toString();
        }
        // Every branch above has set phoneOnlyImpactDetectorJsonStr before this line, so it is
        // never null here. An exception thrown on this line is outside the try and is not caught.
        mFileConfig.add(PHONE_ONLY_IMPACT_DETECTOR_KEY, gson.fromJson(phoneOnlyImpactDetectorJsonStr, JsonObject.class));
        return mFileConfig.toString();
    }
}
