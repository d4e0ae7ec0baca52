package com.talvario.sdk.types;

/**
 * Body of the deprecated add_vehicle and update_vehicle: the vehicle of a tag, with the fields
 * to set (null fields are left out).
 */
public class UpsertVehicleV1Request {
    public final String tagMacAddress;
    public final String nickname;
    public final String vin;
    public final String registration;

    public UpsertVehicleV1Request(String tagMacAddress, String nickname, String vin, String registration) {
        this.tagMacAddress = tagMacAddress;
        this.nickname = nickname;
        this.vin = vin;
        this.registration = registration;
    }

    @Override
    public String toString() {
        return "UpsertVehicleV1Request{tagMacAddress='" + tagMacAddress + "', nickname='" + nickname
                + "', vin='" + vin + "', registration='" + registration + "'}";
    }
}
