/*
 * Saves each new Firebase Cloud Messaging registration token to the app preferences under
 * FIREBASE_TOKEN, overwriting the previous one, and logs only a shortened form of the token.
 */
package com.talvario.drivewell.app;

import android.content.SharedPreferences;

import com.talvario.sdk.CLog;
import com.talvario.sdk.util.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;

public class DwFirebaseInstanceIdService extends FirebaseMessagingService {

    public static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";
    public String TAG = "DwFirebaseInstanceIdService";

    @Override
    public void onNewToken(String token) {
        CLog.i(TAG, "onFirebaseTokenRefresh " + StringUtils.getShortenedString(token));

        SharedPreferences appPrefs = AppPrefs.get(this);
        appPrefs.edit()
                .putString(FIREBASE_TOKEN, token)
                .apply();
    }

}
