/*
 * Turns trip start and end positions, distances and durations into display text for trip lists.
 * The constructor reads the date format and the miles preference once, then calls refresh, which
 * caches the localized "from", "to" and "in" words and their lengths. formatFromTo and formatIn
 * build SpannableStrings and use those cached lengths as offsets to bold and color the place
 * names. getGeoLocation chooses which place level to show (country code, admin area or locality)
 * and whether to show it as a from–to pair or a single "in" phrase. The inner GeoStartStopSpec
 * wraps a trip summary or a Drive and formats its times and duration through this instance's
 * formatter and helpers.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.ProcessedTripSummary;

import java.text.DateFormat;

public class GeocodeAdapter {

    public final Context mContext;
    public final DateFormat mTimeFormatter;
    public String mGeolocationFrom;
    public String mGeolocationIn;
    public String mGeolocationTo;
    /**
     * These lengths are set only by refresh and serve as span offsets, so they must match the
     * cached words.
     */
    public int mFromLength;
    public int mToLength;
    public int mInLength;

    /**
     * Fixed at construction, so a changed preference takes effect only in a new instance.
     */
    public final boolean mShowMiles;
    public String mFloatDistanceFormat;
    public final int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE; // the span should NOT extend to include the next char

    public GeocodeAdapter(Context context) {
        super();
        mContext = context;
        mTimeFormatter = ConfigUtils.getDateFormat(mContext, false);
        mShowMiles = AppPrefs.get().getBoolean("show_miles_preference", false);
        if (mShowMiles) {
            mFloatDistanceFormat = mContext.getString(R.string.floatDistanceMiles);
        } else {
            mFloatDistanceFormat = mContext.getString(R.string.floatDistanceKm);
        }
        refresh();
    }

    /**
     * Distance is taken in kilometres, and a negative value yields the no-GPS string. Example in
     * miles: 1.5 km becomes 0.932 and gives "< 1 mi", while 12 km becomes 7.456 and is formatted
     * with floatDistanceMiles.
     */
    public String formatDistance(double distance) {
        if (distance < 0) {
            return mContext.getString(R.string.noGPSfound);
        }
        if (mShowMiles) {
            double miles = distance * 0.62137;
            if (miles < 1.0) {
                return "< 1 mi";
            } else {
                return String.format(mFloatDistanceFormat, miles);
            }
        } else {
            if (distance < 1.0) {
                return "< 1 km";
            } else {
                return String.format(mFloatDistanceFormat, distance);
            }
        }
    }

    public String formatDuration(long millis) {
        // Integer division truncates. For example, 5,430,000 ms gives 5430 s, which is 1 hour and
        // (5430 % 3600) / 60 = 30 minutes, while 59,999 ms gives 59 s and the less-than-a-minute
        // string.
        long secs = millis / 1000;
        if (secs < 60) {
            return mContext.getString(R.string.tripListDurationLessThanOneMinute);
        } else if (secs < 60*60) {
            return String.format(mContext.getString(R.string.tripListDurationMinutes), secs / 60);
        } else {
            return String.format(mContext.getString(R.string.tripListDurationHours), (secs / 3600), (secs % 3600) / 60);
        }
    }

    // "from XXX to YYY"
    public CharSequence formatFromTo(CharSequence a, CharSequence b, Length longFormat) {
        // Builds "[from ]a to b", with the from word only for LONG. The span offsets come from the
        // cached lengths rather than from searching the text. Example with LONG, a 4-character
        // from word, a 2-character to word, a = "Ulm" and b = "Bonn": the text has 16 characters,
        // from = 5, fromend = 8, toindex = 11 and toend = 16. The second span therefore runs from
        // the space before b through the last character of b.
        StringBuilder sb = new StringBuilder();
        int from = 0;
        if (longFormat == Length.LONG) {
            sb.append(mGeolocationFrom).append(" ");
            from = mFromLength + 1;
        }
        int fromend = from+a.length();
        sb.append(a).append(" ").append(mGeolocationTo).append(" ");
        int toindex = fromend+mToLength+1;
        int toend = toindex+b.length()+1;
        sb.append(b);

        // Two span objects are needed because calling setSpan again with the same instance moves
        // that span instead of adding a second one.
        ForegroundColorSpan fg1 = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.city_text));
        ForegroundColorSpan fg2 = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.city_text));
        SpannableString sstr = new SpannableString(sb);
        sstr.setSpan(fg1, from, fromend, flags);
        sstr.setSpan(new StyleSpan(Typeface.BOLD), from, fromend, flags);
        sstr.setSpan(fg2, toindex, toend, flags);
        sstr.setSpan(new StyleSpan(Typeface.BOLD), toindex, toend, flags);
        return sstr;
    }

    public CharSequence formatIn(CharSequence a) {
        // mGeolocationIn is either empty or ends in a space, so a starts exactly at index
        // mInLength.
        SpannableString sstr = new SpannableString(mGeolocationIn + a);
        int from = mInLength;
        int end = mInLength + a.length();
        sstr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.city_text)), from, end, flags);
        sstr.setSpan(new StyleSpan(Typeface.BOLD), from, end, flags);
        return sstr;
    }

    public CharSequence getGeoLocation(DateTimePosition start, DateTimePosition end, Length format) {
        // The branches are tested in order and the first match decides. Each later branch relies
        // on earlier ones having excluded cases; for example, past the country-code checks both
        // codes are set and equal.
        if (start == null) {
            return null;
        } else if (start.getCountryCode() == null &&
                   end.getCountryCode() == null &&
                   start.getAdminArea() == null &&
                   end.getAdminArea() == null &&
                   start.getLocality() == null &&
                   end.getLocality() == null) {
            return null;
        } else if (start.getCountryCode() == null &&
                   end.getCountryCode() != null) {
            return null;
        } else if (start.getCountryCode() != null &&
                   end.getCountryCode() == null) {
            // With only the start country known, the text is "in locality, admin area", and both
            // parts must be present or nothing is shown.
            if (start.getLocality() == null || start.getAdminArea() == null) {
                return null;
            } else {
                return formatIn(start.getLocality() + ", " + start.getAdminArea());
            }
        } else if (start.getCountryCode() == null &&
                   end.getCountryCode() == null) {
            return null;
        } else if (!start.getCountryCode().equals(end.getCountryCode())) {
            // Differing countries are shown as their codes, not as places within them.
            return formatFromTo(start.getCountryCode(), end.getCountryCode(), format);
        } else if (((start.getAdminArea() == null &&
                    end.getAdminArea() != null) ||
                   (start.getAdminArea() != null &&
                    end.getAdminArea() == null)) &&
                   start.getLocality() != null && end.getLocality() != null) {
            // one is missing state, but they are both in same country
            if (!start.getLocality().equals(end.getLocality())) {
                // Admin areas cannot be compared here, so the localities decide between a from–to
                // pair and a single "in".
                return formatFromTo(start.getLocality(), end.getLocality(), format);
            } else {
                return formatIn(start.getLocality());
            }
        } else if (start.getAdminArea() == null &&
                   end.getAdminArea() != null) {
            // Reached only when the locality branch above did not match, so exactly one admin area
            // is set and at least one locality is missing; the known admin area is shown.
            return formatIn(end.getAdminArea());
        } else if (start.getAdminArea() != null &&
                   end.getAdminArea() == null) {
            return formatIn(start.getAdminArea());
        } else if (start.getAdminArea() == null &&
                   end.getAdminArea() == null &&
                   start.getLocality() == null &&
                   end.getLocality() == null) {
            // both states null
            return formatIn(start.getCountryCode());
        } else if (start.getAdminArea() != null &&
                   end.getAdminArea() != null &&
                   !start.getAdminArea().equals(end.getAdminArea())) {
            // Both admin areas are set and differ, so the result is a from–to pair of admin areas.
            return formatFromTo(start.getAdminArea(), end.getAdminArea(), format);
        } else if (start.getLocality() == null &&
                   end.getLocality() != null) {
            // From here on the admin areas are both null or equal, so only the localities decide
            // what is shown.
            return formatIn(end.getLocality());
        } else if (start.getLocality() != null &&
                   end.getLocality() == null) {
            return formatIn(start.getLocality());
        } else if (start.getLocality() == null &&
                   end.getLocality() == null) {
            if (start.getAdminArea() == null &&
                end.getAdminArea() == null) {
                return formatIn(start.getCountryCode());
            } else if (start.getAdminArea() != null &&
                    end.getAdminArea() != null) {
                if (start.getAdminArea().equals(end.getAdminArea())) {
                    return formatIn(start.getAdminArea());
                } else {
                    return formatFromTo(start.getAdminArea(), end.getAdminArea(), format);
                }
            } else if (start.getAdminArea() == null) {
                return formatIn(end.getAdminArea());
            } else {
                return formatIn(start.getAdminArea());
            }
        } else if (!start.getLocality().equals(end.getLocality())) {
            return formatFromTo(start.getLocality(), end.getLocality(), format);
        } else {
            return formatIn(start.getLocality());
        }
    }

    public GeoStartStopSpec getGeoSpec(ProcessedTripSummary processedTripSummary) {
        return new GeoStartStopSpec(processedTripSummary);
    }
    public GeoStartStopSpec getGeoSpec(Drive processedTripSummary) {
        return new GeoStartStopSpec(processedTripSummary);
    }

    /**
     * Rereads the words from mContext's current resources, and formatting uses whatever the last
     * call stored.
     */
    public void refresh() {
        mGeolocationFrom = mContext.getString(R.string.tripListFrom);
        mGeolocationTo = mContext.getString(R.string.tripListTo);
        mGeolocationIn = mContext.getString(R.string.tripListIn) + " ";
        // no prefix when the localized string is empty
        if (mGeolocationIn.length() == 1) {
            mGeolocationIn = "";
        }

        // The formatting methods offset their spans by these lengths, so they are recomputed
        // together with the strings above.
        mInLength = mGeolocationIn.length();
        mFromLength = mGeolocationFrom.length();
        mToLength = mGeolocationTo.length();
    }

    /**
     * LONG puts the from word before the first place in formatFromTo, and SHORT leaves it out.
     */
    public enum Length {
        SHORT,
        LONG
    }

    // wraps a ProcessedTripSummary or Drive for use in geolocated views
    public class GeoStartStopSpec {
        public DateTimePosition _start;
        public DateTimePosition _end;
        /**
         * Copied from a trip summary; the Drive constructor always sets it to false.
         */
        public boolean _tagOnly;
        public ProcessedTripSummary _processedTripSummary;
        public Drive _drive;
        /**
         * A Drive-based spec leaves _processedTripSummary null.
         */
        public GeoStartStopSpec(Drive drive) {
            _start = drive.start;
            _end = drive.end;
            _tagOnly = false;
            _drive = drive;
        }
        public GeoStartStopSpec(ProcessedTripSummary processedTripSummary) {
            _start = processedTripSummary.start;
            _end = processedTripSummary.end;
            _tagOnly = processedTripSummary.tagOnly;
            _processedTripSummary = processedTripSummary;
        }
        public String getStartCity() {
            return _start.getLocality();
        }
        public String getEndCity() {
            return _end.getLocality();
        }
        /**
         * Both time getters use the date format obtained from ConfigUtils when the outer adapter
         * was built.
         */
        public String getStartTime() {
            return mTimeFormatter.format(_start.ts);
        }
        public String getEndTime() {
            return mTimeFormatter.format(_end.ts);
        }
        public String getDuration() {
            // Returns null when there is no end position. Otherwise the duration is the difference
            // of the timestamps in ms; for example, a 45-minute trip gives 2,700,000 ms and the
            // minutes string.
            if (_end != null) {
                long durationMs = _end.ts.getTime() - _start.ts.getTime();
                String durationStr = formatDuration(durationMs);
                String distanceStr;
                // Only the summary constructor can set _tagOnly to true, so _processedTripSummary
                // is present whenever its map-matched kilometres are read here. The other branch
                // formats the duration alone.
                if (_tagOnly) {
                    distanceStr = formatDistance(_processedTripSummary.distanceMapmatchedKm);
                    return String.format(mContext.getString(R.string.tripItemDistanceForDuration), distanceStr, durationStr);
                } else {
                    return String.format(mContext.getString(R.string.tripItemDistanceForDurationTagOnly), durationStr);
                }
            } else {
                return null;
            }
        }
    }
}
