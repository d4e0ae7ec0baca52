/*
 * Records that a tag, identified by its MAC address string, was activated; toString also prints
 * the inherited ts timestamp.
 */
package com.talvario.sdk.tuple;

public class TagActivationTuple extends Tuple {
    public final String tagMacAddress;

    public TagActivationTuple(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public String toString() {
        return "TagActivationTuple " +
                "[tagMacAddress=" + tagMacAddress +
                ", ts=" + ts +
                "]";
    }

}
