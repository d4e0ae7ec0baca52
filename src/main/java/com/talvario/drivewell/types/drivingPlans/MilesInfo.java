package com.talvario.drivewell.types.drivingPlans;

import java.util.ArrayList;

/**
 * The driving plans, the user's plans and the user's driving stats, read together for the monthly
 * miles screen.
 */
public class MilesInfo {
    public ArrayList<DrivingPlan> drivingPlans;
    public ArrayList<UserDrivingPlan> userDrivingPlans;
    public ArrayList<UserDrivingStats> userDrivingStats;
}
