/*
 * Pairs a tag MAC address and a connected flag with a nested Location made of float readings and a
 * long epoch. All fields are public and set by assignment, since no constructor is declared.
 */
package com.talvario.sdk.types;

public class VehicleLocation {
    public String tagMacAddress;
    public boolean connected;
    public Location location;

    /**
     * Location is a non-static inner class, so each instance is tied to an enclosing
     * VehicleLocation and cannot be created without one.
     */
    public class Location {
        public float lat;
        public float lon;
        public float alt;
        public float acc;
        public float sp;
        public float b;
        public long epoch;

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Only lat, lon and epoch are printed; alt, acc, sp and b are left out.
            return new StringBuilder()
                    .append("Location [lat=")
                    .append(lat)
                    .append(", lon=")
                    .append(lon)
                    .append(", epoch=")
                    .append(epoch)
                    .append("]")
                    .toString();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // A null location prints as null; otherwise Location.toString supplies the text.
        return new StringBuilder()
                .append("VehicleLocation [tagMacAddress=")
                .append(tagMacAddress)
                .append(", connected=")
                .append(connected)
                .append(", location=")
                .append(location)
                .append("]")
                .toString();
    }

}
