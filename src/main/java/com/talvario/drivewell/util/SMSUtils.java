/*
 * Validates and normalizes phone numbers for SMS by stripping separators, matching the remaining
 * characters against anchored regular expressions and, for US/Canada input, joining on the country
 * code. formatInputToUSCanadianNumber runs isValidUSCanadianNumber first and calls
 * formatPhoneNumber only when that passes, so rejected input comes back unchanged.
 * prettifyUSCanadianNumber formats a number for display with US as the default region, and
 * isValidLocaleForSmsFormatting checks a locale against the two allowed SMS locales.
 */
package com.talvario.drivewell.util;

import android.os.Build;
import android.telephony.PhoneNumberUtils;

import app.helpers.Helpers;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SMSUtils {
    public static final String TAG = "SMSUtils";

    /**
     * The pattern is applied with matches(), so the whole stripped string must fit: ten digits,
     * optionally preceded by a 1 and a leading plus, for example 5551234567 or +15551234567.
     */
    public static final String US_CANADA_VALID_NUMBER_PATTERN = "^\\+?1?[0-9]{10}";

    public static final String MAURITIUS_VALID_NUMBER_PATTERN = "^\\+?2?[0-9]{10}";

    public static final String US_CANADA_VALID_NUMBER_WITH_NO_COUNTRY_CODE_PATTERN = "^[0-9]{10}";

    public static final String MAURITIUS_COUNTRY_CODE = "2";

    public static final String US_CANADA_COUNTRY_CODE = "1";

    public static final String DEFAULT_COUNTRY_CODE = "US";

    public static final String GENERIC_VALID_NUMBER_PATTERN = "^\\+?[1-9]\\d{1,14}$";

    public static Set<Locale> VALID_SMS_LOCALES = new HashSet<Locale>() {{
        add(Locale.US);
        add(Locale.CANADA);
    }};

    public static String formatInputToUSCanadianNumber(String input) {
        boolean isUSNumber = isValidUSCanadianNumber(input);
        if (!isUSNumber) {
            return input;
        }
        // Prepend the US/Canada country code to a ten-digit number
        String formattedInput = formatPhoneNumber(input, US_CANADA_VALID_NUMBER_WITH_NO_COUNTRY_CODE_PATTERN, US_CANADA_COUNTRY_CODE);
        return formattedInput;

    }

    /**
     * Input must be non-empty after separators are stripped, since its first character is read.
     * For example, "(555) 123-4567" strips to 5551234567, fits the ten-digit pattern and gets the
     * code joined on. "+1 555 123 4567" strips to +15551234567, misses that pattern and comes back
     * as 15551234567 with the plus removed.
     */
    public static String formatPhoneNumber(String input, String pattern, String countryCode) {
        // Strip separators from the input string
        String formattedInput = PhoneNumberUtils.stripSeparators(input);

        // Prepend the country code if the number matches the expected pattern
        boolean isNumberForProperPattern = Pattern.compile(pattern).matcher(formattedInput).matches();
        if (isNumberForProperPattern) {
            return Helpers.concatPair(countryCode, formattedInput);
        }

        // strip leading + from input string
        if (formattedInput.charAt(0) == '+') {
            formattedInput = formattedInput.substring(1);
        }
        return formattedInput;
    }

    public static String prettifyUSCanadianNumber(String phoneNumber) {
        int sdkVersion = Build.VERSION.SDK_INT;
        String prettyNumber = PhoneNumberUtils.formatNumber(phoneNumber, DEFAULT_COUNTRY_CODE);

        return prettyNumber;
    }

    public static boolean isValidUSCanadianNumber(String input) {
        return isValidNumber(input, US_CANADA_VALID_NUMBER_PATTERN);
    }

    public static boolean isValidNumber(String phoneNumber, String pattern) {
        boolean isValidNumber;
        // Null input and any input containing a Latin letter are rejected before separators are
        // stripped and the pattern is tried.
        if (phoneNumber == null || phoneNumber == "" || phoneNumber.matches(".*[a-zA-Z].*")) {
            return false;
        }

        String input = PhoneNumberUtils.stripSeparators(phoneNumber);
        isValidNumber = Pattern.compile(pattern).matcher(input).matches();
        return isValidNumber;
    }

    public static boolean isValidMauritiusNumber(String input) {
        return isValidNumber(input, MAURITIUS_VALID_NUMBER_PATTERN);
    }

    /**
     * Locales are compared by equals, so only en_US and en_CA qualify; fr_CA, for example, is not
     * accepted.
     */
    public static boolean isValidLocaleForSmsFormatting(Locale locale) {
        if (VALID_SMS_LOCALES.contains(locale)) {
            return true;
        }
        return false;
    }

}
