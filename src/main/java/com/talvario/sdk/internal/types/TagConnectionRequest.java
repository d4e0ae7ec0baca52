package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.types.Version;

/**
 * Body of register_tag_connection: the tag's identity, versions and raw status chunk as read on
 * this connection, and the tag's challenge (Base64) when the tag is to be authorized.
 */
public class TagConnectionRequest {
    public final String tagMacAddress;
    public final Version hardwareVersion;
    public final Version currentFirmwareVersion;
    public final int countConnections;
    public final int countTrips;
    public final int batteryLevel;
    public final LogChunk rawStatus;
    public final String challenge;

    /**
     * Copies what the server needs out of the status, so the request can be stored and sent again
     * later while the status keeps changing. A null challenge is left out.
     */
    public TagConnectionRequest(TagStatus tagStatus, byte[] challenge) {
        synchronized (tagStatus) {
            this.tagMacAddress = tagStatus.tagMacAddress;
            this.hardwareVersion = tagStatus.hardwareVersion;
            this.currentFirmwareVersion = tagStatus.currentFirmwareVersion;
            this.countConnections = tagStatus.countConnections;
            this.countTrips = tagStatus.countTrips;
            this.batteryLevel = tagStatus.batteryLevel;
            this.rawStatus = tagStatus.rawStatus;
        }
        this.challenge = (challenge == null) ? null : Base64.encodeToString(challenge, Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "TagConnectionRequest{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", hardwareVersion=" + hardwareVersion +
                ", currentFirmwareVersion=" + currentFirmwareVersion +
                ", countConnections=" + countConnections +
                ", countTrips=" + countTrips +
                ", batteryLevel=" + batteryLevel +
                ", hasChallenge=" + (challenge != null) +
                '}';
    }
}
