/*
 * Supplies the discount endpoint URL for a user and checks incoming response text by parsing it as
 * a DiscountResponse. If it parses to a non-null object, the text is cached with a timestamp and
 * subscribers are signalled. getDiscount later re-parses that cached text and returns the first
 * result, so the two methods share state only through the inherited response cache.
 */
package com.talvario.drivewell.discount;

import com.talvario.drivewell.managers.DiscountManager;
import com.talvario.drivewell.types.v2.DiscountResponse;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;

import org.joda.time.DateTime;

public class DiscountInformationManager extends DiscountManager {

    public static final String TAG = "DiscountInformationManager";

    public static final String DISCOUNT_ENDPOINT_URL = "/api/v1/discounts/";
    public static final String USER_ID_KEY = "user_id";
    public static DiscountInformationManager instance;

    /**
     * Built on the first call and reused by every later call.
     */
    public static DiscountInformationManager getInstance() {
        if (instance == null) {
            instance = new DiscountInformationManager();
        }
        return instance;
    }

    public Discount getDiscount() {
        String cachedResponse = getCachedResponse();
        // An empty cache returns null, just as an unparsable cache or a missing or empty results
        // array does.
        if (!cachedResponse.isEmpty()) {
            try {
                DiscountResponse discountResponse = mGson.fromJson(cachedResponse, DiscountResponse.class);
                // Only the first entry of results is returned; any further entries are ignored.
                return (discountResponse != null && discountResponse.results != null && discountResponse.results.length > 0)
                            ? discountResponse.results[0] : null;
            } catch (Exception e) {
                CLog.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    @Override
    public String getUrl(long userId) {
        // The user id is sent as the user_id query parameter in decimal, so user 42 adds
        // user_id=42.
        return PathBuilder.make(DISCOUNT_ENDPOINT_URL)
                .appendQueryParameter(USER_ID_KEY, String.valueOf(userId))
                .build();
    }

    @Override
    public void handleResponseData(String responseResponse) {
        try {
            DiscountResponse discountResponse = mGson.fromJson(responseResponse, DiscountResponse.class);
            // The parsed object is only a validity check: the raw text is what gets cached, paired
            // with the current time as Joda's ISO-format string.
            if (discountResponse != null) {
                cacheResponse(new DateTime().toString(), responseResponse);
                // Subscribers receive true before notifySubscriber runs. A parse failure is only
                // logged, so nothing is cached or signalled.
                responseSubject.onNext(true);
                notifySubscriber();
            }
        } catch (Exception e) {
            CLog.e(TAG, e.getLocalizedMessage(), e);
        }
    }

}
