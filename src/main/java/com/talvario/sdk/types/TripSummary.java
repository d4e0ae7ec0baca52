package com.talvario.sdk.types;

import java.util.TimeZone;

/**
 * A trip as the trip list shows it before it is scored: a drive still recorded or waiting on the
 * device, or an entry of the server's drive list. {@link ProcessedTripSummary} adds the scores.
 */
public class TripSummary {
    public String driveId;
    /**
     * The server's processing sequence of the trip; -1 for a drive only known on the device.
     */
    public long processingSequence;
    public boolean hide;
    public TimeZone tz;
    public DateTimePosition start;
    public DateTimePosition end;
    public float distanceMapmatchedKm;
    public TripState tripState;
    public String tagMacAddress;

    public TripSummary() {
    }

    public TripSummary(String driveId, long processingSequence, boolean hide, TimeZone tz,
                       DateTimePosition start, DateTimePosition end, float distanceMapmatchedKm,
                       TripState tripState, String tagMacAddress) {
        this.driveId = driveId;
        this.processingSequence = processingSequence;
        this.hide = hide;
        this.tz = tz;
        this.start = start;
        this.end = end;
        this.distanceMapmatchedKm = distanceMapmatchedKm;
        this.tripState = tripState;
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TripSummary that = (TripSummary) o;
        return processingSequence == that.processingSequence
                && hide == that.hide
                && Float.compare(distanceMapmatchedKm, that.distanceMapmatchedKm) == 0
                && tripState == that.tripState
                && equal(driveId, that.driveId)
                && equal(tz, that.tz)
                && equal(start, that.start)
                && equal(end, that.end)
                && equal(tagMacAddress, that.tagMacAddress);
    }

    @Override
    public int hashCode() {
        int result = driveId != null ? driveId.hashCode() : 0;
        result = 31 * result + (int) (processingSequence ^ (processingSequence >>> 32));
        result = 31 * result + (tripState != null ? tripState.hashCode() : 0);
        return result;
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "TripSummary [driveId=" + driveId + ", processingSequence=" + processingSequence
                + ", hide=" + hide + ", tz=" + (tz != null ? tz.getID() : null) + ", start=" + start + ", end=" + end
                + ", distanceMapmatchedKm=" + distanceMapmatchedKm + ", tripState=" + tripState
                + ", tagMacAddress=" + tagMacAddress + "]";
    }
}
