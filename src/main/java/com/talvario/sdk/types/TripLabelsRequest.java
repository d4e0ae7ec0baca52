package com.talvario.sdk.types;

import java.util.List;

/**
 * Body of set_drive_labels: the labels changed on this phone and the label sequence they are
 * based on.
 */
public class TripLabelsRequest {
    public final long labelSequence;
    public final List<TripLabel> driveLabels;

    public TripLabelsRequest(long labelSequence, List<TripLabel> driveLabels) {
        this.labelSequence = labelSequence;
        this.driveLabels = driveLabels;
    }

    @Override
    public String toString() {
        return "TripLabelsRequest{" +
                "labelSequence=" + labelSequence +
                ", driveLabels=" + driveLabels +
                '}';
    }
}
