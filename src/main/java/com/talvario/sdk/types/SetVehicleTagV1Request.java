package com.talvario.sdk.types;

/**
 * Body of the deprecated set_vehicle_tag.
 */
public class SetVehicleTagV1Request {
}
