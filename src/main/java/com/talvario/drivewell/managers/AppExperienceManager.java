/*
 * Counts app opens per calendar day in a JSON cache file and uses that history, remote or resource
 * thresholds, the user summary and shared preferences to decide whether to show a rating dialog.
 * updateAppUsageStatistics reads the file through DataCacheManager, bumps today's count or appends
 * a new entry, and writes the whole array back. Entries are only ever appended in date order, so
 * the latest day is the last element, and the two-week count relies on that. The same method sets
 * currentDate, which the append helper reads, so it must run before that helper.
 * showAppExperiencePopupBasedOnConstraints loads the thresholds, checks every condition and, when
 * all pass, shows the dialog and records the show count and time.
 */
package com.talvario.drivewell.managers;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.types.groups.DateEntries;
import com.talvario.drivewell.widgets.AppExperienceDialog;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.UserSummary;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods to manage the app experience
 */
public class AppExperienceManager {
    public static String TAG = AppExperienceManager.class.getSimpleName();
    public static final String APP_USAGE_FILE = "app_usage_data.json";
    public final Gson mGson = new Gson();

    public static final String RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD = "RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD";
    public static final String RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD = "RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD";

    public DwApp mActivity;
    public DataCacheManager mCacheManager;
    /**
     * All six thresholds stay 0 until getAppExperienceSubConfigs assigns them, and with 0 most
     * checks pass trivially.
     */
    public int minDaysRegistered = 0;
    public int minOpenCountInLastTwoWeeks = 0;
    public int minScoredTripsInLastTwoWeeks = 0;
    public double minLatestTwoWeekScore = 0.0;

    public int daysToShowAgain = 0;
    public int maxTimeToShow = 0;

    /**
     * Set only by updateAppUsageStatistics as a yyyy-MM-dd string, and null before that method
     * first runs.
     */
    public String currentDate;

    public AppExperienceManager(DwApp dwApp) {
        mActivity = dwApp;
        mCacheManager = DataCacheManager.getDataCacheManagerInstance(mActivity);
    }

    /**
     * appends a new entry for the current date with a count of one
     */
    private DateEntries[] updateTheDateRecordWithNewEntry(DateEntries[] dateEntries) {
        // Uses currentDate as set by updateAppUsageStatistics, so calling this first would create
        // an entry with a null date.
        DateEntries target = new DateEntries(currentDate, 1);

        int existingEntriesLength = dateEntries.length;
        // Copies into an array one slot longer so the old order is kept and the new day lands
        // last, which the backward scan in getLastTwoWeeksAppOpenCount depends on.
        DateEntries[] newDateRecords = new DateEntries[existingEntriesLength + 1];
        for (int index = 0; index < existingEntriesLength; index++) {
            newDateRecords[index] = dateEntries[index];
        }
        newDateRecords[existingEntriesLength] = target;
        return newDateRecords;
    }

