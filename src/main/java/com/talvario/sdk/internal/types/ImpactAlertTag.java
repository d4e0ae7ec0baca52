/*
 * Tag-detected impact alert. It passes isTagImpact=true to the base and copies the tag MAC
 * address, trip count and connection count from a TagTrip. Its impact id is the TagImpactData
 * event count. Each instance also takes a process-wide sequence number for logging, and its delay
 * is computed in whole seconds of elapsed realtime, as for phone alerts.
 */
package com.talvario.sdk.internal.types;

import android.os.SystemClock;

import com.talvario.sdk.TagTrip;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

public class ImpactAlertTag extends ImpactAlert {
    /**
     * A static value that each construction reads and then increments, so msgId is 0 for the first
     * tag alert in the process, 1 for the next, and so on.
     */
    public static int MESSAGE_COUNTER = 0;

    /**
     * Transient, so it appears in toString but not in serialized output.
     */
    public transient int msgId = MESSAGE_COUNTER++;

    public final int tagImpactId; // event count
    public String tagMacAddress;
    public long tripNumber;
    public int tagConnectionNumber;
    public long tagTimeDelta; // elapsed realtime difference between when the impact was alerted by the tag and when the app received it

    public ImpactAlertTag(TagTrip tripInfo, TagImpactData impactData, long elapsedRealtimeSec, long phoneTs, long filterengineTs, Location location, String driveId, List<NonStartReasons> nonStartReasons) {
        super(impactData, elapsedRealtimeSec, phoneTs, filterengineTs, location, true, driveId, nonStartReasons);
        tagMacAddress = tripInfo.tagMacAddress;
        tripNumber = tripInfo.tripCount;
        tagConnectionNumber = tripInfo.tagConnectionCount;
        // An int count, widened to long when getImpactId returns it.
        tagImpactId = impactData.count;
    }

    public String getMacAddress() { return tagMacAddress; }

    @Override
    public long getImpactId() {
        return tagImpactId;
    }

    @Override
    public long getImpactTimeDelta() { return tagTimeDelta; }

    @Override
    public void updateImpactTimeDelta() {
        // Same arithmetic as the phone alert: current elapsedRealtime in ms is divided by 1000,
        // then elapsedRealtimeSec is subtracted. For example, 50999 ms and 40 give 10.
        tagTimeDelta = (SystemClock.elapsedRealtime() / 1000L) - elapsedRealtimeSec;
    }

    @Override
    public String toString() {
        return "{" +
                "msgId=" + msgId +
                ", phoneTs=" + phoneTs +
                ", macAddress='" + tagMacAddress + '\'' +
                ", tripNumber=" + tripNumber +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tagImpactId=" + tagImpactId +
                ", tagTimeDelta=" + tagTimeDelta +
                ", durationMs=" + durationMs +
                '}';
    }
}
