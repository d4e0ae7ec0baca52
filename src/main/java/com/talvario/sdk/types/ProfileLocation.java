/*
 * Wraps a latitude and longitude in a nested InitialLocation and passes on its check for whether a
 * real position was given.
 */
package com.talvario.sdk.types;

public class ProfileLocation {
    public final InitialLocation initialLocation;

    public ProfileLocation(float lat, float lon) {
        initialLocation = new InitialLocation(lat, lon);
    }

    public boolean isSane() {
        return initialLocation.isSane();
    }

    @Override
    public String toString() {
        return "ProfileLocation{" +
                "initialLocation=" + initialLocation +
                '}';
    }

    class InitialLocation {
        public final float lat;
        public final float lon;

        public InitialLocation(float lat, float lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public boolean isSane() {
            // False only when both values are exactly 0. So (0, 0) fails, while (0, 18.5) and
            // (-33.9, 0) pass. NaN compares unequal to 0, so a NaN coordinate passes.
            return lat != 0 || lon != 0;
        }

        @Override
        public String toString() {
            return "InitialLocation{" +
                    "lat=" + lat +
                    ", lon=" + lon +
                    '}';
        }
    }
}
