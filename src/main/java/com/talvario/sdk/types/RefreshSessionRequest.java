/*
 * Carries the auth code for a session refresh.
 */
package com.talvario.sdk.types;

public class RefreshSessionRequest {
    public final String authCode;

    public RefreshSessionRequest(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public String toString() {
        // The code is masked: a set value prints as ***, and a null one prints as null.
        return "RefreshSessionRequest{" +
                "authCode=" + (authCode == null ? null : "***") +
                '}';
    }
}
