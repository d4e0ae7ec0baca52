/*
 * Posts a stolen vehicle alert to its path. No response type is given, the result is ignored and
 * success is reported, and network errors are ignored.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Posts a Stolen Vehicle Alert
 */
public class AppServerSVRTask  extends AppServerTask<SvrAlert, Void> {

    @Override
    public String getTag() {
        return "AppServerSVRTask";
    }

    @Override
    public String getPath() {
        return "/mobile/v3/stolen_vehicle_alert";
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        // no-op
    }

    @Override
    public NetworkResultStatus handleResult(Void resp) {
        // response isn't used
        return NetworkResultStatus.SUCCESS;
    }

    public AppServerSVRTask(Context context, SvrAlert svrAlert) {
        // The caller-built SvrAlert is the whole request, typed as SvrAlert; the response type is
        // null, matching the Void result.
        super(context, svrAlert, new TypeToken<SvrAlert>(){}.getType(), null, "AppServerSVRTask");
    }
}
