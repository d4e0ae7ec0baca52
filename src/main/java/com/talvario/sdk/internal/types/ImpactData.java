/*
 * Immutable impact measurements used by both phone and tag impact data: planar magnitude,
 * duration, log offset, count, seconds ago and whether the impact came from a tag. ImpactAlert
 * copies durationMs and planarMagnitude from it, and ImpactAlertTag reads count as its impact id.
 */
package com.talvario.sdk.internal.types;

public abstract class ImpactData  {
    public final double planarMagnitude;
    public final int durationMs;
    public final int logOffset;
    public final int count;
    public final int secondsAgo;
    public final boolean isTagImpact;

    public ImpactData(double planarMagnitude, int durationMs, int logOffset, int count, int secondsAgo, boolean isTagImpact) {
        this.planarMagnitude = planarMagnitude;
        this.durationMs = durationMs;
        this.logOffset = logOffset;
        this.isTagImpact = isTagImpact;
        this.count = count;
        this.secondsAgo = secondsAgo;
    }
}
