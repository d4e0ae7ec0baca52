/*
 * Describes a log range by start offset and length, with a mutable currentOffset that tracks
 * progress inside it. Equality and hashing use only the start and length, so two descriptors at
 * different progress compare equal, whereas clone copies all three fields.
 */
package com.talvario.sdk.internal.types;

// Describes a chunk of log
public class LogChunkDesc {
    public final long startOffset;
    public final int length;
    /**
     * The only mutable field. Because it is excluded from equals and hashCode, changing it does
     * not disturb the object's place in a hash set or map.
     */
    public long currentOffset;

    public LogChunkDesc(long startOffset, int length) {
        // Current offset starts at the start offset
        this.startOffset = startOffset;
        this.length = length;
        this.currentOffset = startOffset;
    }

    public LogChunkDesc(long startOffset, int length, long currentOffset) {
        this.startOffset = startOffset;
        this.length = length;
        this.currentOffset = currentOffset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || LogChunkDesc.class != o.getClass()) return false;

        LogChunkDesc that = (LogChunkDesc) o;

        if (length != that.length) return false;
        return startOffset == that.startOffset;
    }

    @Override
    public int hashCode() {
        // Uses the same fold as LogChunk: the upper and lower 32 bits of startOffset are XOR-ed,
        // and then length is mixed in with 31.
        int result = (int) (startOffset ^ (startOffset >>> 32));
        result = 31 * result + length;
        return result;
    }

    @Override
    public String toString() {
        return "LogChunkDesc [offset=" + startOffset + "/" + currentOffset + ", length=" + length + "]";
    }

    @Override
    public LogChunkDesc clone() {
        // Keeps the current progress, unlike the two-argument constructor, which resets
        // currentOffset to startOffset.
        return new LogChunkDesc(startOffset, length, currentOffset);
    }
}
