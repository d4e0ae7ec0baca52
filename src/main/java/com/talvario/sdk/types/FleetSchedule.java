package com.talvario.sdk.types;

import android.content.Intent;

import java.util.Date;

/**
 * Where a fleet user stands in the recording schedule: in standby (off duty) until endTime, or on
 * duty until endTime. endTime is null when no later period is known.
 */
public class FleetSchedule {
    public static final String ACTION_RECORDING_SCHEDULE_CHANGED = "com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED";
    public static final String EXTRA_IN_STANDBY = "com.talvario.fleet.extra.EXTRA_IN_STANDBY";
    public static final String EXTRA_END_TIME = "com.talvario.fleet.extra.EXTRA_END_TIME";

    public final boolean inStandby;
    public final Date endTime;

    public FleetSchedule(boolean inStandby, Date endTime) {
        this.inStandby = inStandby;
        this.endTime = endTime;
    }

    /**
     * The local broadcast announcing a new schedule. A null schedule (none known any more) gives
     * the action without extras; an unknown end time is left out.
     */
    public static Intent toIntent(FleetSchedule schedule) {
        Intent intent = new Intent(ACTION_RECORDING_SCHEDULE_CHANGED);
        if (schedule != null) {
            intent.putExtra(EXTRA_IN_STANDBY, schedule.inStandby);
            if (schedule.endTime != null) {
                intent.putExtra(EXTRA_END_TIME, schedule.endTime.getTime());
            }
        }
        return intent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FleetSchedule)) {
            return false;
        }
        FleetSchedule that = (FleetSchedule) o;
        return inStandby == that.inStandby
                && (endTime != null ? endTime.equals(that.endTime) : that.endTime == null);
    }

    @Override
    public int hashCode() {
        return 31 * (inStandby ? 1 : 0) + (endTime != null ? endTime.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FleetSchedule{" +
                "inStandby=" + inStandby +
                ", endTime=" + endTime +
                '}';
    }
}
