/*
 * Posts a tag authorization request and decodes a TagAuthorizationResponse. handleResult does not
 * inspect the response, so any decoded result counts as success. Both outcomes are logged with the
 * request's tagMacAddress, and failures also carry the base task's httpCode.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagAuthorizationRequest;
import com.talvario.sdk.internal.types.TagAuthorizationResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Sends an authorization request to our back-end for verification if the BLE Tag is valid.
 */
public class AppServerTagAuthorizeTask extends AppServerTask<TagAuthorizationRequest, TagAuthorizationResponse> {

    @Override
    public String getTag(){
        return "AppServerTagAuthorizationTask";
    }

    @Override
    public String getPath() {
        return "/mobile/v3/authorize_tag";
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        // A network error is logged at info level only; the task takes no further action on
        // failure.
        CLog.i("AppServerTagAuthorizationTask", "handleResult response NOT OK request=" + getRequest().tagMacAddress + " code=" + httpCode);
    }

    @Override
    public NetworkResultStatus handleResult(TagAuthorizationResponse response) {
        // The response content is not read, so success here means only that a result arrived.
        CLog.i("AppServerTagAuthorizationTask", "handleResult response OK request=" + getRequest().tagMacAddress);
        return NetworkResultStatus.SUCCESS;
    }

    public AppServerTagAuthorizeTask(Context context, TagAuthorizationRequest request) {
        // The name passed to super matches the getTag value, AppServerTagAuthorizationTask, even
        // though the class is named AppServerTagAuthorizeTask.
        super(context, request,
                new TypeToken<TagAuthorizationRequest>() {
                }.getType(),
                new TypeToken<TagAuthorizationResponse>() {
                }.getType(),
                "AppServerTagAuthorizationTask");
    }
}
