package com.talvario.sdk.types;

/**
 * A trip prepared for the map; the bounding box frames the camera.
 */
public abstract class MapTrip {
    public final BoundingBox boundingBox;

    protected MapTrip(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }
}
