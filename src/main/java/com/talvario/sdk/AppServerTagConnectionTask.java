/*
 * Reports a tag connection to the register tag connection path with a TagConnectionRequest and
 * decodes a TagConnectionResponse. handleResult ignores the response content and returns success.
 * Both outcomes are logged with the request's tagMacAddress, and failures also with httpCode.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Sends a connection status request to our back-end for verification if the BLE Tag has a valid
 * connection.
 */
public class AppServerTagConnectionTask extends AppServerTask<TagConnectionRequest, TagConnectionResponse> {

    /**
     * Public constant, so the path can be referenced outside the task as well as returned by
     * getPath.
     */
    public static final String PATH = "/mobile/v3/register_tag_connection";

    @Override
    public String getTag(){
        return "AppServerTagStatusTask";
    }

    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    public void handleNetworkError(NetworkException ex){
        // A network error is only logged; nothing else changes.
        CLog.i("AppServerTagStatusTask", "handleResult response NOT OK request=" + getRequest().tagMacAddress + " code=" + httpCode);
    }

    @Override
    public NetworkResultStatus handleResult(TagConnectionResponse response) {
        CLog.i("AppServerTagStatusTask", "handleResult response OK request=" + getRequest().tagMacAddress);
        return NetworkResultStatus.SUCCESS;
    }

    public AppServerTagConnectionTask(CoreEnv cfg, TagConnectionRequest request) {
        // AppServerTagStatusTask is used here and in getTag, so the task name and its log lines
        // agree.
        super(cfg, request,
                new TypeToken<TagConnectionRequest>() {
                }.getType(),
                new TypeToken<TagConnectionResponse>() {
                }.getType(),
                "AppServerTagStatusTask");
    }
}
