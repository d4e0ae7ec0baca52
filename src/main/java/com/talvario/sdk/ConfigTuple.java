/*
 * Builds a snapshot of the device and app that is sent with a configuration request. The
 * constructor fills every field once: device and user ids from the configuration and user manager,
 * the current UTC offset with daylight saving applied, an app version string that includes the SDK
 * version tag, the stored config version and tag, and a fresh DeviceTuple.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.core.R;
import com.talvario.sdk.tuple.DeviceTuple;
import com.talvario.sdk.tuple.Tuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.TimeZoneUtils;

/**
 * Config tuple object
 */
public class ConfigTuple extends Tuple {
    public static final String TAG = "ConfigTuple";

    public final String device_id;
    public final String short_user_id;
    public final String utc_offset;
    public final String app_version;
    /**
     * Fixed at 2 for every instance, whatever the app or config version.
     */
    public final String version = "2"; // schema version
    public final ConfigVersionTag config;
    public final DeviceTuple device;

    class ConfigVersionTag {
        public ConfigVersionTag(String _config_version, String _config_tag) {
        }
    }

    /**
     * Prepares the config tuple.
     */
    public ConfigTuple(Context context, SharedPreferences sp) {
        Configuration configuration = AppConfiguration.getConfiguration(context);
        // Concatenating with an empty string stores the user ID in its string form.
        short_user_id = "" + UserManager.get(context).getUserID();
        device_id = configuration.getDeviceID();

        // Time offset
        utc_offset = TimeZoneUtils.getTZStringWithDST(System.currentTimeMillis());

        // Who and what
        String version = sp.getString("app_version", "");
        // For a stored app_version of "3.1" this gives "3.1/android/" plus the SDK tag resource;
        // with nothing stored the value starts with "/android/".
        app_version = version + "/android/"
                + context.getString(R.string.sdk_version_tag);
        // When nothing has been stored yet, "1" and "cmt" are used as the version and the tag.
        String config_version = sp.getString("config_version", "1");
        String config_tag = sp.getString("config_tag", "cmt");
        config = new ConfigVersionTag(config_version, config_tag);
        device = new DeviceTuple();
    }

}
