/*
 * Represents a group as read from JSON, with its creator, invitation-code details and a nested
 * Link of URLs. synch loads member relationships and the creator's profile from those URLs through
 * GroupManager, but only when mLastSynchMilli is older than the staleness window. The Observer
 * overload runs the same work on an io thread and reports on the main thread.
 * isInvitationCodeExpired decides expiry only when the code, expiry date and remaining count are
 * all present. Parcelable support carries the id, names, dates and links between Android
 * components, with Link converted to and from a Bundle.
 */
package com.talvario.drivewell.types.groups;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Data structure to handle creating an object based on properties from Group data.
 *
 *  <pre>
 *     See link:{@link com.talvario.drivewell.groups.GroupManager}
 *  </pre>
 */
public class Group implements Selectable, Parcelable {

    /**
     * Gson Type for a single Group, returned by getSerializableType.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<Group>() {
    }.getType();
    /**
     * Gson Type for a ResultSegment of groups, returned by getResultSegmentType.
     */
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Group>>() {
    }.getType();

    /**
     * Set by updateCreatorProfile; transient, so it is not serialized, and it is not parceled
     * either.
     */
    public transient MemberProfile mCreatorProfile;
    /**
     * Set by updateMemberRelationships; null until the first synch.
     */
    public transient ArrayList<Relationship> memberRelationships;
    /**
     * Wall-clock milliseconds of the last completed synch; 0 means never, which hasSynched()
     * relies on.
     */
    public transient long mLastSynchMilli = 0;

    // First layer of properties
    @SerializedName("id")
    public Integer id;

    @SerializedName("create_user_id")
    public Integer creatorUserId;

    @SerializedName("group_name")
    public String groupName;

    @SerializedName("group_type")
    public String group_type;

    @SerializedName("created_date")
    public Date createdDate;

    @SerializedName("last_modified_date")
    public Date lastModifiedDate;

    @SerializedName("make_invitation_code")
    public Boolean makeInvitationCode;

    @SerializedName("invitation_code")
    public String invitationCode;

    @SerializedName("invitation_code_expiration_date")
    public Date invitationCodeExpiration;

    @SerializedName("invitation_code_usage_count_left")
    public Integer invitationCodeUsageCount;

    // Second layer of properties
    public static class Link {

        /**
         * Rebuilds a Link from a Bundle made by toBundle; a key missing from the Bundle leaves its
         * field null.
         */
        public static Link fromBundle(Bundle bundle) {
            Link l = new Link();
            l.self = (String) bundle.get("self");
            l.detail = (String) bundle.get("detail");
            l.creator_user = (String) bundle.get("creator_user");
            l.memberships = (String) bundle.get("memberships");
            return l;
        }

        /**
         * The keys mirror the field names so fromBundle can read them back; null fields are stored
         * as null values.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("self", self);
            bundle.putString("detail", detail);
            bundle.putString("creator_user", creator_user);
            bundle.putString("memberships", memberships);
            return bundle;
        }

        @SerializedName("detail")
        public String detail;

        @SerializedName("self")
        public String self;

        /**
         * The JSON key create_user lands in creator_user, which updateCreatorProfile uses as the
         * creator's URL.
         */
        @SerializedName("create_user")
        public String creator_user;

