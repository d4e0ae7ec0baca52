package com.talvario.drivewell.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.types.RewardCardConfig;
import com.talvario.sdk.CLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.functions.Consumer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A collection of static utility methods for use in the frontend code.
 */
public class FrontendUtilities {

    public static final String TAG = FrontendUtilities.class.getSimpleName();
    /**
     * Shared by getFormattedDate. The 'Z' is a literal character, not a zone offset, and the
     * output uses this formatter's own time zone.
     */
    public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * A handler for configureOnClickForUrls: onClick gets the URL of the tapped link.
     */
    public interface LinkListener extends Consumer<String> {
        void onClick(String url);

        @Override
        default void accept(String url) {
            onClick(url);
        }
    }

    /**
     * Replaces the links with an empty URL in the given TextView with clickable spans
     * that call the handler at the same index when selected.
     */
    public static void configureOnClickForUrls(TextView textView, Consumer<String>... onUrlClickHandlers) {

        SpannableString spannableString = new SpannableString(textView.getText());
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        URLSpan[] urlSpans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
        if (urlSpans == null) {
            return;
        }

        for (int i = 0; i < urlSpans.length; i++) {
            final URLSpan urlSpan = urlSpans[i];
            String url = urlSpan.getURL();
            // Only blank URLs are replaced. Spans with a real URL keep their default link
            // behaviour.
            if (url.trim().length() == 0) {
                int start = spannableString.getSpanStart(urlSpan);
                int end = spannableString.getSpanEnd(urlSpan);
                spannableString.removeSpan(urlSpan);
                final int spanIndex = i;
                // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at its
                // edges.
                spannableString.setSpan(new ClickableSpan() {
                    public void onClick(View view) {
                        try {
                            onUrlClickHandlers[spanIndex].accept(urlSpan.getURL());
                        } catch (Exception ignored) {
                        }
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannableString);
    }

    /**
     * Formats a currency value according to the reward card config
     */
    public static String formatCurrencyWithRewardSettings(Context context, float value) {
        RewardCardConfig config = RewardUtils.getRewardCardConfig(context);
        boolean roundToWhole = config.roundToWhole;
        String currencyCode = "";
        // When the symbol is hidden, an empty string is passed into the format instead.
        if (config.showCurrencySymbol) {
            currencyCode = RewardsHelper.settings().rewardUnits;
        }
        int formatString = roundToWhole ? R.string.rewards_whole_value_format : R.string.rewards_value_format;
        if (roundToWhole) {
            value = Math.round(value);
        }
        // Locale.US fixes '.' as the decimal separator. With roundToWhole, 12.6 is passed as 13.0.
        return String.format(Locale.US, context.getString(formatString), currencyCode, value);
    }

    /**
     * Formats the given date with the given formatString
     *
     * @param date
     * @param formatString
     * @return formatted date
     */
    public static String formatDateWithPattern(Date date, String formatString) {
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);
        return formatter.format(date);
    }

    /**
     * @param date - date to be formatted
     * @return formatted date
     */
    public static String getFormattedDate(Date date) {
        return df.format(date);
    }

    /**
     * @param latLngBounds the latLngBounds
     * @return the West-East distance covered by the latLngBounds
     */
    public static double getLatLngBoundsEW(LatLngBounds latLngBounds) {
        LatLng southwest = latLngBounds.southwest;
        LatLng northeast = latLngBounds.northeast;

        // The result is a difference in degrees, not a distance in metres.
        return Math.abs(southwest.longitude - northeast.longitude);
    }

    /**
     * @param latLngBounds the latLngBounds
     * @return the North-South distance covered by the latLngBounds
     */
    public static double getLatLngBoundsNS(LatLngBounds latLngBounds) {
        LatLng southwest = latLngBounds.southwest;
        LatLng northeast = latLngBounds.northeast;

        return Math.abs(southwest.latitude - northeast.latitude);
    }

    /**
     * Converts a currency amount to reward points and returns the value as a String
     *
     * @param balance the currency value of the balance
     * @return String representation of the converted points value
     */
    public static String getRewardBalanceAsPoints(float balance, Context context) {
        RewardCardConfig config = RewardUtils.getRewardCardConfig(context);
        try {
            if (config.roundToWhole) {
                // Example: a balance of 2.5 with a multiplier of 100 gives "250" here. The other
                // branch gives "250.0", because Math.floor returns a double.
                return String.valueOf(Math.round(Math.floor(balance * config.currencyToPointsMultiplier)));
            } else {
                return String.valueOf(Math.floor(balance * config.currencyToPointsMultiplier));
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to convert to reward points", e);
            return String.valueOf(balance);
        }
    }

    /**
     * @return A {@link DateFormat} object that contains the short date formatter
     */
    public static DateFormat getShortDateFormatter(String offset) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat formatter;
        // Japanese locales get the day suffix after the day number.
        if (locale.getCountry().equals("JP")) {
            formatter = new SimpleDateFormat("MMM dd日", locale);
        } else {
            formatter = new SimpleDateFormat("MMM dd", locale);
        }
        TimeZone tZone = getTimeZomeFromOffset(offset);
        formatter.setTimeZone(tZone);

        return formatter;
    }

    /**
     * @param offset raw offset such as -05:00
     * @return A {@link TimeZone} object that contains the timezone from the give offset
     */
    public static TimeZone getTimeZomeFromOffset(String offset) {
        // Prefixes "GMT": "-05:00" becomes "GMT-05:00" and "05:30" becomes "GMT+05:30", so minutes
        // are kept. Offset must be non-empty. Positive offsets may come with or without a
        // leading '+'.
        if (offset.charAt(0) == '-' || offset.charAt(0) == '+') {
            offset = "GMT" + offset;
        } else {
            offset = "GMT+" + offset;
        }

        return TimeZone.getTimeZone(offset);
    }

    /**
     * @return A {@link DateFormat} object that contains the time formatter
     */
    public static DateFormat getTimeDateFormatter(String offset) {
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        TimeZone tZone = getTimeZomeFromOffset(offset);
        formatter.setTimeZone(tZone);

        return formatter;
    }

    /**
     * Opens the given url in an external app
     */
    public static void gotoExternalUrl(Activity context, String url) {
        Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(httpIntent);
    }

    /**
     *
     * @param value - value to be rounded
     * @return - rounded value as string
     */
    public static String roundToString(float value){
        // Math.round(float) rounds half up: 2.5 gives "3" and -2.5 gives "-2".
        return ""+Math.round(value);
    }

    /**
     *
     * @param number - number to be trimmed
     * @param decimalPlaces - max amount of decimal places
     * @return - trimmed number
     */
    public static String toStringWithMaxDecimalPlaces(float number, int decimalPlaces) {
        // Truncates toward zero instead of rounding. For example, 3.9 with 0 places gives "3", and
        // 3.789 with 2 places gives 378/100.0, which is 3.78.
        if(decimalPlaces == 0) {
            return String.valueOf((long)number);
        } else {
            double fivePlaces = Math.pow(10, decimalPlaces);
            return String.valueOf((long)(number * fivePlaces) / fivePlaces);
        }
    }

    /**
     *
     * @param kilometers - kilometers
     * @return miles
     */
    public static float kilometersToMiles(float kilometers){
        return (float) (kilometers * 0.62137);
    }
}
