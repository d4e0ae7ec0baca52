/*
 * Registers the user by sending a CoreProfile and decoding a RegisterResponse that wraps a
 * profile. When the response is well formed, handleResult passes the user ID, short user ID and
 * session to the user manager. It saves the returned profile JSON and first name in shared
 * preferences, then sets the active drive detector from the profile's tagUser flag. Any exception
 * in these steps yields LOCAL_FAILURE instead of escaping.
 */
package com.talvario.sdk;

import android.content.SharedPreferences;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AppServerSelfAuthenticateTask extends AppServerTask<CoreProfile, RegisterResponse<CoreProfile>> {
    @Override
    public String getTag() {
        return "AppServerSelfAuthenticateTask";
    }

    @Override
    public String getPath() {
        return "/mobile/v3/register";
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        CLog.w("AppServerSelfAuthenticateTask", "handleNetworkError code=" + httpCode);
    }

    @Override
    public NetworkResultStatus handleResult(RegisterResponse<CoreProfile> resp) {
        try {
            //noinspection unchecked
            Type type = new TypeToken<CoreProfile>() {
            }.getType();
            String debugMsg = "self-auth";
            // Needs a non-empty userID and a profile; if either is missing the user ID is not set,
            // but the profile JSON is still written below.
            if (resp.userID != null && !resp.userID.isEmpty() && resp.profile != null) {
                long userid = resp.profile.shortUserId;
                env.getUserManager().setUserID(resp.userID, userid, resp.sessionId);
                CLog.i("AppServerSelfAuthenticateTask", "self-auth user=" + userid);
                debugMsg = "self-auth userid=" + userid;
            } else {
                // rawBody is logged so the unusable response can be inspected.
                CLog.w("AppServerSelfAuthenticateTask", "Received garbage user from server: " + resp.rawBody);
            }
            // Serialized with the explicit CoreProfile type; this step runs even when the user
            // check above failed.
            String json = GsonHelper.getGson().toJson(resp.profile, type);
            SharedPreferences.Editor sp = Sp.get().edit();
            sp.putString("com.talvario.drivewell.PROFILE_JSON", json);
            // The first name is written only when present, so a previously saved name stays if the
            // new profile lacks one.
            if (resp.profile != null && resp.profile.firstName != null) {
                sp.putString("com.talvario.drivewell.PROFILE_FIRST_NAME", resp.profile.firstName);
            }
            sp.apply();

            CLog.i("AppServerSelfAuthenticateTask", "tagUser=" + (resp.profile != null ? resp.profile.tagUser : null));
            // tagUser is a nullable flag: true selects TAG, false selects PHONE_ONLY, and null
            // leaves the configured detector unchanged.
            if (resp.profile != null && resp.profile.tagUser != null) {
                DriveDetectorType detectorType = resp.profile.tagUser ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY;
                env.getConfiguration().setActiveDriveDetector(detectorType);
                debugMsg += " detector=" + detectorType;
            }
            // debugMsg includes the user ID and detector only when those steps ran, e.g. self-auth
            // userid=42 detector=TAG.
            DebugUtils.toast(env.getContext(), "AppServerSelfAuthenticateTask", debugMsg, false);
            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e("AppServerSelfAuthenticateTask", "Exception", e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    public AppServerSelfAuthenticateTask(CoreEnv env, CoreProfile request) {
        super(env, request,
                new TypeToken<CoreProfile>() {
                }.getType(),
                new TypeToken<RegisterResponse<CoreProfile>>() {
                }.getType(),
                "AppServerSelfAuthenticateTask");
    }
}
