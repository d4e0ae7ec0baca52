/*
 * Carries a server response's list of VehicleLocation entries and prints only that list.
 */
package com.talvario.sdk.types;

import java.util.List;

public class VehicleLocations extends AppServerResponse {
    public List<VehicleLocation> tags;

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Inherited response fields are not part of this text; a null list prints as null.
        return new StringBuilder()
                .append("VehicleLocations{tags=")
                .append(tags)
                .append('}')
                .toString();
    }
}
