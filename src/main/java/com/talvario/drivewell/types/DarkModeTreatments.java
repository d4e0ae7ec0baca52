/*
 * Models a list of treatments, each with a schedule of entries that pair an end time with a Mode
 * of DARK, SEMILIVE or LIVE. fromInt and toInt convert between Mode and the integer codes 0 for
 * DARK, 1 for LIVE and 2 for SEMILIVE. These codes differ from the enum's ordinals, which put
 * SEMILIVE at 1 and LIVE at 2, so ordinal() cannot stand in for them. The toString overrides nest,
 * so printing the outer object prints every treatment and schedule.
 */
package com.talvario.drivewell.types;

import java.util.Date;
import java.util.List;

public class DarkModeTreatments {
    public final List<Treatment> treatments;

    public DarkModeTreatments(List<Treatment> treatments) {
        this.treatments = treatments;
    }

    public enum Mode {
        DARK, SEMILIVE, LIVE
    }

    /**
     * The default label shares the branch for case 1, so any code other than 0 or 2 falls through
     * to LIVE; for example, 1, -1 and 7 all give LIVE.
     */
    public static Mode fromInt(int n) {
        switch (n) {
            case 0:
                return Mode.DARK;
            case 1:
            default:
                return Mode.LIVE;
            case 2:
                return Mode.SEMILIVE;
        }
    }
    /**
     * Inverse of fromInt for the three modes. A null m throws NullPointerException when the switch
     * runs.
     */
    public static int toInt(Mode m) {
        switch(m) {
            case DARK:
                return 0;
            case LIVE:
            default:
                return 1;
            case SEMILIVE:
                return 2;

        }
    }

    public static class Treatment {
        public final String key;
        public final String description;

        public final List<Schedule> schedule;

        public Treatment(String key, String description, List<Schedule> schedule) {
            this.key = key;
            this.description = description;
            this.schedule = schedule;
        }

        @Override
        public String toString() {
            return "Treatment{" +
                    "key='" + key + '\'' +
                    ", description='" + description + '\'' +
                    ", schedule=" + schedule +
                    '}';
        }
    }

    public static class Schedule {
        public final Date endDatetime;
        public final Mode mode;

        public Schedule(Date endDatetime, Mode mode) {
            this.endDatetime = endDatetime;
            this.mode = mode;
        }

        @Override
        public String toString() {
            return "Schedule{" +
                    "endDatetime=" + endDatetime +
                    ", mode=" + mode +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "Treatments{" +
                "treatments=" + treatments +
                '}';
    }
}
