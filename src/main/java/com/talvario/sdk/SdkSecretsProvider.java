/*
 * Supplies the session id and user secret from shared preferences, preferring the encrypted copies
 * decrypted through the keystore helper. When decryption fails or no encrypted value exists, the
 * plaintext preference value is returned, which may be null.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.crypto.KeystoreHelper;
import com.talvario.sdk.crypto.SecretsProvider;
import com.talvario.sdk.util.Sp;

/**
    Defines default secrets provider for Android.
 */
public class SdkSecretsProvider implements SecretsProvider {
    public final SharedPreferences prefs;
    public final KeystoreHelper cipher;

    public SdkSecretsProvider(Context context) {
        prefs = Sp.get(context);
        cipher = KeystoreHelper.getInstance(context);
    }

    @Override
    public String getSessionId() {
        // The plaintext value is the fallback, and a successful decryption below replaces it.
        String sessionId = prefs.getString("session_id", null);
        String encSessionId = prefs.getString("encrypted_session_id", null);
        if (encSessionId != null) {
            try {
                sessionId = cipher.decryptString(encSessionId);
            } catch (Exception e) {
                String reason = "Failed to decrypt session id in the secrets provider";
                // On a decryption failure the error is logged and the plaintext session id,
                // possibly null, is returned.
                CLog.e("SdkSecretsProvider", reason, e);
            }
        }
        long userID = getUserID();
        // A nonzero user id with no session id is only logged; null is still returned.
        if (userID != 0 && sessionId == null) {
            String reason = "getSessionId: cannot access sessionId when shortUserId=" + userID;
            CLog.e("SdkSecretsProvider", reason, null);
        }
        return sessionId;
    }

    public long getUserID() {
        // 0 means no user id is stored.
        return prefs.getLong("short_user_id", 0);
    }

    @SuppressLint("NewApi")
    @Override
    public String getUserSecret() {
        String userSecret = prefs.getString("user_id", null);

        String encUserID = prefs.getString("encrypted_user_id", null);

        // use encUserID when available
        if (cipher != null && encUserID != null) {
            try {
                userSecret = cipher.decryptString(encUserID);
            } catch (Exception e) {
                CLog.e("SdkSecretsProvider", "getUserSecret: failed", e);
            }
        } else if (userSecret == null && encUserID != null) {
            CLog.e("SdkSecretsProvider", "getUserSecret: keystore not enabled, " +
                "but only possible user_id is encrypted", null);
        }

        return userSecret;
    }
}
