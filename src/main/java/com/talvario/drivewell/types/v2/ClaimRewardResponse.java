/*
 * A response that carries one float balance. Its toString appends the inherited httpCode and
 * rawBody through super.toString.
 */
package com.talvario.drivewell.types.v2;

public class ClaimRewardResponse extends AppServerResponseV2 {
    public final float balance;

    public ClaimRewardResponse(float balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "ClaimRewardResponse{" +
                "balance=" + balance +
                "} " + super.toString();
    }
}