    /**
     * gets app experience sub configs
     */
    public void getAppExperienceSubConfigs(JSONObject subConfigData) {

        // Each threshold comes from the config object when its key is present and non-null,
        // otherwise from the bundled resource default. If one read throws, the fields assigned
        // before it keep their new values and the later ones keep their old values.
        try {
            // The (int) cast unboxes an Integer, so these keys must hold whole numbers that fit in
            // an int. The score below is read through Number and accepts any numeric type.
            minDaysRegistered = isMobileSubConfigPresent(subConfigData, mActivity.getString(R.string.mobile_sub_config_min_days_registered))
                    ? (int) subConfigData.get(mActivity.getString(R.string.mobile_sub_config_min_days_registered)) : mActivity.getResources().getInteger(R.integer.min_days_registered);

            minOpenCountInLastTwoWeeks = isMobileSubConfigPresent(subConfigData, mActivity.getString(R.string.mobile_sub_config_min_opens_two_weeks))
                    ? (int) subConfigData.get(mActivity.getString(R.string.mobile_sub_config_min_opens_two_weeks)) : mActivity.getResources().getInteger(R.integer.min_opens_two_weeks);

            minScoredTripsInLastTwoWeeks = isMobileSubConfigPresent(subConfigData, mActivity.getString(R.string.mobile_sub_config_min_scored_trips_two_weeks))
                    ? (int) subConfigData.get(mActivity.getString(R.string.mobile_sub_config_min_scored_trips_two_weeks)) : mActivity.getResources().getInteger(R.integer.min_scored_trips_two_weeks);

            minLatestTwoWeekScore = isMobileSubConfigPresent(subConfigData, mActivity.getString(R.string.mobile_sub_config_min_two_week_score))
                    ? ((Number) subConfigData.get(mActivity.getString(R.string.mobile_sub_config_min_two_week_score))).doubleValue() : Double.parseDouble(mActivity.getResources().getString(R.string.min_two_week_score));

            daysToShowAgain = isMobileSubConfigPresent(subConfigData, mActivity.getString(R.string.mobile_sub_config_min_days_to_show_again))
                    ? (int) subConfigData.get(mActivity.getString(R.string.mobile_sub_config_min_days_to_show_again)) : mActivity.getResources().getInteger(R.integer.min_days_to_show_again);
            maxTimeToShow = isMobileSubConfigPresent(subConfigData, mActivity.getString(R.string.mobile_sub_config_max_times_to_show))
                    ? (int) subConfigData.get(mActivity.getString(R.string.mobile_sub_config_max_times_to_show)) : mActivity.getResources().getInteger(R.integer.max_times_to_show);
        } catch (JSONException e) {
            e.printStackTrace();
            CLog.e(TAG, "Unexpected error while reading the mobileui config value", e);
        }
    }

    /**
     * gets the App Opens count for last 14 days
     */
    public int getLastTwoWeeksAppOpenCount() {
        int lastTwoWeeksCount = 0;
        // A missing file comes back as an empty string, which leaves the count at 0.
        String jsonData = mCacheManager.readJsonData(APP_USAGE_FILE);
        DateTime today = new DateTime();
        if (!TextUtils.isEmpty(jsonData)) {
            DateEntries[] existingData = mGson.fromJson(jsonData, DateEntries[].class);
            // Walks from the newest entry backwards and stops at the first one older than the
            // window. Because the entries are in date order, everything before it is older too.
            for (int index = existingData.length - 1; index >= 0; index--) {
                final DateTime existingDate = new DateTime(existingData[index].date);
                // A stored date parses to midnight, while the cutoff keeps the current time of
                // day. With a 14-day window, the entry from 14 days ago falls before the cutoff
                // and ends the loop, so today and the 13 days before it are counted.
                if (today.minusDays(mActivity.getResources().getInteger(R.integer.days_in_two_weeks)).isAfter(existingDate)) {
                    break;
                }
                lastTwoWeeksCount += existingData[index].count;
            }
        }

        return lastTwoWeeksCount;
    }

    /**
     * Checks whether the subconfig data is present in the server or not
     */
    public boolean isMobileSubConfigPresent(JSONObject jsonObject, String subConfigParam) {
        // False for a null object and for a key that is missing or holds JSON null.
        return jsonObject != null && !jsonObject.isNull(subConfigParam);
    }

