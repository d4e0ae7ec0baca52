package com.talvario.sdk.types;

/**
 * An event of a scored trip (hard brake, phone motion, ...) and how long it lasted.
 */
public class MapEvent {
    public MapEventType eventType;
    public double durationSec;

    public MapEvent(MapEventType eventType, double durationSec) {
        this.eventType = eventType;
        this.durationSec = durationSec;
    }

    @Override
    public String toString() {
        return "MapEvent{eventType=" + eventType + ", durationSec=" + durationSec + '}';
    }
}
