/*
 * Exposes a filter engine whose work is done outside Java: almost every method is declared native,
 * so its body is bound through JNI and this class supplies only the Java-side signatures of
 * FilterEngineIF. The Java code is limited to a microsecond uptime helper and two list helpers,
 * which feed each string of a list, in order, to the matching single-entry native call.
 */
package com.talvario.FilterEngine;

import android.os.SystemClock;

import java.util.List;

public class FilterEngine implements FilterEngineIF {
    public static final int SENSOR_TYPE_OBD_RPM = 0x68;
    public static final int SENSOR_TYPE_OBD_SPEED = 0x67;

    public FilterEngine() {
    }

    /**
     * Converts the nanosecond elapsed-realtime counter, which keeps running while the device
     * sleeps, to microseconds by integer division; e.g. 2,500,000,999 ns gives 2,500,000 µs, with
     * the sub-microsecond remainder dropped.
     */
    public static long getUptimeMicros() {
        return SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    public native String closeFile();

    public native int configure(boolean firstOption, boolean secondOption, boolean thirdOption, boolean fourthOption, boolean fifthOption, String settings, int level, String extras);

    public native void flagTagSeriesBreak();

    public native long getClock();

    public native String getTagStatusJson();

    public native int initialize(String workingDir, String config, int sPluginVersion, boolean serviceCouldDoTagTracking);

    public native int pushEvent(int type, long us, float time);

    public native int pushJSON(String key, String json);

    /**
     * Each entry goes to pushJSONListEntry under the same tag, and the per-entry status codes are
     * not collected, so the result is 0 whatever they return. An empty list makes no native calls,
     * and a null list throws NullPointerException from the loop.
     */
    public int pushJSONList(String tag, List<String> list) {
        for (String entry : list) {
            pushJSONListEntry(tag, entry);
        }
        return 0;
    }

    public native int pushJSONListEntry(String key, String json);

    public native int pushLoc(double latitude, double longitude, float accuracy, float speed, float bearing, float altitude, long timestamp, boolean inTestDrive);

    public native void pushRawTagPacket(byte[] packet, String address);

    public native int pushRawTagStatus(byte[] status);

    public native void pushServerTimestamp(long timestamp);

    public native int setListeners(DuplicateListener duplicateListener, EngineEventListener engineEventListener);

    public native int setRate(int rate);

    public native void setTagBatteryLevel(float level);

    public native int shutdownEngine();

    public native long servtimeMicros();

    public native boolean servtimeReady();

    public native int pushLocationAsJSON(String locJSON, boolean inTestDrive);
    public native int pushJSONWithRedirect(String key, String json, int redirectMask);
    public native int pushJSONListEntryWithRedirect(String key, String json, int redirectMask);
    /**
     * Same loop as pushJSONList, passing the one redirectMask unchanged to every entry.
     */
    public int pushJSONListWithRedirect(String tag, List<String> list, int redirectMask) {
        for (String entry : list) {
            pushJSONListEntryWithRedirect(tag, entry, redirectMask);
        }
        return 0;
    }
    public native int tagDisconnected();
    public native String retrieveTicksHistory(int numticksback);
    public native String retrieveTicksHistory(int numticksback, int offset);
    public native String updateTicksHistory(int numticksback);
    public native void JNItest(int value);
}
