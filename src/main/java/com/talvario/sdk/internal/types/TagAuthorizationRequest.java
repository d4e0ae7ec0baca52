package com.talvario.sdk.internal.types;

import android.util.Base64;

/**
 * Body of authorize_tag: the tag and the challenge it presented (sent as Base64).
 */
public class TagAuthorizationRequest {
    public final String tagMacAddress;
    public final String challenge;

    public TagAuthorizationRequest(String tagMacAddress, byte[] challenge) {
        this.tagMacAddress = tagMacAddress;
        this.challenge = (challenge == null) ? null : Base64.encodeToString(challenge, Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "TagAuthorizationRequest{tagMacAddress='" + tagMacAddress + "', hasChallenge=" + (challenge != null) + '}';
    }
}
