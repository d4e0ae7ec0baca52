package com.talvario.sdk.types;

import java.util.Date;

/**
 * One value of a score history.
 */
public class DateScore {
    public Date date;
    public float score;

    public DateScore() {
    }

    @Override
    public String toString() {
        return "DateScore{date=" + date + ", score=" + score + '}';
    }
}
