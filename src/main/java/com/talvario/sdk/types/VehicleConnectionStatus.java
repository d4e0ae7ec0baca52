/*
 * Defines five named status values for a vehicle connection; the enum carries no data or logic.
 */
package com.talvario.sdk.types;

public enum VehicleConnectionStatus {

	UNKNOWN_VEHICLE,
	BEFORE_START_RECORDING_DATE,
	AFTER_EXPIRATION_DATE,
    PRIMARY_DRIVER,
    SECONDARY_DRIVER,

}
