/*
 * Holds one trip's status summary for a tag plus an optional location, and checks whether a new
 * connection belongs to the same trip.
 */
package com.talvario.sdk;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.TagStatusSummary;

/**
 * Trip info from TagStatusSummary plus an optional location
 */
public class TagTrip extends TagStatusSummary implements Cloneable {

    public TagTrip(String tagMacAddress, int isodate, int tagConnectionCount) {
        super(tagMacAddress, isodate, tagConnectionCount);
    }

    /**
     * The trip count is compared first, so a mismatch there returns false before the MAC is
     * checked; the MAC comparison uses equals, so it is exact and case-sensitive.
     */
    public boolean matchesConnection(int tripCount, String tagMacAddress) {
        if (this.tripCount != tripCount) {
            CLog.w(TAG, "New connection has mismatched trip count: " + this.tripCount + " <> " + tripCount);
            return false;
        }
        if (!this.tagMacAddress.equals(tagMacAddress)) {
            CLog.w(TAG, "New connection has mismatched mac address: " + tagMacAddress + " <> " + this.tagMacAddress);
            return false;
        }
        return true;
    }

    /**
     * The location is left out of this text.
     */
    @Override
    public String toString() {
        return "TagTrip{" +
                "tripCount=" + tripCount +
                ", tagConnectionCount=" + tagConnectionCount +
                ", tagMacAddress='" + tagMacAddress +
                '}';
    }

    /**
     * Builds a new trip from the summary fields and gives it its own clone of the location when
     * one is set, rather than sharing that object.
     */
    @Override
    public TagTrip clone() {
        TagTrip trip = new TagTrip(tagMacAddress, tripCount, tagConnectionCount);
        if (location != null) {
            trip.location = location.clone();
        }
        return trip;
    }

    /**
     * Method to get the location of this trip.
     * @return The {@link Location} object, or null if none was set
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    private static final String TAG = "TagTrip";

    public Location location;
}
