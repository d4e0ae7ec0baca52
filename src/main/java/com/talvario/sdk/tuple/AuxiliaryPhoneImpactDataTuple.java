package com.talvario.sdk.tuple;

public class AuxiliaryPhoneImpactDataTuple {

    /**
     * Boxed so it can be null, unlike phoneImpactId.
     */
    public Long tripStartTimeDelta;
    public long phoneImpactId;

    public AuxiliaryPhoneImpactDataTuple(Long tripStartTimeDelta, long phoneImpactId) {
        this.tripStartTimeDelta = tripStartTimeDelta;
        this.phoneImpactId = phoneImpactId;
    }
}
