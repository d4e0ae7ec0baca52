package com.talvario.drivewell.testing;

import com.talvario.FilterEngine.FilterEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the native filter engine library behind com.talvario.FilterEngine.FilterEngine (a Robolectric
 * shadow of its native methods; robolectric.properties registers it and instruments the package). It does only
 * the file work the SDK relies on: the tick file in the working folder handed to initialize(), named by its
 * creation time in epoch seconds as TimestampedFile reads it, gets one JSON line for each start/stop, location
 * and other tuple the SDK pushes ({"key":value}, list entries as {"key":[value]}, fixes as {"location":[...]});
 * closeFile() closes it, starts the next one and returns the closed file's name. No filtering, scoring or event
 * detection: the clock and the tick history answer as FilterEngineStub does, and the other native methods keep
 * Robolectric's plain return values (0, false, nothing), which are FilterEngineStub's too.
 */
@Implements(FilterEngine.class)
public class FilterEngineStandIn {
    private String workingDir;
    private Writer current;
    private long currentName;

    @Implementation
    protected synchronized int initialize(String workingDir, String config, int sPluginVersion, boolean serviceCouldDoTagTracking) {
        this.workingDir = workingDir;
        open();
        return 0;
    }

    @Implementation
    protected synchronized String closeFile() {
        try {
            current.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String closed = String.valueOf(currentName);
        open();
        return closed;
    }

    private void open() {
        currentName = Math.max(System.currentTimeMillis() / 1000L, currentName + 1);
        try {
            current = new FileWriter(new File(workingDir, String.valueOf(currentName)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized int write(String line) {
        try {
            current.write(line + "\n");
            current.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int pushJSON(String key, String json) {
        return write("{\"" + key + "\":" + json + "}");
    }

    @Implementation
    protected int pushJSONListEntry(String key, String json) {
        return write("{\"" + key + "\":[" + json + "]}");
    }

    /**
     * The values in the order TupleWriter.pushLocation, the one caller, hands them over (speed, bearing, altitude,
     * accuracy); FilterEngine's declared parameter names list them otherwise.
     */
    @Implementation
    protected int pushLoc(double lat, double lon, float speed, float bearing, float altitude, float accuracy, long epoch, boolean gps) {
        return pushJSONListEntry("location", String.format(Locale.US,
                "{\"lat\":%.7f,\"lon\":%.7f,\"sp\":%.2f,\"b\":%.1f,\"alt\":%.1f,\"acc\":%.1f,\"epoch\":%d}",
                lat, lon, speed, bearing, altitude, accuracy, epoch));
    }

    @Implementation
    protected long getClock() {
        return FilterEngine.getUptimeMicros();
    }

    @Implementation
    protected String retrieveTicksHistory(int numticksback, int offset) {
        return "";
    }

    @Implementation
    protected String updateTicksHistory(int numticksback) {
        return "";
    }
}
