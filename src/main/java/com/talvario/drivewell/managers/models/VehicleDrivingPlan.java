/*
 * Gson model of one vehicle's driving plan. It holds dates as raw strings, purchased and used
 * distances in kilometres, youth and total trip counts, an optional credit period and a links
 * object. equals and hashCode use only the plan id. getDistanceDriven returns the period distance,
 * converted to miles on request.
 */
package com.talvario.drivewell.managers.models;

import android.os.Build;

import com.talvario.drivewell.util.Utils;

import app.helpers.Helpers;
import com.google.gson.annotations.SerializedName;

public class VehicleDrivingPlan {

    @SerializedName("id")
    public long drivingPlanId;

    @SerializedName("short_vehicle_id")
    public long shortVehicleId;

    @SerializedName("start_date")
    public String startDate;

    @SerializedName("end_date")
    public String endDate;

    @SerializedName("created_date")
    public String createdDate;

    @SerializedName("last_modified_date")
    public String lastModifiedDate;

    @SerializedName("distance_km_used_period")
    public double distanceUsedPeriodKm;

    /**
     * Boxed so an absent value stays null; getCreditPeriod reads null as 0, and isCreditPeriodNull
     * tells the two cases apart.
     */
    @SerializedName("credit_period")
    public Double creditPeriod;

    @SerializedName("final_flag")
    public boolean finalFlag;

    @SerializedName("mileage_expiration_date")
    public String mileageExpirationDate;

    @SerializedName("distance_km_purchased")
    public double distanceKmPurchased;

    @SerializedName("distance_km_last_purchased")
    public double distanceKmLastPurchased;

    @SerializedName("distance_km_used")
    public double distanceKmUsed;

    @SerializedName("distance_km_used_youth")
    public double distanceKmUsedYouth;

    @SerializedName("trip_count_youth_period")
    public double tripCountYouthPeriod;

    @SerializedName("trip_count_total_period")
    public double tripCountTotalPeriod;

    /**
     * Typed as the private nested Link below, not the base class's Link, so only "detail" is read,
     * into linkDetails.
     */
    @SerializedName("_links")
    public Link links;


    /**
     * Gson can build instances through this constructor; numbers then default to 0, and
     * creditPeriod and strings to null.
     */
    public VehicleDrivingPlan(){
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VehicleDrivingPlan)) return false;
        VehicleDrivingPlan other = (VehicleDrivingPlan) o;

        // Only the plan id counts, so two fetched versions of one plan are equal even when their
        // distances differ.
        return this.drivingPlanId == other.drivingPlanId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * Rounds half up: 2.5 gives 3, 2.4 gives 2, and null gives 0.
     */
    public int getCreditPeriod() {
        if (creditPeriod == null) {
            return 0;
        }
        return (int) Math.round(creditPeriod);
    }

    /**
     * Uses the period distance, not the overall distanceKmUsed, converted through Utils.getAsMiles
     * when miles are asked for.
     */
    public double getDistanceDriven(boolean distanceInMiles)
    {
        if (distanceInMiles)
        {
            return Utils.getAsMiles(distanceUsedPeriodKm);
        }
        else
        {
            return distanceUsedPeriodKm;
        }
    }

    public long getDrivingPlanId() {
        return drivingPlanId;
    }

    public String getEndDate(){
        return endDate;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public long getShortVehicleId() {
        return this.shortVehicleId;
    }

    public String getStartDate(){
        return startDate;
    }

    @Override
    public int hashCode() {
        // Same value either way; Long.hashCode exists only from API 24, so older devices use its
        // formula inline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Long.hashCode(this.drivingPlanId);
        } else {
            return (int) (this.drivingPlanId ^ (this.drivingPlanId >>> 32));
        }
    }

    public boolean isCreditPeriodNull() {
        return creditPeriod == null;
    }

    @Override
    public String toString() {
        // Shows only the id, dates, period distance and youth figures; purchase totals and links
        // are left out.
        return Helpers.newBuilder("DrivingPlanId: ").append(this.drivingPlanId)
                .append(" startDate: ").append(this.startDate)
                .append(" endDate: ").append(this.endDate)
                .append(" distanceUsed: ").append(this.distanceUsedPeriodKm)
                .append(" youthTripsCount: ").append(this.tripCountYouthPeriod)
                .append(" tripCountTotalPeriod: ").append(this.tripCountTotalPeriod)
                .append(" distanceYouthKmUsed: ").append(this.distanceKmUsedYouth)
                .toString();
    }

    /**
     * Field-by-field copy; links refers to the same object, not a duplicate.
     */
    public VehicleDrivingPlan(VehicleDrivingPlan source){
        this.drivingPlanId = source.drivingPlanId;
        this.shortVehicleId = source.shortVehicleId;
        this.startDate = source.startDate;
        this.endDate = source.endDate;
        this.createdDate = source.createdDate;
        this.lastModifiedDate = source.lastModifiedDate;
        this.distanceUsedPeriodKm = source.distanceUsedPeriodKm;
        this.creditPeriod = source.creditPeriod;
        this.finalFlag = source.finalFlag;
        this.mileageExpirationDate = source.mileageExpirationDate;
        this.distanceKmPurchased = source.distanceKmPurchased;
        this.distanceKmLastPurchased = source.distanceKmLastPurchased;
        this.distanceKmUsed = source.distanceKmUsed;
        this.distanceKmUsedYouth = source.distanceKmUsedYouth;
        this.tripCountYouthPeriod = source.tripCountYouthPeriod;
        this.tripCountTotalPeriod = source.tripCountTotalPeriod;
        this.links = source.links;
    }

    /**
     * Only detail is mapped, so a self link in the JSON is ignored.
     */
    private static class Link {
        @SerializedName("detail")
        public String linkDetails;

        public Link() {
        }
    }
}
