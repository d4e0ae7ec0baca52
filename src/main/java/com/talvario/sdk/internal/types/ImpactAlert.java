/*
 * Base for impact alerts. It copies duration and planar magnitude from an ImpactData, and records
 * the phone, filterengine and elapsed-realtime timestamps along with at most one location.
 * Subclasses supply the impact id and the time-delta logic, and getImpactTimeDelta reports only
 * what the last updateImpactTimeDelta call stored. Transient fields are skipped by Java
 * serialization and by Gson's default rules, while the final public fields are included.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.ArrayList;
import java.util.List;

public abstract class ImpactAlert {
    public static final String TAG = "ImpactAlert";
    public transient boolean isTagImpact;

    public final List<LatLonTs> locations;
    public final String driveId;
    public final Long phoneTs;
    public final Long filterengineTs;
    public final Integer durationMs;
    public final Double planarMagnitude;
    /**
     * Elapsed-realtime seconds at the impact. Subclasses subtract it from the current
     * elapsed-realtime seconds to get the delay before the alert is sent.
     */
    public transient final long elapsedRealtimeSec;
    public transient String ticks;
    public final List<NonStartReasons> nonStartReasons;

    public ImpactAlert(ImpactData impactData, long elapsedRealtimeSec, long phoneTs, long filterengineTs, Location location, boolean isTagImpact, String driveId, List<NonStartReasons> nonStartReasons) {
        // Starts empty and gets at most one entry in this constructor.
        this.locations = new ArrayList<ImpactAlert.LatLonTs>();
        this.durationMs = impactData.durationMs;
        this.planarMagnitude = impactData.planarMagnitude;
        this.elapsedRealtimeSec = elapsedRealtimeSec;
        this.phoneTs = phoneTs;
        this.filterengineTs = filterengineTs;
        this.nonStartReasons = nonStartReasons;
        this.isTagImpact = isTagImpact;
        this.driveId = driveId;
        // A null location leaves the list empty instead of failing.
        if (location != null) {
            locations.add(new LatLonTs(location));
        }
    }

    public abstract long getImpactId();
    public abstract long getImpactTimeDelta();
    public abstract void updateImpactTimeDelta();
    @Override
    public abstract String toString();

    private class LatLonTs {
        public final double lat;
        public final double lon;
        public final float sp;
        public final float acc;
        public final long ts;

        private LatLonTs(Location location) {
            lat = location.lat;
            lon = location.lon;
            sp = location.sp;
            acc = location.acc;
            // Integer division by 1000 drops the remainder, so a ts of 12345 gives 12.
            ts = location.ts / 1000;
        }
    }
}
