package com.talvario.sdk.types;

/**
 * Answer of get_user_summary: the user summary plus the customer mode ("TRIAL_USER" for a trial
 * user).
 */
public class UserSummaryResponse extends UserSummary {
    public String customerMode;

    @Override
    public String toString() {
        return "UserSummaryResponse{" +
                "customerMode='" + customerMode + '\'' +
                "} " + super.toString();
    }
}
