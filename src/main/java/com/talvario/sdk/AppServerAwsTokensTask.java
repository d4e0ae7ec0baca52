/*
 * Fetches AWS tokens from the server and stores them through AwsTokens.set, while the inherited
 * AppServerTask sets up and executes the request and dispatches to handleResult or
 * handleNetworkError.
 */
package com.talvario.sdk;

import android.content.Context;

import app.helpers.Helpers;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.NetworkException;

import com.google.gson.reflect.TypeToken;

public class AppServerAwsTokensTask extends AppServerTask<Void, AwsTokens> {

    private static final String TAG = "AppServerAwsTokensTask";

    public AppServerAwsTokensTask(Context context) {
        super(context, null, null, new TypeToken<AwsTokens>() { }.getType(), TAG);
    }

    @Override
    public void handleNetworkError(NetworkException networkException) {
        // Only logs the status code; this task changes no stored tokens on a network error.
        CLog.i(TAG, Helpers.newBuilder("failed to refresh AWS tokens code=").append(httpCode).toString());
    }

    @Override
    public NetworkResultStatus handleResult(AwsTokens responseObject) {
        try {
            // A failure while storing is logged and reported as LOCAL_FAILURE instead of
            // propagating.
            AwsTokens.set(responseObject);
            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e(TAG, "Json exception refreshing tokens", e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_aws_tokens";
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
