/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics), which is
 * not available to this build. Only the three members the app calls are provided: getInstance,
 * setCustomKey and setUserId. Nothing is sent anywhere: the values are kept in memory and logged.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics sInstance;

    private final Map<String, String> mCustomKeys = new LinkedHashMap<>();
    private String mUserId;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    /** A later value for the same key replaces the earlier one. */
    public void setCustomKey(String key, String value) {
        synchronized (mCustomKeys) {
            mCustomKeys.put(key, value);
        }
        Log.i(TAG, "custom key " + key + "=" + value);
    }

    public void setUserId(String identifier) {
        mUserId = identifier;
        Log.i(TAG, "user id " + identifier);
    }
}
