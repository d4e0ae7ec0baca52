/*
 * Holds one shared "DW_prefs" SharedPreferences, created lazily in private mode from the
 * application context. get(Context) must run once before get(), which throws otherwise. Both are
 * synchronized, so concurrent first calls create only one instance.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    public static final String APP_PREFS_KEY = "DW_prefs";
    public static SharedPreferences _sdkPrefs;

    public static synchronized SharedPreferences get(Context c) {
        if (_sdkPrefs == null) {
            _sdkPrefs = c.getApplicationContext().getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
        }
        return _sdkPrefs;
    }

    public static synchronized SharedPreferences get() {
        if (_sdkPrefs == null) {
            throw new IllegalArgumentException("Must use get(Context) at least once before using this method.");
        }
        return _sdkPrefs;
    }
}
