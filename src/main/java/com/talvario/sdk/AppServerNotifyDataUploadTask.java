/*
 * Tells the server about a data upload by posting a newly built NotifyDataUploadRequest. No
 * response type is given, and handleResult returns success without reading its argument. Network
 * errors are only logged, together with the base task's httpCode.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.NotifyDataUploadRequest;
import com.talvario.sdk.internal.types.NotifyDataUploadResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

public class AppServerNotifyDataUploadTask extends AppServerTask<NotifyDataUploadRequest, NotifyDataUploadResponse> {

    @Override
    public String getTag(){
        return "AppServerNotifyDataUploadTask";
    }

    @Override
    public String getPath() {
        return "/mobile/v3/notify_data_upload";
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        CLog.w("AppServerNotifyDataUploadTask", "handleNetworkError code=" + httpCode);
    }

    @Override
    public NetworkResultStatus handleResult(NotifyDataUploadResponse response) {
        return NetworkResultStatus.SUCCESS;
    }

    public AppServerNotifyDataUploadTask(Context context) {
        // The request is created here in its default state, so callers supply only a Context;
        // whatever fields it carries come from its own constructor.
        super(context, new NotifyDataUploadRequest(),
                new TypeToken<NotifyDataUploadRequest>() {
                }.getType(), null, "AppServerNotifyDataUploadTask");
    }
}
