package com.talvario.sdk.types;

/**
 * Posted on the bus when the trip list changed: LOCAL for a trip recorded on the device, REMOTE
 * for results downloaded from the server, REMOTE_METADATA for a changed drive list from the
 * server.
 */
public enum TripListChange {
    LOCAL,
    REMOTE,
    REMOTE_METADATA
}
