/*
 * Groups a vehicle's driving plans under its short id and name. equals and hashCode depend only on
 * the short id, so entries for one vehicle count as equal even when their names or lists differ.
 */
package com.talvario.drivewell.managers.models;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class UserDrivingMileagePlan {

    public List<VehicleDrivingPlan> mDrivingPlansList;
    public String mVehicleName;
    public long mVehicleShortId;

    public UserDrivingMileagePlan(long vehicleId, String vehicleName, List<VehicleDrivingPlan> mileagePlanList) {
        this.mVehicleName = vehicleName;
        this.mDrivingPlansList = mileagePlanList;
        this.mVehicleShortId = vehicleId;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserDrivingMileagePlan)) return false;
        UserDrivingMileagePlan other = (UserDrivingMileagePlan) o;

        return this.mVehicleShortId == other.mVehicleShortId;
    }

    @Override
    public int hashCode() {
        // Both branches give the same value; Long.hashCode exists only from API 24, so older
        // devices use its formula inline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Long.hashCode(this.mVehicleShortId);
        } else {
            return (int) (this.mVehicleShortId ^ (this.mVehicleShortId >>> 32));
        }
    }


    /**
     * The list is new, but it holds the same VehicleDrivingPlan objects, so changes to a plan show
     * in both copies.
     */
    public UserDrivingMileagePlan(UserDrivingMileagePlan source){
        this.mVehicleShortId = source.mVehicleShortId;
        this.mVehicleName = source.mVehicleName;
        this.mDrivingPlansList = source.mDrivingPlansList == null ? null : new ArrayList<>(source.mDrivingPlansList);
    }

}
