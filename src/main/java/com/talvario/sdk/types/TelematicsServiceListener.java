package com.talvario.sdk.types;

import java.util.List;

/**
 * Told about changes of the telematics service, next to the events posted on the bus.
 */
public interface TelematicsServiceListener {
    void onTripListChanged(List<TripSummary> trips);

    void onBatteryStateChange(BatteryState batteryState);

    void onRecordingLevelChanged(RecordingLevel recordingLevel);

    void onTagStateChange(TagStateChange tagStateChange);
}
