package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.CLog;

/**
 * A tag session key as issued by the server: the Base64 text, its hash, and the decoded key bytes.
 * The key is null when no text was given or the text is not valid Base64.
 */
public class TagSessionKey {
    public final String key_b64;
    public final String hash_b64;
    public final byte[] key;

    public TagSessionKey(String key_b64, String hash_b64) {
        this.key_b64 = key_b64;
        this.hash_b64 = hash_b64;
        this.key = decode(key_b64);
    }

    private static byte[] decode(String key_b64) {
        if (key_b64 == null) {
            return null;
        }
        try {
            return Base64.decode(key_b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            CLog.w("TagSessionKey", "session key is not valid Base64");
            return null;
        }
    }

    /**
     * Only the hash is printed; the key itself never goes to the log.
     */
    @Override
    public String toString() {
        return "TagSessionKey{hash=" + hash_b64 + '}';
    }
}
