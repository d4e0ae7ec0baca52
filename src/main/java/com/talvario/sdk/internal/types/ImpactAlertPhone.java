/*
 * Phone-detected impact alert. It passes isTagImpact=false to the base, uses the PhoneImpactData
 * guid as its impact id, and measures its delay in whole seconds of elapsed realtime.
 */
package com.talvario.sdk.internal.types;

import android.os.SystemClock;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

public class ImpactAlertPhone extends ImpactAlert {
    public long phoneImpactId;
    public long impactTimeDelta = 0; // difference between the phone's event time and when phone alert is being sent

    public ImpactAlertPhone(PhoneImpactData pid, long elapsedRealtimeSec, long phoneTs, long filterengineTs, Location location, String driveId, List<NonStartReasons> nonStartReasons) {
        super(pid, elapsedRealtimeSec, phoneTs, filterengineTs, location, false, driveId, nonStartReasons);
        // The guid is kept as a long and returned unchanged by getImpactId.
        this.phoneImpactId = pid.guid;
    }

    @Override
    public long getImpactId() {
        return phoneImpactId;
    }

    @Override
    public long getImpactTimeDelta() { return impactTimeDelta; }

    @Override
    public void updateImpactTimeDelta() {
        // Gives whole seconds since the impact. With elapsedRealtimeSec 100 and elapsedRealtime()
        // at 105900 ms, the result is 105 - 100 = 5. The delta stays 0 until this method runs.
        impactTimeDelta = (SystemClock.elapsedRealtime() / 1000L) - elapsedRealtimeSec;
    }

    @Override
    public String toString() {
        return "{" +
                "phoneTs=" + phoneTs +
                ", phoneImpactId=" + phoneImpactId +
                ", impactTimeDelta=" + impactTimeDelta +
                ", durationMs=" + durationMs +
                '}';
    }
}
