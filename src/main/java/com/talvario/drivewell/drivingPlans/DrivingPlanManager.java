/*
 * Reads, creates and updates driving plans, the user's chosen monthly plans and driving stats
 * through blocking passthru requests, parsing JSON with the Gson instance from GroupManager. List
 * endpoints are paginated: each page's next link is followed until it is null, and every
 * Selectable item is also stored in mResultObjectCache under its own URL. Depending on a flag,
 * that stored item is either the one from the page or a copy fetched again from its own URL.
 * Creates and updates cache the server's reply under the request URL as well. The Maybe and Single
 * wrappers run this blocking work when subscribed, so the subscriber's scheduler decides the
 * thread.
 */
package com.talvario.drivewell.drivingPlans;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupException;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.drivingPlans.DrivingPlan;
import com.talvario.drivewell.types.drivingPlans.SelectedDrivingPlan;
import com.talvario.drivewell.types.drivingPlans.UserDrivingPlan;
import com.talvario.drivewell.types.drivingPlans.UserDrivingStats;
import com.talvario.drivewell.types.groups.Selectable;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.drivewell.types.groups.Synchronizer;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.Single;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * This class requests driving plan data
 */
public class DrivingPlanManager {

    public static final String TAG = "DrivingPlanManager";

    public Model mModel;
    public Context mContext;
    public Gson mGson;

    // Sends requests to the passthru server
    public PassThruRequester mPassRequester;

    // Caches retrieved objects by their url
    public HashMap<String, Object> mResultObjectCache = new HashMap<>();

    // When true, requests that get segment lists will follow segments, and then for each item
    // in the list, will request a full update to that item.
    public boolean mPullEachResultSegmentItemP = true;

    /**
     * This is the base url and type names of known data types from the server
     */
    public enum DataEndpoint {

        /**
         * Each constant pairs a base path with the Gson type of one page (ResultSegment) and the
         * type of one item. The anonymous TypeToken subclasses keep the generic argument, which a
         * plain class literal would lose.
         */
        DRIVING_PLANS("/api/v1/driving_plans/", new TypeToken<ResultSegment<DrivingPlan>>() {}.getType(), new TypeToken<DrivingPlan>(){}.getType()),

        USER_DRIVING_PLANS("/api/v1/user_driving_plans/", new TypeToken<ResultSegment<UserDrivingPlan>>() {}.getType(), new TypeToken<UserDrivingPlan>(){}.getType()),
        USER_DRIVING_STATS("/api/v1/user_driving_stats/", new TypeToken<ResultSegment<UserDrivingStats>>() {}.getType(), new TypeToken<UserDrivingStats>(){}.getType());;

        public String baseUrl;
        public Type resultType;
        public Type itemType;

        DataEndpoint(String baseUrl, Type resultSegmentType, Type itemType) {
            this.baseUrl = baseUrl;
            this.resultType = resultSegmentType;
            this.itemType = itemType;
        }

        public PathBuilder buildUrl() {
            return PathBuilder.make(baseUrl);
        }

        /**
         * Converts the int to text, so id 7 on DRIVING_PLANS appends the path segment 7 to
         * /api/v1/driving_plans/.
         */
        public String getUrlWithResource(int id) {
            return getUrlWithResource(""+id);
        }

        public String getUrlWithResource(String id) {
            return buildUrl().appendPathSegment(""+id).build();
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public Type getResultSegmentType() {return this.resultType;}
        public Type getItemType(){return this.itemType;}
    }

    /**
     * Keeps the application context rather than the one passed in, so this manager, usually held
     * in a static field, does not hold a shorter-lived context such as an Activity.
     */
    public DrivingPlanManager(Model model, Context context) {
        mModel = model;
        mContext = context.getApplicationContext();
        mPassRequester = new PassThruRequester(mContext);
        mGson = GroupManager.getGson();
    }

    /**
     * Each request method carries its own expected success code. Any other code, even another 2xx,
     * throws GroupException with the status and body, so callers only parse bodies from the
     * expected status.
     */
    private PassThruRequester.SynchronousResponse checkRequestResponse(PassThruRequester.REQUEST_METHOD method, PassThruRequester.SynchronousResponse response){
        //Check if http code matches with what we expect
        if(response.httpCode != method.getSuccessHttpResponseCode()) {
            throw new GroupException(response.httpCode, response.response);
        }
        return response;
    }

