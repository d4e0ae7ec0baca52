/*
 * Manages the signed-in user's family group on a REST backend and keeps the results in memory: the
 * user's own profile, the family group, its member list and any pending invitations. Each network
 * call is a blocking request through a pass-through requester, checked against the method's
 * success code and parsed by a Gson set up for underscore field names. Parsed objects go into a
 * map keyed by URL and guarded by its own monitor, while family state is guarded by mStatusSynch.
 * RxJava wrappers run the blocking calls on the io scheduler and deliver results on the Android
 * main thread; the "safe" variants run them on a new thread while the caller waits on an
 * ObserverFuture. One shared instance is made by create and fetched by get, and synch has to load
 * the user's profile before the family and invitation methods that read it.
 */
package com.talvario.drivewell.groups;

import android.content.Context;
import android.location.Geocoder;
import android.os.Looper;
import android.text.TextUtils;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.types.LastLocation;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.ProfileField;
import com.talvario.drivewell.types.groups.Relationship;
import com.talvario.drivewell.types.groups.Relationship.MembershipStatus;
import com.talvario.drivewell.types.groups.Selectable;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.drivewell.types.groups.Synchronizer;
import com.talvario.drivewell.util.DataCache;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.PassThruRequester.REQUEST_METHOD;
import com.talvario.sdk.PassThruRequester.SynchronousResponse;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared instance that owns the HTTP requester, the Gson converter, the object cache and the
 * family state for the process.
 */
public class GroupManager {
    /**
     * Preference key read by shouldShowFamilyCard; when the key is absent the card is shown.
     */
    public static final String PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY = "PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY";
    public static final String TAG = "GroupManager";
    /**
     * HTTP status that testGroupExists reports as "group no longer exists" rather than as an
     * error.
     */
    public static final int OBJECT_NOT_EXISTS_ERROR = 404;
    public static final boolean FORCE_TRAILING_SLASH = true;

    /**
     * When true, create replaces the existing instance instead of returning it.
     */
    public static boolean ALLOW_MULTI_INSTANCE = false;
    /**
     * When true, the constructor wipes the requester's HTTP cache before any request is made.
     */
    public static boolean CLEAR_HTTP_CACHE_ON_CREATION = false;
    /**
     * Set by create and returned by get; stays null until create runs.
     */
    public static GroupManager mManager = null;
    /**
     * Merged into the query parameters of a search whose QuerySpec asks for fresh data, so the
     * response may be at most one second old. The double-brace initializer builds an anonymous
     * HashMap subclass that holds this single entry.
     */
    public static final HashMap<String, String> NO_CACHE_PARAMS = new HashMap<String, String>() {
        {
            put("cache-control", "max-age=1");
        }
    };

    /**
     * When true, getAllSegmentData fetches every Selectable item again from its own self URL
     * before caching it, which costs one extra GET per item. When false, the copy embedded in the
     * segment is cached as it is.
     */
    public boolean mPullEachResultSegmentItemP = true;

    public Model mModel;
    public PassThruRequester mPassRequestor;
    public Gson mGson;
    public Context mAppContext;
    /**
     * Wall-clock time in milliseconds stamped at the end of each blocking synch call.
     */
    public long mLastSynchMilli = 0;

    /**
     * Profile of the signed-in user, loaded from the appusers "me" resource on the first synch. It
     * is null before that and again after clearGroupFamilyData.
     */
    public MemberProfile me;

    /**
     * Replaced with a new list at the start of each family synch, so a caller still holding the
     * old list keeps the old contents.
     */
    public ArrayList<MemberProfile> mFamily = new ArrayList<>();

    /**
     * Set by family and invitation synchs, by joining or creating a group, and cleared when the
     * user leaves.
     */
    public Group myFamilyGroup;
    public Geocoder mGeocoder;

    /**
     * Maps a resource URL to its last parsed object. Every read and write locks the map itself.
     */
    public HashMap<String, Object> mResultObjectCache = new HashMap<>();
    /**
     * Set by notifyGroupStatusChanged. The next family or invitation search passes it as
     * forceFresh and then resets it to false.
     */
    public boolean mFamilyStatusChangedP = false;

    /**
     * Drive retention window in days. The constructor replaces the default of 30 with the user's
     * preference.
     */
    public int mNumDaysToKeepDrives = 30;
    /**
     * Set from the group creator's id during an invitation synch and set to true by createAFamily.
     * Leaving the group or clearing family data resets it to false.
     */
    public boolean mIsAdministratorOfFamilyP = false;

    /**
     * Null until the first INVITATIONS synch finishes; after that, ordered by group id.
     */
    public ArrayList<Invitation> mInvitations;

    /**
     * When true, a family synch also keeps members whose invitation is still pending.
     */
    public boolean mIncludeInvitedMembersP = false;

    /**
     * Only FAMILY and INVITATIONS match a case in synch, so ALL only loads the user's profile and
     * stamps the sync time.
     */
    public enum SynchType {
        INVITATIONS, FAMILY, ALL
    }

