/*
 * Caches one set of AWS temporary credentials as JSON, under the AWS_TOKENS key, in the store
 * returned by Sp.get(). set stamps the creation time and writes the entry, or removes it when
 * given null. get reads the entry back, and deletes it and returns null once isExpired reports
 * true. Both methods are synchronized on the class.
 */
package com.talvario.sdk.types;

import com.talvario.sdk.CLog;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import com.google.gson.reflect.TypeToken;

import java.util.Date;

public class AwsTokens {
    public static final String TAG = "AwsTokens";
    public static String AWS_TOKENS = "AWS_TOKENS";

    public final String accessKey;
    public final Date expiration;
    public final String secretKey;
    public final String sessionToken;
    /**
     * Not final, so it is written into the JSON and restored by get; isExpired measures the
     * tokens' age from it.
     */
    public long createTs;

    public AwsTokens(String accessKey, Date expiration, String secretKey, String sessionToken) {
        this.accessKey = accessKey;
        this.expiration = expiration;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    public static synchronized void set(AwsTokens value) {
        if (value == null) {
            // invalidate only
            Sp.get().edit().remove(AWS_TOKENS).apply();
        } else {
            value.created();
            String jsonStr = GsonHelper.getGson().toJson(value, new TypeToken<AwsTokens>() {
            }.getType());
            Sp.get().edit().putString(AWS_TOKENS, jsonStr).apply();
        }
    }

    public static synchronized AwsTokens get() {
        // Any read or parse failure is logged and returns null, so callers treat it the same as no
        // stored tokens.
        try {
            String jsonValue = Sp.get().getString(AWS_TOKENS, null);
            if (jsonValue == null) {
                return null;
            }
            AwsTokens ret = GsonHelper.getGson().fromJson(jsonValue, new TypeToken<AwsTokens>() {
            }.getType());
            if (ret.isExpired()) {
                Sp.get().edit().remove(AWS_TOKENS).apply();  // invalidate
                return null;
            }
            return ret;
        } catch (Exception ex) {
            CLog.e(TAG, "getAwsTokens", ex);
            return null;
        }
    }

    public static void invalidate() {
        set(null);  // safe method of doing so
    }

    public void created() {
        createTs = System.currentTimeMillis();
    }

    public boolean isExpired() {
        long time = System.currentTimeMillis();
        // 21600000 ms is six hours, and abs also expires a createTs that lies in the future; for
        // example, a read 6.5 hours after set gives 23400000, which is past the limit.
        if (Math.abs(createTs - time) > 21600000L) {
            // older than six hours, or the phone's clock jumped
            return true;
        }
        // A missing expiration becomes 0 and counts as expired, as does any expiration earlier
        // than now.
        long t = expiration != null ? expiration.getTime() : 0;
        return t == 0 || t < time ;
    }

    @Override
    public String toString() {
        return "AwsTokens [accessKey=" + StringUtils.getShortenedString(accessKey) + ", expiration=" + expiration +
                ", secretKey=" + StringUtils.getShortenedString(secretKey) +
                ", sessionToken=" + StringUtils.getShortenedString(sessionToken)
                + ", createTs=" + createTs + "]";
    }
}
