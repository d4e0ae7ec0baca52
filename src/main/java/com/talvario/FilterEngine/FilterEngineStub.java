/*
 * Stands in for the native engine with plain Java, so code written against FilterEngineIF runs
 * with no engine behind it. Nearly every call accepts its arguments and returns 0, false, an empty
 * string or nothing. Only a few calls do more: getClock reports real uptime in microseconds,
 * closeFile hands out an increasing number from the sequence counter, getTagStatusJson returns
 * fixed text, and the two list helpers still loop over their single-entry counterparts.
 */
package com.talvario.FilterEngine;

import android.os.SystemClock;

import java.util.List;

public class FilterEngineStub implements FilterEngineIF {
    public static long getUptimeMicros() {
        return SystemClock.elapsedRealtimeNanos() / 1000L;
    }

    /**
     * The starting value comes from the creating thread's CPU time in milliseconds, and each
     * closeFile call advances it by one.
     */
    public long sequence;

    public FilterEngineStub() {
        sequence = SystemClock.currentThreadTimeMillis();
    }

    @Override
    public int pushEvent(int type, long us, float time) {
        return 0;
    }

    /**
     * The post-increment returns the current value before bumping it: with sequence at 42 the
     * result is "42" and sequence becomes 43.
     */
    public String closeFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(sequence++).append("");
        return sb.toString();
    }

    @Override
    public void flagTagSeriesBreak() {

    }

    /**
     * Unlike servtimeMicros, which stays 0, this clock advances, because it reads the same uptime
     * counter as getUptimeMicros.
     */
    public long getClock() {
        return getUptimeMicros();
    }

    /**
     * Each element reaches pushJSONListEntry, which returns 0 here, so the loop only walks the
     * list; a null list still throws NullPointerException.
     */
    public int pushJSONList(String tag, List<String> list) {
        for (String entry : list) {
            pushJSONListEntry(tag, entry);
        }
        return 0;
    }

    @Override
    public int pushLocationAsJSON(String locJSON, boolean inTestDrive) {
        return 0;
    }

    @Override
    public int pushJSONWithRedirect(String key, String json, int redirectMask) {
        return 0;
    }

    @Override
    public int pushJSONListEntryWithRedirect(String key, String json, int redirectMask) {
        return 0;
    }

    public int pushJSONListWithRedirect(String tag, List<String> list, int redirectMask) {
        for (String entry : list) {
            pushJSONListEntryWithRedirect(tag, entry, redirectMask);
        }
        return 0;
    }

    @Override
    public int tagDisconnected() {
        return 0;
    }

    @Override
    public String retrieveTicksHistory(int numticksback) {
        return "";
    }
    @Override
    public String retrieveTicksHistory(int numticksback, int offset) {
        return "";
    }
    @Override
    public String updateTicksHistory(int numticksback) {
        return "";
    }
    @Override
    public void JNItest(int value) {
    }

    public void setTagBatteryLevel(float level) {
    }

    public int shutdownEngine() {
        return 0;
    }

    public long servtimeMicros() {
        return 0;
    }

    /**
     * Always false in the stub, so server time is never reported ready.
     */
    public boolean servtimeReady() {
        return false;
    }

    @Override
    public int configure(boolean firstOption, boolean secondOption, boolean thirdOption, boolean fourthOption, boolean fifthOption, String settings, int level, String extras) {
        return 0;
    }

    @Override
    public int initialize(String workingDir, String config, int sPluginVersion, boolean serviceCouldDoTagTracking) {
        return 0;
    }

    @Override
    public int pushJSON(String key, String json) {
        return 0;
    }

    @Override
    public int pushJSONListEntry(String key, String json) {
        return 0;
    }

    @Override
    public int pushLoc(double latitude, double longitude, float accuracy, float speed, float bearing, float altitude, long timestamp, boolean inTestDrive) {
        return 0;
    }

    @Override
    public void pushRawTagPacket(byte[] packet, String address) {
    }

    @Override
    public int pushRawTagStatus(byte[] status) {
        return 0;
    }

    @Override
    public void pushServerTimestamp(long timestamp) {
    }

    @Override
    public int setListeners(DuplicateListener duplicateListener, EngineEventListener engineEventListener) {
        return 0;
    }

    @Override
    public int setRate(int rate) {
        return 0;
    }

    /**
     * Fixed text, whatever the tag state.
     */
    @Override
    public String getTagStatusJson() {
        return "Status JSON here";
    }
}
