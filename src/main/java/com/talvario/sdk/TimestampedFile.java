/*
 * Pairs a file with the timestamp parsed from its name and orders files by it, oldest first.
 * parseUploadFile accepts a name that is a plain number, optionally with ".bz2", and returns null
 * for an unparseable, missing or unreadable file.
 */
package com.talvario.sdk;

import java.io.File;

/**
 * A file whose name is its creation timestamp, ordered by that timestamp.
 */

public class TimestampedFile implements Comparable<TimestampedFile> {

	public final File file;
	public final long createTime;

	public TimestampedFile(File file, long createTime) {
		this.file = file;
		this.createTime = createTime;
	}

	@Override
	public int compareTo(TimestampedFile other) {
		// Compares explicitly rather than subtracting, so widely apart timestamps cannot overflow
		// the result.
		if (createTime < other.createTime) {
			return -1;
		}
		if (createTime == other.createTime) {
			return 0;
		}
		return 1;
	}

	@Override
	public String toString() {
		return "[" + "file=" + file.getName() + ", createTime=" + createTime + "]";
	}

	public static TimestampedFile parseUploadFile(File file, String tag) {
		String filename = file.getName();
		long createTime;
		try {
			// "1700.bz2" gives 1700, while "1700.txt" fails to parse and yields null.
			String timestamp = filename.replace(".bz2", "");
			createTime = Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			CLog.e(tag, "Failed to parse timestamp from upload file=" + file.getName(), e);
			return null;
		}
		// The name is parsed first, so a bad name is reported even when the file is absent.
		if (!file.exists()) {
			CLog.e(tag, "Non-existent upload file=" + file.getName(), null);
			return null;
		}
		if (!file.canRead()) {
			CLog.e(tag, "Cannot read upload file=" + file.getName(), null);
			return null;
		}
		return new TimestampedFile(file, createTime);
	}
}
