/*
 * Asks the server for the company id that belongs to a vehicle tag, keyed by the tag's MAC
 * address; the response is accepted without further handling, and failures are only logged.
 */
package com.talvario.sdk;

import app.helpers.Helpers;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagCompanyIdResponse;
import com.talvario.sdk.types.NetworkException;

import com.google.gson.reflect.TypeToken;

public class AppServerGetTagCompanyIdTask extends AppServerTask<Void, TagCompanyIdResponse> {

    private static final String TAG = "AppServerGetTagCompanyIdTask";
    public final String tagMacAddress;

    public AppServerGetTagCompanyIdTask(CoreEnv env, String tagMacAddress) {
        super(env, null, null, new TypeToken<TagCompanyIdResponse>() { }.getType(), TAG);
        this.tagMacAddress = tagMacAddress;
        // The MAC address goes out as the tag_mac_address query parameter and is registered at
        // construction, so it is in place before the task runs.
        addParameter("tag_mac_address", tagMacAddress);
    }

    @Override
    public void handleNetworkError(NetworkException networkException) {
        // The log carries the MAC address and the inherited httpCode to show which lookup failed
        // and how.
        CLog.w(TAG, Helpers.newBuilder("handleResult response NOT OK request=").append(tagMacAddress).
                append(" code=").append(httpCode).
                toString());
    }

    @Override
    public NetworkResultStatus handleResult(TagCompanyIdResponse responseObject) {
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_tag_company_id";
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
