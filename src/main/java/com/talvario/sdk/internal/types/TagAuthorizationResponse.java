package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;

import java.util.List;

/**
 * Answer to authorize_tag: the new session key with its hash, and the instructions that install
 * it on the tag.
 */
public class TagAuthorizationResponse extends AppServerResponse {
    public List<TagInstruction> instructions;
    public String sessionKey;
    public String sessionKeyHash;

    /**
     * Null when the answer carries no key.
     */
    public TagSessionKey getSessionKey() {
        if (sessionKey == null) {
            return null;
        }
        return new TagSessionKey(sessionKey, sessionKeyHash);
    }

    @Override
    public String toString() {
        return "TagAuthorizationResponse{" +
                "instructions=" + (instructions == null ? "null" : instructions.size()) +
                ", sessionKeyHash='" + sessionKeyHash + '\'' +
                '}';
    }
}
