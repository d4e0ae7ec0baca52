package com.talvario.sdk.tuple;

import com.talvario.sdk.CLog;
import com.google.android.gms.location.DetectedActivity;

import java.util.HashSet;
import java.util.Set;

/** stores type and confidence for each detected activity */
public class DetectedUserActivity {
    public static final String TAG = "DetectedUserActivity";

    public final DetectedActivityType type;
    public final int confidence;

    public DetectedUserActivity(final DetectedActivityType type, final int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    /**
     * Confidence is passed through unchanged. Only the type is translated.
     */
    public static DetectedUserActivity create(final DetectedActivity detectedActivity) {
        int confidence = detectedActivity.getConfidence();
        DetectedActivityType type = getActivityType(detectedActivity.getType());
        return new DetectedUserActivity(type, confidence);
    }

    /**
     * Static and shared by all callers. It grows by one entry for each distinct unmapped code and
     * is never cleared.
     */
    public static Set<Integer> sUnmatchedActivityTypes = new HashSet<>();

    /**
     * Maps Play Services activity codes to DetectedActivityType. Any other code becomes UNMATCHED
     * and is logged.
     */
    public static DetectedActivityType getActivityType(int detectedActivityType) {
        DetectedActivityType activity;
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                activity = DetectedActivityType.IN_VEHICLE;
                break;
            case DetectedActivity.ON_BICYCLE:
                activity = DetectedActivityType.ON_BICYCLE;
                break;
            case DetectedActivity.ON_FOOT:
                activity = DetectedActivityType.ON_FOOT;
                break;
            case DetectedActivity.STILL:
                activity = DetectedActivityType.STILL;
                break;
            case DetectedActivity.UNKNOWN:
                activity = DetectedActivityType.UNKNOWN;
                break;
            case DetectedActivity.TILTING:
                activity = DetectedActivityType.TILTING;
                break;
            case DetectedActivity.WALKING:
                activity = DetectedActivityType.WALKING;
                break;
            case DetectedActivity.RUNNING:
                activity = DetectedActivityType.RUNNING;
                break;
            // The code is still returned as UNMATCHED after its first log. Later occurrences are
            // not logged.
            default:
                activity = DetectedActivityType.UNMATCHED;
                // log each unknown type only once
                if (!sUnmatchedActivityTypes.contains(detectedActivityType)) {
                    CLog.e(TAG, "getActivityType: unknown activity type " + detectedActivityType, null);
                    sUnmatchedActivityTypes.add(detectedActivityType);
                }
        }
        return activity;
    }
}
