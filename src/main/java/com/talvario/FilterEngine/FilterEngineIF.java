/*
 * Declares the full set of engine operations behind one type, so callers can hold either
 * FilterEngine, whose methods run in native code, or FilterEngineStub, whose methods return fixed
 * values. Arguments are primitive values, strings, byte arrays and JSON text. Most calls return an
 * int status, while closeFile, the tag status call and the tick-history queries return strings.
 */
package com.talvario.FilterEngine;

import java.util.List;

public interface FilterEngineIF {
    public String closeFile();
    public int configure(boolean firstOption, boolean secondOption, boolean thirdOption, boolean fourthOption, boolean fifthOption, String settings, int level, String extras);
    public void flagTagSeriesBreak();
    public long getClock();
    public String getTagStatusJson();
    public int initialize(String workingDir, String config, int sPluginVersion, boolean serviceCouldDoTagTracking);
    public int pushEvent(int type, long us, float time);
    public int pushJSON(String key, String json);
    /**
     * Both implementations here realise the list forms by calling the matching single-entry method
     * once per element and returning 0.
     */
    public int pushJSONList(String tag, List<String> list);
    public int pushJSONListEntry(String key, String json);
    public int pushLoc(double latitude, double longitude, float accuracy, float speed, float bearing, float altitude, long timestamp, boolean inTestDrive);
    public void pushRawTagPacket(byte[] packet, String address);
    public int pushRawTagStatus(byte[] status);
    public void pushServerTimestamp(long timestamp);
    public int setListeners(DuplicateListener duplicateListener, EngineEventListener engineEventListener);
    public int setRate(int rate);
    public void setTagBatteryLevel(float level);
    public int shutdownEngine();
    public long servtimeMicros();
    public boolean servtimeReady();
    public int pushLocationAsJSON(String locJSON, boolean inTestDrive);
    public int pushJSONWithRedirect(String key, String json, int redirectMask);
    public int pushJSONListEntryWithRedirect(String key, String json, int redirectMask);
    public int pushJSONListWithRedirect(String tag, List<String> list, int redirectMask);
    public int tagDisconnected();
    /**
     * Overloaded: the second form adds an offset argument, and the stub returns an empty string
     * for both.
     */
    public String retrieveTicksHistory(int numticksback);
    public String retrieveTicksHistory(int numticksback, int offset);
    public String updateTicksHistory(int numticksback);
    public void JNItest(int value);
}
