/*
 * Keeps, for each of the user's vehicles, one UserDrivingMileagePlan built from the per-vehicle
 * plan map in MileagePlansManager. Each resume fetches the manager once, subscribes this card,
 * builds entries from the cached map and passes the activity's vehicles on. onDataChanged rebuilds
 * entries from the manager's vehicle list, while reads of the manager's map and writes to the
 * card's list happen under MAP_LOCK. Subclasses show or hide a no-data view, filter each newly
 * added entry and refresh their pager on the UI thread. Pausing unsubscribes the card.
 */
package com.talvario.drivewell.cards.mileagecards;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.managers.DataSubscriber;
import com.talvario.drivewell.managers.MileagePlansManager;
import com.talvario.drivewell.managers.models.UserDrivingMileagePlan;
import com.talvario.drivewell.managers.models.VehicleDrivingPlan;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

/**
 * Base dashboard card that keeps the mileage driving plans of the user's vehicles.
 */
public abstract class BaseMileageDashboardCard extends DashboardCardManager implements DataSubscriber {
    public static final String TAG = "BaseMileageCard";
    /**
     * contains and indexOf, and so duplicate detection, rely on UserDrivingMileagePlan.equals.
     */
    public final List<UserDrivingMileagePlan> mUserDrivingPlanList = new ArrayList<>(); // Must not be accessed from anywhere except inside synchronized(MAP_LOCK) block
    public MileagePlansManager mileagePlanManager;

    public BaseMileageDashboardCard(int layout) {
        super(layout);
    }

    @Override
    public void onDashboardResumed() {
        // Subscription and the first load from cached data happen before the base class handles
        // the resume.
        getDataLayerInstance();
        super.onDashboardResumed();
    }

    @Override
    public void onDashboardPaused() {
        // Subscribed again by the next resume.
        mileagePlanManager.removeSubscriber(this);
        super.onDashboardPaused();
    }

    @Override
    public void onDataChanged() {
        // With an empty plan map the card only switches to its no-data state and rebuilds nothing.
        if (isDataUnavailable()) return;

        refreshDrivingPlanData(mileagePlanManager.getUserVehicles());
        // The adapter update is posted through runOnUiThread so it runs on the UI thread.
        mActivity.runOnUiThread(this::updatePagerAdapter);
    }

    private void refreshDrivingPlanData(List<Vehicle> userVehicles) {
        synchronized (MileagePlansManager.MAP_LOCK) {
            for (Vehicle vehicle : userVehicles) {
                // A vehicle with no entry in the map gets an entry with a null plan list;
                // otherwise the list is copied, so the sort in updateDrivingPlansList does not
                // reorder the manager's list.
                List<VehicleDrivingPlan> vehicleDrivingPlanList = mileagePlanManager.mUserVehiclePlans.get(vehicle.shortVehicleId);
                if (vehicleDrivingPlanList == null) {
                    UserDrivingMileagePlan userDrivingPlan = new UserDrivingMileagePlan(vehicle.shortVehicleId,
                            getVehicleTitle(vehicle), null);
                    updateDrivingPlansList(userDrivingPlan);
                } else {
                    UserDrivingMileagePlan userDrivingPlan = new UserDrivingMileagePlan(vehicle.shortVehicleId,
                            getVehicleTitle(vehicle), new ArrayList<>(vehicleDrivingPlanList));
                    updateDrivingPlansList(userDrivingPlan);
                }
            }
        }
    }

    private void refreshDrivingPlanDataCache() {
        synchronized (MileagePlansManager.MAP_LOCK) {
            // Walks the map keys rather than a vehicle list, so titles are looked up by short id.
            for (Map.Entry<Long, List<VehicleDrivingPlan>> entry : mileagePlanManager.mUserVehiclePlans.entrySet()) {
                if (entry.getValue() == null) {
                    UserDrivingMileagePlan userDrivingPlan = new UserDrivingMileagePlan(entry.getKey(),
                            getVehicleTitleById(entry.getKey()), null);
                    updateDrivingPlansList(userDrivingPlan);
                } else {
                    UserDrivingMileagePlan userDrivingPlan = new UserDrivingMileagePlan(entry.getKey(),
                            getVehicleTitleById(entry.getKey()), new ArrayList<>(entry.getValue()));
                    updateDrivingPlansList(userDrivingPlan);
                }
            }
        }
    }

