/*
 * Sends device settings to the update path. The result is ignored and success is returned, and
 * network errors are ignored.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.DeviceSettingsRequest;
import com.talvario.sdk.types.DeviceSettingsResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

public class AppServerSendDeviceSettingsTask extends AppServerTask<DeviceSettingsRequest, DeviceSettingsResponse> {
    /**
     * Public tag constant used both by getTag and as the name passed to the base constructor, so
     * the two stay in step.
     */
    public static final String TAG = "AppServerSendDeviceSettings";

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/update_device_settings";
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        // no-op
    }

    @Override
    public NetworkResultStatus handleResult(DeviceSettingsResponse deviceSettingsResponse) {
        return NetworkResultStatus.SUCCESS;
    }

    public AppServerSendDeviceSettingsTask(CoreEnv cfg, DeviceSettingsRequest request) {
        // Only the request is typed here; the response type argument is null.
        super(cfg, request,
                new TypeToken<DeviceSettingsRequest>(){}.getType(), null, TAG);
    }
}
