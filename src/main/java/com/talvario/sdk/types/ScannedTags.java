package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags seen during one linking scan, one entry per MAC address.
 */
public class ScannedTags {
    public final List<ScannedTag> tags = new ArrayList<>();

    /**
     * A tag seen again keeps its entry and takes the new device and signal strength.
     */
    public void add(ScannedTag scannedTag) {
        for (ScannedTag tag : tags) {
            if (tag.mac.equals(scannedTag.mac)) {
                tag.device = scannedTag.device;
                tag.rssi = scannedTag.rssi;
                return;
            }
        }
        tags.add(scannedTag);
    }

    /**
     * The tag with the strongest signal, or null when none was seen.
     */
    public ScannedTag getHighestRssi() {
        ScannedTag highest = null;
        for (ScannedTag tag : tags) {
            if (highest == null || tag.rssi > highest.rssi) {
                highest = tag;
            }
        }
        return highest;
    }

    @Override
    public String toString() {
        return "ScannedTags{tags=" + tags + '}';
    }
}
