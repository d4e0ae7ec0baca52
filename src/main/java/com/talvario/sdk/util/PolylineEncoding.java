/*
 * Converts between LatLng lists and the encoded polyline text format. Each coordinate is scaled by
 * 1e5 and stored as a delta from the previous point, zigzag-signed so that the sign sits in the
 * lowest bit, then written as 5-bit chunks offset by 63.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.types.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes and decodes coordinate lists in the encoded polyline format.
 */
public class PolylineEncoding {

    public static List<LatLng> decode(String polyline) {
        int len = polyline.length();
        List<LatLng> path = new ArrayList<LatLng>(len / 2);
        int index = 0;
        int lat = 0;
        int lng = 0;

        // Each pass reads one latitude and then one longitude, so the text must hold complete
        // pairs; a cut-off value sends charAt past the end, which throws.
        while (index < len) {
            // latitude
            int shift = 0;
            int result = 1;
            while (true) {
                // The extra 1 subtracted from each chunk cancels against the starting result of 1,
                // leaving result as the plain concatenated bits; a chunk below 0x1f ends the
                // value. Example: "_@" gives 31 and then 0, for a result of 32.
                int c = polyline.charAt(index++) - 63 - 1;
                result += c << shift;
                shift += 5;
                if (c < 0x1f)
                    break;
            }
            // An odd result marks a negative value. Example: result 32 gives 16, while "@" alone
            // gives result 1 and ~0 = -1.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            // longitude
            shift = 0;
            result = 1;
            while (true) {
                int c = polyline.charAt(index++) - 63 - 1;
                result += c << shift;
                shift += 5;
                if (c < 0x1f)
                    break;
            }
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            path.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }

        return path;
    }

    public static String encode(List<LatLng> points) {
        StringBuffer encoded = new StringBuffer();

        long lastLat = 0;
        long lastLng = 0;

        for (com.talvario.sdk.types.LatLng latLng : points) {

            // Rounding to units of 1e-5 degrees means decode returns coordinates with at most five
            // decimals; the first delta is taken from zero.
            long lat = Math.round(latLng.lat * 1e5);
            long lng = Math.round(latLng.lng * 1e5);

            encode(lat - lastLat, encoded);
            encode(lng - lastLng, encoded);

            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    public static void encode(long v, StringBuffer buffer) {
        // Example: -1 becomes 1, which is written as '@'; 16 becomes 32, which emits '_' with its
        // continuation bit set and then '@'.
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            buffer.append(Character.toChars((int) ((0x20 | (v & 0x1f)) + 63)));
            v >>= 5;
        }
        buffer.append(Character.toChars((int) (v + 63)));
    }

    public static String encode(LatLng[] latLngs) {
        return encode(Arrays.asList(latLngs));
    }
}