    /**
     * Conditions for displaying the dialog
     */
    public void showAppExperiencePopupBasedOnConstraints(UserSummary userSummary) {

        final DateTime registrationDate = new DateTime(mActivity.mProfile.registrationDate);
        final DateTime today = new DateTime();

        // Refreshes every threshold field before the comparisons below, so each call uses the
        // latest config values.
        getAppExperienceSubConfigs(new AppExperienceDialog().getSubConfig(mActivity));
        final int ratingDialogTriggeredCount = mActivity.getSharedPreferences().getInt(RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD, 0);
        final int scoredTrips = userSummary.tripMetrics.userScoreTrips;
        final double userScore = userSummary.score;

        // Strict comparison: with minDaysRegistered 30, a user registered 31 days ago passes and
        // one registered 30 days ago at this same time does not.
        final boolean crossedDaysThreshold = today.minusDays(minDaysRegistered).isAfter(registrationDate);

        // Defaults to true so a dialog that has never been shown is not held back by the re-show
        // gap.
        boolean crossedThresholdDaysToShowPopUpAgain = true;
        String lastShownDate = mActivity.getSharedPreferences().getString(RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD, null);
        if (lastShownDate != null) {
            DateTime lastActiveDate = new DateTime(lastShownDate);
            // With daysToShowAgain 7, a dialog last shown 8 days ago passes and one shown 6 days
            // ago does not.
            crossedThresholdDaysToShowPopUpAgain = today.minusDays(daysToShowAgain).isAfter(lastActiveDate);
        }

        // The && chain short-circuits, so the usage file is read only once the registration
        // threshold is met. The count check is exclusive: with maxTimeToShow 3 the dialog can
        // appear at counts 0 through 2.
        if (crossedDaysThreshold && getLastTwoWeeksAppOpenCount() >= minOpenCountInLastTwoWeeks && scoredTrips >= minScoredTripsInLastTwoWeeks && userScore >= minLatestTwoWeekScore && ratingDialogTriggeredCount < maxTimeToShow && crossedThresholdDaysToShowPopUpAgain) {
            new AppExperienceDialog().show(mActivity.getSupportFragmentManager(), "AppExperienceDialog");
            int ratingTriggeredCount = mActivity.getSharedPreferences().getInt(RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD, 0);
            SharedPreferences.Editor editor = mActivity.getSharedPreferences()
                    .edit();

            // increment and store the count
            ratingTriggeredCount = ratingTriggeredCount + 1;
            editor.putInt(RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD, ratingTriggeredCount);
            // Stored as the DateTime string form, which the DateTime constructor above parses back
            // when the next gap is checked.
            editor.putString(RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD, String.valueOf(today));

            // apply writes asynchronously, but the in-memory preferences show the new count and
            // date to the next read at once.
            editor.apply();
        }
    }

    /**
     * Read the stored entried from the app_usage_data.json file and add the count for the current day,
     * if the entry exists, otherwise create a new date entry
     */
    public void updateAppUsageStatistics() {
        //format of the date is 'yyyy-mm-dd'
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Uses the device's local clock and zone, so the day boundary follows the phone's
        // settings.
        currentDate = simpleDateFormat.format(new Date());
        Gson gson = new Gson();

        String jsonUsageData = mCacheManager.readJsonData(APP_USAGE_FILE);

        DateEntries[] dateEntries = new DateEntries[]{};
        if (!TextUtils.isEmpty(jsonUsageData)) {
            dateEntries = gson.fromJson(jsonUsageData, DateEntries[].class);
            int length = dateEntries.length;
            if (length > 0) {
                DateEntries latestEntryInTheList = dateEntries[length - 1];
                // Only the last entry can be today because entries are appended in date order. For
                // example, a last entry of {today, 3} becomes 4, while a last entry from yesterday
                // leads to a new {today, 1}.
                if (currentDate.equals(latestEntryInTheList.date)) {
                    int newCount = latestEntryInTheList.count;
                    newCount++;
                    dateEntries[length - 1].count = newCount;
                } else {
                    dateEntries = updateTheDateRecordWithNewEntry(dateEntries);
                }
            }
        } else {
            // An empty or missing file starts a fresh array holding just today's entry.
            dateEntries = updateTheDateRecordWithNewEntry(dateEntries);
        }
        String jsonData = gson.toJson(dateEntries);
        // Rewrites the whole file with the updated array rather than appending to it.
        mCacheManager.saveJsonData(jsonData, APP_USAGE_FILE);
    }
}
