/*
 * Front end over vehicle data and tag linking for the rest of the SDK. Tag-linking calls go to a
 * VehicleTagLinker that is built on first use, while vehicle reads, upserts and server pulls are
 * delegated to the shared VehicleDb. Results become bus events: BusResponseObserver wraps the
 * queued callbacks for network pulls, and OnNextObserver subclasses post Vehicles or
 * UpsertVehicleResponse to BusProvider.bus. loadLinkedVehicles, pullVehicles and
 * pullVehicleLocations first call checkMainThreadAndBus.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;

import app.helpers.Helpers;

import io.reactivex.Observer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Manages vehicles and vehicle tags
 */
public class VehicleTagsManager extends AbstractManager {

    /**
     * Null until getTagLinker first runs; it is public, so callers can read it before then.
     */
    public VehicleTagLinker tagLinker;
    public final VehicleDb vehicleDb;

    public VehicleTagsManager(Model container) {
        super(container);
        // VehicleDb.get returns the process-wide instance, so every manager works on the same
        // cache.
        this.vehicleDb = VehicleDb.get(context);
    }

    /**
     * Synchronized so concurrent first calls create only one linker, built from the model's
     * Context.
     */
    private synchronized VehicleTagLinker getTagLinker() {
        if(tagLinker==null) {
            tagLinker = new VehicleTagLinker(getModel().getContext());
        }
        return tagLinker;
    }

    public void beginLinkingTag(VehicleTagLinkingListener listener, Long shortVehicleId)
    {
        getTagLinker().beginLinkingTag(listener, shortVehicleId);
    }

    public void beginLinkingTag(VehicleTagLinkingListener listener, Vehicle vehicle)
    {
        getTagLinker().beginLinkingTag(listener, vehicle, null);
    }

    public void indicateLinkingTag(boolean blinking, boolean test) {
        getTagLinker().indicateLinkingTag(blinking, test);
    }

    public void confirmLinkingTag()
    {
        getTagLinker().confirmLinkingTag();
    }

    public void finishLinkingTag()
    {
        getTagLinker().finishLinkingTag();
    }

    /**
     * The server reply goes to a BusResponseObserver tagged GetTagsLinkStateTask together with
     * queuedCallback; nothing is cached.
     */
    public void getTagsLinkState(TagsLinkStateRequest request, QueuedNetworkCallback<TagsLinkStateResponse> queuedCallback) {
        BusResponseObserver<TagsLinkStateResponse> observer = new BusResponseObserver<TagsLinkStateResponse>(
                "GetTagsLinkStateTask",
                new TagsLinkStateResponse(),queuedCallback);
        vehicleDb.getTagLinkState(request,observer);
    }

    public void loadLinkedVehicles() {
        loadLinkedVehicles(null);
    }

    /**
     * Reads only the local table, not the server; the list is wrapped in Vehicles, posted to the
     * bus, then passed to postCallback with the callback, which the no-argument form passes as
     * null.
     */
    public void loadLinkedVehicles(final Callback<Vehicles> callback) {
        checkMainThreadAndBus();
        final OnNextObserver<List<Vehicle>> observer = new OnNextObserver<List<Vehicle>>() {
            @Override
            public void onNext(List<Vehicle> vehicles) {
                Vehicles result = new Vehicles(vehicles);
                BusProvider.bus.post(result);
                postCallback(callback, result);
            }
        };
        vehicleDb.getCachedVehicles(observer);
    }

    /**
     * Searches the server's vehicles with the given parameters.
     */
    public void searchVehicles(Map<String, String> searchParameters, final Observer<Vehicles> callback) {
        vehicleDb.searchVehicles(searchParameters, callback);
    }

    /**
     * Updates a vehicle record. If vehicle is new, adds a vehicle record.
     *
     * The attempt is broadcast to the BusProvider as an UpsertVehicleResponse.
     *
     * @param vehicle The vehicle record to update.
     */
    public void upsertVehicle(final Vehicle vehicle) {
        Helpers.logVerbose("upsertVehicle ", vehicle, "VehicleTagsManager");

        // putVehicle refreshes the cache from the response before this onNext runs, so bus
        // subscribers that read VehicleDb see the new list.
        vehicleDb.putVehicle(vehicle, new OnNextObserver<Vehicles>() {
            @Override
            public void onNext(Vehicles value) {
                UpsertVehicleResponse result = new UpsertVehicleResponse(value.vehicles);
                // httpCode is set to 200 for any successful response rather than read from the
                // reply.
                result.isSuccess = true;
                result.httpCode = 200;
                BusProvider.bus.post(result);
            }

            @Override
            public void onError(Throwable e) {
                UpsertVehicleResponse response = new UpsertVehicleResponse(null);

                // Server errors carry their HTTP code and the exception itself, and an IOException
                // is marked with httpCode -1; any other throwable leaves the response at its
                // constructor defaults. The bus receives one response in every case.
                if (e instanceof AppServerResponseException) {
                    AppServerResponseException serverError =
                            (AppServerResponseException) e;
                    response.httpCode = serverError.httpCode;
                    response.errorResult = serverError;
                    response.isSuccess = false;
                } else if (e instanceof IOException) {
                    response.httpCode = -1;
                }

                BusProvider.bus.post(response);
            }
        });
    }

    /**
     * Fetches the full vehicle list; VehicleDb.getVehicles writes it to the table before the
     * observer tagged GetVehiclesTask receives it.
     */
    public void pullVehicles(Delay delay, QueuedNetworkCallback<Vehicles> queuedCallback) {
        CLog.v("VehicleTagsManager","pullVehicles");
        checkMainThreadAndBus();
        BusResponseObserver<Vehicles> observer = new BusResponseObserver<Vehicles>(
                "GetVehiclesTask",
                new Vehicles(),queuedCallback);
        vehicleDb.getVehicles(observer);
    }

    /**
     * Tag locations go straight from the server to the observer without touching the table.
     */
    public void pullVehicleLocations(Delay delay, QueuedNetworkCallback<VehicleLocations> queuedCallback) {
        checkMainThreadAndBus();
        BusResponseObserver<VehicleLocations> observer = new BusResponseObserver<VehicleLocations>(
                "GetVehicleLocationsTask",
                new VehicleLocations(),queuedCallback);
        vehicleDb.getVehicleLocations(observer);
    }

    @Override
    public void onStop(){
        super.onStop();
        CLog.v("VehicleTagsManager","onStop");
    }

    /**
     * Like the two-argument Long form, but it also forwards preferredMacAddress to the linker.
     */
    public void beginLinkingTag(final VehicleTagLinkingListener listener, final Long shortVehicleId, final String preferredMacAddress) {
        getTagLinker().beginLinkingTag(listener, shortVehicleId, preferredMacAddress);
    }
}
