package com.talvario.sdk.types;

/**
 * Body of deauthorize_device: the id of this device.
 */
public class DeauthorizeDeviceRequest {
    public final String deviceId;

    public DeauthorizeDeviceRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "DeauthorizeDeviceRequest{deviceId='" + deviceId + "'}";
    }
}
