package com.talvario.drivewell.types.drivingPlans;

import java.util.Date;

/**
 * One row of the monthly miles list: a driving plan month with its distance budget and the
 * distance driven.
 */
public class MonthlyMilesInfo {
    public Date date;
    public int kmTotal;
    public int kmUsed;
    public String planTitle;
}
