package com.talvario.sdk.types;

/**
 * A run of consecutive trips without events of one kind: the best run so far and the current
 * one.
 */
public class Streak {
    public Handle handle;
    public BestStreak best;
    public CurrentStreak current;

    public Streak() {
    }

    /**
     * The kind of event a streak is about.
     */
    public enum Handle {
        ACCELERATION,
        BRAKING,
        CORNERING,
        DISTRACTION,
        SPEEDING
    }

    /**
     * The longest run so far. The times are ISO 8601 UTC strings ("yyyy-MM-dd'T'HH:mm:ss'Z'").
     */
    public static class BestStreak {
        public int tripCount;
        public String startTs;
        public String endTs;
        /**
         * Kilometres driven in the run.
         */
        public double distance;
        public float duration;

        @Override
        public String toString() {
            return "BestStreak{tripCount=" + tripCount + ", startTs='" + startTs + "', endTs='" + endTs
                    + "', distance=" + distance + ", duration=" + duration + '}';
        }
    }

    /**
     * The run that is still going on; it has no end.
     */
    public static class CurrentStreak {
        public int tripCount;
        public String startTs;
        /**
         * Kilometres driven in the run.
         */
        public double distance;
        public float duration;

        @Override
        public String toString() {
            return "CurrentStreak{tripCount=" + tripCount + ", startTs='" + startTs
                    + "', distance=" + distance + ", duration=" + duration + '}';
        }
    }

    @Override
    public String toString() {
        return "Streak{handle=" + handle + ", best=" + best + ", current=" + current + '}';
    }
}
