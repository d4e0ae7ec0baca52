package com.talvario.sdk.types;

import java.util.List;

/**
 * Answer of get_drive_list: the trips that changed since the processing sequence sent, and the
 * sequence to send next time.
 */
public class TripListResponse extends AppServerResponse {
    public long processingSequence;
    public List<ProcessedTripSummary> drives;

    @Override
    public String toString() {
        return "TripListResponse [processingSequence=" + processingSequence
                + ", drives=" + (drives != null ? drives.size() : 0) + ", " + super.toString() + "]";
    }
}
