package com.talvario.sdk.types;

import java.util.List;

/**
 * The history of one score (overall or one category) as dated values, for the trends charts.
 */
public class ScoreHistory {
    public Handle handle;
    public List<DateScore> data;

    public ScoreHistory() {
    }

    /**
     * The score a history is about.
     */
    public enum Handle {
        OVERALL,
        ACCELERATION,
        BRAKING,
        CORNERING,
        DISTRACTION,
        SPEEDING,
        TIME_OF_DAY,
        DISTANCE,
        SMOOTHNESS,
        COVERAGE,
        ROADS,
        NIGHT
    }

    @Override
    public String toString() {
        return "ScoreHistory{handle=" + handle + ", data=" + data + '}';
    }
}
