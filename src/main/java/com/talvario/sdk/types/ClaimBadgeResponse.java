package com.talvario.sdk.types;

/**
 * Answer of claim_badges: the user's badges after the claim. It is stored as the badge list, so it
 * is a {@link BadgesResponse}.
 */
public class ClaimBadgeResponse extends BadgesResponse {
}
