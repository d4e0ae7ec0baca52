/*
 * A response that holds a single float balance. Its toString adds the inherited httpCode and
 * rawBody text after the balance.
 */
package com.talvario.drivewell.types.v2;

public class GetRewardsBalanceV2Response extends AppServerResponseV2 {
    public final float balance;

    public GetRewardsBalanceV2Response(float balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "GetRewardsBalanceResponse{" +
                "balance=" + balance +
                "} " + super.toString();
    }
}