    private void checkDataAvailable() {
        if (isDataUnavailable()) return;

        refreshDrivingPlanDataCache();
        mActivity.runOnUiThread(this::updatePagerAdapter);
    }

    private boolean isDataUnavailable() {
        boolean noPlans;
        synchronized (MileagePlansManager.MAP_LOCK) {
            // True only when the map has no keys; a key mapped to a null list still counts as
            // data.
            noPlans = mileagePlanManager.mUserVehiclePlans.keySet().isEmpty();
        }
        if (noPlans) {
            // toggleNoDataView gets false when there are no plans and true otherwise, and both
            // calls run on the UI thread.
            mActivity.runOnUiThread(() -> toggleNoDataView(false));
            return true;
        } else {
            mActivity.runOnUiThread(() -> toggleNoDataView(true));
        }

        return false;
    }
    @SuppressWarnings("Duplicates")
    private void updateDrivingPlansList(UserDrivingMileagePlan userDrivingPlan) {
        // A new entry is sorted and handed to filterDrivingPlans, while an entry already present
        // is replaced in place without being sorted or filtered.
        if (!mUserDrivingPlanList.contains(userDrivingPlan)) {
            mUserDrivingPlanList.add(userDrivingPlan);
            if (userDrivingPlan.mDrivingPlansList != null) {
                final DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();
                // Newest start date first
                Collections.sort(userDrivingPlan.mDrivingPlansList, new Comparator<VehicleDrivingPlan>() {
                    @Override
                    public int compare(VehicleDrivingPlan vdp1, VehicleDrivingPlan vdp2) {
                        DateTime date1 = new DateTime(vdp1.startDate);
                        DateTime date2 = new DateTime(vdp2.startDate);
                        // The arguments are swapped to sort in descending order, so plans starting
                        // on Mar 1 and on Jan 5 end up as Mar 1 first.
                        return dateTimeComparator.compare(date2, date1);
                    }
                });
                // The subclass is handed a new object built from the sorted entry, not the list
                // element itself.
                UserDrivingMileagePlan userDrivingMileagePlan = new UserDrivingMileagePlan(userDrivingPlan);
                filterDrivingPlans(userDrivingMileagePlan);
            } else {
                CLog.i(TAG, "No Driving Plan available for vehicle " + userDrivingPlan.mVehicleShortId);
            }
        } else {
            int index = mUserDrivingPlanList.indexOf(userDrivingPlan);
            // Replaces the matching element at the index that indexOf reports.
            if (index > -1 && index < mUserDrivingPlanList.size()) {
                mUserDrivingPlanList.set(index, userDrivingPlan);
            }
        }
    }

    private void getDataLayerInstance() {
        // Fetched from the application once and reused on later resumes.
        if (mileagePlanManager == null) {
            mileagePlanManager = ((DwApplication) mActivity.getApplication()).getMileagePlansManager();
        }
        mileagePlanManager.addSubscriber(this);

        // Shows whatever the manager already holds before the vehicle list is passed on.
        checkDataAvailable();
        if (mActivity.getVehicles() != null) {
            CLog.v(TAG, "Passed the cached vehicle data to mileagePlansManager");
            mileagePlanManager.addVehiclesFromBus(mActivity.getVehicles());
        }
    }

    // Abstract Methods
    public abstract void toggleNoDataView(boolean show);
    public abstract void updatePagerAdapter();
    public abstract void filterDrivingPlans(UserDrivingMileagePlan userDrivingMileagePlan);

    private String getVehicleTitle(Vehicle userVehicle) {
        // Returns an empty title when the manager or the vehicle is null.
        return (mileagePlanManager == null || userVehicle == null) ? "" : mileagePlanManager.getVehicleName(userVehicle);
    }

    private String getVehicleTitleById(Long vehicleShortId) {
        return mileagePlanManager != null ? mileagePlanManager.getVehicleNameById(vehicleShortId) : "";
    }
}
