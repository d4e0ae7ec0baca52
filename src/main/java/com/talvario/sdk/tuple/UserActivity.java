/*
 * Summarises a Google Play services activity recognition result. create drops detected activities
 * whose type maps to UNMATCHED, then reduces the rest to the highest confidence and its type, the
 * best non-STILL confidence, the STILL confidence and the IN_VEHICLE confidence, and keeps the
 * converted list. isDuplicate compares two summaries field by field plus closeness in ts. toString
 * gives a compact view of the vehicle, still and bicycle entries plus one other entry.
 */
package com.talvario.sdk.tuple;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends Tuple {
    public final int maxConfidence;
    public final DetectedActivityType maxType;
    public final int nonStillConfidence; // the max confidence of all activities except STILL
    public final int isStillConfidence; // the confidence of STILL
    public final int inVehicleConfidence; // the confidence of IN VEHICLE
    public final List<DetectedUserActivity> activities;

    public UserActivity(int maxConfidence, DetectedActivityType maxType, int nonStillConfidence, int isStillConfidence,
                         int inVehicleConfidence, List<DetectedUserActivity> activities) {
        this.maxConfidence = maxConfidence;
        this.maxType = maxType;
        this.nonStillConfidence = nonStillConfidence;
        this.isStillConfidence = isStillConfidence;
        this.inVehicleConfidence = inVehicleConfidence;
        this.activities = activities;
    }

    // Factory method to create object
    public static UserActivity create(ActivityRecognitionResult result) {

        List<DetectedActivity> list = new ArrayList<>();

        for (DetectedActivity each_detectedActivity : result.getProbableActivities()) {
            // Filtering first means UNMATCHED types never take part in any of the confidence
            // figures below.
            if (DetectedUserActivity.getActivityType(each_detectedActivity.getType()) != DetectedActivityType.UNMATCHED)
                list.add(each_detectedActivity);
        }

        int _maxConfidence = 0;
        int _nonStillConfidence = 0;
        int _isStillConfidence = 0;
        int _inVehicleConfidence = 0;
        // With an empty filtered list the loop never runs, so the result is all zeros, UNMATCHED
        // and an empty activity list.
        DetectedActivityType _maxType = DetectedActivityType.UNMATCHED;

        for (DetectedActivity each_detectedActivity : list) {
            // The first kept activity is always taken, even at confidence 0; after that only a
            // strictly higher confidence replaces it, so ties keep the earlier one, e.g. STILL 40
            // then IN_VEHICLE 40 gives maxType STILL.
            if (_maxType == DetectedActivityType.UNMATCHED || each_detectedActivity.getConfidence() > _maxConfidence) {
                _maxConfidence = each_detectedActivity.getConfidence();
                _maxType = DetectedUserActivity.getActivityType(each_detectedActivity.getType());
            }

            // STILL overwrites rather than taking a max, so if STILL appeared twice the last one
            // would win.
            if (each_detectedActivity.getType() == DetectedActivity.STILL) {
                _isStillConfidence = each_detectedActivity.getConfidence();
            } else {
                // Example: STILL 60, WALKING 25, IN_VEHICLE 15 gives nonStill 25, still 60,
                // inVehicle 15 and max 60 of type STILL.
                _nonStillConfidence = Math.max(_nonStillConfidence, each_detectedActivity.getConfidence());
            }

            if (each_detectedActivity.getType() == DetectedActivity.IN_VEHICLE)
                _inVehicleConfidence = Math.max(_inVehicleConfidence, each_detectedActivity.getConfidence());
        }

        List<DetectedUserActivity> _activities = new ArrayList<>();
        for (DetectedActivity each_detectedActivity : list) {
            _activities.add(DetectedUserActivity.create(each_detectedActivity));
        }

        return new UserActivity(_maxConfidence, _maxType, _nonStillConfidence, _isStillConfidence, _inVehicleConfidence, _activities);
    }

    // returns true if this object is considered a duplicate of the incoming activity
    public boolean isDuplicate(UserActivity incomingUserActivity) {

        // A null incoming activity is never a duplicate.
        if (incomingUserActivity == null)
            return false;

        // All five summary fields must match and the ts values may differ by at most 15000 in
        // either direction; the activities lists themselves are not compared.
        return (
                maxConfidence == incomingUserActivity.maxConfidence &&
                        maxType == incomingUserActivity.maxType &&
                        nonStillConfidence == incomingUserActivity.nonStillConfidence &&
                        isStillConfidence == incomingUserActivity.isStillConfidence &&
                        inVehicleConfidence == incomingUserActivity.inVehicleConfidence &&
                        Math.abs(ts - incomingUserActivity.ts) <= 15000
        );
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("[");

        // Holds the last activity of any other type whose confidence equals the maximum; only that
        // one is printed, after the loop.
        DetectedUserActivity dua = null;
        for (DetectedUserActivity a : activities) {
            if (a.type == DetectedActivityType.IN_VEHICLE) {
                s.append("[veh=").append(a.confidence);
                // A trailing star marks an entry whose confidence equals the overall maximum,
                // which more than one entry can share.
                if (a.confidence == maxConfidence)
                    s.append("*");
                s.append("]");
            } else if (a.type == DetectedActivityType.STILL) {
                s.append("[st=").append(a.confidence);
                if (a.confidence == maxConfidence)
                    s.append("*");
                s.append("]");
            } else if (a.type == DetectedActivityType.ON_BICYCLE) {
                s.append("[bik=").append(a.confidence);
                if (a.confidence == maxConfidence)
                    s.append("*");
                s.append("]");
            } else {
                if (a.confidence == maxConfidence) {
                    dua = a;
                }
            }
        }

        if (dua != null)
            s.append("[").append(dua.type).append("=").append(maxConfidence).append("]");

        s.append("]");
        return s.toString();
    }
}
