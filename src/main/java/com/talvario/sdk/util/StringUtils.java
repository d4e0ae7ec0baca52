/*
 * Static helpers that turn strings, lists, maps, intents, byte arrays, colors and timestamps into
 * text, plus small parsing and trimming routines. They keep no state beyond shared constants. Most
 * methods stand alone, and a few delegate: formatDateTime builds on formatTime, hash and the
 * one-argument getHex end in getHex(bytes, sep), the color formatter pads through right, and
 * trimCharacters runs trimEndCharacters before trimStartCharacters.
 */
package com.talvario.sdk.util;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import app.helpers.Helpers;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Provides static string utility methods.
 *
 */
public class StringUtils {
    public final static String TAG = "StringUtils";
    public final static int DEFAULT_SHORTENED_STRING_LENGTH = 8;

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9, and the length
     * check makes the empty string return false.
     */
    public static boolean isDigits(String text) {
        boolean allDigits = true;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                allDigits = false;
                break;
            }
        }
        /* if empty string then it is not numeric */
        return allDigits && text.length() > 0;
    }

    /**
     * Keep at most the last length characters
     */
    public static String right(String s, int length) {
        if (s == null) {
            return null;
        }
        final int len = s.length();
        // Math.max keeps the start index at zero for short strings: right("abc", 5) gives "abc",
        // and right("abcdef", 2) gives "ef".
        return s.substring(Math.max(0, len - length), len);
    }

    /**
     * Truncate to the specified length (no-op if less)
     */
    public static String left(String s, int length) {
        if (s == null) {
            return null;
        }
        // left("abcdef", 3) gives "abc"; a shorter string is returned whole.
        return s.substring(0, Math.min(s.length(), length));
    }

    /**
     * Trim all whitespace from string. Null values are turned into empty strings.
     *
     * @param s
     * @return
     */
    public static String removeWhitespace(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        // \s matches space, tab, newline, form feed, carriage return and vertical tab anywhere in
        // the string, so "a b\tc" becomes "abc".
        return s.replaceAll("\\s", "");    // all whitespace characters
    }

    /**
     * Returns the elements of the list as a bracketed, comma separated string.
     */
    public static String getString(List data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = Helpers.newBuilder("[");
        for (int i = 0; i < data.size(); i++) {
            final Object b = data.get(i);
            if (b != null) {
                sb.append(b.toString());
            } else {
                sb.append("null");
            }

            // The comma goes after every element but the last, so [1, null, 3] renders as
            // "[1,null,3]" and an empty list as "[]".
            if (data.size() - 1 != i) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * A date-time with milliseconds & without TZ information.
     *
     * @param time
     * @return the date and time: yyyy-MM-dd HH:mm:ss:ms
     */
    public static String formatDateTime(Long time) {
        if (time != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            // Uses the default time zone from Calendar.getInstance; MONTH is zero-based, hence the
            // +1. Month and day are padded to two digits, the year is not, and the time part comes
            // from formatTime.
            return String.format(Locale.US, "%1$d-%2$02d-%3$02d %4$s", cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    StringUtils.formatTime(time));
        } else {
            return null;
        }
    }

    /**
     * @param timeMillisSinceEpoch
     * @return the time: HH:mm:ss:millis
     */
    public static String formatTime(long timeMillisSinceEpoch) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillisSinceEpoch);
        // Hour, minute and second are padded to two digits but milliseconds are not, so 5 ms
        // prints as ":5" and 50 ms as ":50".
        return String.format(Locale.US,
                "%1$02d:%2$02d:%3$02d:%4$d",
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND));
    }

    /**
     * @param bytes
     * @return string like: Length=%d,Data=%02x,...
     */
    public static String bytesToString(byte[] bytes) {
        // Each byte becomes two lowercase hex digits; %x on a byte adds 256 to negative values, so
        // (byte)0xFF prints "ff". For {0x0A, 0xFF} the data part is "0a,ff", with no comma after
        // the last byte.
        String result = Helpers.appendIntString(Helpers.newBuilder("Length="), bytes.length, ",Data=");
        for (int i = 0; i < bytes.length; i++) {
            if (i == bytes.length - 1) {
                result = Helpers.newBuilder(result).append(String.format(Locale.US, "%02x", bytes[i])).toString();
            } else {
                result = Helpers.newBuilder(result).append(String.format(Locale.US, "%02x,", bytes[i])).toString();
            }
        }

        return result;
    }

    public static String getHex(byte[] bytes) {
        return getHex(bytes, null);
    }

    /**
     * Run SHA-1 on given string. Returns hex string of digest, or "no_alg" if SHA-1 is not available.
     */
    public static String hash(String text) {
        if (text == null) {
            return "null";
        } else if (text.isEmpty()) {
            return "empty";
        }
        try {
            // Digests the text's bytes in the platform default charset and returns 40 uppercase
            // hex digits; null and empty inputs get the fixed words "null" and "empty" instead of
            // a digest.
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			final byte[] digest = sha1.digest(text.getBytes());
			return StringUtils.getHex(digest, null);
		} catch (NoSuchAlgorithmException e) {
		}
		return "no_alg";
	}

    /**
     * Parses pairs of hex digits into bytes.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Expects an even number of hex digits: "0aff" gives {0x0A, (byte)0xFF}, since parseShort
        // yields 255 and the cast keeps the low byte. An odd length makes the last substring run
        // past the end and throw.
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) Short.parseShort(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    public static byte[] getBytes(UUID uuid) {
        // ByteBuffer is big-endian by default, so the 16 bytes are the most significant half
        // followed by the least significant half.
        final ByteBuffer bb = ByteBuffer
                .wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Entries follow the map's own iteration order and render as key=[value], joined by ", ":
     * {a=1, b=null} gives "a=[1], b=[null]".
     */
    public static <K, V> String prettyPrintMap(Map<K, V> map) {
        if (map == null) {
            return "null";
        }
        if (map.size() == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<K, V> entry = iter.next();
            sb.append(entry.getKey().toString());
            sb.append('=');
            sb.append('[');
            final V value = entry.getValue();
            if (value != null) {
                sb.append(value.toString());
            } else {
                sb.append("null");
            }
            sb.append(']');
            if (iter.hasNext()) {
                sb.append(',');
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Indexing by a nibble value from 0 to 15 gives its uppercase hex digit, which the
     * offset/length getHex uses.
     */
    public static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase hex with sep between bytes but not after the last: {0xCA, 0xFE} with ":" gives
     * "CA:FE", and a null sep gives "CAFE".
     */
    public static String getHex(byte[] bytes, String sep) {
        if (bytes == null) {
            return "<nullbytes>";
        }
        // need TWO hexits per byte, then maybe len(sep) can appear between bytes
        int len = bytes.length * 2;
        if (sep != null && bytes.length > 0) {
            // Capacity hint: two bytes with a one-character separator need 2*2 + 1 = 5 characters.
            len += sep.length() * (bytes.length - 1);
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < bytes.length; i++) {
            byte aByte = bytes[i];
            sb.append(String.format(Locale.US, "%02X", aByte));
            if (sep == null || i == bytes.length-1) {
                continue;
            }
            sb.append(sep);
        }
        return sb.toString();
    }

    public static String getHex(final byte[] bytes, final int offset, final int length) {


        // An offset equal to bytes.length passes this check but yields len 0, so it also returns
        // an empty string.
        if(offset > bytes.length){
            return "";
        }

        // Clamps to the bytes left after offset: 4 bytes, offset 3 and length 10 give len 1.
        final int len = Math.min(bytes.length - offset, length);
        final char[] hexChars = new char[len * 2];
        for ( int j = 0; j < len; j++ ) {
            // The mask undoes sign extension: (byte)0xAB is -85, and without & 0xFF the unsigned
            // shift would index far past HEX_ARRAY. With v = 171, v >>> 4 is 10 ('A') and v & 0x0F
            // is 11 ('B').
            final int v = bytes[j + offset] & 0xFF;

            hexChars[j * 2   ] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 +1] = HEX_ARRAY[v & 0x0F  ];
        }
        return new String( hexChars );
    }

    public static String getString(Intent intent) {
        if (intent == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder();
        result.append(intent.toString());

        result.append("[");

        // Extras are appended as key->value(class name) with no separator between entries, in the
        // Bundle's key order; an intent without extras ends in "[]".
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final Set<String> keys = bundle.keySet();
            for (String key : keys) {
                final Object object = bundle.get(key);
                result.append(key).append("->").append(object != null ? object.toString() : "null")
                        .append("(").append(object != null ? object.getClass().getName() : "null").append(")");
            }
        }
        result.append("]");
        return result.toString();
    }

    public static String getShortenedString(String longString) {
        return getShortenedString(longString, DEFAULT_SHORTENED_STRING_LENGTH);
    }

    public static String getShortenedString(String longString, int length) {
        // Strings of at most length characters come back unchanged; longer ones are cut and get
        // "..." appended, so the default turns "abcdefghij" into "abcdefgh...".
        if (longString == null || longString.isEmpty() || longString.length() <= length) {
            return longString;
        }
        return longString.substring(0, length) + "...";
    }

    public static String getColorHEXString(int color, boolean prefixAlpha) {
        StringBuilder result = new StringBuilder();
        result.append("#");
        if (prefixAlpha) {
            // Prefixing "0" and keeping the last two characters pads each channel to two lowercase
            // digits: 10 becomes "0a" and 255 becomes "ff". The color 0xFF102030 gives "#ff102030"
            // with alpha and "#102030" without.
            String alpha = "0" + Integer.toHexString(Color.alpha(color));
            result.append(right(alpha, 2));
        }
        String red = "0"+ Integer.toHexString(Color.red(color));
        String green = "0" + Integer.toHexString(Color.green(color));
        String blue = "0" + Integer.toHexString(Color.blue(color));
        result.append(right(red, 2));
        result.append(right(green, 2));
        result.append(right(blue, 2));

        return result.toString();
    }

    public static String getLanguage() {
        // Locale.toString joins language and country with an underscore, such as "en_US".
        Locale current = Locale.getDefault();
        if (current != null) {
            return current.toString();
        } else {
            return "";
        }
    }

    /**
     * @param text string or null
     * @param charsToRemove like "-"
     * @return null or string with leading and trailing characters trimmed
     */
    public static String trimCharacters(String text, String charsToRemove) {
        // End trimming runs first; with "-", the text "--a--" becomes "--a" and then "a".
        return trimStartCharacters(trimEndCharacters(text, charsToRemove), charsToRemove);
    }

    /**
     * @param text string or null
     * @param charsToRemove like "," (comma)
     * @return null or string with leading characters trimmed
     */
    public static String trimStartCharacters(String text, String charsToRemove) {
        if (charsToRemove == null || charsToRemove.length() < 1 || text == null) {
            return text;
        }
        final StringBuilder sb = new StringBuilder();
        final Set<Character> setToRemove = new HashSet<>();
        for (char c : charsToRemove.toCharArray()) {
            setToRemove.add(c);
        }
        for (char c : text.toCharArray()) {
            // Once a kept character is in the builder, every later character is kept, so only the
            // leading run is dropped: "--a-b" gives "a-b", and text made only of removable
            // characters gives "".
            if (sb.length() > 0 || !setToRemove.contains(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @param text string or null
     * @param charsToRemove like "-"
     * @return null or string with trailing characters trimmed
     */
    public static String trimEndCharacters(String text, String charsToRemove) {
        if (charsToRemove == null || charsToRemove.length() < 1 || text == null || text.length() < 1) {
            return text;
        }
        final Set<Character> setToRemove = new HashSet<>();
        for (char c : charsToRemove.toCharArray()) {
            setToRemove.add(c);
        }
        int curLength = text.length();
        // The curLength > 1 bound keeps the first character even when it is removable: "---" gives
        // "-", which trimCharacters then passes to trimStartCharacters, reducing it to "".
        while (curLength > 1 && setToRemove.contains(text.charAt(curLength-1))) {
            curLength--;
        }
        return text.substring(0, curLength);
    }
}
