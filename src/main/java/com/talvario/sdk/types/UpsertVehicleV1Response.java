package com.talvario.sdk.types;

/**
 * Answer of the deprecated add_vehicle and update_vehicle; only success or the error matters.
 */
public class UpsertVehicleV1Response extends AppServerResponse {
}
