/*
 * Captures this process's received and transmitted byte counts together with the milliseconds
 * since boot. Both TrafficStats counters are cumulative, so the traffic between two samples is the
 * difference of their values.
 */
package com.talvario.sdk.tuple;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.talvario.sdk.CLog;

/**
 * helper class for network traffic monitoring tuples
 */
public class NetworkActivityTuple extends Tuple {
    public final long msSinceBoot;
    public final long rxBytes;
    public final long txBytes;

    /**
     * Read once when the class loads; this is the UID whose traffic is counted.
     */
    public static final int sProcessUid = android.os.Process.myUid();
    public static final String TAG = "NetworkActivityRecorder";

    public NetworkActivityTuple(long ms, long rx, long tx) {
        msSinceBoot = ms;
        rxBytes = rx;
        txBytes = tx;
    }

    /**
     * Any exception is logged and turned into null, so callers must check the result.
     * elapsedRealtime keeps counting through deep sleep, and a counter the platform cannot supply
     * is stored as TrafficStats.UNSUPPORTED.
     */
    public static NetworkActivityTuple getTuple() {
        try {
            long rx = TrafficStats.getUidRxBytes(sProcessUid);
            long tx = TrafficStats.getUidTxBytes(sProcessUid);
            return new NetworkActivityTuple(SystemClock.elapsedRealtime(), rx, tx);
        } catch (Exception x) {
            CLog.e(TAG, "getTuple", x);
            return null;
        }
    }

    @Override
    public String toString() {
        return "NetworkActivityTuple{" +
                "msSinceBoot=" + msSinceBoot +
                ", rxBytes=" + rxBytes +
                ", txBytes=" + txBytes +
                "} " + super.toString();
    }
}
