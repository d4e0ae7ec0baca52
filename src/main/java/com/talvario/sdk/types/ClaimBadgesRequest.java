package com.talvario.sdk.types;

/**
 * Body of claim_badges.
 */
public class ClaimBadgesRequest {
}
