/*
 * Immutable record of one log line: timestamp, level, tag, thread id, message and a flush flag;
 * LogFormatter.formatLine writes every field except forceFlush into the log file.
 */
package com.talvario.sdk.clog;

/**
 * immutable data container
 */
public class CLogLine {

    public final long ts;
    public final String level;
    public final String tag;
    public final long threadId;
    public final String msg;
    public final boolean forceFlush;

    public CLogLine(final long ts, final String level, final String tag, final long thid, final String msg, boolean forceFlush) {
        this.ts = ts;
        this.level = level;
        this.tag = tag;
        this.threadId = thid;
        this.msg = msg;
        this.forceFlush = forceFlush;
    }

    @Override
    public String toString() {
        // Only msg is wrapped in single quotes; the other fields print bare.
        return "CLogLine{" +
                "ts=" + ts +
                ", level=" + level +
                ", tag=" + tag +
                ", threadId=" + threadId +
                ", msg='" + msg + '\'' +
                ", forceFlush=" + forceFlush +
                '}';
    }
}
