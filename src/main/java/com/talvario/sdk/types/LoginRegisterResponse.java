package com.talvario.sdk.types;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of the responses that sign a user in (login_step2, register, activate) or return
 * the updated profile (update_profile with a photo). The subclasses only fix the profile type;
 * the profile field is declared here once, so Gson sees a single "profile" member.
 */
public class LoginRegisterResponse<T extends CoreProfile> extends AppServerResponse {
    // named on the wire as the server sends it (the snake policy alone would read "user_i_d")
    @SerializedName("user_id")
    public String userID;
    public String sessionId;
    public T profile;

    @Override
    public String toString() {
        return "LoginRegisterResponse{" +
                "userID='" + userID + '\'' +
                ", profile=" + profile +
                "} " + super.toString();
    }
}
