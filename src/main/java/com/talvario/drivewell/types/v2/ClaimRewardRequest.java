/*
 * An immutable request payload that pairs a reward name with two float amounts, value and balance.
 * The fields are set only in the constructor, and toString prints all three for logging.
 */
package com.talvario.drivewell.types.v2;

public class ClaimRewardRequest {
    public final String rewardName;
    public final float value;
    public final float balance;

    public ClaimRewardRequest(String rewardName, float value, float balance) {
        this.rewardName = rewardName;
        this.value = value;
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "ClaimRewardRequest{" +
                "rewardName='" + rewardName + '\'' +
                ", value=" + value +
                ", balance=" + balance +
                '}';
    }


}
