/*
 * Converts a Google Play services ActivityTransitionEvent into a tuple holding the ENTER or EXIT
 * direction, the mapped activity type and the event time as elapsed-realtime milliseconds. create
 * returns null for any transition type other than enter or exit. equals treats two transitions as
 * equal when direction and activity type match, whatever their times. getAgeInSeconds measures
 * against Clock.elapsedRealtime, so both times must share the elapsed-realtime base.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;

public class UserActivityTransition extends Tuple {
    public static final String EXTRA = "com.talvario.sdk.EXTRA_ACTIVITY_TRANSITION_RESULT";

    public final long uptime;   // elapsed realtime in milliseconds
    public final UserActivityTransitionType transitionType;
    public final DetectedActivityType activityType;

    public UserActivityTransition(UserActivityTransitionType transitionType, DetectedActivityType activityType, long uptime) {
        this.uptime = uptime;
        this.transitionType = transitionType;
        this.activityType = activityType;
    }

    // Factory method to create object or null
    public static UserActivityTransition create(ActivityTransitionEvent event) {

        UserActivityTransitionType uatt;
        // Transition codes other than enter and exit yield null, so callers must check the result
        // before using it.
        switch (event.getTransitionType()) {
            case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
                uatt = UserActivityTransitionType.ENTER;
                break;

            case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
                uatt = UserActivityTransitionType.EXIT;
                break;

            default:
                return null;
        }

        return new UserActivityTransition(uatt, DetectedUserActivity.getActivityType(event.getActivityType()),
                event.getElapsedRealTimeNanos() / 1000000);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (UserActivityTransition.class != o.getClass()) {
            return false;
        }
        UserActivityTransition that = (UserActivityTransition) o;
        // Neither uptime nor the inherited ts is compared, so the same transition reported at
        // different times counts as equal.
        return (transitionType == that.transitionType) &&
                (activityType == that.activityType);
    }

    public long getAgeInSeconds() {
        // return in seconds
        return (Clock.elapsedRealtime() - uptime) / 1000;
    }

    @Override
    public String toString() {
        return new StringBuilder("[").append(transitionType).append(" ").append(activityType).append(" ")
                .append(getAgeInSeconds()).append("s]").toString();
    }

}
