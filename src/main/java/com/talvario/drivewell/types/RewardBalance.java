/*
 * Carries a reward balance response on top of AppServerResponseV2. The fields balance,
 * ever_eligible and num_rewards_claimed map from JSON, and toString prints them alongside the
 * inherited httpCode and rawBody in a JSON-like layout.
 */
package com.talvario.drivewell.types;

import com.talvario.drivewell.types.v2.AppServerResponseV2;

import com.google.gson.annotations.SerializedName;

public class RewardBalance extends AppServerResponseV2 {
    /**
     * Starts null, and %s prints it as null until a value is set.
     */
    public Float balance = null;
    @SerializedName("ever_eligible")
    public Boolean everEligible;
    @SerializedName("num_rewards_claimed")
    public Integer numRewardsClaimed;

    @Override
    public String toString() {
        // include the generic AppServerResponseV2 fields
        return String.format("{\"balance\": %s, \"ever_eligible\": %s, \"num_rewards_claimed\": %s, \"httpCode\":%s, \"rawBody\":%s}",
                balance, everEligible,
                numRewardsClaimed,
                httpCode, rawBody
        );
    }
}
