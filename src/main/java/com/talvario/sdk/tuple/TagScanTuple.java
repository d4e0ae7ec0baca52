/*
 * Holds one sighting of a tag from a scan: its MAC address string, a delay value and the received
 * signal strength, all fixed at construction; toString also prints the inherited ts.
 */
package com.talvario.sdk.tuple;

public class TagScanTuple extends Tuple {
    public final String tagMacAddress;
    public final long delay;
    public final int rssi;

    public TagScanTuple(String tagMacAddress, long delay, int rssi) {
        this.tagMacAddress = tagMacAddress;
        this.delay = delay;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "TagScanTuple{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", delay=" + delay +
                ", rssi=" + rssi +
                ", ts=" + ts +
                '}';
    }

}
