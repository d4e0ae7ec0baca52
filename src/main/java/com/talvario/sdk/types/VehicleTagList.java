/*
 * A deprecated wrapper around a list of VehicleTag entries; it stores the list reference as given
 * and prints it in toString.
 */
package com.talvario.sdk.types;

import java.util.List;

@Deprecated
public class VehicleTagList {
    public final List<VehicleTag> vehicles; 

    public VehicleTagList(List<VehicleTag> vehicles) {
        this.vehicles = vehicles;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // A null list prints as null; otherwise each element is printed with VehicleTag.toString.
        return new StringBuilder()
                .append("VehicleTagList{vehicles=")
                .append(vehicles)
                .append('}')
                .toString();
    }
}
