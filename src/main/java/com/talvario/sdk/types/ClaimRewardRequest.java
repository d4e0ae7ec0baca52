package com.talvario.sdk.types;

/**
 * Body of claim_reward.
 */
public class ClaimRewardRequest {
}
