/*
 * Models one user's membership in one group, as read from JSON by Gson, and can be passed between
 * Android components as a Parcelable. The JSON fields describe the membership and its `_links`
 * block. The transient fields cache the linked group and member profile, which `synch()` fetches
 * through `GroupManager` once the cache is older than a staleness window. `synch(Observer)` runs
 * that same blocking refresh on the RxJava io scheduler. Equality and hashing rely on
 * `toString()`, which covers only the JSON fields.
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

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Relationship implements Selectable, Parcelable {

    /**
     * Gson type tokens, one for a single relationship and one for a `ResultSegment` page of them,
     * handed out by `getSerializableType()` and `getResultSegmentType()`.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<Relationship>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Relationship>>() {}.getType();

    public enum MembershipStatus {
        ADMIN,
        MEMBER,
        INVITE_PENDING,
        JOIN_PENDING;
    }

    @SerializedName("id")
    public Integer id;
    @SerializedName("user_id")
    public Integer userId;
    @SerializedName("group_id")
    public Integer groupId;
    @SerializedName("membership_status")
    public MembershipStatus membershipStatus;
    @SerializedName("created_date")
    public Date createdDate;
    @SerializedName("last_modified_date")
    public Date lastModifiedDate;
    @SerializedName("invitation_code")
    public String invitationCode;
    @SerializedName("_links")
    public Link links;

    /**
     * A value of 0 means `synch()` has not completed yet; `hasSynched()` depends on that.
     */
    public transient long mLastSynchMilli = 0;
    public transient Group mRelatedGroup = null;
    public transient MemberProfile mRelatedProfile;
    public final TimeUnit mMaxStaleUnit = MemberProfile.mStaleUnit;
    /**
     * Set at construction from the profile-fields entry of MemberProfile's default map. The value
     * is unboxed to long, so that map must hold a PROFILE_FIELDS entry. `mMaxStaleUnit` is
     * declared above, so it is already set when `shouldSynch()` reads both.
     */
    public transient long mMaxStaleSeconds = getMaxStateTime();

    private long getMaxStateTime() {
        return MemberProfile.getDefaultMaxStaleMap().get(MemberProfile.SynchType.PROFILE_FIELDS);
    }

    /**
     * True once the cache is older than the window. With a 300-second window (300,000 ms) and a
     * last synch at 1,000,000 ms, a call at 1,200,000 gives 900,000 > 1,000,000, which is false. A
     * call at 1,400,000 gives 1,100,000, which is true. While `mLastSynchMilli` is 0, it is true
     * whenever the clock exceeds the window.
     */
    private boolean shouldSynch() {
        return System.currentTimeMillis() - mMaxStaleUnit.toMillis(mMaxStaleSeconds) > mLastSynchMilli;
    }

    /**
     * Dereferences `links`, so a relationship without a `_links` block fails here during
     * `synch()`.
     */
    private void updateRelatedGroup() throws InterruptedException {
        mRelatedGroup = GroupManager.get().safeGetLinkedGroupObject(links.group, Group.SERIALIZABLE_TYPE);
    }

    private void updateRelatedProfile() throws InterruptedException {
        mRelatedProfile = GroupManager.get().safeGetLinkedGroupObject(links.user, MemberProfile.SERIALIZABLE_TYPE);
    }

    @Override
    public boolean equals(Object obj) {
        // The exact class comparison keeps subclasses unequal. Comparing `toString()` ignores the
        // transient cache, which keeps this consistent with `hashCode()`.
        if (obj == null || obj.getClass() != Relationship.class) {
            return false;
        }
        Relationship other = (Relationship)obj;
        return toString().equals(other.toString());
    }

    @Override
    public int getId() {
        // Unboxes `id`, so a relationship with no id throws NullPointerException here.
        return id.intValue();
    }

    public long getLastSynchTime() {
        return mLastSynchMilli;
    }

    public Group getRelatedGroup() {
        return mRelatedGroup;
    }

    public MemberProfile getRelatedProfile() {
        return mRelatedProfile;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String getSelfUrl() {
        // Prefers the detail link over the self link and returns null when neither is present.
        if (links != null) {
            if (links.detail != null) {
                return links.detail;
            } else if (links.self != null) {
                return links.self;
            }
        }
        return null;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    public boolean hasSynched() {
        return mLastSynchMilli > 0;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Synchronize fields that can go stale and then return this object.
     * *NOTE* this blocks and should not be called on the main thread!
     */
    public Relationship synch() throws InterruptedException {
        // The profile is fetched before the group. The timestamp is set only after both calls
        // return, so an interruption leaves the cache marked stale and the next call retries both.
        if (shouldSynch()) {
            updateRelatedProfile();
            updateRelatedGroup();
            mLastSynchMilli = System.currentTimeMillis();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, Relationship.class);
    }

    @Override
    public String toString() {
        return String.format("{id = %d, user_id = %d, group_id = %d, membership_status = %s, created_date = %s, last_modified_date = %s, invitation_code = %s, _links = %s}", id, userId, groupId, membershipStatus, createdDate, lastModifiedDate, invitationCode, links);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the private Parcel constructor. The enum
        // travels as its name, dates as epoch milliseconds, and `writeValue` keeps nulls.
        dest.writeValue(id);
        dest.writeValue(userId);
        dest.writeValue(groupId);
        dest.writeValue(membershipStatus != null ? membershipStatus.name() : null);
        dest.writeValue(createdDate != null ? createdDate.getTime() : null);
        dest.writeValue(lastModifiedDate != null ? lastModifiedDate.getTime() : null);
        dest.writeValue(invitationCode);
        dest.writeBundle(links != null ? links.toBundle() : null);
    }

    public static class Link {

        @SerializedName("detail")
        public String detail;
        @SerializedName("self")
        public String self;
        @SerializedName("group")
        public String group;
        @SerializedName("user")
        public String user;

        /**
         * Missing keys come back as null fields, mirroring `toBundle()`, which writes all four
         * keys even when null.
         */
        public static Link fromBundle(Bundle b) {
            Link l = new Link();
            l.self = (String) b.get("self");
            l.detail = (String) b.get("detail");
            l.group = (String) b.get("group");
            l.user = (String) b.get("user");
            return l;
        }

        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("self", self);
            b.putString("detail", detail);
            b.putString("group", group);
            b.putString("user", user);
            return b;
        }

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s', group = '%s', user = '%s'}", detail, self, group, user);
        }
    }
    /**
     * Android uses this to rebuild instances, delegating to the private constructor below.
     */
    public static final Creator<Relationship> CREATOR = new Creator<Relationship>() {
        @Override
        public Relationship createFromParcel(Parcel source) {
            return new Relationship(source);
        }
        @Override
        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };
    public Relationship() {};
    private Relationship(Parcel in) {
        // Every value read back is an Integer, String or Long, so Integer's class loader is enough
        // to resolve them.
        ClassLoader cl = Integer.class.getClassLoader();
        id = (Integer)in.readValue(cl);
        userId = (Integer)in.readValue(cl);
        groupId = (Integer)in.readValue(cl);
        String status = (String)in.readValue(cl);
        // The stored name must match a current `MembershipStatus` constant, otherwise `valueOf`
        // throws IllegalArgumentException.
        membershipStatus = (status == null ? null : MembershipStatus.valueOf(status));
        Long timeMillis = (Long)in.readValue(cl);
        createdDate = (timeMillis == null ? null : new Date(timeMillis));
        timeMillis = (Long)in.readValue(cl);
        lastModifiedDate = (timeMillis == null ? null : new Date(timeMillis));
        invitationCode = (String)in.readValue(cl);
        Bundle b = in.readBundle();
        // A null bundle means `links` was null when written, so the field is left null.
        if (b != null) {
            links = Link.fromBundle(b);
        }
    }

    /**
     * True if the last synch happened within the given span. For example, with MINUTES and 5, a
     * synch 2 minutes ago passes and one 7 minutes ago does not. Before any synch,
     * `mLastSynchMilli` is 0 and this is false.
     */
    public boolean hasSynched(TimeUnit unit, int value) {
        return (mLastSynchMilli > System.currentTimeMillis() - unit.toMillis(value));
    }

    /**
     * Wraps the blocking `synch()` in an Observable that is subscribed on the io scheduler. It
     * emits this object once and then completes, or it reports the exception. The `isDisposed`
     * checks drop results after the observer has unsubscribed.
     */
    public void synch(Observer<Relationship> tripsObserver) {
        app.helpers.Helpers.subscribeOnMain(Observable.create(new ObservableOnSubscribe<Relationship>() {
            @Override
            public void subscribe(ObservableEmitter<Relationship> emitter) {
                try {
                    Relationship thisRelationship = synch();
                    if (!emitter.isDisposed()) {
                        emitter.onNext(thisRelationship);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()), tripsObserver);
    }
}
