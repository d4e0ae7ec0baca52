/*
 * Decides when to fetch a user's current premium score and fetches it, keeping the raw response
 * and two timestamps in shared preferences. shouldPollApi first requires a profile registered more
 * than 21 days ago. It then allows a call when either timestamp is missing, or when the last
 * stored score is at least 12 hours old and the last call attempt is more than 60 minutes old.
 * pollScoreApi records the attempt time and then makes a blocking GET request. A non-empty
 * successful body is stored under PREMIUM_SCORE with a fresh update time, and the one registered
 * subscriber is then notified.
 */
package com.talvario.drivewell.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.Sp;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class PremiumScoreHelper {

    public static final String TAG = "PremiumScoreHelper";
    public static final String PREMIUM_SCORE = "PREMIUM_SCORE";

    /**
     * Static, and filled in by shouldPollApi from the stored timestamps.
     */
    public static DateTime mLastScoreUpdate;
    public static DateTime mLastScoreApiCall;

    public final String API_ENDPOINT_PREFIX = "/api/v1/appusers";
    public final String API_ENDPOINT_SUFFIX = "score/current";
    public final String SCORE_LAST_UPDATED = "SCORE_LAST_UPDATED";
    public final String LAST_SCORE_API_CALL = "LAST_SCORE_API_CALL";
    public final int DAYS_SINCE_REGISTRATION = 21;
    public final int UPDATE_MINS = 12 * 60; // 12 hours
    public final int STALE_RETRY = 60; // 60 minutes

    public static PremiumScoreHelper premiumScoreHelperInstance;
    /**
     * Captured once, when the instance is built.
     */
    public SharedPreferences mSharedPreferences = Sp.get();
    public PremiumScoreSubscriber premiumScoreSubscriber = null;
    public PassThruRequester mPassThruRequester;
    public PremiumScoreHelper() {

    }

    private String getCurrentDateAsString() {
        DateTime currentDate = new DateTime();
        // The pattern includes the zone offset, which the DateTime string constructor in
        // getUpdatedTime parses back.
        return currentDate.toString("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public static PremiumScoreHelper getInstance() {
        if (premiumScoreHelperInstance == null) {
            premiumScoreHelperInstance = new PremiumScoreHelper();
        }
        return premiumScoreHelperInstance;
    }

    /**
     * Callers first check that the stored value is non-empty, as shouldPollApi does.
     */
    private DateTime getUpdatedTime(String id) {
        String dateAsString = mSharedPreferences.getString(id, "");
        DateTime value = new DateTime(dateAsString);

        return value;
    }

    private String getUrl(long mUserId) {

        // Example: user 42 gives the path segments /api/v1/appusers, 42 and score/current.
        return PathBuilder.make("")
                .appendPathSegment(API_ENDPOINT_PREFIX)
                .appendPathSegment(String.valueOf(mUserId))
                .appendPathSegment(API_ENDPOINT_SUFFIX)
                .build();
    }

    private void handleResponseData(final String data) {
        if (data == null) {
            return;
        }

        try {
            // The response is stored before notifying, so the subscriber reads the new score. Any
            // exception here is logged instead of being thrown.
            updateSharedPreferences(data);
            notifySubscriber();
        } catch (Exception e) {
            CLog.e("Error while reading user API response: ", e.getLocalizedMessage(), null);
        }
    }

    private void notifySubscriber() {
        if (premiumScoreSubscriber == null) {
            return;
        }
        premiumScoreSubscriber.onScoreUpdated();
    }

    private void setPassThruRequester(Context context) {
        if (mPassThruRequester == null) {
            // Built once on first use and reused for every later poll.
            mPassThruRequester = new PassThruRequester(context);
        }
    }

    private void updateSharedPreferences(final String data) {
        if (mSharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        String currentDate = getCurrentDateAsString();
        editor.putString(SCORE_LAST_UPDATED, currentDate);
        editor.putString(PREMIUM_SCORE, data);
        editor.apply();
    }

    // Returns true if the user was registered more than three weeks ago
    public boolean isAfterFirstThreeWeeks(Profile profile) {

        Date registrationDate = profile.registrationDate;

        if (registrationDate == null) {
            return false;
        }
        DateTime dateTime = new DateTime(registrationDate);
        DateTime today = new DateTime();
        // True only when the registration time is more than 21 days before now. Example:
        // registration 22 days ago gives true, and registration 20 days ago gives false.
        today = today.minusDays(DAYS_SINCE_REGISTRATION);
        return today.isAfter(dateTime);
    }

    /**
     * Calls the Premium Score api, should execute on background thread
     *
     * @param context current app context
     * @param profile the current user's profile object
     */

    public void pollScoreApi(Context context, Profile profile) {
        if (profile == null) {
            CLog.e(TAG, "Profile is null when trying to call User Score API", null);
            return;
        }
        setPassThruRequester(context);

        String url = getUrl(profile.shortUserId);

        if (mSharedPreferences != null) {
            String currentDate = getCurrentDateAsString();
            // The attempt time is saved before the request, so a failed call still counts toward
            // the 60-minute retry window.
            mSharedPreferences.edit().putString(LAST_SCORE_API_CALL, currentDate).apply();
        }
        try {
            PassThruRequester.SynchronousResponse synchronousResponse = mPassThruRequester.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null, null, null);
            PassThruRequester.REQUEST_METHOD method = PassThruRequester.REQUEST_METHOD.GET;
            int requestCode = synchronousResponse.httpCode;
            // Success means the exact status code that the GET method reports as its success code.
            // Any other code is only logged.
            if (requestCode == method.getSuccessHttpResponseCode()) {
                String responseBody = synchronousResponse.response;
                if (!TextUtils.isEmpty(responseBody)) {
                    handleResponseData(responseBody);
                } else {
                    CLog.e(TAG, "The User Score API response was empty", null);
                }
            } else {
                CLog.e(TAG, "Request code for User Score API call: " + requestCode, null);
            }

        } catch (Exception e) {
            CLog.e(TAG, "Failed to fetch User Score data ", e);
        }
    }


    public boolean shouldPollApi(Context context, Profile profile) {

        if (profile == null) {
            return false;
        }
        if (!isAfterFirstThreeWeeks(profile)) {
            return false;
        }

        if (mSharedPreferences != null) {
            // A missing value for either timestamp allows a call at once, without checking ages.
            if (TextUtils.isEmpty(mSharedPreferences.getString(SCORE_LAST_UPDATED, "")) ||
                    TextUtils.isEmpty(mSharedPreferences.getString(LAST_SCORE_API_CALL, ""))) {
                return true;
            }

            mLastScoreUpdate = getUpdatedTime(SCORE_LAST_UPDATED);
            mLastScoreApiCall = getUpdatedTime(LAST_SCORE_API_CALL);
        }

        DateTime currentTime = new DateTime();

        // Example: a score stored 11 hours ago is 660 minutes old, which is under 720, so no call
        // is made.
        long delta = (int) new Duration(mLastScoreUpdate, currentTime).getStandardMinutes();
        if (delta < this.UPDATE_MINS) {
            return false;
        }

        // Example: with the score 13 hours old, a last attempt 30 minutes ago gives false and one
        // 90 minutes ago gives true.
        delta = new Duration(mLastScoreApiCall, currentTime).getStandardMinutes();
        return delta > this.STALE_RETRY;
    }

    public void subscribeToScoreUpdates(PremiumScoreSubscriber subscriber) {
        // Only one subscriber is kept, and each call replaces the previous one.
        premiumScoreSubscriber = subscriber;
    }

}