    /**
     * Fetches one page with a bare GET (no headers, query parameters or body) and parses it as the
     * given ResultSegment type. Any status other than GET's success code throws a plain Exception
     * naming the url and the response.
     */
    private <T extends SerializableToJSON> ResultSegment<T> getDataSegment(Type resultSegmentType, String url) throws Exception {
        PassThruRequester.SynchronousResponse response = mPassRequester.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null, null, null);

        if (response.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
            return mGson.fromJson(response.response, resultSegmentType);
        }

        throw new Exception("Failed to return response to " + url + ": " + response);
    }

    public static DrivingPlanManager mManagerInstance;
    /**
     * Model and context are used only by the first call that creates the instance; later calls
     * return the same manager and ignore them.
     */
    public static DrivingPlanManager getInstance(Model model, Context context) {
        if (mManagerInstance == null) {
            mManagerInstance = new DrivingPlanManager(model, context);
        }
        return mManagerInstance;
    }

    /**
     * GETs one object and reconciles it with mResultObjectCache under its url. With no cached
     * entry, the body is parsed, cached and returned. With a cached entry and a response that did
     * not come from the requester's own cache, the freshly parsed object replaces the old one.
     * With a cached entry and a cached response, the old object is returned without parsing. A
     * non-success status throws GroupException.
     */
    private <T> T getLinkedGroupObject(String url, Type type) {
        PassThruRequester.SynchronousResponse response = mPassRequester.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null,null, null);

        if (response.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
            Object result = mResultObjectCache.get(url);
            if (result != null) {
                //Is the result from cache
                if (!response.isCached) {
                    //New data from server, replace the object
                    T newObject = mGson.fromJson(response.response, type);
                    // The old object's synchronize result only decides whether a debug line is
                    // logged; the new object replaces it in the cache either way.
                    if (result instanceof Synchronizer) {
                        // The old object is a synchronizer, and is updated to the newly retrieved item.
                        if (((Synchronizer) result).synchronize(newObject)) {
                            CLog.d(TAG, "Updated newly retrieved object: " + newObject + " using " + result);
                        }
                    }
                    mResultObjectCache.put(url, newObject);
                    return newObject;
                }
            } else {
                //Cache it
                T newObject = mGson.fromJson(response.response, type);
                mResultObjectCache.put(url, newObject);
                return newObject;
            }
            // Reached only when an object was already cached and the response was served from the
            // requester's cache, so the earlier instance is returned unparsed through an unchecked
            // cast.
            return (T) result;
        }

