package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags found by an active V1 tag scan, in the order their link state arrived.
 */
public class ScannedTagsV1 {
    public final List<ScannedTagV1> tags = new ArrayList<>();

    public void add(ScannedTagV1 scannedTag) {
        tags.add(scannedTag);
    }

    public boolean contains(String mac) {
        for (ScannedTagV1 tag : tags) {
            if (tag.mac.equals(mac)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ScannedTagsV1{tags=" + tags + '}';
    }
}
