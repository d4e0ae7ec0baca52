/*
 * Keeps each vehicle's driving plans from the backend, persists them as JSON and tells registered
 * subscribers when a round of fetches has finished. The constructor first loads any cached plans
 * and asks for the linked vehicles. Event-bus callbacks then drive the work: a vehicle list or a
 * non-empty trip list starts one GET request per vehicle on an I/O thread. Each response replaces
 * that vehicle's list in the map and rewrites the cache file. The vehicle id is then recorded in a
 * response set, and subscribers are notified once that set covers the request set. The plans map
 * is guarded by MAP_LOCK, and the request and response sets are guarded by the instance monitor.
 */
package com.talvario.drivewell.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvario.drivewell.managers.models.VehicleDrivingPlan;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MileagePlansManager {

    public static final String TAG = "MileagePlansManager";
    public static final String DRIVING_PLANS_BASE_URL = "/api/v1/vehicle_driving_plans/";
    public static final String VEHICLE_ID_KEY = "short_vehicle_id";
    public static final String MAX_AGE_PARAM_KEY = "max_age";
    /**
     * An ISO 8601 period of twelve months, sent as the max_age query value.
     */
    public static final String MAX_AGE_PARAM_VALUE_MONTHS = "P12M";
    // lock the map
    public static final Object MAP_LOCK = new Object();

    /**
     * A Gson TypeToken is needed because a generic type such as ResultSegment of
     * VehicleDrivingPlan cannot be passed as a plain class.
     */
    public static final Type DRIVING_PLANS_TYPE = new TypeToken<ResultSegment<com.talvario.drivewell.managers.models.VehicleDrivingPlan>>() {
    }.getType();

    /**
     * The shape of the JSON cache file: vehicle id mapped to that vehicle's plan list.
     */
    public static final Type VEHICLE_ID_DRIVING_PLANS_LIST_TYPE = new TypeToken<Map<Long, List<com.talvario.drivewell.managers.models.VehicleDrivingPlan>>>() {
    }.getType();

    public final Context mContext;
    public final List<Vehicle> mCachedVehicles = new ArrayList<>();
    public final List<DataSubscriber> mDataSubscribers = new ArrayList<>();
    public final PassThruRequester mPassThruRequestor;
    public final Gson mGson;
    // maintains mapping between vehicleId to data
    public Map<Long, List<com.talvario.drivewell.managers.models.VehicleDrivingPlan>> mUserVehiclePlans = new LinkedHashMap<>();
    /**
     * Short vehicle ids asked for in the current round. It is read and written only while holding
     * this instance's monitor.
     */
    public final Set<Long> vehicleDataRequestSet = new HashSet<>();
    /**
     * Short vehicle ids that have answered in the current round, whether with data, an empty body
     * or an error.
     */
    public final Set<Long> vehicleDataResponseSet = new HashSet<>();

    public MileagePlansManager(Model model) {
        mContext = model.getContext();
        mPassThruRequestor = PassThruRequester.get(mContext);
        BusProvider.bus.register(new Subscriber());
        mGson = new Gson();
        // Must run after mGson is assigned, because loading the cache parses JSON with it.
        loadCachedData(model);

    }

    private class Subscriber {

        @SuppressWarnings("unused")
        @Subscribe
        public void onVehiclesResponse(Vehicles vehicles) {
            // Only a failed response that is also not cached is dropped, and a cached response is
            // used even if its success flag is false.
            if (!vehicles.isSuccess && !vehicles.isCached()) {
                CLog.e(TAG, " User vehicle response is unsuccessful onVehiclesResponse", null);
                return;
            } else {
                getVehiclesResponseOnSuccess(vehicles);
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onTripListChanged(TripList tl) {
            // A refetch happens only for a non-empty trip list and only when vehicles are already
            // known. It refetches every vehicle, not just those in the trips.
            if (tl != null && tl.trips != null && tl.trips.size() > 0) {
                // fetch data over the network
                if (mCachedVehicles.size() > 0) {
                    getAllMileagePlans(mCachedVehicles);
                } else {
                    CLog.i(TAG, "onTripListChanged(...) for mileage plans but vehicle size is 0.");
                }
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onAuthStateChange(AuthStateChange asc) {
            if (asc == AuthStateChange.DEREGISTERED) {
                // The map is cleared under MAP_LOCK because a request still in flight may write to
                // it from an I/O thread.
                synchronized (MAP_LOCK) {
                    mUserVehiclePlans.clear();
                }
                mCachedVehicles.clear();

            }
        }
    }

    private void getVehiclesResponseOnSuccess(Vehicles vehicles) {
        // An empty or missing vehicle list leaves the cached vehicles as they were, but
        // subscribers are still notified.
        if (vehicles.vehicles != null && vehicles.vehicles.size() > 0) {
            addVehiclesFromBus(vehicles.vehicles);
        } else {
            updateAllSubscribers();
            CLog.e(TAG, "Vehicle's List size is 0/null from backend", null);
        }

    }

    /**
     * The method holds the instance monitor for its whole run. Response callbacks need that same
     * monitor to record their vehicle, so none can be recorded until the request set is complete.
     * The request set is filled before any request goes out, for the same reason.
     */
    private synchronized void getAllMileagePlans(List<Vehicle> vehicleList) {
        vehicleDataRequestSet.clear();
        vehicleDataResponseSet.clear();
        for (Vehicle vehicle : vehicleList) {
            if (vehicle != null) {
                // Duplicate vehicles collapse into one set entry, though each one still triggers
                // its own request below.
                vehicleDataRequestSet.add(vehicle.shortVehicleId);
            }
        }
        SharedPreferences preferences = Sp.get();
        SharedPreferences.Editor editor = preferences.edit();

        for (Vehicle vehicle : vehicleList) {
            if (vehicle != null) {
                getMileagePlanForVehicle(vehicle.shortVehicleId);
                // Saves the display name under the vehicle id as a string, which
                // getVehicleNameById reads back later.
                editor.putString(String.valueOf(vehicle.shortVehicleId), getVehicleName(vehicle));
            }
        }
        editor.apply();
    }

    private String getMileageUrl(long vehicleId) {
        return PathBuilder.make(DRIVING_PLANS_BASE_URL)
                .appendQueryParameter(VEHICLE_ID_KEY, String.valueOf(vehicleId))
                .appendQueryParameter(MAX_AGE_PARAM_KEY, MAX_AGE_PARAM_VALUE_MONTHS)
                .build();
    }

    @SuppressLint("CheckResult")
    private void getMileagePlanForVehicle(long vehicleId) {
        String url = getMileageUrl(vehicleId);
        this.mPassThruRequestor
                .request(PassThruRequester.REQUEST_METHOD.GET, url, null, null, null)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        rawResponse -> {
                            if (TextUtils.isEmpty(rawResponse)) {
                                CLog.e(TAG, " raw response is empty or null", null);
                                synchronized (MileagePlansManager.this) {
                                    vehicleDataResponseSet.add(vehicleId);
                                }
                                return;
                            }
                            updateUserDrivingPlans(rawResponse, vehicleId);
                        },
                        throwable -> {
                            synchronized (MileagePlansManager.this) {
                                vehicleDataResponseSet.add(vehicleId);
                            }
                            CLog.e(TAG, "Error when requesting mileage data for vehicle id " + vehicleId + " \n " + throwable.toString(), null);
                            notifyIfAllFetched();
                        }
                        , () -> notifyIfAllFetched()
                );
    }

    /**
     * The non-zero size check stops an empty response set from counting as complete, because
     * containsAll on an empty request set is true. Example: with requests for 1 and 2, the answer
     * from 1 alone is not enough, and the answer from 2 completes the round. Both sets are then
     * cleared, so a second check does not notify again.
     */
    private void notifyIfAllFetched() {
        boolean allFetched;
        synchronized (this) {
            allFetched = vehicleDataResponseSet.size() != 0 && vehicleDataResponseSet.containsAll(vehicleDataRequestSet); // do this based on response set and cached vehicle response set
            if (allFetched) {
                vehicleDataRequestSet.clear();
                vehicleDataResponseSet.clear();
            }
        }
        // Subscribers are called outside the lock, so a callback that starts new fetches cannot
        // block on this monitor.
        if (allFetched) {
            updateAllSubscribers();
        }
    }

    private void updateAllSubscribers() {
        for (int c = 0; c < mDataSubscribers.size(); c++) {
            DataSubscriber subscriber = mDataSubscribers.get(c);
            if (subscriber != null) {
                subscriber.onDataChanged();
            }
        }
    }

    private void updateCacheLayer() {
        String dataString;
        synchronized (MAP_LOCK) {
            dataString = mGson.toJson(mUserVehiclePlans);
        }
        if (!TextUtils.isEmpty(dataString)) {
            DataCacheManager.getDataCacheManagerInstance(mContext).saveJsonData(dataString, "mileage_data.json");
        } else {
            CLog.d(TAG, "updateCacheLayer: data string in empty or null");
        }

    }

    /**
     * Replaces the whole plan list for this vehicle rather than merging. The response is recorded
     * only after the map and cache are written, so notified subscribers see the new data.
     */
    private void updateUserDrivingPlans(String rawResponse, long vehicleId) {
        // transform to model
        ResultSegment<com.talvario.drivewell.managers.models.VehicleDrivingPlan> plans = mGson.fromJson(rawResponse, DRIVING_PLANS_TYPE);
        List<com.talvario.drivewell.managers.models.VehicleDrivingPlan> segments = plans.results;
        synchronized (MAP_LOCK) {
            // Manage list of driving plans for each vehicle
            mUserVehiclePlans.put(vehicleId, segments);
        }
        synchronized (this) {
            vehicleDataResponseSet.add(vehicleId);
        }
        // update the cache layer
        updateCacheLayer();
    }

    /**
     * <p>
     * Method for registering call back implementers and adding them in the callbacks lists.
     *
     * @param subscriber the subscriber to notify when the data changes
     */
    public void addSubscriber(DataSubscriber subscriber) {
        // A subscriber that is already registered, compared with equals, is not added a second
        // time.
        if (!mDataSubscribers.contains(subscriber)) {
            mDataSubscribers.add(subscriber);
        }

    }

    public void removeSubscriber(DataSubscriber subscriber) {
        mDataSubscribers.remove(subscriber);
    }

    /**
     * An empty list keeps the previous vehicles. If some are already known, they are fetched
     * again, and if none are known, subscribers are notified straight away.
     */
    public void addVehiclesFromBus(List<Vehicle> vehicleList) {

        if (!vehicleList.isEmpty()) {
            mCachedVehicles.clear();
            mCachedVehicles.addAll(vehicleList);
        }
        if (mCachedVehicles.size() > 0) {
            getAllMileagePlans(mCachedVehicles);
        } else {
            // since no cars were found - call update on all subscribers.
            updateAllSubscribers();
        }
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes the manager's
     * vehicles.
     */
    public synchronized List<Vehicle> getUserVehicles() {
        return mCachedVehicles;
    }

    /**
     * Uses the nickname when it is non-empty. Otherwise it uses make and model joined by a space
     * when both are present, and otherwise the long vehicle id.
     */
    public String getVehicleName(Vehicle vehicle) {
        String final_name;
        if (!TextUtils.isEmpty(vehicle.nickname)) {
            final_name = vehicle.nickname;
        } else if (vehicle.make != null && vehicle.model != null) {
            final_name = vehicle.make + " " + vehicle.model;
        } else {
            final_name = vehicle.vehicleId;
        }
        return final_name;
    }

    /**
     * Reads the name that getAllMileagePlans stored, with "Vehicle" returned when no name was
     * stored or when Sp.get throws IllegalArgumentException.
     */
    public String getVehicleNameById(Long id) {
        try {
            // SP needs to be created by the time this is called.
            return Sp.get().getString(String.valueOf(id), "Vehicle");
        } catch (IllegalArgumentException e) {
            CLog.e(TAG, "SP not initialized and hence caught. This was expected at this point", e);
            return "Vehicle";
        }
    }

    /**
     * Merges the cached map into the current one. Linked vehicles are requested only when a
     * non-empty cache file existed.
     */
    public void loadCachedData(Model model) {
        String json = DataCacheManager.getDataCacheManagerInstance(mContext).readJsonData("mileage_data.json");
        if (!TextUtils.isEmpty(json)) {
            Map<Long, List<com.talvario.drivewell.managers.models.VehicleDrivingPlan>> plansHashMap = mGson.fromJson(json, VEHICLE_ID_DRIVING_PLANS_LIST_TYPE);
            synchronized (MAP_LOCK) {
                mUserVehiclePlans.putAll(plansHashMap);
            }
            loadCachedVehicleData(model);
        }
    }

    public void loadCachedVehicleData(Model model) {
        // Asks for vehicles only for an authenticated user, and otherwise just logs.
        if (model.isAuthenticated()) {
            model.getVehicleTagsManager().loadLinkedVehicles();
            CLog.v(TAG, " Requesting cached vehicle info using loadLinkedVehicles()");
        } else {
            CLog.e(TAG, " Request vehicle info using BUS ignored as user is un authenticated", null);
        }
    }
}
