/*
 * Impact record that collects tag log chunks as they arrive and hands them off in batches. Adding,
 * taking and toString all lock on the instance, so a batch is never read while it is being
 * appended to.
 */
package com.talvario.sdk.internal.types;

import java.util.ArrayList;
import java.util.List;

public class TagImpactData extends ImpactData {
    public List<LogChunk> tagLogs = new ArrayList<>();
    public boolean active = true;

    public TagImpactData(double planarMagnitude, int logOffset, int count, int sampleRateHz, int secondsAgo) {
        super(planarMagnitude, logOffset, count, sampleRateHz, secondsAgo, true);
    }

    public synchronized void addTagLog(LogChunk logChunk) {
        tagLogs.add(logChunk);
    }

    /**
     * Swaps in a fresh list and returns the old one, so chunks added before the call go to this
     * caller and later ones go to the next take.
     */
    public synchronized List<LogChunk> takeTagLog() {
        List<LogChunk> logChunks = tagLogs;
        tagLogs = new ArrayList<>();
        return logChunks;
    }

    @Override
    public synchronized String toString() {
        return "ImpactLogChunks{" +
                "durationMs=" + durationMs +
                ", planarMagnitude=" + planarMagnitude +
                ", secondsAgo=" + secondsAgo +
                ", logOffset=" + logOffset +
                ", count=" + count +
                ", active=" + active +
                ", tagLogs=" + tagLogs +
                '}';
    }
}
