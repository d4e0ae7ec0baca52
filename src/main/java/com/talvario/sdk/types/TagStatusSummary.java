package com.talvario.sdk.types;

import com.talvario.sdk.internal.types.TagStatus;

/**
 * The identity of a tag connection: MAC address, trip count and connection count of the tag.
 */
public class TagStatusSummary {
    public final String tagMacAddress;
    public final int tripCount;
    public int tagConnectionCount;

    public TagStatusSummary(String tagMacAddress, int tripCount, int tagConnectionCount) {
        this.tagMacAddress = tagMacAddress;
        this.tripCount = tripCount;
        this.tagConnectionCount = tagConnectionCount;
    }

    public TagStatusSummary(TagSummary summary) {
        this(summary.mac, summary.tripCount, summary.tagConnectionCount);
    }

    public TagStatusSummary(TagStatus status) {
        this(status.getTagMacAddress(), status.getTripCount(), status.getCountConnections());
    }

    @Override
    public String toString() {
        return "TagStatusSummary{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", tripCount=" + tripCount +
                ", tagConnectionCount=" + tagConnectionCount +
                '}';
    }
}