        /**
         * URL of the group's memberships, read by updateMemberRelationships.
         */
        @SerializedName("memberships")
        public String memberships;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s', create_user = '%s', memberships = '%s'}",
                    detail, self, creator_user, memberships);
        }
    }


    @SerializedName("_links")
    public Link links;

    // Helper to get the profile
    public MemberProfile getCreatorsProfile() {
        return mCreatorProfile;
    }

    @Override
    public int getId() {
        // id is unboxed here, so it must be set before this is called.
        return id;
    }

    @Override
    public String getSelfUrl() {
        // Prefers the detail URL and falls back to self; null when links is absent or both URLs
        // are null.
        String source = null;
        if (links != null) {
            if (links.detail != null) {
                source = links.detail;
            } else if (links.self != null) {
                source = links.self;
            }
        }
        return source;
    }

    /**
     * Has the group ever been synched?
     *
     * @return true if we have ever synched, false otherwise
     */
    public boolean hasSynched() {
        return mLastSynchMilli > 0;
    }

    /**
     * Is the last synch time within the given amount of time before now?
     */
    public boolean hasSynched(TimeUnit unit, int timeSinceSynch) {
        // True when the last synch is newer than now minus the window, e.g. MINUTES and 5 mean a
        // synch within the last 300,000 ms. A group never synched holds 0 and so fails for any
        // realistic window.
        return mLastSynchMilli > System.currentTimeMillis() - unit.toMillis(timeSinceSynch);
    }

    /**
     * Synch method to populate group specific data
     */
    public Group synch() throws InterruptedException {
        // The window is 20*60 of MemberProfile's stale unit, e.g. 1,200 seconds (20 minutes) if
        // that unit is seconds; the data counts as stale once that much time has passed since
        // mLastSynchMilli.
        if (System.currentTimeMillis() - MemberProfile.mStaleUnit.toMillis(20 * 60) > mLastSynchMilli) {
            // The data is stale, so refresh the member relationships
            updateMemberRelationships();

            // Get the creating user
            updateCreatorProfile();

            // Recorded only after both updates return; if either throws, the old time stays and
            // the next call fetches again.
            mLastSynchMilli = System.currentTimeMillis();
        }
        return this;
    }

    /**
     * Synch method to populate group specific data
     */
    public void synch(final Observer<Group> requester) {
        // Each call creates and subscribes a new Observable, so each call runs synch() once, and
        // its staleness check decides whether anything is fetched.
        Observable.create(new ObservableOnSubscribe<Group>() {
            @Override
            public void subscribe(ObservableEmitter<Group> emitter) {
                try {
                    // Process the synch
                    Group g = synch();

                    // Fire notification
                    if (!emitter.isDisposed()) {
                        // Emits this same Group instance and then completes.
                        emitter.onNext(g);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    // Fire notification
                    if (!emitter.isDisposed()) {
                        // Any exception from synch, an interrupt included, reaches the observer as
                        // onError unless the subscription is disposed.
                        emitter.onError(e);
                    }
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(requester);
    }

    public ArrayList<Relationship> getMemberRelationships() {
        // Returns the group's own list, not a copy; null before the first synch.
        return memberRelationships;
    }

    /**
     * Get the profile for the creating group admin.
     */
    public void updateCreatorProfile()
             throws InterruptedException
    {
        // Requires links to be set; the fetched profile replaces any earlier one.
        mCreatorProfile = (MemberProfile) GroupManager.get().safeGetLinkedGroupObject(links.creator_user,
                MemberProfile.SERIALIZABLE_TYPE);
    }

    public void updateMemberRelationships() throws InterruptedException {
        // Replaces the list with what GroupManager returns for the memberships URL; requires links
        // to be set.
        memberRelationships = GroupManager.get().safeGetAllSegmentData(Relationship.RESULTSEGMENT_TYPE,
                links.memberships);
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, Group.class);
    }

    @Override
    public String toString() {
        // With %d, a null id or creatorUserId prints as "null" rather than throwing.
        return String.format("{id = %d, group_name = '%s', group_type = %s, create_user_id = %d, created_date = '%s', last_modified_date = '%s'" +
                        ", invitation_code='%s', invitation_code_usage_count_left = %s, invitation_code_expiration_date = %s, _links = %s}",
                id, groupName, group_type, creatorUserId, createdDate, lastModifiedDate, invitationCode,
                invitationCodeUsageCount, invitationCodeExpiration, links);
    }

    /**
     * Returns null unless the code, expiry date and remaining uses are all set. Otherwise it is
     * true when the expiry is past or fewer than 1 use remains, e.g. 0 uses left gives true even
     * before the expiry date.
     */
    public Boolean isInvitationCodeExpired() {
        // Assume null if properties not set
        Boolean isExpired = null;

        // If we have all the properties to make a decision
        if (invitationCode != null && invitationCodeExpiration != null && invitationCodeUsageCount != null) {
            isExpired = invitationCodeExpiration.getTime() < System.currentTimeMillis() ||
                    invitationCodeUsageCount < 1;
        }
        return isExpired;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }


    public enum GroupType {
        FAMILY
    }

    public Group() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps nulls, and the constructor that reads the Parcel must read fields in
        // exactly this order.
        dest.writeValue(this.id);
        dest.writeValue(this.creatorUserId);
        dest.writeValue(this.groupName);
        dest.writeValue(this.group_type);
        // Dates are written as epoch-millisecond Longs, or null, and rebuilt as Date on read.
        dest.writeValue(this.createdDate != null ? this.createdDate.getTime() : null);
        dest.writeValue(this.lastModifiedDate != null ? this.lastModifiedDate.getTime() : null);
        // The invitation fields, mLastSynchMilli and the synched data are not written, so a
        // parceled copy starts unsynched with those fields null.
        dest.writeBundle(this.links != null ? this.links.toBundle() : null);
    }

    private Group(Parcel in) {
        // Integer's class loader is enough for the Integer, String and Long values written by
        // writeToParcel.
        ClassLoader cl = Integer.class.getClassLoader();
        this.id = (Integer) in.readValue(cl);
        this.creatorUserId = (Integer) in.readValue(cl);
        this.groupName = (String) in.readValue(cl);
        this.group_type = (String) in.readValue(cl);

        Long tmpCreatedDate = (Long) in.readValue(cl);
        this.createdDate = tmpCreatedDate == null ? null : new Date(tmpCreatedDate);

        Long tmpLastModifiedDate = (Long) in.readValue(cl);
        this.lastModifiedDate = tmpLastModifiedDate == null ? null : new Date(tmpLastModifiedDate);

        // A null Bundle, written when links was null, restores links as null.
        Bundle lBundle = in.readBundle();
        if (lBundle != null) {
            this.links = Link.fromBundle(lBundle);
        } else {
            this.links = null;
        }
    }

    /**
     * Android calls createFromParcel to rebuild a Group through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
