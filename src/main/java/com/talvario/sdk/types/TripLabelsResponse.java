package com.talvario.sdk.types;

import java.util.List;

/**
 * Answer of get_drive_labels and set_drive_labels: the labels changed on the server since the
 * label sequence sent, and the sequence to send next time.
 */
public class TripLabelsResponse extends AppServerResponse {
    public long labelSequence;
    public List<TripLabel> driveLabels;

    @Override
    public String toString() {
        return "TripLabelsResponse [labelSequence=" + labelSequence + ", driveLabels=" + driveLabels
                + ", " + super.toString() + "]";
    }
}