    /**
     * Builds the converter used for every response. Date and TimeZone each get both a deserializer
     * and a serializer, and Gson joins them into one adapter per type. LOWER_CASE_WITH_UNDERSCORES
     * maps a Java field such as invitationCode to the JSON key invitation_code.
     */
    public static Gson getGson() {
        GsonBuilder builder = new GsonBuilder().registerTypeAdapter(Date.class,
                new DateDeserializer())
                .registerTypeAdapter(Date.class, new DateSerializer())
                .registerTypeAdapter(TimeZone.class,
                        new TimeZoneDeserializer())
                .registerTypeAdapter(TimeZone.class,
                        new TimeZoneSerializer())
                .registerTypeAdapter(AppServerErrorCode.class,
                        new AppServerErrorCodeDeserializer());
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        builder.registerTypeAdapter(UserTransportationMode.class,
                new JsonDeserializer<UserTransportationMode>() {
                    @Override
                    public UserTransportationMode deserialize(
                            JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        // A JSON null means driver instead of leaving the field null.
                        if (json.isJsonNull()) {
                            return UserTransportationMode.DRIVER;
                        } else {
                            // The value is upper-cased so that lower-case server strings match
                            // enum names; for example "iscar" becomes "ISCAR", which maps to
                            // DRIVER.
                            String jStr = json.getAsJsonPrimitive().getAsString().toUpperCase();
                            if ("ISCAR".equals(jStr)) {
                                return UserTransportationMode.DRIVER;
                            } else {
                                for (UserTransportationMode t : UserTransportationMode
                                        .values()) {
                                    if (t.name().equals(jStr)) {
                                        return t;
                                    }
                                }
                                // Any string that matches no enum name becomes OTHER instead of
                                // failing the parse.
                                return UserTransportationMode.OTHER;
                            }
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Keeps only the application context so that the manager, which lives as long as the process,
     * does not hold an activity. It ends by registering on the event bus so that
     * onFamilyDataCleared receives FamilyClearData events.
     */
    public GroupManager(Model m, Context c) {
        mModel = m;
        mAppContext = c.getApplicationContext();
        mGson = getGson();
        mPassRequestor = new PassThruRequester(mAppContext);
        if (CLEAR_HTTP_CACHE_ON_CREATION) {
            try {
                mPassRequestor.clearHttpCache();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reads the "number_days_to_keep_trip" preference as a positive integer, with "30" as its
        // stored default and the current field value as the fallback.
        mNumDaysToKeepDrives = Sp.getPreferenceAsPositiveInteger(
                Sp.get(mAppContext),
                mNumDaysToKeepDrives, "number_days_to_keep_trip", "30");
        // The Geocoder is made once and shared through getGeocode.
        mGeocoder = new Geocoder(mAppContext, Locale.getDefault());
        BusProvider.bus.register(this);
    }

    /**
     * Throws IllegalStateException until create has run once.
     */
    public static GroupManager get() {
        if (mManager == null) {
            throw new IllegalStateException(
                    "Cannot retrieve GroupManager before it is created");
        } else {
            return mManager;
        }
    }

    /**
     * Without ALLOW_MULTI_INSTANCE a second call logs a warning and returns the first instance,
     * ignoring the new arguments. With it set, the static reference moves to the new instance, and
     * the earlier one stays registered on the bus.
     */
    public static GroupManager create(Model m, Context c) {
        if (null != mManager && !ALLOW_MULTI_INSTANCE) {
            CLog.w(TAG,
                    "Trying to instantiate duplicate GroupManagers");
            return mManager;
        } else {
            mManager = new GroupManager(m, c);
            return mManager;
        }
    }

    /**
     * Pool with five core threads that runs the tasks passed to postWork;
     * ScheduledThreadPoolExecutor is a ThreadPoolExecutor subclass.
     */
    public ThreadPoolExecutor mWorkExecutor = new ScheduledThreadPoolExecutor(
            5);

    public void postWork(Runnable task) {
        mWorkExecutor.execute(task);
    }

    /**
     * Returns the code already held in memory without any request. It is null when there is no
     * family group or when the user is not its creator.
     */
    public String getCurrentInvitationCode() {
        if (myFamilyGroup != null && isAdministratorP()) {
            return myFamilyGroup.invitationCode;
        } else
            return null;
    }

    /**
     * Blocking, so callers must run it off the main thread. It first fetches the family group
     * again so that its expiry flag matches the server, then asks the server for a new code only
     * when needed. A user who is not the creator, or who has no group, gets IllegalStateException,
     * because isAdministratorP returns false when the group is null.
     */
    public String getInvitationCode(
            boolean renewInvitationCodeIfNecessaryP) {
        if (!isAdministratorP()) {
            throw new IllegalStateException(
                    "Only the admin of a group can create an invitation code");
        } else {
            try {
                myFamilyGroup = (Group) getLinkedGroupObject(
                        myFamilyGroup.getSelfUrl(),
                        Group.SERIALIZABLE_TYPE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String invitationCode = myFamilyGroup.invitationCode;
            Boolean isCodeExpired = myFamilyGroup
                    .isInvitationCodeExpired();
            // A null expiry flag always requests a code. An expired code is renewed only when
            // renewal is asked for; otherwise the expired code is returned as it is.
            if (isCodeExpired == null
                    || (renewInvitationCodeIfNecessaryP
                    && isCodeExpired == true)) {
                // create invitationCode
                myFamilyGroup.makeInvitationCode = true;
                try {
                    myFamilyGroup = putObject(myFamilyGroup);
                } catch (Exception e) {
                    // The PUT failed, so the in-memory group is still the same object; clearing
                    // the flag keeps a later PUT of it from asking for a code again.
                    myFamilyGroup.makeInvitationCode = null;
                    throw new RuntimeException(e);
                }

                // The group parsed from the PUT response carries the code the server generated.
                invitationCode = myFamilyGroup.invitationCode;
            }

            return invitationCode;
        }

    }

    /**
     * POSTs a relationship holding the user's id and the invitation code to usergroups, then
     * fetches that relationship again so that its group can be resolved. Marking the status as
     * changed makes the next synch bypass HTTP caching. Requires me to be loaded.
     */
    public Group joinGroupByInvitation(String invite)
            throws InterruptedException {
        Relationship r = new Relationship();
        r.userId = me().id;
        r.invitationCode = invite;
        Relationship processedR = createObject(
                GroupManager.BaseDataEndpoint.USER_GROUPS, r);
        processedR = processedR.synch();
        myFamilyGroup = processedR.getRelatedGroup();
        notifyGroupStatusChanged();
        return myFamilyGroup;
    }

    /**
     * Options for a segmented search plus a callback for each item. processItem returns false to
     * stop the whole search, including pages not yet fetched.
     */
    public abstract static class QuerySpec<S> {
        public boolean forceCache = false;
        public boolean forceFresh = false;
        public boolean updateCachePerItem = false;

        public HashMap<String, String> queryParams;

        /**
         * Delegates with no extra parameters, which leaves an empty parameter map.
         */
        public QuerySpec(boolean forceCache, boolean forceFresh,
                         boolean updateCachePerItem) {
            this(forceCache, forceFresh, updateCachePerItem, null);

        }

        public HashMap<String, String> getQueryParams() {
            return queryParams;
        }

        public boolean isForceFresh() {
            return this.forceFresh;
        }

        public boolean shouldCache() {
            return this.forceCache;
        }

        public boolean shouldUpdateCachePerItem() {
            return this.updateCachePerItem;
        }

        /**
         * Copies the caller's parameters into a map of its own, so that searchDataSegment adding
         * the no-cache entry never changes the caller's map.
         */
        public QuerySpec(boolean forceCache, boolean forceFresh,
                         boolean updateCachePerItem,
                         HashMap<String, String> queryParams) {
            this.forceCache = forceCache;
            this.forceFresh = forceFresh;
            this.updateCachePerItem = updateCachePerItem;
            this.queryParams = new HashMap<>();
            if (queryParams != null) {
                this.queryParams.putAll(queryParams);
            }
        }

        /**
         * The count is the zero-based position of the item across all segments so far, not within
         * the current segment.
         */
        public abstract boolean processItem(S dataItem,
                                            int perSegmentItemCount);
    }

    /**
     * Runs the blocking getAllSegmentData on a new thread and makes the calling thread wait on the
     * future for the combined list. Success arrives through onNext and onComplete; failures are
     * passed to the future through onError.
     */
    public <T extends SerializableToJSON> ArrayList<T> safeGetAllSegmentData(final Type resultSegmentType,
                                                                           final String segmentUrl) throws InterruptedException {
        ObserverFuture<?> future = new ObserverFuture<Object>();
        final Observer<ArrayList<T>> subscriber = (Observer<ArrayList<T>>) future
                .getSimpleResultObserver();
        Thread tThread = new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<T> allSegmentData = getAllSegmentData(
                            resultSegmentType, segmentUrl);
                    subscriber.onNext(allSegmentData);
                    subscriber.onComplete();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        };
        tThread.start();
        return (ArrayList<T>) future.get();
    }

    /**
     * Registers, once per member key, a lazy provider in the global data cache that fetches the
     * member's last location with a blocking GET when asked. A member whose key already has a
     * provider is left as it is.
     */
    private void registerMemberDataProviders(final MemberProfile profile) {
        String locationId = getLocationDataCacheKey(
                profile.getId());
        DataCache cache = DwApplication.mGlobalDataCache;
        if (!cache.hasDefaultDataProvider(locationId)) {
            cache.registerDefaultDataProvider(locationId,
                    () -> getLastLocation(profile.getId()));
        }
    }

    /**
     * Walks the pages by following each segment's next URL until it is null. Every Selectable item
     * is cached under its self URL, and every item is passed to processItem. For example, with
     * pages of 20 and 5 items, processItem sees counts 0 to 24; if it returns false at count 3, no
     * later item or page is fetched. A null spec returns at once without any request.
     */
    public <T extends SerializableToJSON> void searchSegmentedData(Type converterType, String baseUrl,
                                                                   QuerySpec<T> querySpec) throws Exception {
        if (querySpec == null) {
            return;
        } else {
            // the item count runs on across all segments
            int resultCount = 0;
            for (String currUrl = baseUrl; currUrl != null; ) {
                ResultSegment<T> segmentResults = searchDataSegment(
                        converterType, currUrl, querySpec);
                for (T serialObject : segmentResults.results) {
                    if (serialObject instanceof Selectable) {
                        Selectable s = ((Selectable) serialObject);
                        // With per-item updates on, each item is fetched again from its own URL,
                        // which costs one GET per item, and the fresh copy is cached in place of
                        // the embedded one.
                        if (querySpec.shouldUpdateCachePerItem()) {
                            Object updatedS = getLinkedGroupObject(s.getSelfUrl(),
                                    s.getSerializableType());
                            synchronized (mResultObjectCache) { mResultObjectCache.put(s.getSelfUrl(), updatedS); }
                        } else {
                            synchronized (mResultObjectCache) { mResultObjectCache.put(s.getSelfUrl(), serialObject); }
                        }
                    }
                    boolean keepGoing = querySpec.processItem(
                            serialObject,
                            resultCount);
                    if (!keepGoing) {
                        return;
                    } else {
                        // The count grows only after processItem agrees to continue, so it always
                        // equals the number of items accepted so far.
                        ++resultCount;
                    }
                }
                currUrl = segmentResults.next;
            }
        }
    }

    /**
     * Empties the URL cache under its own lock. Callers that also hold mStatusSynch take the locks
     * in the order mStatusSynch, then cache.
     */
    public void clearAllCache() {
        synchronized (mResultObjectCache) { mResultObjectCache.clear(); }
    }

    /**
     * The flag is set under the status lock, but the event is posted outside it, so bus
     * subscribers do not run while holding that lock. The flag makes the next family or invitation
     * search request fresh data.
     */
    public void notifyGroupStatusChanged() {
        synchronized (mStatusSynch) {
            mFamilyStatusChangedP = true;
        }

        BusProvider.bus.post(new FamilyStatusChanged());
    }

    /**
     * Builds the cutoff as now minus 24 times the retention days in hours; 30 days gives 720 hours
     * back. A drive with no start is never outside the period.
     */
    public boolean isOutsideTripPeriod(Drive d) {
        Calendar c = GregorianCalendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        Date startDate = c.getTime();

        if (d.start != null
                && d.start.ts.getTime() < startDate.getTime()) {
            return true;
        } else
            return false;
    }

    /**
     * Runs the blocking removal on the io scheduler and delivers the boolean on the main thread.
     * Nothing is emitted once the subscriber is disposed.
     */
    private void removeNonAdmin(final MemberProfile member,
                                Observer<Boolean> observer) {

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> subscriber)
                    throws Exception {
                try {
                    Boolean isDeleted = removeNonAdmin(member);
                    if (!subscriber.isDisposed()) {
                        subscriber.onNext(isDeleted);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    if (!subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }

        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Deletes the member's usergroup relationship by its id through the shared instance. When the
     * member has no relationship, it returns false without sending any request.
     */
    private boolean removeNonAdmin(MemberProfile member)
            throws Exception {
        Relationship memberRelationship = member.getMemberRelationship();
        boolean deleted = false;
        if (memberRelationship != null) {
            CLog.i(TAG,
                    "Call to delete object removeNonAdmin(...)");
            GroupManager.get().deleteObject(
                    BaseDataEndpoint.USER_GROUPS,
                    memberRelationship.getId());
            deleted = true;
        }
        return deleted;
    }

    /**
     * Defaults to true when the preference has never been written.
     */
    public boolean shouldShowFamilyCard() {
        return AppPrefs
                .get()
                .getBoolean(
                        PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY,
                        true);
    }

    /**
     * Does not write the preference when the configured app version is "mock", but still returns
     * the value it was given. commit writes to disk synchronously.
     */
    public boolean setShouldShowFamilyCard(boolean shouldShowFamilyCardP) {
        if (!mModel.getConfiguration().getAppVersion()
                .equals("mock")) {
            AppPrefs.get().edit()
                    .putBoolean(PREF_SHOULD_SHOW_CREATE_FAMILY_CARD_KEY,
                            shouldShowFamilyCardP)
                    .commit();
        }
        return shouldShowFamilyCardP;
    }

    /**
     * Event type that, when posted on the bus, makes the manager drop all family data and both
     * caches.
     */
    public static class FamilyClearData {
    }

    /**
     * Bus handler that clears family state, the object cache and the requester's HTTP cache, then
     * announces the change with FamilyStatusChanged. It does not set mFamilyStatusChangedP,
     * because the caches it clears hold nothing stale.
     */
    @Subscribe
    public void onFamilyDataCleared(FamilyClearData data) {
        clearGroupFamilyData(true);
        try {
            mPassRequestor.clearHttpCache();
        } catch (IOException e) {
            e.printStackTrace();
        }
        CLog.i(TAG, "<><><><> Cleared family data from deregister <><><><><>");
        BusProvider.bus.post(new FamilyStatusChanged());
    }

    /**
     * Monitor that guards the family list, the family group, the admin flag, the status-changed
     * flag and me wherever those are read or written under it.
     */
    public Object mStatusSynch = new Object();

    /**
     * Resets the family card preference to shown, drops the family group, the admin flag and the
     * member list, and sets me to null so that the next synch loads the profile again.
     */
    private void clearGroupFamilyData(boolean clearObjectCache) {
        synchronized (mStatusSynch) {
            setShouldShowFamilyCard(true);
            if (clearObjectCache) {
                clearAllCache();
            }
            myFamilyGroup = null;
            mIsAdministratorOfFamilyP = false;
            mFamily.clear();
            me = null;

        }
    }

    /**
     * Runs createObject on a new thread while the caller waits. Any failure is rethrown as
     * CmtRuntimeException carrying only the exception's text.
     */
    public <T extends Selectable> T safeCreateObject(
            final BaseDataEndpoint objType, final T templateObject) {
        ObserverFuture<T> future = new ObserverFuture<T>();
        final Observer<T> subscriber = future
                .getSimpleResultObserver();
        Thread tThread = new Thread() {
            @Override
            public void run() {
                try {
                    T created = createObject(objType,
                            templateObject);
                    subscriber.onNext(created);
                    subscriber.onComplete();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        };
        tThread.start();
        try {
            return future.get();
        } catch (Exception e) {
            throw new CmtRuntimeException(e.toString());
        }
    }

    /**
     * POSTs the template's JSON to the endpoint's base URL and treats any status other than the
     * POST success code as a GroupException. The reply is parsed with the endpoint's item type and
     * cached under the self URL the server returned, so objType must match T.
     */
    public <T extends Selectable> T createObject(
            BaseDataEndpoint objType, T templateObject) {
        String jsonRepresentation = templateObject.toJSONString();
        String createUrl = objType.getBaseUrl();
        SynchronousResponse response = mPassRequestor
                .synchronousRequest(REQUEST_METHOD.POST, createUrl, null,
                        null, jsonRepresentation);
        response = checkRequestResponse(REQUEST_METHOD.POST,
                response);
        T result = mGson.fromJson(response.response, objType.getItemType());
        synchronized (mResultObjectCache) { mResultObjectCache.put(result.getSelfUrl(), result); }
        return result;
    }

    /**
     * Rebuilds the member list from the usergroups relationships. The query is filtered by
     * group_id once the group is known and left unfiltered before that. Errors on a single
     * relationship are logged and that relationship is skipped, so one bad member does not end the
     * sync. Relationships of groups that are not FAMILY are ignored.
     */
    private void synchFamily(HashSet<MemberProfile.SynchType> synchSpec)
            throws Exception {
        synchronized (mStatusSynch) {
            // setup family
            mFamily = new ArrayList<MemberProfile>();

            // Refreshes the user's own profile first, because each relationship is matched against
            // me's id.
            me.synch(synchSpec);

            String searchGroupUrl = null;

            if (myFamilyGroup == null) {
                searchGroupUrl = BaseDataEndpoint.USER_GROUPS
                        .buildUrl().build();
            } else {
                searchGroupUrl = BaseDataEndpoint.USER_GROUPS
                        .buildUrl()
                        .appendQueryParameter("group_id",
                                myFamilyGroup.getId() + "")
                        .build();
            }

            // Taking mStatusSynch again here is harmless, since Java monitors are reentrant and
            // the outer block already holds it.
            synchronized (mStatusSynch) {
                final String synchUrl = searchGroupUrl;
                searchSegmentedData(
                        Relationship.RESULTSEGMENT_TYPE,
                        searchGroupUrl,
                        new QuerySpec<Relationship>(false,
                                mFamilyStatusChangedP, false) {
                            @Override
                            public boolean processItem(
                                    Relationship currRelationship,
                                    int numResultsProcessed) {
                                try {
                                    Relationship current = currRelationship
                                            .synch();
                                    MemberProfile relatedMember = current
                                            .getRelatedProfile();
                                    Group g = currRelationship.getRelatedGroup();
                                    if (Group.GroupType.FAMILY.name()
                                            .equals(g.group_type)) {
                                        // Keeps admins and members; pending invitees are kept only
                                        // when mIncludeInvitedMembersP is set.
                                        if (currRelationship.membershipStatus == MembershipStatus.ADMIN
                                                || currRelationship.membershipStatus == MembershipStatus.MEMBER
                                                || (mIncludeInvitedMembersP && currRelationship.membershipStatus == MembershipStatus.INVITE_PENDING)) {
                                            // Pending invitees get only their profile fields; full
                                            // members get the whole sync spec the caller asked
                                            // for.
                                            if (currRelationship.membershipStatus == MembershipStatus.INVITE_PENDING) {
                                                relatedMember
                                                        .synch(new HashSet<MemberProfile.SynchType>() {
                                                            {
                                                                add(MemberProfile.SynchType.PROFILE_FIELDS);
                                                            }
                                                        });
                                            } else {
                                                relatedMember
                                                        .synch(synchSpec);
                                            }
                                            // When the user appears in a family relationship, that
                                            // relationship's group becomes the family group.
                                            if (relatedMember.getId() == me
                                                    .getId()) {
                                                myFamilyGroup = g;
                                            }
                                            registerMemberDataProviders(relatedMember);
                                            mFamily.add(relatedMember);
                                        }
                                    }

                                } catch (Exception e) {
                                    CLog.e(TAG,
                                            "Errors receiving data for: "
                                                    + synchUrl, e);
                                }
                                // Always continues, so every relationship on every page is
                                // examined.
                                return true;
                            }
                        });
                // reset the status changed flag
                mFamilyStatusChangedP = false;

            }
        }

    }

    /**
     * Rebuilds the invitation list and the family group from all relationships of the user. Unlike
     * the family sync, an error on any relationship stops the whole method. If the user belongs to
     * several family groups, the last one in server order becomes the family group; if none, it
     * becomes null.
     */
    private void synchAllInvitations(HashSet<MemberProfile.SynchType> synchSpec)
            throws Exception {
        mInvitations = new ArrayList<Invitation>();
        me.synch(synchSpec);
        Group myFamily = null;
        String invitationSearchUrl = BaseDataEndpoint.USER_GROUPS
                .buildUrl().appendQueryParameter("user_id", me.getId() + "")
                .build();
        // retrieve all invites
        final ArrayList<Relationship> inviteRelationships = new ArrayList<Relationship>();
        // Only the search runs under mStatusSynch; the relationships are collected first and
        // synced after the lock is released.
        synchronized (mStatusSynch) {
            searchSegmentedData(
                    Relationship.RESULTSEGMENT_TYPE,
                    invitationSearchUrl,
                    new QuerySpec<Relationship>(false,
                            mFamilyStatusChangedP, false) {

                        @Override
                        public boolean processItem(
                                Relationship currRelationship,
                                int numResultsProcessed) {
                            inviteRelationships.add(currRelationship);
                            return true;
                        }
                    });
            // set the flag back
            mFamilyStatusChangedP = false;

        }

        // The priority queue orders invitations by the id of the group to join. Its iteration
        // order is not sorted, which is why it is emptied with poll further down.
        PriorityQueue<Invitation> inviteList = new PriorityQueue<>(
                10, new Comparator<Invitation>() {
            @Override
            public int compare(Invitation lhs,
                               Invitation rhs) {
                if (lhs.getGroupToJoin().getId() < rhs
                        .getGroupToJoin().getId()) {
                    return -1;
                } else if (lhs.getGroupToJoin()
                        .getId() == rhs.getGroupToJoin()
                        .getId()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        for (Relationship curr : inviteRelationships) {
            Relationship current = curr.synch();
            Group currFamily = current.getRelatedGroup();
            if (Group.GroupType.FAMILY.name().equals(
                    currFamily.group_type)) {
                // The status comes from the relationship as listed, not from the synced copy.
                MembershipStatus currStatus = curr.membershipStatus;
                if (currStatus == MembershipStatus.ADMIN
                        || currStatus == MembershipStatus.MEMBER) {
                    myFamily = currFamily;
                    // The user counts as admin when the user created the group.
                    mIsAdministratorOfFamilyP = (currFamily.creatorUserId
                            .intValue() == me.getId());
                    MemberProfile relatedMember = curr
                            .getRelatedProfile();
                    relatedMember.synch(synchSpec);
                }
                // For a pending invite, the group is fetched again to find its creator, whose name
                // and photo are shown with the invitation.
                if (currStatus == MembershipStatus.INVITE_PENDING) {
                    Group g = currFamily.synch();
                    MemberProfile creator = g.getCreatorsProfile();
                    creator.synch(synchSpec);
                    inviteList.add(new Invitation(
                            currFamily.groupName,
                            creator.username,
                            creator.getPhotoUrl(), curr));
                }
            }
        }
        // Polling yields invitations in ascending group id; the order of two invitations to the
        // same group is not defined.
        while (inviteList.size() > 0) {
            mInvitations.add(inviteList.poll());
        }

        // Assigned only at the end, so the family group keeps its old value if anything above
        // throws.
        myFamilyGroup = myFamily;
    }

    /**
     * Looks up the invitee by exact username, takes the first match, and POSTs a pending
     * relationship into the family group. The message starts as the invitee error, becomes the
     * invalid-username text when no user matches, and becomes the success text once the
     * relationship is created. myFamilyGroup must be set; otherwise the outer catch reports the
     * failure through onError.
     */
    public void inviteUser(final String userName,
                           Observer<String> observer) {
        Observable.create(new ObservableOnSubscribe<String>() {
            public void subscribe(ObservableEmitter<String> subscriber)
                    throws java.lang.Exception {
                try {
                    String resultMessage = mAppContext
                            .getResources()
                            .getString(
                                    R.string.family_management_send_invitation_invitee_error,
                                    userName);
                    String successMessage = mAppContext
                            .getResources()
                            .getString(
                                    R.string.family_management_send_invitation_success);
                    String searchUser = BaseDataEndpoint.APP_USERS
                            .buildUrl()
                            .appendQueryParameter("username", userName).build();
                    try {
                        ArrayList<MemberProfile> userList = GroupManager
                                .get()
                                .getAllSegmentData(
                                        MemberProfile.RESULTSEGMENT_TYPE,
                                        searchUser);
                        if (userList.size() == 0) {
                            resultMessage = mAppContext
                                    .getResources()
                                    .getString(
                                            R.string.family_management_invalid_username_error);
                        } else {

                            MemberProfile invitee = userList.get(0);
                            Relationship r = new Relationship();
                            r.groupId = myFamilyGroup.id;
                            r.userId = invitee
                                    .getId();
                            r.membershipStatus = MembershipStatus.INVITE_PENDING;
                            Relationship created = GroupManager.get().createObject(
                                    GroupManager.BaseDataEndpoint.USER_GROUPS, r);
                            if (null != created) {
                                resultMessage = successMessage;
                            }
                        }
                    } catch (GroupException e) {
                        if (!subscriber.isDisposed()) {
                            // A 400 from the lookup or the create gets a readable message naming
                            // the invitee before the error is passed on.
                            if (e.getResponseCode() == 400) {
                                e.setUserMessage(mAppContext
                                        .getResources()
                                        .getString(
                                                R.string.family_management_send_invitation_invitee_error,
                                                userName));
                            }
                            subscriber.onError(e);
                        }
                        CLog.e(TAG, e.toString(), e);
                        // Returns so that no onNext follows the onError sent above.
                        return;
                    }

                    if (!subscriber.isDisposed()) {
                        subscriber.onNext(resultMessage);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    CLog.e(TAG,
                            "Failed to send invitation " + userName, e);
                    if (!subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);

    }

    /**
     * Null until an INVITATIONS sync has finished.
     */
    public ArrayList<Invitation> getInvitations() {
        return mInvitations;
    }

    /**
     * Bus event posted after the family membership changes or the family data is cleared.
     */
    public static class FamilyStatusChanged {
    }

    /**
     * Builds the drive query for one user: newest first (the minus sign reverses the drive_start
     * ordering), hidden drives excluded, and a trip_start_lb lower bound from the retention window
     * only when that window is positive.
     */
    private String getQueryStringUrl(int userId) {
        PathBuilder builder = BaseDataEndpoint.DRIVES
                .buildUrl().appendQueryParameter("user_id", userId + "")
                .appendQueryParameter("ordering", "-drive_start")
                .appendQueryParameter("hide", "false");
        if (mNumDaysToKeepDrives > 0) {
            builder.appendQueryParameter("trip_start_lb",
                            Utils.getStartDate(mNumDaysToKeepDrives));
        }
        return builder.build();

    }

    /**
     * Collects the drive links in server order with fresh data forced and without fetching any
     * drive itself. An error in collecting them ends the search.
     */
    public ArrayList<DriveLink> getAllDriveLinks(MemberProfile member) throws Exception {
        final ArrayList<DriveLink> allDrives = new ArrayList<>();

        String query = getQueryStringUrl(member.getId());

        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, query, new QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink currRelationship, int numResultsProcessed) {
                try {
                    allDrives.add(currRelationship);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return true;
            }
        });

        return allDrives;
    }

    /**
     * The server query has neither a date bound nor a hide filter, so filtering happens here. Each
     * link's drive is fetched on its own thread, skipped if hidden or without a start, geocoded if
     * it has not been, and kept only if it started after the cutoff. Any failure is rethrown and
     * ends the whole search.
     */
    public ArrayList<Drive> getAllDrives(MemberProfile member) throws Exception {
        final ArrayList<Drive> allDrives = new ArrayList<>();

        Calendar c = GregorianCalendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        final Date startDate = c.getTime();
        FrontendUtilities.getFormattedDate(startDate);
        String query = BaseDataEndpoint.DRIVES.buildUrl()
                .appendQueryParameter("user_id", member.getId() + "")
                .appendQueryParameter("ordering", "-drive_start").build();

        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, query, new QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink currRelationship, int numResultsProcessed) {
                try {
                    Drive currDrive = (Drive) GroupManager.get().safeGetLinkedGroupObject(currRelationship.getLinkedDriveUrl(), Drive.SERIALIZABLE_TYPE);
                    if (!currDrive.hide && null != currDrive.start) {
                        if (!currDrive.hasGeoSynched()) {
                            currDrive.updateGeoLocation();
                        }

                        // Strictly after the cutoff, so a drive starting exactly at the cutoff is
                        // dropped.
                        if (currDrive.start.ts.getTime() > startDate
                                .getTime()) {
                            allDrives.add(currDrive);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return true;
            }
        });

        return allDrives;
    }

    /**
     * Because the query is ordered newest first, the first visible drive inside the window is the
     * latest one, and returning false stops the search there. A failure on a single drive is
     * logged and the search moves on to the next. Returns null when no drive qualifies.
     */
    public Drive getLastDrive(MemberProfile member) throws Exception {
        final ArrayList<Drive> allDrives = new ArrayList<>();

        Calendar c = GregorianCalendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -24 * mNumDaysToKeepDrives);
        final Date startDate = c.getTime();

        String query = getQueryStringUrl(member.getId());

        searchSegmentedData(DriveLink.RESULTSEGMENT_TYPE, query, new QuerySpec<DriveLink>(false, true, false) {
            @Override
            public boolean processItem(DriveLink currRelationship, int numResultsProcessed) {
                try {
                    Drive currDrive = (Drive) GroupManager.get().safeGetLinkedGroupObject(currRelationship.getLinkedDriveUrl(), Drive.SERIALIZABLE_TYPE);
                    if (!currDrive.hide && null != currDrive.start) {
                        if (!currDrive.hasGeoSynched()) {
                            currDrive.updateGeoLocation();
                        }

                        if (currDrive.start.ts.getTime() > startDate.getTime()) {
                            allDrives.add(currDrive);
                            return false;
                        }
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "Errors retrieving drive: " + currRelationship.getLinkedDriveUrl(), null);
                }

                return true;
            }
        });

        if (allDrives.size() > 0) {
            return allDrives.get(0);
        }
        return null;
    }

    /**
     * Blocking GET of the user's location resource; any status other than GET success becomes a
     * GroupException.
     */
    public LastLocation getLastLocation(int userId) {
        String query = "/api/v1/appusers/" + userId + "/location";

        SynchronousResponse response = mPassRequestor.synchronousRequest(REQUEST_METHOD.GET, query, null, null, null);
        response = checkRequestResponse(REQUEST_METHOD.GET, response);
        return mGson.fromJson(response.response, LastLocation.class);
    }

    /**
     * Returns the list itself, not a copy. The lock covers only reading the reference, so callers
     * iterate outside it.
     */
    public ArrayList<MemberProfile> getFamily() {
        synchronized (mStatusSynch) {
            return mFamily;
        }
    }

    /**
     * Orders the family with the user first, then the group creator, then everyone else in an
     * undefined order, because a priority queue is not stable. For example [B, me, Creator] yields
     * me, Creator, B. me must be loaded when there are two or more members, since the comparator
     * reads its id.
     */
    public ArrayList<MemberProfile> getSortedFamilyMemberList() {
        synchronized (mStatusSynch) {
            if (null == mFamily) {
                return null;
            }
            int originalSize = mFamily.size();

            ArrayList<MemberProfile> ordered = new ArrayList<MemberProfile>();
            Comparator<MemberProfile> compare = new Comparator<MemberProfile>() {

                @Override
                public int compare(MemberProfile lhs, MemberProfile rhs) {
                    if (lhs.getId() == me.id.intValue()) {
                        return -1;
                    } else if (rhs.getId() == me.id.intValue()) {
                        return 1;
                    } else if (isAdministratorP(lhs)) {
                        return -1;
                    } else if (isAdministratorP(rhs)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };

            PriorityQueue<MemberProfile> members = new PriorityQueue<MemberProfile>(
                    10, compare);

            for (MemberProfile member : mFamily) {
                members.add(member);
            }

            int newSize = mFamily.size();

            while (members.size() > 0) {
                ordered.add(members.poll());
            }

            // The size is compared before and after filling the queue to log when the list changed
            // while being read.
            if (newSize != originalSize) {
                CLog.w(TAG,
                        "concurrent modification of mFamily while getSortedFamilyMemberList");
            }

            return ordered;
        }
    }

    /**
     * Puts the user first, then members by overall score from highest to lowest, and members
     * without a score last. For example, scores 80, 92 and none become 92, 80, none after the
     * user. An empty family gives null rather than an empty list.
     */
    public ArrayList<MemberProfile> getScoreSortedFamilyMemberList() {
        synchronized (mStatusSynch) {
            if (null == mFamily) {
                CLog.e(TAG,
                        "mFamily is null when getting score sorted family member list", null);
                return null;
            }

            ArrayList<MemberProfile> ordered = new ArrayList<MemberProfile>();
            Comparator<MemberProfile> compare = new Comparator<MemberProfile>() {

                @Override
                public int compare(MemberProfile lhs, MemberProfile rhs) {
                    if (lhs.getId() == me.id.intValue()) {
                        return -1;
                    } else if (rhs.getId() == me.id.intValue()) {
                        return 1;
                    } else if (null != lhs.getCurrentScore()
                            && null != lhs.getCurrentScore().overall
                            && rhs.getCurrentScore() != null
                            && rhs.getCurrentScore().overall != null) {
                        // compareTo is negated so that higher scores come first.
                        return -lhs.getCurrentScore().overall
                                .compareTo(rhs
                                        .getCurrentScore().overall);
                    } else if (null != lhs.getCurrentScore()
                            && lhs.getCurrentScore().overall != null
                            && (rhs.getCurrentScore() == null || rhs
                            .getCurrentScore().overall == null)) {
                        return -1;
                    } else if ((null == lhs.getCurrentScore() || null == lhs
                            .getCurrentScore().overall)
                            && (null != rhs.getCurrentScore() && null != rhs
                            .getCurrentScore().overall)) {
                        return 1;
                    } else {
                        // they are both null
                        return 0;
                    }
                }
            };

            PriorityQueue<MemberProfile> members = new PriorityQueue<MemberProfile>(
                    10, compare);

            members.addAll(mFamily);

            if (members.size() > 0) {
                // sort members
                while (members.size() > 0) {
                    ordered.add(members.poll());
                }
                return ordered;
            } else {
                CLog.i(TAG,
                        "getScoreSortedFamilyMemberList() ordered size is 0, returning null");
                return null;
            }
        }
    }

    /**
     * Returns the same profile as getSelfProfile; it is null until the first synch.
     */
    public MemberProfile me() {
        return me;
    }

    public MemberProfile getSelfProfile() {
        return me;
    }

    /**
     * Finds the member whose id equals the family group's creator id. myFamilyGroup must be set
     * whenever the list is not empty.
     */
    public MemberProfile getAdministratorProfile() {
        synchronized (mStatusSynch) {
            if (mFamily != null && mFamily.size() > 0) {
                for (MemberProfile currMember : mFamily) {
                    if (currMember.getId() == myFamilyGroup.creatorUserId
                            .intValue()) {
                        return currMember;
                    }
                }
            }
            return null;
        }
    }

    public Group getFamilyGroup() {
        return myFamilyGroup;
    }

    /**
     * Syncs the member first; if that fails, the unsynced profile is used. Returns the upper-cased
     * first letter of the first name, or of the username, and "D" when both are empty or the sync
     * returned null. For example, first name "ana" gives "A".
     */
    public static String getMemberAbv(MemberProfile member) {
        try {
            member = member.synch();
        } catch (Exception e) {
            CLog.e(TAG, e.toString(), null);
        }
        if (member == null) {
            return "D";
        }
        if (!TextUtils.isEmpty(member.getFirstName())) {
            return member.getFirstName().substring(0, 1).toUpperCase();
        } else if (!TextUtils.isEmpty(member.username)) {
            return member.username.substring(0, 1).toUpperCase();
        } else {
            return "D";
        }
    }

    public static String getInvitingUserDisplayName(MemberProfile member) {
        return member.username;
    }

    /**
     * A null profile spec becomes PROFILE_FIELDS inside the main synch.
     */
    public GroupManager synch(SynchType type) throws Exception {
        return synch(type, (MemberProfile.SynchType[]) null);
    }

    /**
     * Accepts only the exact success code of the method; for example, a 404 on a GET becomes
     * GroupException(404, body).
     */
    private SynchronousResponse checkRequestResponse(
            REQUEST_METHOD method, SynchronousResponse response) {
        if (response.httpCode != method.getSuccessHttpResponseCode()) {
            throw new GroupException(response.httpCode, response.response);
        }
        return response;
    }

    /**
     * Always sends the GET first. The cached object is reused only when the requester reports the
     * response as coming from its HTTP cache and the URL is already in the object cache; otherwise
     * the body is parsed and replaces the cached entry.
     */
    public <T extends SerializableToJSON> T getObject(
            BaseDataEndpoint type, int id) {
        String targetUrl = type.getUrlWithResource(id);
        SynchronousResponse serverResponse = mPassRequestor
                .synchronousRequest(REQUEST_METHOD.GET, targetUrl, null,
                        null, null);
        serverResponse = checkRequestResponse(REQUEST_METHOD.GET,
                serverResponse);
        T selectedResult = null;
        Object cachedResult;
        synchronized (mResultObjectCache) { cachedResult = mResultObjectCache.get(targetUrl); }

        if (cachedResult != null && serverResponse.isCached) {
            selectedResult = (T) cachedResult;
        } else {
            T val = mGson.fromJson(serverResponse.response, type.getItemType());
            synchronized (mResultObjectCache) { mResultObjectCache.put(targetUrl, val); }
            selectedResult = val;
        }
        return selectedResult;
    }

    /**
     * PUTs the object's JSON to its own self URL, parses the reply with the object's serializable
     * type, and caches the result under that same request URL.
     */
    public <T extends Selectable> T putObject(T updatedValue) {
        String jsonRepresentation = updatedValue.toJSONString();
        String putUrl = updatedValue.getSelfUrl();

        SynchronousResponse response = mPassRequestor
                .synchronousRequest(REQUEST_METHOD.PUT, putUrl, null,
                        null, jsonRepresentation);
        response = checkRequestResponse(REQUEST_METHOD.PUT,
                response);

        T val = mGson.fromJson(response.response,
                updatedValue.getSerializableType());
        synchronized (mResultObjectCache) { mResultObjectCache.put(putUrl, val); }

        return val;
    }

    /**
     * Runs the blocking PUT on the io scheduler and delivers the updated object on the main
     * thread, or the error if it fails.
     */
    public <T extends Selectable> void putObject(final T updatedValue,
                                                 Observer<T> observer) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter subscriber)
                    throws Exception {
                try {
                    Selectable updated = putObject(updatedValue);
                    if (null != subscriber && !subscriber.isDisposed()) {
                        subscriber.onNext(updated);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    if (null != subscriber && !subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * The cache entry is removed before the request, so it is evicted even when the DELETE then
     * fails.
     */
    public void deleteObject(BaseDataEndpoint type, int id) {
        CLog.i(TAG, "deleteObject(...) called with " + type);
        String targetUrl = type.getUrlWithResource(id);
        clearObjectCache(targetUrl);
        SynchronousResponse serverResponse = mPassRequestor
                .synchronousRequest(REQUEST_METHOD.DELETE, targetUrl,
                        null, null, null);
        serverResponse = checkRequestResponse(REQUEST_METHOD.DELETE,
                serverResponse);
    }

    public void clearObjectCache(String targetUrl) {
        synchronized (mResultObjectCache) { mResultObjectCache.remove(targetUrl); }
    }

    /**
     * Runs the blocking getObject on the io scheduler and delivers the object or the error on the
     * main thread.
     */
    public <T extends SerializableToJSON> void getObject(
            final BaseDataEndpoint objType, final int id,
            Observer<T> observer) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter subscriber)
                    throws Exception {
                try {
                    T foundObject = getObject(objType, id);
                    if (null != subscriber && !subscriber.isDisposed()) {
                        subscriber.onNext(foundObject);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    if (null != subscriber && !subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Emits the deleted id when the delete succeeds and logs any failure before passing it on.
     */
    public void deleteObject(final BaseDataEndpoint type, final int id,
                             Observer<Integer> observer) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter subscriber)
                    throws Exception {
                try {
                    CLog.i(
                            TAG,
                            "deleteObjecttype, itemId, observer) called with "
                                    + type);
                    deleteObject(type, id);
                    if (null != subscriber && !subscriber.isDisposed()) {
                        subscriber.onNext(id);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    CLog.e(
                            TAG,
                            "deleteObjecttype, itemId, observer) called with "
                                    + type, e);
                    if (null != subscriber && !subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Runs putObject on a new thread while the caller waits. Failures are rethrown as
     * CmtRuntimeException carrying only their text.
     */
    public <T extends Selectable> T safePutObject(T updatedValue) {
        ObserverFuture<T> future = new ObserverFuture<T>();
        final Observer<T> subscriber = future
                .getSimpleResultObserver();
        final T uVal = updatedValue;
        Thread tThread = new Thread() {
            @Override
            public void run() {
                try {
                    T created = putObject(uVal);
                    subscriber.onNext(created);
                    subscriber.onComplete();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        };
        tThread.start();
        try {
            return future.get();
        } catch (Exception e) {
            throw new CmtRuntimeException(e.toString());
        }
    }

    /**
     * Pages through the next links on the io scheduler. With doOnEachSegment, each page's items
     * are emitted as their own list and a new list is started; without it, one list is emitted at
     * the end. For example, pages of 20, 20 and 5 give three emissions or a single list of 45.
     * Disposing only stops emissions; the remaining pages are still fetched.
     */
    public <T extends SerializableToJSON> void getAllSegmentData(
            final Type converterType, final String baseUrl,
            Observer<ArrayList<T>> observer, final boolean doOnEachSegment) {
        Observable.create(new ObservableOnSubscribe<ArrayList<T>>() {

            @Override
            public void subscribe(ObservableEmitter<ArrayList<T>> subscriber)
                    throws Exception {
                try {
                    String currUrl = baseUrl;
                    ArrayList<T> allTresults = new ArrayList<T>();
                    while (currUrl != null) {
                        ResultSegment<T> segment = getDataSegment(converterType,
                                currUrl);
                        for (T result : segment.results) {
                            if (result instanceof Selectable) {
                                // make sure to cache all serialized values
                                Selectable s = (Selectable) result;

                                if (mPullEachResultSegmentItemP) {
                                    Object value = getLinkedGroupObject(
                                            s.getSelfUrl(),
                                            s.getSerializableType());
                                    synchronized (mResultObjectCache) { mResultObjectCache.put(s.getSelfUrl(), value); }
                                } else {
                                    synchronized (mResultObjectCache) { mResultObjectCache.put(s.getSelfUrl(), result); }
                                }
                            }
                            allTresults.add(result);
                        }
                        if (doOnEachSegment && !subscriber.isDisposed()) {
                            // emit each segment separately
                            subscriber.onNext(allTresults);
                            allTresults = new ArrayList<T>();
                        }
                        currUrl = segment.next;
                    }
                    if (!subscriber.isDisposed()) {
                        if (!doOnEachSegment) {
                            subscriber.onNext(allTresults);
                        }
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    if (!subscriber.isDisposed()) {
                        subscriber.onError(e);
                    } else {
                        CLog.e(TAG,
                                "Uncaught exception", e);
                    }
                }

            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Blocking version with the same per-item caching rules as the asynchronous one; it returns
     * every item from every page in one list.
     */
    @Deprecated
    public <T extends SerializableToJSON> ArrayList<T> getAllSegmentData(
            Type converterType, String baseUrl) throws Exception {
        String currUrl = baseUrl;
        ArrayList<T> allTresults = new ArrayList<T>();
        while (currUrl != null) {
            ResultSegment<T> segment = getDataSegment(converterType,
                    currUrl);
            for (T result : segment.results) {
                if (result instanceof Selectable) {
                    // make sure to cache all serialized values
                    Selectable s = (Selectable) result;

                    if (mPullEachResultSegmentItemP) {
                        Object value = getLinkedGroupObject(
                                s.getSelfUrl(),
                                s.getSerializableType());
                        synchronized (mResultObjectCache) { mResultObjectCache.put(s.getSelfUrl(), value); }
                    } else {
                        synchronized (mResultObjectCache) { mResultObjectCache.put(s.getSelfUrl(), result); }
                    }
                }
                allTresults.add(result);
            }
            currUrl = segment.next;
        }
        return allTresults;
    }

    /**
     * Fetches one page, adding the no-cache entry to the spec's own parameter map when fresh data
     * is forced. The entry stays in the map, so later pages of the same search are fresh too. A
     * failure is thrown as a plain Exception rather than a GroupException.
     */
    public <T extends SerializableToJSON> ResultSegment<T> searchDataSegment(
            Type converterType, String query, QuerySpec<T> querySpec)
            throws Exception {
        HashMap<String, String> queryParams = querySpec
                .getQueryParams();
        if (querySpec.isForceFresh()) {
            queryParams.putAll(NO_CACHE_PARAMS);
        }
        SynchronousResponse serverResponse = null;
        serverResponse = mPassRequestor.synchronousRequest(
                REQUEST_METHOD.GET, query, null, queryParams, null);
        if (serverResponse.httpCode != REQUEST_METHOD.GET
                .getSuccessHttpResponseCode()) {
            throw new Exception("Failed to return response to "
                    + query + ": " + serverResponse);
        }
        ResultSegment<T> segmentResults = mGson.fromJson(
                serverResponse.response, converterType);
        return segmentResults;
    }

    /**
     * Fetches one page with no extra parameters; any status other than GET success is thrown as a
     * plain Exception.
     */
    public <T extends SerializableToJSON> ResultSegment<T> getDataSegment(
            Type converterType, String query) throws Exception {
        SynchronousResponse serverResponse = mPassRequestor
                .synchronousRequest(REQUEST_METHOD.GET, query, null,
                        null, null);
        if (serverResponse.httpCode != REQUEST_METHOD.GET
                .getSuccessHttpResponseCode()) {
            throw new Exception("Failed to return response to "
                    + query + ": " + serverResponse);
        }
        ResultSegment<T> segmentResults = mGson.fromJson(
                serverResponse.response, converterType);
        return segmentResults;
    }

    /**
     * Runs getLinkedGroupObject on a new thread while the caller waits for the parsed object.
     */
    public <T> T safeGetLinkedGroupObject(
            final String targetUrl, final Type preferredConversion)
            throws InterruptedException {
        ObserverFuture<T> future = new ObserverFuture<T>();
        final Observer<T> subscriber = future
                .getSimpleResultObserver();
        Thread tThread = new Thread() {
            @Override
            public void run() {
                try {
                    T foundObject = (T) getLinkedGroupObject(
                            targetUrl, preferredConversion);
                    subscriber.onNext(foundObject);
                    subscriber.onComplete();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        };
        tThread.start();
        return future.get();
    }

    /**
     * Runs the blocking lookup on the io scheduler; a failure after disposal is only logged.
     */
    public <T> void getLinkedGroupObject(
            final String targetUrl, final Type targetType,
            Observer<T> observer) {
        Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> subscriber)
                    throws Exception {
                try {
                    T foundObject = (T) getLinkedGroupObject(
                            targetUrl, targetType);

                    if (null != subscriber && !subscriber.isDisposed()) {
                        subscriber.onNext(foundObject);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    if (!subscriber.isDisposed()) {
                        CLog.e(TAG, e.toString(),
                                null);
                        subscriber.onError(e);
                    } else {
                        CLog.e(
                                TAG,
                                "Uncaught error: " + e.toString(),
                                null);
                    }
                }

            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * GETs the URL and throws GroupException on any status other than success. On a cache miss it
     * parses the body and stores it. On a hit with an HTTP-cached response it returns the existing
     * instance, so local changes to it survive. On a hit with a fresh response it parses a new
     * object, lets the old one merge into it when the old one is a Synchronizer, and caches the
     * new one.
     */
    public <T> T getLinkedGroupObject(String targetUrl,
                                      Type targetType) {
        SynchronousResponse serverResponse = mPassRequestor
                .synchronousRequest(REQUEST_METHOD.GET, targetUrl,
                        null, null, null);
        if (serverResponse.httpCode != REQUEST_METHOD.GET
                .getSuccessHttpResponseCode()) {
            throw new GroupException(
                    serverResponse.httpCode,
                    serverResponse.response);
        } else {
            Object cachedResult;
            synchronized (mResultObjectCache) { cachedResult = mResultObjectCache.get(targetUrl); }
            Object convertedResult = null;
            if (cachedResult == null) {
                Object result = mGson.fromJson(
                        serverResponse.response, targetType);
                synchronized (mResultObjectCache) { mResultObjectCache.put(targetUrl, result); }
                convertedResult = result;
            } else {
                if (serverResponse.isCached) {
                    // the cached version matches the server's, so it can be used as is
                    convertedResult = cachedResult;
                } else {
                    // in this case the cached version is not up-to-date with the server
                    Object result = mGson.fromJson(
                            serverResponse.response, targetType);
                    // The merge runs on the old object with the new one as its argument; its
                    // return value only decides whether the update is logged.
                    if (cachedResult instanceof Synchronizer
                            && ((Synchronizer) cachedResult).synchronize(result)) {
                        CLog.d(TAG, "Updated newly retrieved object: " + result + " using " + cachedResult);
                    }
                    synchronized (mResultObjectCache) { mResultObjectCache.put(targetUrl, result); }
                    convertedResult = result;
                }
            }
            return (T) convertedResult;
        }
    }

    /**
     * Runs createAFamily on the io scheduler and delivers the new group or the error on the main
     * thread.
     */
    public void createAFamily(Observer<Group> observer) {
        Observable.create(new ObservableOnSubscribe<Group>() {
            @Override
            public void subscribe(ObservableEmitter<Group> subscriber)
                    throws Exception {
                try {
                    Group result = createAFamily();
                    if (!subscriber.isDisposed()) {
                        subscriber.onNext(result);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    CLog.e(TAG, e.toString(), null);
                    if (!subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Leaves the current group first, which deletes the whole group when the user created it, then
     * POSTs a new FAMILY group with the default name from resources. If leaving throws, no group
     * is created. The new group is not added to the member list and no status event is posted.
     */
    public Group createAFamily() throws Exception {
        Group resultGroup = null;

        if (null != myFamilyGroup) {
            String originalFamily = myFamilyGroup.toString();
            if (leaveCurrentGroup()) {
                CLog.d(TAG, "Left prior group: "
                        + originalFamily);
            }

        }
        Group newFamily = new Group();
        newFamily.group_type = Group.GroupType.FAMILY.name();
        newFamily.groupName = mAppContext
                .getString(R.string.default_new_family_name);
        myFamilyGroup = createObject(BaseDataEndpoint.GROUPS,
                newFamily);
        CLog.d(TAG, "Created new group: " + myFamilyGroup);
        resultGroup = myFamilyGroup;
        mIsAdministratorOfFamilyP = true;
        setShouldShowFamilyCard(true);
        return resultGroup;
    }

    /**
     * Locks this instance, which is a different monitor from mStatusSynch, so only one synch runs
     * at a time. It turns the profile spec into a set, loads me once, and then runs the family or
     * invitation sync.
     */
    public synchronized GroupManager synch(final SynchType type,
                                           MemberProfile.SynchType[] profileSynchTypes)
            throws Exception {

        if (profileSynchTypes == null) {
            profileSynchTypes = new MemberProfile.SynchType[]{MemberProfile.SynchType.PROFILE_FIELDS};
        }
        HashSet<MemberProfile.SynchType> synchSpec = new HashSet<>();
        for (MemberProfile.SynchType currType : profileSynchTypes) {
            synchSpec.add(currType);
        }

        if (me == null) {
            me = getLinkedGroupObject(
                    BaseDataEndpoint.APP_USERS.getUrlWithResource("me"),
                    MemberProfile.SERIALIZABLE_TYPE);
            // The profile is cached again under its own self URL, next to the "me" URL already
            // stored by getLinkedGroupObject.
            synchronized (mResultObjectCache) { mResultObjectCache.put(me.getSelfUrl(), me); }
        }
        switch (type) {
            case FAMILY:
                synchFamily(synchSpec);
                break;
            case INVITATIONS:
                synchAllInvitations(synchSpec);
                break;
        }
        // done with synchronization
        mLastSynchMilli = System.currentTimeMillis();
        return this;
    }

    /**
     * A member is admin only as the group's creator. A null group gives false without touching the
     * member.
     */
    public boolean isAdministratorP(MemberProfile member,
                                    Group family) {

        return ((null != family) && member.getId() == family.creatorUserId
                .intValue());
    }

    public boolean isAdministratorP(MemberProfile member) {
        return isAdministratorP(member, myFamilyGroup);
    }

    public boolean isAdministratorP() {
        return isAdministratorP(me);
    }

    /**
     * Checks on the io scheduler whether a group still exists, with HTTP caching bypassed. 404
     * gives false, any other failure code becomes a GroupException that the catch passes to
     * onError, and success gives true. Nothing is emitted once the subscriber is disposed.
     */
    public void testGroupExists(final int groupId,
                                Observer<Boolean> observer) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> subscriber)
                    throws Exception {
                try {
                    SynchronousResponse serverResponse = mPassRequestor
                            .synchronousRequest(
                                    REQUEST_METHOD.GET,
                                    BaseDataEndpoint.GROUPS
                                            .buildUrl()
                                            .appendPathSegment(
                                                    Integer.toString(groupId))
                                            .build(),
                                    null, NO_CACHE_PARAMS, null);
                    if (subscriber.isDisposed()) {
                        // bail
                    } else if (serverResponse.httpCode == OBJECT_NOT_EXISTS_ERROR) {
                        CLog.i(TAG, "Attempt to join group: " + groupId
                                + " but group no longer exists");
                        subscriber.onNext(false);
                        subscriber.onComplete();
                    } else if (serverResponse.httpCode != REQUEST_METHOD.GET
                            .getSuccessHttpResponseCode()) {
                        throw new GroupException(
                                serverResponse.httpCode,
                                serverResponse.response);
                    } else {
                        subscriber.onNext(true);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    CLog.e(TAG,
                            "Failed to test that group: " + groupId
                                    + " exists.", e);
                    if (!subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    /**
     * Runs leaveCurrentGroup on the io scheduler and delivers whether anything was removed on the
     * main thread.
     */
    public void leaveCurrentGroup(Observer<Boolean> observer) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> subscriber)
                    throws Exception {
                try {
                    CLog.i(TAG,
                            "Leaving current group leaveCurrentGroup(...)");
                    boolean wasRemoved = leaveCurrentGroup();
                    if (!subscriber.isDisposed()) {
                        subscriber.onNext(wasRemoved);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    CLog.e(TAG,
                            "Error when trying to leave current group. leaveCurrentGroup(...)", e);
                    if (!subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * The creator deletes the whole group; any other member deletes only their own relationship.
     * With no family group it returns false without sending any request. On success the caches and
     * family state are cleared but me is kept. mStatusSynch is held through the network calls, so
     * readers such as getFamily wait until they finish.
     */
    public boolean leaveCurrentGroup() throws Exception {
        synchronized (mStatusSynch) {
            boolean wasRemoved = false;
            CLog.i(TAG, "Requesting to leave current group. leaveCurrentGroup()");
            if (myFamilyGroup != null) {
                if (isAdministratorP()) {
                    CLog.i(TAG, "Requesting to leave current group. Current user admin leaveCurrentGroup()");
                    deleteObject(
                            BaseDataEndpoint.GROUPS,
                            myFamilyGroup.getId());
                    wasRemoved = true;
                } else {
                    CLog.i(TAG, "Requesting to leave current group. Current user non admin leaveCurrentGroup()");
                    // Gives false when the user has no relationship, which leaves the local state
                    // untouched.
                    wasRemoved = removeNonAdmin(me);
                }
                if (wasRemoved) {
                    CLog.i(TAG, "Left current group. leaveCurrentGroup()");
                    setShouldShowFamilyCard(true);
                    clearAllCache();
                    myFamilyGroup = null;
                    mIsAdministratorOfFamilyP = false;
                    mFamily.clear();

                }

            }
            return wasRemoved;
        }

    }

    /**
     * Removing yourself goes through leaveCurrentGroup, which deletes the group if you created it;
     * removing anyone else deletes only their relationship. me must be loaded.
     */
    public void removeMember(final MemberProfile member,
                             Observer<Boolean> observer) {
        if (member.getId() == me.getId()) {
            leaveCurrentGroup(observer);
        } else {
            removeNonAdmin(member, observer);
        }

    }

    /**
     * On the main thread the network calls run on a helper thread while the main thread waits for
     * the result, because Android does not allow network access on the main thread. On any other
     * thread it calls leaveCurrentGroup directly. Any failure is rethrown as RuntimeException
     * carrying only the text.
     */
    public boolean safeLeaveCurrentGroup() {
        CLog.i(TAG, "Requesting to leave current group. safeLeaveCurrentGroup()");
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                CLog.i(TAG, "Requesting to leave current group. Currently on UI thread. safeLeaveCurrentGroup()");
                ObserverFuture<?> future = new ObserverFuture<Object>();
                final Observer<Boolean> subscriber = (Observer<Boolean>) future
                        .getSimpleResultObserver();
                Thread tThread = new Thread() {
                    @Override
                    public void run() {
                        try {

                            boolean result = leaveCurrentGroup();
                            subscriber.onNext(result);
                            subscriber.onComplete();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                };
                tThread.start();
                return (Boolean) future.get();
            } else {
                return leaveCurrentGroup();
            }
        } catch (Exception e) {
            CLog.e(TAG, "safeLeaveCurrentGroup() ", e);
            throw new RuntimeException(e.toString());
        }

    }

    /**
     * Returns this so the call can be chained before a synch; the new setting takes effect on the
     * next family sync.
     */
    public GroupManager setShouldIncludeInviteesInFamily(boolean shouldIncludeInvitees) {
        synchronized (mStatusSynch) {
            mIncludeInvitedMembersP = shouldIncludeInvitees;
            return this;
        }
    }

    /**
     * Reads a boolean from the client configuration under the key named by a string resource.
     */
    public boolean isFamilySharingEnabled() {
        return DwApplication.mClientConfigManager
                .getBoolean(mAppContext
                        .getString(R.string.mobile_config_key_group_sharing));
    }

    public Geocoder getGeocode() {
        return mGeocoder;
    }

    public void synch(SynchType type, Observer<GroupManager> observer) {
        synch(type, null, observer);
    }

    /**
     * Runs the blocking synch on the io scheduler and delivers this manager on the main thread
     * once it finishes.
     */
    public void synch(final SynchType type,
                      final MemberProfile.SynchType[] profileSynchTypes,
                      Observer<GroupManager> observer) {
        Observable.create(new ObservableOnSubscribe<GroupManager>() {
            @Override
            public void subscribe(ObservableEmitter<GroupManager> subscriber)
                    throws Exception {
                try {
                    GroupManager result = synch(type,
                            profileSynchTypes);

                    if (!subscriber.isDisposed()) {
                        subscriber.onNext(result);
                        subscriber.onComplete();
                    }
                } catch (Exception e) {
                    if (!subscriber.isDisposed()) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);

    }

    /**
     * Loads every page of an endpoint's base URL using that endpoint's segment type.
     */
    public <T extends SerializableToJSON> void getGroupItems(
            final BaseDataEndpoint objType, Observer<ArrayList<T>> observer,
            boolean updateItemsPerSegment) {
        getAllSegmentData(objType.getResultSegmentType(),
                objType.getBaseUrl(), observer, updateItemsPerSegment);

    }

    /**
     * Key for a member's location in the global data cache; user 42 gives "LOCATION-42".
     */
    public static String getLocationDataCacheKey(int userId) {
        return "LOCATION-" + userId;
    }

    /**
     * Each endpoint pairs a base path with the Gson type of its paged result and of a single item.
     * The anonymous TypeToken subclasses capture the generic type arguments, which erasure would
     * otherwise lose.
     */
    public enum BaseDataEndpoint {

        APP_USERS("/api/v1/appusers/",
                new TypeToken<ResultSegment<MemberProfile>>() {
                }.getType(),
                new TypeToken<MemberProfile>() {
                }.getType()),
        USER_GROUPS(
                "/api/v1/usergroups/",
                new TypeToken<ResultSegment<Relationship>>() {
                }.getType(),
                new TypeToken<Relationship>() {
                }.getType()), GROUPS(
                "/api/v1/groups/",
                new TypeToken<ResultSegment<Group>>() {
                }.getType(),
                new TypeToken<Group>() {
                }.getType()), DRIVES(
                "/api/v1/drives/",
                new TypeToken<ResultSegment<DriveLink>>() {
                }.getType(),
                new TypeToken<DriveLink>() {
                }.getType()), PROFILE_FIELDS(
                "/api/v1/profilefields/",
                new TypeToken<ResultSegment<ProfileField>>() {
                }.getType(),
                new TypeToken<ProfileField>() {
                }.getType()),;

        public String baseUrl;
        public Type resultType;
        public Type itemType;

        BaseDataEndpoint(String baseUrl, Type resultType, Type itemType) {
            this.baseUrl = baseUrl;
            this.resultType = resultType;
            this.itemType = itemType;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public Type getResultSegmentType() {
            return resultType;
        }

        public Type getItemType() {
            return itemType;
        }

        /**
         * Starts a new PathBuilder from the base path on each call, so appended parameters never
         * leak between calls.
         */
        public PathBuilder buildUrl() {
            return PathBuilder.make(baseUrl);
        }

        public String getUrlWithResource(int resourceId) {
            return getUrlWithResource("" + resourceId);
        }

        /**
         * Appends the id as one path segment after the endpoint's base path.
         */
        public String getUrlWithResource(String resourceId) {
            return buildUrl()
                    .appendPathSegment("" + resourceId).build();
        }
    }
}
