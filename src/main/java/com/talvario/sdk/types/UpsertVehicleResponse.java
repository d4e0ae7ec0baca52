package com.talvario.sdk.types;

import java.util.List;

/**
 * Posted on the bus after a vehicle was added or updated; vehicles is null on failure.
 */
public class UpsertVehicleResponse extends AppServerResponse {
    public final List<Vehicle> vehicles;

    public UpsertVehicleResponse(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public String toString() {
        return "UpsertVehicleResponse{" +
                "vehicles=" + vehicles +
                "} " + super.toString();
    }
}
