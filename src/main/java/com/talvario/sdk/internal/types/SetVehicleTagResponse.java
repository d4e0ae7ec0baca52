package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;

import java.util.List;
import java.util.Map;

/**
 * Answer to set_vehicle_tag_v2. Each instruction holds the Base64 command under "data" that is
 * written to a newly activated tag.
 */
public class SetVehicleTagResponse extends AppServerResponse {
    public String tagMacAddress;
    public List<Map<String, String>> instructions;

    @Override
    public String toString() {
        return "SetVehicleTagResponse{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", instructions=" + (instructions == null ? "null" : instructions.size()) +
                '}';
    }
}
