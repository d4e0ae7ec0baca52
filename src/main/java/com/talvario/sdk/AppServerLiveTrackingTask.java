/*
 * Uploads a live-tracking location and ignores the response; the response type is null and network
 * errors are ignored. The target path is picked from the request at construction: a location
 * carrying a tag MAC address goes to the tag location path, and any other goes to the driver
 * location path.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Upload of tag or driver location for live tracking
 */
public class AppServerLiveTrackingTask extends AppServerTask<LiveTracking, Void> {
    public final boolean tagTracking;

    @Override
    public String getTag() {
        return "AppServerLiveTrackingTask";
    }

    @Override
    public String getPath() {
        return tagTracking ? "/mobile/v3/post_tag_location" : "/mobile/v3/post_driver_location";
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        // no-op
    }

    @Override
    public NetworkResultStatus handleResult(Void aVoid) {
        // response isn't used
        return NetworkResultStatus.SUCCESS;
    }

    public AppServerLiveTrackingTask(CoreEnv core, LiveTracking liveTracking) {
        super(core, liveTracking,
                new TypeToken<LiveTracking>(){}.getType(), null, "AppServerLiveTrackingTask");
        // Any non-null tagMacAddress, even an empty string, marks the upload as tag tracking.
        tagTracking = liveTracking.tagMacAddress != null;
    }
}
