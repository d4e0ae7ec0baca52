/*
 * Sends Firebase Analytics events and screen names only when the application reports analytics as
 * enabled. newInstance keeps one shared FirebaseLogger, so the flag is read once from the first
 * context passed. Later changes to the application setting are not seen.
 */
package com.talvario.drivewell.util;

import android.app.Activity;
import android.content.Context;

import com.talvario.drivewell.app.DwApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseLogger {
    public boolean isFirebaseEnabled = false;
    public static FirebaseLogger firebaseAnalytics;


    public FirebaseLogger(Context context) {
        // The application context must be a DwApplication, or the cast throws.
        DwApplication application = (DwApplication) context.getApplicationContext();
        if(application != null){
            isFirebaseEnabled = application.isFirebaseAnalyticsEnabled();
        }
    }

    public static FirebaseLogger newInstance(Context context){
        // Only the first call builds the instance; later contexts are ignored.
        if(firebaseAnalytics == null){
            firebaseAnalytics = new FirebaseLogger(context);
        }
        return firebaseAnalytics;
    }

    public void logEvent(Activity activity, String event){
        if(isFirebaseEnabled){
            // Events are logged with no parameters.
            FirebaseAnalytics.getInstance(activity).logEvent(event, null);
        }
    }

    public void logScreen(Activity activity, String screenName){
        if (isFirebaseEnabled) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
            analytics.setCurrentScreen(activity, screenName, null);
        }
    }
}
