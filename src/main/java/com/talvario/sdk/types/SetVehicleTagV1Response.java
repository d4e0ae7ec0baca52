package com.talvario.sdk.types;

public class SetVehicleTagV1Response extends AppServerResponse {
}
