package com.talvario.sdk.util;

import android.content.SharedPreferences;

import com.talvario.sdk.CLog;

public class AppServerUtil {
    public static final String TAG = "AppServerUtil";

    /**
     * Returns 0 when the key is absent. It is synchronized so two threads cannot both run the
     * int-to-long conversion below at once.
     */
    public static synchronized long getSequenceNumber(String key) {
        // returns 0 if unset
        SharedPreferences sp = Sp.get();
        try {
            return sp.getLong(key, 0);
        } catch (ClassCastException cce) {
            // the value was stored as an int; convert it to a long and store it back
            CLog.i(TAG, "Changing sequence number from int to long in SP for key " + key);
            // Reached only when the stored value is an int. Rewriting it as a long lets later
            // calls take the plain getLong path.
            SharedPreferences.Editor editor = sp.edit();
            int value = sp.getInt(key, 0);
            editor.remove(key); // conversion from int to long
            editor.putLong(key, value);
            editor.apply();
            return value;
        }
    }

    public static synchronized void removeSequenceNumber(String key) {
        // Use this with caution: the sequence number is used to order messages.
        SharedPreferences.Editor editor = Sp.get().edit();
        editor.remove(key);
        editor.apply();
    }
}
