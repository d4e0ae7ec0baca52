package com.talvario.sdk.types;

/**
 * Answer of get_rewards_balance.
 */
public class GetRewardsBalanceResponse extends AppServerResponse {
    public Float balance;

    @Override
    public String toString() {
        return "GetRewardsBalanceResponse{" +
                "balance=" + balance +
                "} " + super.toString();
    }
}
