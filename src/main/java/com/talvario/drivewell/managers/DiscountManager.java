package com.talvario.drivewell.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;

import io.reactivex.Observable;

import io.reactivex.subjects.PublishSubject;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Manages Discount Class
 *
 */
public abstract class DiscountManager {

    public static final String TAG = DiscountManager.class.getSimpleName();
    public static final String PREF_DISCOUNT_RESPONSE = "PREF_DISCOUNT_RESPONSE";
    public static final String LAST_DISCOUNT_API_CALL = "LAST_DISCOUNT_API_CALL";
    public static final String DISCOUNT_LAST_UPDATED = "DISCOUNT_LAST_UPDATED";

    public static DateTime mLastDiscountApiCall;
    public static DateTime mLastDiscountUpdate;

    public PassThruRequester mPassThruRequestor;
    public PublishSubject<Boolean> responseSubject = PublishSubject.create();

    public Gson mGson = new Gson();
    public SharedPreferences mSharedPreferences = Sp.get();
    public DiscountSubscriber mDiscountSubscriber = null;

    /**
     * Gets the Staleness retry minute value from configuration manager
     *
     * @param context Context
     * @return stale retry minutes as defined on the resource file or from the server
     */
    private int getStaleRetryMins(final Context context) {
        // The server config value overrides the resource default only when a config manager exists
        // and holds the key.
        final String discountStaleRetryConfig = context.getString(R.string.mobile_config_discount_stale_retry);
        int discountStaleRetryMins = context.getResources().getInteger(R.integer.discount_stale_retry_mins);

        ClientConfigurationManager clientConfigManager = DwApplication.mClientConfigManager;
        if (clientConfigManager != null && clientConfigManager.hasKey(discountStaleRetryConfig)) {
            discountStaleRetryMins = DwApplication.mClientConfigManager.getInteger(discountStaleRetryConfig);
        }

        return discountStaleRetryMins;
    }

    /**
     * Gets the Interval time after which Discount API must be refreshed
     *
     * @param context Context
     * @return update interval minutes as defined in the resource file or received from the server
     */
    private int getUpdateIntervalMins(final Context context) {
        // Same override rule as the stale retry value.
        final String discountUpdateIntervalConfig = context.getString(R.string.mobile_config_discount_update_interval);
        int discountUpdateIntervalMins = context.getResources().getInteger(R.integer.discount_update_interval_mins);

        ClientConfigurationManager clientConfigManager = DwApplication.mClientConfigManager;
        if (clientConfigManager != null && clientConfigManager.hasKey(discountUpdateIntervalConfig)) {
            discountUpdateIntervalMins = DwApplication.mClientConfigManager.getInteger(discountUpdateIntervalConfig);
        }

        return discountUpdateIntervalMins;
    }

    /**
     * Returns the time stored under the given key in the DateTime format
     *
     * @return stored time in DateTime format
     */
    private DateTime getUpdatedTime(final String prefKey) {
        // shouldPollApi checks that the stored value is non-empty before calling this.
        final DateTime lastUpdated = new DateTime(mSharedPreferences.getString(prefKey, ""));
        return lastUpdated;
    }

    /**
     * Sets the Pass through requestor
     *
     * @param context Activity Context
     */
    private void setPassThruResquestor(Context context) {
        // Created once. Later calls keep the requester built from the first context.
        if (mPassThruRequestor == null) {
            mPassThruRequestor = new PassThruRequester(context);
        }
    }

    /**
     * Caches the response and its last updated time in the shared preferences so that other classes can consume
     *
     * @param prefKey value stored as the last updated time
     * @param response response data in String format
     */
    public void cacheResponse(final String prefKey, final String response) {

        if (mSharedPreferences == null) {
            return;
        }

        final SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        // prefKey is stored as the last-updated time and later parsed by getUpdatedTime, so it
        // must be a timestamp string DateTime can read.
        prefsEditor.putString(DISCOUNT_LAST_UPDATED, prefKey);
        prefsEditor.putString(PREF_DISCOUNT_RESPONSE, response);
        prefsEditor.apply();
    }

    /**
     * Returns the Discount Response from the shared preferences
     *
     * @return the fetched discount response
     */
    public String getCachedResponse() {
        if (mSharedPreferences == null) {
            return "";
        }
        return mSharedPreferences.getString(PREF_DISCOUNT_RESPONSE, "");
    }

