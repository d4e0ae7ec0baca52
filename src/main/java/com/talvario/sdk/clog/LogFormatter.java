/*
 * Turns a CLogLine into one space-separated text line, ts level fileIndex tag threadId msg, ending
 * in a newline and capped at a fixed length.
 */
package com.talvario.sdk.clog;

/**
 * log formatting helper
 */
public class LogFormatter {

    private static final String LINE_SEP = "\n";

    private static final int MAX_DISPLAYED_LINE_LENGTH = 6826;

    public static String formatLine(CLogLine line, long fileIndex) {
        // A null line becomes an empty line.
        if (line == null) return LINE_SEP;

        String s = "" + line.ts + " " + line.level + " " + fileIndex + " " + line.tag + " " + line.threadId + " " + line.msg + LINE_SEP;

        if (s.length() >= MAX_DISPLAYED_LINE_LENGTH) s = truncateLine(s);
        return s;
    }

    public static String truncateLine(String s) {
        final String suffix = "... LOG LINE TRUNCATED\n";
        // 6826 minus the 23-character suffix keeps 6803 characters, so a truncated line is exactly
        // 6826 long; the original newline is cut off and the suffix supplies one.
        final int l = MAX_DISPLAYED_LINE_LENGTH - suffix.length();
        return s.substring(0, l) + suffix;
    }
}
