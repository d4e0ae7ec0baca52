/*
 * Live-tracking payload made of a drive id plus a location, in one of two shapes. A driving-state
 * update sets inDriving, while a tag-connection update sets the tag MAC, connection number and
 * connected. The constructor chosen decides which group is null.
 */
package com.talvario.sdk.internal.types;

public class LiveTracking {
    final public String driveId;

    /**
     * Not final, so it can be replaced after construction. Both constructors store whatever they
     * are given, including null.
     */
    public LiveTrackingLocation location;

    // **if inDriving is populated then the below will NOT be populated and visa versa**
    // represents inDriving (if device is in driving state or not)...
    final public Boolean inDriving;

    // represents tag connected state
    final public String tagMacAddress;
    final public Integer tagConnectionNumber;
    final public Boolean connected;

    public LiveTracking(String driveId, LiveTrackingLocation loc, boolean inDriving) {
        this.driveId = driveId;
        this.location = loc;
        this.inDriving = inDriving;
        // Boxed types let the unused tag group be null, marking it as absent.
        this.tagMacAddress = null;
        this.tagConnectionNumber = null;
        this.connected = null;
    }

    public LiveTracking(String driveId, LiveTrackingLocation loc, String tagMac, int tagCount, boolean connected) {
        this.driveId = driveId;
        this.location = loc;
        this.inDriving = null;
        this.tagMacAddress = tagMac;
        // Boxed here so the tag group is non-null while inDriving stays null.
        this.tagConnectionNumber = Integer.valueOf(tagCount);
        this.connected = Boolean.valueOf(connected);
    }

    @Override
    public String toString() {
        return "LiveTracking{" +
                "driveId='" + driveId + '\'' +
                ", inDriving=" + inDriving +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", connected=" + connected +
                ", location=" + location +
                '}';
    }
}
