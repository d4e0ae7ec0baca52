package com.talvario.sdk.types;

/**
 * Answer of claim_reward: the rewards balance after the claim.
 */
public class ClaimRewardResponse extends AppServerResponse {
    public Float balance;

    @Override
    public String toString() {
        return "ClaimRewardResponse{" +
                "balance=" + balance +
                "} " + super.toString();
    }
}