    /**
     * Notifies the subscriber with the new discount data
     */
    public void notifySubscriber() {
        if (mDiscountSubscriber == null) {
            return;
        }
        mDiscountSubscriber.notifyOnDiscountDataUpdated();
    }

    /**
     * Call the Discount API via pass through requestor
     *
     * @param context Activity context
     * @param profile user profile information
     */
    public void pollDiscountData(final Context context, final Profile profile) {
        if (profile == null) {
            CLog.e(TAG, "Profile is null when trying to call Discount API", null);
            return;
        }

        setPassThruResquestor(context);
        final String urlEndpoint = getUrl(profile.shortUserId);

        // The call time is stored before the request, so failed or empty responses also count as a
        // call. The stale retry window then limits how often they are repeated.
        if(mSharedPreferences != null) {
            final DateTime dateNow = new DateTime();
            String lastCalledDate = dateNow.toString("yyyy-MM-dd'T'HH:mm:ssZ");
            mSharedPreferences.edit().putString(LAST_DISCOUNT_API_CALL, lastCalledDate).apply();
        }

        try {
            final PassThruRequester.SynchronousResponse synchronousResponse = mPassThruRequestor.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, urlEndpoint, null, null, null);

            // Only the GET success code with a non-empty body reaches handleResponseData. Other
            // outcomes are logged and nothing is cached here.
            if (synchronousResponse.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
                String response = synchronousResponse.response;
                if (!TextUtils.isEmpty(response)) {
                    handleResponseData(response);
                } else {
                    CLog.e(TAG, "The Discount API response was empty", null);
                }
            } else {
                CLog.e(TAG, "Request code " + synchronousResponse.httpCode, null);
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to fetch Discount data ", e);
        }
    }

    /**
     * 1. Gets current date and last updated time on the shared preferences
     * 2. Checks if its time to Poll discount API or not
     *
     * @param context Activity context
     * @return True if refresh interval is passed or last API called is more than stale retry time
     */
    public boolean shouldPollApi(final Context context) {
        final int discountUpdateIntervalMins = getUpdateIntervalMins(context);
        final int discountStaleRetryMins = getStaleRetryMins(context);

        if (mSharedPreferences != null) {
            // Either timestamp missing forces a poll.
            if(TextUtils.isEmpty(mSharedPreferences.getString(DISCOUNT_LAST_UPDATED, "")) || TextUtils.isEmpty(mSharedPreferences.getString(LAST_DISCOUNT_API_CALL, ""))){
                return true;
            }
            mLastDiscountUpdate = getUpdatedTime(DISCOUNT_LAST_UPDATED);
            mLastDiscountApiCall = getUpdatedTime(LAST_DISCOUNT_API_CALL);
        }

        // If preferences are null, the static times keep values from an earlier call. Joda treats
        // a null start as now, giving zero minutes.
        final Duration timePassedSinceLastUpdate = new Duration(mLastDiscountUpdate, new DateTime());
        // getStandardMinutes truncates, so 59 min 59 s counts as 59.
        int updateIntervalMinutes = (int) (timePassedSinceLastUpdate.getStandardMinutes());
        // Both limits must pass: at least the update interval since the last update, and more than
        // the stale retry time since the last call. For example, with interval 60 and stale 15,
        // updated 90 min ago and called 10 min ago gives false, while called 20 min ago gives
        // true.
        if (updateIntervalMinutes < discountUpdateIntervalMins) {
            return false; //Not time for polling Discount API yet
        }

        final Duration timePassedSinceLastAPICall = new Duration(mLastDiscountApiCall, new DateTime());
        long discountStaleRetryMinutes = timePassedSinceLastAPICall.getStandardMinutes();
        if (discountStaleRetryMinutes <= discountStaleRetryMins) {
            return false;// API called less than stale time
        }
        return true; //time to poll API
    }

    public void subscribeToDiscountUpdates(final DiscountSubscriber discountSubscriber) {
        // Holds a single subscriber; a new one replaces the previous.
        mDiscountSubscriber = discountSubscriber;
    }

    public Observable<Boolean> subscribeToDiscountUpdates() {
        // A PublishSubject emits only to current observers, so values sent before subscribing are
        // not replayed.
        return responseSubject;
    }

    /**
     * abstract methods defined to process, save and provide the GET call's response and details
     */

    public abstract void handleResponseData(String response);

    public abstract String getUrl(long userId);

}
