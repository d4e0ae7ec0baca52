package com.talvario.sdk.tuple;

public class AuxiliaryTagImpactDataTuple {

    public String tagMacAddress;
    /**
     * Boxed so it can be null. The other fields are primitives and always hold a value.
     */
    public Long tripStartTimeDelta;
    public int logOffset;
    public int tagImpactId;

    public AuxiliaryTagImpactDataTuple(String tagMacAddress, Long tripStartTimeDelta, int logOffset, int tagImpactId) {
        this.tagMacAddress = tagMacAddress;
        this.tripStartTimeDelta = tripStartTimeDelta;
        this.logOffset = logOffset;
        this.tagImpactId = tagImpactId;
    }
}
