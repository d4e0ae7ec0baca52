/*
 * JSON body of the verification PATCH; Gson writes the fields under the snake_case names, and the
 * date is the UTC ISO string from verifyImpact.
 */
package com.talvario.drivewell.api.impact;

import com.google.gson.annotations.SerializedName;

public class ImpactVerificationResponse {

    @SerializedName("user_verified")
    public boolean verified;

    @SerializedName("user_verified_datetime")
    public String verificationDateTime;

    public ImpactVerificationResponse(boolean isVerified, String verificationDateTime) {
        this.verified = isVerified;
        this.verificationDateTime = verificationDateTime;
    }

}
