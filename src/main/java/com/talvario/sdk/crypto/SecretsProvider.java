package com.talvario.sdk.crypto;

/**
 * Source of the signed-in user's credentials for server calls. Either value is null when no user
 * is signed in.
 */
public interface SecretsProvider {
    String getSessionId();

    String getUserSecret();
}
