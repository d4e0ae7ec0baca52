package com.talvario.sdk.internal.types;

/**
 * A phone-only impact as reported by the filter engine: its id and the phone time of the impact,
 * plus the shared impact values.
 */
public class PhoneImpactData extends ImpactData {
    public final long guid;
    public final long phoneTs;

    public PhoneImpactData(long guid, long phoneTs, double planarMagnitude, int durationMs, int secondsAgo) {
        super(planarMagnitude, durationMs, 0, 1, secondsAgo, false);
        this.guid = guid;
        this.phoneTs = phoneTs;
    }

    @Override
    public String toString() {
        return "PhoneImpactData{" +
                "guid=" + guid +
                ", phoneTs=" + phoneTs +
                ", durationMs=" + durationMs +
                ", planarMagnitude=" + planarMagnitude +
                ", secondsAgo=" + secondsAgo +
                '}';
    }
}
