package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.talvario.sdk.util.TimeZoneUtils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates the app server sends. The main form is ISO 8601 in UTC,
 * "2020-03-01T17:05:09Z" ({@link TimeZoneUtils#ISO_8601_FORMAT}); also accepted are fractions of
 * a second, a numeric offset instead of "Z" ("+02:00", "+0200", "+02"), a space instead of the
 * "T", no zone at all (read as UTC), a date alone ("1990-05-17", read in the device time zone
 * like the birth date that ProfileSerializer writes) and a number (milliseconds since 1970).
 * JSON null gives null; anything else throws {@link JsonParseException}.
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Date expected but was " + json);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return new Date(primitive.getAsLong());
        }
        String text = primitive.getAsString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return parse(text);
        } catch (ParseException | RuntimeException e) {
            throw new JsonParseException("Unparseable date: \"" + text + "\"", e);
        }
    }

    /**
     * Parses one of the forms listed on the class.
     */
    public static Date parse(String text) throws ParseException {
        if (text.length() == TimeZoneUtils.ISO_8601_FORMAT_DATE_ONLY.length()) {
            SimpleDateFormat dateOnly = new SimpleDateFormat(TimeZoneUtils.ISO_8601_FORMAT_DATE_ONLY, Locale.US);
            dateOnly.setLenient(false);
            return dateOnly.parse(text);
        }

        // "yyyy-MM-ddTHH:mm:ss" is 19 characters; what follows is fraction and zone.
        final int secondsEnd = 19;
        if (text.length() < secondsEnd) {
            throw new ParseException(text, text.length());
        }
        String dateTime = text.substring(0, 10) + 'T' + text.substring(11, secondsEnd);
        String rest = text.substring(secondsEnd);

        String millis = "000";
        if (rest.startsWith(".") || rest.startsWith(",")) {
            int end = 1;
            while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
                end++;
            }
            millis = (rest.substring(1, end) + "000").substring(0, 3);
            rest = rest.substring(end);
        }

        String zone;
        if (rest.isEmpty() || rest.equalsIgnoreCase("Z")) {
            zone = "+0000";
        } else if (rest.charAt(0) == '+' || rest.charAt(0) == '-') {
            String digits = rest.substring(1).replace(":", "");
            if (digits.length() == 2) {
                digits = digits + "00";
            }
            if (digits.length() != 4) {
                throw new ParseException(text, secondsEnd);
            }
            zone = rest.charAt(0) + digits;
        } else {
            throw new ParseException(text, secondsEnd);
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(dateTime + '.' + millis + zone);
    }
}
