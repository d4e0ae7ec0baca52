/*
 * Lists the time spans a value can cover: a day, a week, or the whole total.
 */
package com.talvario.drivewell.managers;

public enum DurationModelType {
    DAY,
    WEEK,
    TOTAL
}
