/*
 * Formats the default time zone's offset and holds ISO 8601 pattern strings plus one shared
 * formatter fixed to UTC.
 */
package com.talvario.sdk.util;

import app.helpers.Helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeZoneUtils {
	public static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String ISO_8601_FORMAT_NO_Z = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String ISO_8601_FORMAT_DATE_ONLY = "yyyy-MM-dd";
    public static final String ISO_8601_FORMAT_WHITESPACE = "yyyy-MM-dd HH:mm:ss";

    public static final DateFormat ISO_8610_DateFormat = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);

    static {
        // The pattern's 'Z' is a quoted literal, so the output is UTC only because the formatter
        // itself is set to UTC here.
        ISO_8610_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

	public static int getLocalOffset() {
		Date currentDate = new Date();
		Long timestampMillis = currentDate.getTime();
		// getOffset includes daylight saving at the current instant; an offset of +2 hours gives
		// 7200 seconds.
		TimeZone tz = TimeZone.getDefault();
		// offsets are in milliseconds so convert to seconds
		return tz.getOffset(timestampMillis) / 1000;
	}

	/** Returns the offset of the default time zone at the given time in the format (+/-)00:00 (hours:minutes) */
	public static String getTZStringWithDST(long timeMillis) {
		TimeZone tz = SimpleTimeZone.getDefault();
		long mils = tz.getOffset(timeMillis);
		String sign = mils < 0 ? "-" : "+";
		// Division truncates toward zero before abs, so -19800000 ms gives 330 minutes, printed as
		// "-05:30".
		long minutes = Math.abs(mils / 1000 / 60);
		long hours = minutes / 60;
		minutes = minutes % 60;
		return Helpers
				.newBuilder(sign)
				.append(String.format(Locale.US, "%02d:%02d", hours,
						minutes)).toString();
	}
}
