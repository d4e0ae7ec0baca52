/*
 * Models one group member's server profile and lazily caches data fetched on demand: current
 * score, score history, drive links, the most recent drive, streaks and named profile fields. Only
 * id, username and the link set are serialized or parcelled; each cached category has a last-synch
 * timestamp and a maximum staleness in seconds. synch(set) is the central path: for each requested
 * category, shouldResynch compares the two maps and, if stale, the matching update method fetches
 * through GroupManager and stamps the time. The Observer overloads run this on the io scheduler,
 * and synchronize(Object) pushes another instance to refetch whatever this one has synched more
 * recently.
 */
package com.talvario.drivewell.types.groups;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.helpers.Helpers;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class MemberProfile implements Selectable, Parcelable, Synchronizer {
    public static final String TAG = "MemberProfile";

    /**
     * Every category starts at 0 ms, meaning "never synched", so the first shouldResynch check for
     * any category is true.
     */
    public static final HashMap<SynchType,Long> INITIAL_SYNC_MAP = new HashMap<SynchType, Long>() {{
        put(SynchType.ALL, 0l);
        put(SynchType.DRIVES, 0l);
        put(SynchType.LAST_DRIVE, 0l);
        put(SynchType.SCORE_HISTORY, 0l);
        put(SynchType.PROFILE_FIELDS, 0l);
        put(SynchType.CURRENT_SCORE, 0l);
        put(SynchType.STREAKS, 0l);
    }};

    public enum SynchType {
        ALL,
        DRIVES,
        SCORE_HISTORY,
        PROFILE_FIELDS,
        CURRENT_SCORE,
        STREAKS,
        LAST_DRIVE;
    }
    /**
     * Per-instance copies keep the shared INITIAL_SYNC_MAP from being mutated when timestamps are
     * stored.
     */
    public transient HashMap<SynchType,Long> mLastSynchMap = new HashMap<>(INITIAL_SYNC_MAP);
    /**
     * Values are in mStaleUnit (seconds); a null entry forces a resynch every time.
     */
    public transient HashMap<SynchType,Long> mMaxStaleMap;
    public transient Score mCurrentScore;
    public transient ArrayList<Drive> mDrives;
    /**
     * Filled by updateDrives. mDrives is separate and only ever holds the single drive set by
     * getLastDrive.
     */
    public transient ArrayList<DriveLink> mDriveLinks = null;
    public transient UserStreaks mStreaks;
    public transient HashMap<String,ProfileField> mFields;
    public transient ArrayList<Score> mScoreHistory;

    public static HashSet<SynchType> getAllSynchSet() {
        return new HashSet<SynchType>(){{add(SynchType.ALL);}};
    }

    /**
     * Holds the same values init() installs: 10 s for ALL and 1800 s (30 minutes) for every other
     * category.
     */
    public static HashMap<SynchType,Long> getDefaultMaxStaleMap() {
        return new HashMap<SynchType,Long>() {{
            put(SynchType.ALL, 10l);
            put(SynchType.DRIVES, 30 * 60l);
            put(SynchType.SCORE_HISTORY, 30 * 60l);
            put(SynchType.PROFILE_FIELDS, 30 * 60l);
            put(SynchType.CURRENT_SCORE, 30 * 60l);
            put(SynchType.STREAKS, 30 * 60l);
            put(SynchType.LAST_DRIVE, 30 * 60l);
        }};
    }

    public static HashSet<SynchType> getProfileSynchSet() {
        return new HashSet<SynchType>(){{add(SynchType.PROFILE_FIELDS);}};
    }

    @SuppressWarnings("WeakerAccess")
    public static class Link {
        @SerializedName("detail")
        public String detail;
        @SerializedName("self")
        public String self;
        @SerializedName("usergroups")
        public String usergroups;
        @SerializedName("current_score")
        public String currentScore;
        @SerializedName("score_history")
        public String scoreHistory;
        @SerializedName("drives")
        public String drives;
        @SerializedName("profile_fields")
        public String profile_fields;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s', usergroups = '%s', current_score = '%s', score_history = '%s', drives = '%s', profile_fields = '%s'}",
                detail,
                self,
                usergroups,
                currentScore,
                scoreHistory,
                drives,
                profile_fields);
        }

        /**
         * The keys must match toBundle exactly, including the camelCase "currentScore" and
         * "scoreHistory", which differ from the JSON names.
         */
        public static Link fromBundle(Bundle bundle) {
            Link ret = new Link();
            ret.self = (String) bundle.get("self");
            ret.detail = (String) bundle.get("detail");
            ret.usergroups = (String) bundle.get("usergroups");
            ret.currentScore = (String) bundle.get("currentScore");
            ret.scoreHistory = (String) bundle.get("scoreHistory");
            ret.drives = (String) bundle.get("drives");
            ret.profile_fields = (String) bundle.get("profile_fields");

            return ret;
        }

        public Bundle toBundle() {
            Bundle ret = new Bundle();

            ret.putString("self", self);
            ret.putString("detail", detail);
            ret.putString("usergroups", usergroups);
            ret.putString("currentScore", currentScore);
            ret.putString("scoreHistory", scoreHistory);
            ret.putString("drives", drives);
            ret.putString("profile_fields", profile_fields);

            return ret;
        }
    }

    @Override
    public String toString() {
        return
            String.format("{id = %d, username = '%s',  _links = %s} transients: [profile_fields = '%s', current_score = '%s', score_history = '%s', drives = '%s']",
                    id,
                    username,
                    links,
                    mFields,
                    mCurrentScore,
                    mScoreHistory,
                    mDrives);
    }

    @SerializedName("id")
    public Integer id;

    /**
     * Unboxes id, so id must be set before this is called.
     */
    @Override
    public int getId() {
        return id;
    }

    @SerializedName("username")
    public String username;

    @SuppressWarnings("unused")
    public String getUsername() {
        return username;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @SerializedName("_links")
    public Link links;

    @Override
    public String getSelfUrl() {
        if (links != null) {
            if (links.detail != null) {
                return links.detail;
            } else if (links.self != null) {
                return links.self;
            }
        }
        return null;
    }

    /**
     * Reads in the same order writeToParcel writes: id, username, then the links bundle. A null
     * bundle means no links. init() resets all cached data because it is not parcelled.
     */
    private MemberProfile(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        username = in.readString();
        Bundle b = in.readBundle();
        if (b != null) {
            links = Link.fromBundle(b);
        } else {
            links = null;
        }
        init();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(username);
        dest.writeBundle(links != null ? links.toBundle() : null);
    }

    public static final Parcelable.Creator<MemberProfile> CREATOR = new Parcelable.Creator<MemberProfile>() {
        @Override
        public MemberProfile createFromParcel(Parcel in) {
            return new MemberProfile(in);
        }

        @Override
        public MemberProfile[] newArray(int size) {
            return new MemberProfile[size];
        }
    };

    public long lastSynchTime(SynchType type) {
        return mLastSynchMap.get(type);
    }

    public Score getCurrentScore() {
        return mCurrentScore;
    }

    public ArrayList<Score> getScoreHistory() {
        return mScoreHistory == null ? new ArrayList<Score>() : mScoreHistory;
    }

    public ArrayList<Drive> getDrives() {
        return mDrives == null ? new ArrayList<Drive>() : mDrives;
    }

    public ArrayList<DriveLink> getDriveLinks() {
        return mDriveLinks == null ? new ArrayList<DriveLink>() : mDriveLinks;
    }

    public String getField(String name) {
        if (mFields == null) {
            return null;
        }
        ProfileField pf = mFields.get(name);
        return pf == null ? null : pf.field_value;
    }

    public String getField(ProfileField.DEFAULT_FIELDS_NAMES name) {
        return getField(name.name());
    }

    public String getPhotoUrl() {
        return getField(ProfileField.DEFAULT_FIELDS_NAMES.photo_url);
    }

    public String getFirstName() {
        return getField(ProfileField.DEFAULT_FIELDS_NAMES.first_name);
    }

    public String getLastName() {
        return getField(ProfileField.DEFAULT_FIELDS_NAMES.last_name);
    }

    public HashMap<String,ProfileField> getProfileFields() {
        return mFields;
    }

    public Relationship getMemberRelationship() throws Exception {
        // Filters the user-groups endpoint by this member's id and the family group's id. The
        // first matching relationship is returned, or null when there is none.
        String url = GroupManager.BaseDataEndpoint.USER_GROUPS.buildUrl().appendQueryParameter(
                "user_id",
                Helpers.newBuilder("").append(getId()).toString()).appendQueryParameter(
                "group_id",
                Helpers.newBuilder("").append(GroupManager.get().getFamilyGroup().getId()).toString()).build();
        ArrayList<Relationship> relationshipList = GroupManager.get().getAllSegmentData(Relationship.RESULTSEGMENT_TYPE, url);
        if (relationshipList == null || relationshipList.size() == 0) {
            return null;
        }
        return relationshipList.get(0);
    }

    public UserStreaks getStreaks() {
        return mStreaks;
    }

    /**
     * Both constructors call this so that every instance starts with fresh staleness limits and
     * all-zero synch times.
     */
    private void init() {
        mMaxStaleMap = new HashMap<SynchType, Long>() {
            {
                put(SynchType.ALL, 10l);
                put(SynchType.DRIVES, 30*60l);
                put(SynchType.SCORE_HISTORY, 30*60l);
                put(SynchType.PROFILE_FIELDS, 30*60l);
                put(SynchType.CURRENT_SCORE, 30*60l);
                put(SynchType.STREAKS, 30*60l);
                put(SynchType.LAST_DRIVE, 30*60l);
            }
        };

        mLastSynchMap = new HashMap<SynchType, Long>(INITIAL_SYNC_MAP);
    }

    public MemberProfile() {
        init();
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    public static Type SERIALIZABLE_TYPE= new TypeToken<MemberProfile>() {}.getType();

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, MemberProfile.class);
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    public static Type RESULTSEGMENT_TYPE= new TypeToken<ResultSegment<MemberProfile>>() {}.getType();

    public static final TimeUnit mStaleUnit = TimeUnit.SECONDS;

    /**
     * A category is stale when its last synch is older than now minus its limit. For example,
     * CURRENT_SCORE with a limit of 1800 s is stale once more than 1,800,000 ms have passed; a
     * last time of 0 is always stale.
     */
    public boolean shouldResynch(SynchType type) {
        Long oldestAllowed = mMaxStaleMap.get(type);
        return oldestAllowed == null || (mLastSynchMap.get(type) < (System.currentTimeMillis() - mStaleUnit.toMillis(oldestAllowed)));
    }

    private void updateCurrentScore() throws InterruptedException {
        if (shouldResynch(SynchType.CURRENT_SCORE)) {
            // Requires links to be set; the score is fetched from the member's current_score link.
            mCurrentScore = GroupManager.get().safeGetLinkedGroupObject(links.currentScore, Score.SERIALIZABLE_TYPE);
            mLastSynchMap.put(SynchType.CURRENT_SCORE, System.currentTimeMillis());
        }
    }

    private void updateDrives() throws Exception {
        if (shouldResynch(SynchType.DRIVES)) {
            // Stores drive links only, not Drive objects.
            mDriveLinks = GroupManager.get().getAllDriveLinks(this);
            mLastSynchMap.put(SynchType.DRIVES, System.currentTimeMillis());
        }
    }

    private void updateProfileFields() throws InterruptedException {
        if (shouldResynch(SynchType.PROFILE_FIELDS)) {
            ArrayList<ProfileField> pfArray = GroupManager.get().safeGetAllSegmentData(ProfileField.RESULTSEGMENT_TYPE, links.profile_fields);
            mFields = new HashMap<>();
            // Rebuilds the map from scratch and keys it by field_name, so if two fields share a
            // name, the later one wins.
            for (ProfileField pf : pfArray) {
                mFields.put(pf.field_name, pf);
            }
            mLastSynchMap.put(SynchType.PROFILE_FIELDS, System.currentTimeMillis());
        }
    }

    /**
     * Fetches the most recent drive and places it at index 0 of mDrives, creating a one-element
     * list when none exists. Any other entries are left untouched.
     */
    private void getLastDrive() throws Exception {
        if (shouldResynch(SynchType.LAST_DRIVE)) {
            Drive lastDrive = GroupManager.get().getLastDrive(MemberProfile.this);
            if (lastDrive != null) {
                if (mDrives == null) {
                    mDrives = new ArrayList<>();
                    mDrives.add(lastDrive);
                } else {
                    mDrives.set(0, lastDrive);
                }
            }
            mLastSynchMap.put(SynchType.LAST_DRIVE, System.currentTimeMillis());
        }
    }

    private void updateScoreHistory() throws InterruptedException {
        if (shouldResynch(SynchType.SCORE_HISTORY)) {
            // Refreshes a stale current score first so the value appended below is up to date. If
            // CURRENT_SCORE already ran in this pass, its fresh timestamp prevents a second fetch.
            if (shouldResynch(SynchType.CURRENT_SCORE)){
                updateCurrentScore();
            }
            mScoreHistory = GroupManager.get().safeGetAllSegmentData(Score.RESULTSEGMENT_TYPE, links.scoreHistory);
            mScoreHistory.add(mCurrentScore); //make sure the current score is in the list
            mLastSynchMap.put(SynchType.SCORE_HISTORY, System.currentTimeMillis());
        }
    }

    private void updateStreaks() throws InterruptedException {
        if (shouldResynch(SynchType.STREAKS)) {
            // Builds the app-users endpoint path "<id>/streaks" for this member.
            String url = GroupManager.BaseDataEndpoint.APP_USERS.buildUrl().appendPathSegment( Helpers.newBuilder("").append(getId()).toString()).appendPathSegment("streaks").build();
            mStreaks = GroupManager.get().safeGetLinkedGroupObject(url, UserStreaks.SERIALIZABLE_TYPE);
            mLastSynchMap.put(SynchType.STREAKS, System.currentTimeMillis());
        }
    }

    /**
     * Runs the blocking synch() on the io scheduler and delivers a single result or an error to
     * onSynch. The emitter is checked first so nothing is sent after disposal.
     */
    public void synch(final Observer<MemberProfile> onSynch) {
        Helpers.subscribeOnMain(Observable.create(new ObservableOnSubscribe<MemberProfile>() {
            @Override
            public void subscribe(ObservableEmitter<MemberProfile> e) throws Exception {
                try {
                    MemberProfile mp = MemberProfile.this.synch();
                    if (!e.isDisposed()) { e.onNext(mp); e.onComplete();}
                } catch (Exception ex) {
                    if (!e.isDisposed()) e.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()), onSynch);
    }

    public void synch(final HashSet<SynchType> mightNeedSynching, final Observer<MemberProfile> onSynch) {
        Helpers.subscribeOnMain(Observable.create(new ObservableOnSubscribe<MemberProfile>() {
            @Override
            public void subscribe(ObservableEmitter<MemberProfile> e) throws Exception {
                try {
                    MemberProfile mp = MemberProfile.this.synch(mightNeedSynching);
                    if (!e.isDisposed()) { e.onNext(mp); e.onComplete();}
                } catch (Exception ex) {
                    if (!e.isDisposed()) e.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()), onSynch);
    }

    /**
     * With no argument, only PROFILE_FIELDS is considered.
     */
    public MemberProfile synch() throws Exception {
        return synch(new HashSet<SynchType> () {{add(SynchType.PROFILE_FIELDS);}});
    }

    /**
     * Categories are visited in HashSet order, which is unspecified. Each update skips itself when
     * still fresh, and an exception from any fetch stops the remaining categories.
     */
    public MemberProfile synch(HashSet<SynchType> mightNeedSynching) throws Exception {

        // If we're set to synch everything, synch everything.
        if (mightNeedSynching.contains(SynchType.ALL)) {
            // Builds a new set instead of modifying the caller's, expanding ALL to every other
            // category. ALL itself has no case in the switch below.
            mightNeedSynching = new HashSet<>();
            for (SynchType st : SynchType.values()) {
                if (st != SynchType.ALL) {
                    mightNeedSynching.add(st);
                }
            }
        }

        // For anything that needs synching, go synch it.

        for (SynchType st : mightNeedSynching) {
            switch(st) {
                case DRIVES:
                    updateDrives();
                    break;
                case SCORE_HISTORY:
                    updateScoreHistory();
                    break;
                case PROFILE_FIELDS:
                    updateProfileFields();
                    break;
                case CURRENT_SCORE:
                    updateCurrentScore();
                    break;
                case STREAKS:
                    updateStreaks();
                    break;
                case LAST_DRIVE:
                    getLastDrive();
                    break;
            }
        }
        return this;
    }

    @Override
    public void synchronize(final Object o, final Observer<Boolean> onSync) {
        Helpers.subscribeOnMain(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    Boolean b = MemberProfile.this.synchronize(o);
                    if (!e.isDisposed()) { e.onNext(b); e.onComplete();}
                } catch (Exception ex) {
                    if (!e.isDisposed()) e.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()), onSync);
    }

    @Override
    public boolean synchronize(Object container) {
        if (container instanceof MemberProfile) {
            MemberProfile mp = (MemberProfile) container;
            HashSet<SynchType> mySynchSet = new HashSet<>();
            for (SynchType st : mLastSynchMap.keySet()) {
                if (mp.lastSynchTime(st) < lastSynchTime(st)) {
                    mySynchSet.add(st);
                }
            }
            if (mySynchSet.size() > 0) {
                try {
                    mp.synch(mySynchSet);
                } catch (Exception e) {
                    CLog.e(TAG, "Errors synchronizing object", e);
                    throw new RuntimeException(e);
                }
                return true;
            }
        }

        return false;
    }

    public MemberProfile setProfileField(ProfileField.ACCESS_TYPE access_type, ProfileField.DEFAULT_FIELDS_NAMES name, String value) {
        return setProfileField(access_type, name.name(), value);
    }

    public MemberProfile setProfileField(ProfileField.ACCESS_TYPE access_type, String name, String value) {
        // Requires mFields to be loaded, for example by a PROFILE_FIELDS synch. An unknown name
        // creates the field on the server; a known one is updated in place. The server's returned
        // object then replaces the cached entry.
        ProfileField pf = mFields.get(name);
        if (pf == null) {
            pf = new ProfileField();
            pf.field_value = value;
            pf.access_type = access_type.name();
            pf.field_name = name;
            pf.user_id = id;
            pf = GroupManager.get().safeCreateObject(GroupManager.BaseDataEndpoint.PROFILE_FIELDS, pf);

            mFields.put(name, pf);
        } else {
            pf.field_value = value;
            pf = GroupManager.get().safePutObject(pf);
            mFields.put(name, pf);
        }
        // A limit of 0 makes every later shouldResynch check stale once the clock passes the
        // stored time, so the field map is refetched on each synch.
        mMaxStaleMap.put(SynchType.PROFILE_FIELDS, 0l); // Expire the profile field dictionary.

        return this;
    }

}
