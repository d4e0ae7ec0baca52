/*
 * Holds a list of standby periods, each with a start and an end Date, plus the setting key and
 * boxed default used for turning the schedule on.
 */
package com.talvario.sdk.types;

import java.util.Date;
import java.util.List;

public class RecordingSchedule {

    public final List<StandbyTime> standbyTime;

    public final static String RECORDING_SCHEDULE_ACTIVE_KEY = "enable_off_duty_schedule";
    public final static Boolean RECORDING_SCHEDULE_ACTIVE_DEFAULT = Boolean.FALSE;

    public RecordingSchedule(List<StandbyTime> standbyTime) {
        this.standbyTime = standbyTime;
    }

    @Override
    public String toString() {
        return "RecordingSchedule{" +
                "standbyTime=" + standbyTime +
                '}';
    }

    /**
     * A non-static inner class, so each StandbyTime must be created through an enclosing
     * RecordingSchedule instance.
     */
    public class StandbyTime {
        public final Date start;
        public final Date end;

        public StandbyTime(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            // Prints as [start, end] using Date.toString; null bounds print as [null, null].
            return "[" + start +
                    ", " + end +
                    ']';
        }
    }
}
