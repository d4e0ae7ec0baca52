package com.talvario.sdk.types;

import java.util.Date;

/**
 * When standby mode ends; endDate is null when standby is off.
 */
public class StandbyEndDate {
    public final Date endDate;

    /**
     * @param endTimeMillis end of standby, 0 when standby is off
     */
    public StandbyEndDate(long endTimeMillis) {
        this.endDate = endTimeMillis == 0 ? null : new Date(endTimeMillis);
    }

    @Override
    public String toString() {
        return "StandbyEndDate{endDate=" + endDate + '}';
    }
}