        throw new GroupException(response.httpCode, response.response);
    }

    /**
     * This will create a new object as a sub object of the low level base url, and return the created object.
     */
    @SuppressWarnings("unchecked")
    public <T extends SerializableToJSON> T createObject (DataEndpoint dataEndpoint, String jsonString, Type type) {
        // POSTs the JSON to the endpoint's base path, and it is the server's reply, not the
        // request JSON, that is parsed into the given type.
        String url = dataEndpoint.buildUrl().build();
        PassThruRequester.REQUEST_METHOD method = PassThruRequester.REQUEST_METHOD.POST;
        PassThruRequester.SynchronousResponse response = mPassRequester.synchronousRequest(method, url, null, null, jsonString);
        // A status other than POST's success code throws GroupException before any parsing.
        checkRequestResponse(method, response);
        T newObject = mGson.fromJson(response.response, type);
        // Cached under the collection url, so a later create on the same endpoint overwrites this
        // entry.
        mResultObjectCache.put(url, newObject);
        return newObject;
    }


    /**
     * get the user's current driving plan.
     * @return Maybe with a UserDrivingPlan if exists
     */
    public Maybe<UserDrivingPlan> currentDrivingPlan() {
        // Walks the user's plans page by page and emits the first one whose end_date falls in the
        // current calendar month or the next one. If none does, the Maybe completes empty. Months
        // are compared in the default time zone, checking both year and month.
        return
                Maybe.create((MaybeEmitter<UserDrivingPlan> emitter) -> {
                    // A single Calendar is reused for every plan's end date; processItem
                    // overwrites it for each item.
                    final Calendar endDateCal = Calendar.getInstance();
                    final Calendar currentCal = Calendar.getInstance(); // current month
                    final Calendar nextCal = Calendar.getInstance(); // next month

                    final java.util.Date currentDate = new java.util.Date();
                    currentCal.setTime(currentDate);
                    nextCal.setTime(currentDate);
                    // Calendar.add rolls the year, so in December nextCal becomes January of the
                    // following year and the YEAR comparison still matches.
                    nextCal.add(Calendar.MONTH, 1);

                    String url = DataEndpoint.USER_DRIVING_PLANS.buildUrl().build();
                    // Any exception from the search or a page request is caught by Maybe.create
                    // and delivered as onError.
                    searchSegmentedData(UserDrivingPlan.RESULTSEGMENT_TYPE, url, new GroupManager.QuerySpec<UserDrivingPlan>(false, false, false, null) {
                        @Override
                        public boolean processItem(UserDrivingPlan userDrivingPlan, int index) {
                            endDateCal.setTime(userDrivingPlan.end_date);

                            // check that current date is in selected period
                            boolean inPeriod = (currentCal.get(Calendar.YEAR) == endDateCal.get(Calendar.YEAR) && currentCal.get(Calendar.MONTH) == endDateCal.get(Calendar.MONTH));
                            // or the following period
                            boolean inNextPeriod = (nextCal.get(Calendar.YEAR) == endDateCal.get(Calendar.YEAR) && nextCal.get(Calendar.MONTH) == endDateCal.get(Calendar.MONTH));

                            boolean currentPlanP = inPeriod || inNextPeriod;

                            // false ends the walk once the current plan is emitted
                            if (currentPlanP) {
                                emitter.onSuccess(userDrivingPlan);
                                return false;
                            }

                            return true;
                        }
                    });

                    // isDisposed is already true after onSuccess or after the subscriber disposes,
                    // so onComplete is sent only when no plan matched.
                    if (!emitter.isDisposed()) {
                        // emitter was not called yet
                        emitter.onComplete(); // Will be treated by the caller as a Maybe.empty()
                        return;
                    }
                });
    }

    /**
     * Follows next links from url until a page's next is null, collecting every item of every page
     * in order. dataType must be the ResultSegment type, because it is passed to getDataSegment.
     * When mPullEachResultSegmentItemP is true, each Selectable item costs an extra GET. Any
     * failed page or item request throws, and the partial list is discarded.
     */
    public <T extends SerializableToJSON> ArrayList<T> getAllSegmentData(Type dataType, String url) throws Exception {
        ArrayList<T> data = new ArrayList<>();
        ResultSegment<T> resultSegment;
        String nextSegment = url;

        while (nextSegment != null) {
            resultSegment = getDataSegment(dataType, nextSegment);
            for(T dataItem : resultSegment.results) {
                if (dataItem instanceof Selectable) {
                    // Get/Cache a Reference to the data item
                    Selectable selectableItem = (Selectable) dataItem;
                    if (mPullEachResultSegmentItemP) {
                        //Gets data loaded from the individual object location
                        Object currentObject = getLinkedGroupObject(selectableItem.getSelfUrl(), selectableItem.getSerializableType());
                        mResultObjectCache.put(selectableItem.getSelfUrl(), currentObject);
                    } else {
                        mResultObjectCache.put(selectableItem.getSelfUrl(), selectableItem);
                    }
                }
                // The item as it appeared in the page is added, never the object fetched from its
                // own url.
                data.add(dataItem);
            }
            nextSegment = resultSegment.next;
        }

        return data;
    }

    /**
     * Retrieves a single result segment from the url, using the query parameters of the query spec.
     *
     * @return The ResultSegment specified by the url.
     */
    public <T extends SerializableToJSON> ResultSegment<T> searchDataSegment(Type resultSegmentType,
                                                                             String url,
                                                                             GroupManager.QuerySpec querySpec) throws Exception {
        // The spec's parameters go on the GET. With isForceFresh, GroupManager.NO_CACHE_PARAMS are
        // merged in and win on any shared key.
        HashMap<String, String> queryParams = querySpec.getQueryParams();
        if (querySpec.isForceFresh()) {
            queryParams.putAll(GroupManager.NO_CACHE_PARAMS);
        }

        // Unlike getDataSegment, this request carries query parameters; a non-success status again
        // throws a plain Exception.
        PassThruRequester.SynchronousResponse response = mPassRequester.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, url, null, queryParams, null);

        if (response.httpCode == PassThruRequester.REQUEST_METHOD.GET.getSuccessHttpResponseCode()) {
            return mGson.fromJson(response.response, resultSegmentType);
        }

        throw new Exception("Failed to return response to " + url + ": " + response);
    }

    /**
     * This is a general paginated retrieval of the objects.
     * The query spec's processItem is called for each item in each paginated segment until it returns false.
     */
    @SuppressWarnings("unchecked")
    public <T extends SerializableToJSON> void searchSegmentedData(Type resultSegmentType,
                                                                   String url,
                                                                   GroupManager.QuerySpec<T> querySpec) throws Exception {
        // A null spec returns at once without any request.
        if (querySpec  == null) {
            return;
        }
        ResultSegment<T> resultSegment;
        String nextSegment = url;

        // The index runs across all pages rather than restarting at 0. With pages of 10 items, the
        // first item of page two gets index 10.
        int currentIndex = 0;
        while (nextSegment != null) {
            // The same spec and its query parameters are applied to every page request, including
            // those for next links.
            resultSegment = searchDataSegment(resultSegmentType, nextSegment, querySpec);

            for(T dataItem : resultSegment.results) {
                if (dataItem instanceof Selectable) {
                    // Get/Cache a Reference to the data item
                    Selectable selectableItem = (Selectable) dataItem;

                    // A true value here costs one extra GET per Selectable item, through
                    // getLinkedGroupObject.
                    if (querySpec.shouldUpdateCachePerItem()) {
                        // Load the full object from its own url.
                        T currentObject = getLinkedGroupObject(selectableItem.getSelfUrl(), selectableItem.getSerializableType());
                        mResultObjectCache.put(selectableItem.getSelfUrl(), currentObject);
                    } else {
                        // Cache the item as returned in the segment.
                        mResultObjectCache.put(selectableItem.getSelfUrl(), dataItem);
                    }
                }

                // A false from processItem ends the search at once: later items and pages are
                // never fetched, and items cached so far stay cached.
                if (!querySpec.processItem(dataItem, currentIndex++)) {
                    return;
                }
            }
            nextSegment = resultSegment.next;
        }
    }

    /**
     * Formats as abbreviated month name followed by the four-digit year, in the default locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM yyyy");

    /**
     * This will select a UserDrivingPlan for next month.
     * @param drivingPlan the DrivingPlan to select
     */
    public Single<UserDrivingPlan> selectMonthlyDrivingPlan(DrivingPlan drivingPlan) {
        // Sets day 1 before adding the month, so from the 31st the result is still the 1st of next
        // month. Adding first would clamp the day to the next month's length.
        Single<UserDrivingPlan> result = Single.create(emitter -> {
            // use first day of next month
            Calendar nextCal = Calendar.getInstance();
            nextCal.set(Calendar.DAY_OF_MONTH, 1);
            nextCal.add(Calendar.MONTH, 1);

            String dateStr = FrontendUtilities.getFormattedDate(nextCal.getTime());

            SelectedDrivingPlan selectedPlan = new SelectedDrivingPlan(drivingPlan.id, dateStr);
            // Creates the plan synchronously inside the Single. A GroupException from an
            // unexpected status ends the Single with onError.
            emitter.onSuccess(createObject(DataEndpoint.USER_DRIVING_PLANS, selectedPlan.toJSONString(), UserDrivingPlan.SERIALIZABLE_TYPE));
        });

        return result;
    }

    /**
     * update an existing UserDrivingPlan.
     * @param userDrivingPlanId id of the UserDrivingPlan to update
     * @param drivingPlanId the DrivingPlan id to use
     * @return the updated UserDrivingPlan
     */
    public Single<UserDrivingPlan> updateMonthlyDrivingPlan(int userDrivingPlanId, int drivingPlanId) {
        // Sends only the new plan id with a null date, PUT to the existing user plan's own url.
        Single<UserDrivingPlan> result = Single.create(emitter -> {
            SelectedDrivingPlan selectedPlan = new SelectedDrivingPlan(drivingPlanId, null);
            emitter.onSuccess(updateObject(userDrivingPlanId, DataEndpoint.USER_DRIVING_PLANS, selectedPlan.toJSONString(), UserDrivingPlan.SERIALIZABLE_TYPE));
        });

        return result;
    }

    /**
     * This will update an object as a sub object of the low level base url, and return the updated object.
     */
    @SuppressWarnings("unchecked")
    public <T extends SerializableToJSON> T updateObject (int id, DataEndpoint dataEndpoint, String jsonString, Type type) {
        // Appends the id and a trailing slash to the built base path, so for id 12 the url ends in
        // 12/.
        String url = dataEndpoint.buildUrl().build()+id+"/";
        PassThruRequester.REQUEST_METHOD method = PassThruRequester.REQUEST_METHOD.PUT;
        PassThruRequester.SynchronousResponse response = mPassRequester.synchronousRequest(method, url, null, null, jsonString);
        // A status other than PUT's success code throws GroupException before parsing.
        checkRequestResponse(method, response);
        T newObject = mGson.fromJson(response.response, type);
        // Caches the reply under that item url, replacing any object cached there earlier.
        mResultObjectCache.put(url, newObject);
        return newObject;
    }

    /**
     * Picks the miles or kilometres title resource and fills its placeholder with the month and
     * year. Then it bolds the text from the start up to the first occurrence of the month string.
     * For example, if the filled title is "X for M", only "X for " is bold.
     */
    public static SpannableStringBuilder getMonthlyMilesTitle(Context context, java.util.Date date, boolean forMiles) {
        final String monthYearString = DATE_FORMAT.format(date);

        String unit = forMiles ? context.getString(R.string.dash_card_monthly_miles_title)
                               : context.getString(R.string.dash_card_monthly_km_title);

        String monthlyMilesTitle = String.format(unit, monthYearString);

        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(monthlyMilesTitle);
        final StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        final int monthPosition = monthlyMilesTitle.indexOf(monthYearString);
        spannableBuilder.setSpan(styleSpan, 0, monthPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableBuilder;
    }

    /**
     * Fetches every page of driving plans, completing empty when there are none and emitting the
     * full list otherwise. Fetch failures become onError.
     */
    public Maybe<ArrayList<DrivingPlan>> getDrivingPlans() {
        return Maybe.create((MaybeEmitter<ArrayList<DrivingPlan>> emitter) -> {

            String url = DataEndpoint.DRIVING_PLANS.buildUrl().build();
            ArrayList<DrivingPlan> data = getAllSegmentData(DrivingPlan.RESULTSEGMENT_TYPE, url);
            if(data.isEmpty()) {
                emitter.onComplete();
            } else {
                emitter.onSuccess(data);
            }
        });
    }
    /**
     * Runs the same fetch on the caller's thread, returning an empty list instead of completing
     * empty and throwing instead of emitting onError.
     */
    public ArrayList<DrivingPlan> getDrivingPlansArrayList() throws Exception {
        String url = DataEndpoint.DRIVING_PLANS.buildUrl().build();
        return getAllSegmentData(DrivingPlan.RESULTSEGMENT_TYPE, url);
    }

    /**
     * Same pattern as getDrivingPlans, over the user's selected plans.
     */
    public Maybe<ArrayList<UserDrivingPlan>> getUserDrivingPlans() {
        return Maybe.create((MaybeEmitter<ArrayList<UserDrivingPlan>> emitter) -> {

            String url = DataEndpoint.USER_DRIVING_PLANS.buildUrl().build();
            ArrayList<UserDrivingPlan> data = getAllSegmentData(UserDrivingPlan.RESULTSEGMENT_TYPE, url);
            if(data.isEmpty()) {
                emitter.onComplete();
            } else {
                emitter.onSuccess(data);
            }
        });
    }
    /**
     * Blocking form of getUserDrivingPlans: it returns the possibly empty list and throws on
     * failure.
     */
    public ArrayList<UserDrivingPlan> getUserDrivingPlansArrayList() throws Exception {
        String url = DataEndpoint.USER_DRIVING_PLANS.buildUrl().build();
        return getAllSegmentData(UserDrivingPlan.RESULTSEGMENT_TYPE, url);
    }

    /**
     * Same pattern as getDrivingPlans, over the user's driving stats.
     */
    public Maybe<ArrayList<UserDrivingStats>> getUserDrivingStats() {
        return Maybe.create((MaybeEmitter<ArrayList<UserDrivingStats>> emitter) -> {

            String url = DataEndpoint.USER_DRIVING_STATS.buildUrl().build();
            ArrayList<UserDrivingStats> data = getAllSegmentData(UserDrivingStats.RESULTSEGMENT_TYPE, url);
            if(data.isEmpty()) {
                emitter.onComplete();
            } else {
                emitter.onSuccess(data);
            }
        });
    }
    /**
     * Blocking form of getUserDrivingStats: it returns the possibly empty list and throws on
     * failure.
     */
    public ArrayList<UserDrivingStats> getUserDrivingStatsArrayList() throws Exception {
        String url = DataEndpoint.USER_DRIVING_STATS.buildUrl().build();
        return getAllSegmentData(UserDrivingStats.RESULTSEGMENT_TYPE, url);
    }
}
