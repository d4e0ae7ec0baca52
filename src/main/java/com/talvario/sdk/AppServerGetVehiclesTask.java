/*
 * Fetches the vehicle list from the get_vehicles_v2 endpoint and hands it to
 * VehicleDb.setVehicles; network errors are ignored.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.Vehicles;

import com.google.gson.reflect.TypeToken;

public class AppServerGetVehiclesTask extends AppServerTask<Void, Vehicles> {

    private static final String TAG = "AppServerGetVehiclesTask";
    public final VehicleDb vehicleDb;

    public AppServerGetVehiclesTask(Context context) {
        super(context, null, null, new TypeToken<Vehicles>() { }.getType(), TAG);
        this.vehicleDb = VehicleDb.get(context);
    }

    @Override
    public void handleNetworkError(NetworkException networkException) {
    }

    @Override
    public NetworkResultStatus handleResult(Vehicles responseObject) {
        // The response's vehicles list goes to the database as is, and success is reported without
        // checking the database's outcome.
        vehicleDb.setVehicles(responseObject.vehicles);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_vehicles_v2";
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
