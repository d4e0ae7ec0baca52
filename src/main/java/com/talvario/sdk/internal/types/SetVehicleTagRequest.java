package com.talvario.sdk.internal.types;

/**
 * Body of set_vehicle_tag_v2: links the tag to the vehicle. The challenge read from the tag
 * (Base64) is null when the tag needs no activation or a previous link is being restored.
 */
public class SetVehicleTagRequest {
    public final Long shortVehicleId;
    public final String tagMacAddress;
    public final String challenge;

    public SetVehicleTagRequest(Long shortVehicleId, String tagMacAddress, String challenge) {
        this.shortVehicleId = shortVehicleId;
        this.tagMacAddress = tagMacAddress;
        this.challenge = challenge;
    }

    @Override
    public String toString() {
        return "SetVehicleTagRequest{" +
                "shortVehicleId=" + shortVehicleId +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", hasChallenge=" + (challenge != null) +
                '}';
    }
}
