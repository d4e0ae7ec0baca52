/*
 * Fetches the user profile without a request object and hands the decoded CoreProfile to the user
 * manager; network errors are ignored.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Downloads the user profile
 */
public class AppServerProfileTask extends AppServerTask<Void, CoreProfile> {
    @Override
    public String getTag() {
        return "AppServerProfileTask";
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_profile";
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        // no-op
    }

    @Override
    public NetworkResultStatus handleResult(CoreProfile profile) {
        // A null profile leaves the stored user untouched, and the task still reports success.
        if (profile != null) {
            env.getUserManager().set(profile);
        }
        return NetworkResultStatus.SUCCESS;
    }

    public AppServerProfileTask(CoreEnv cfg) {
        // No request object or request type is passed; only the response is typed, as CoreProfile.
        super(cfg,
                null, null,
                new TypeToken<CoreProfile>() {
                }.getType(),
                "AppServerProfileTask");
    }
}
