package com.talvario.drivewell.groups;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Relationship;

import io.reactivex.Observer;

/**
 * A pending invitation to join a group: the invite relationship together with what is shown to
 * the invited user (group name, inviter name and photo).
 */
public class Invitation implements Parcelable {

    private final String mNameOfGroup;
    private final String mInviterName;
    private final String mInviterPhotoUrl;
    private final Relationship mRelationship;
    // The synched group and its creator, kept here because the relationship does not parcel them.
    private final Group mGroupToJoin;
    private final MemberProfile mInviterProfile;

    /**
     * The relationship must be synched, so that its group and the group's creator are known.
     */
    public Invitation(String nameOfGroup, String inviterName, String inviterPhotoUrl, Relationship relationship) {
        mNameOfGroup = nameOfGroup;
        mInviterName = inviterName;
        mInviterPhotoUrl = inviterPhotoUrl;
        mRelationship = relationship;
        mGroupToJoin = relationship.getRelatedGroup();
        mInviterProfile = mGroupToJoin != null ? mGroupToJoin.getCreatorsProfile() : null;
    }

    public String getNameOfGroup() {
        return mNameOfGroup;
    }

    public String getInviterName() {
        return mInviterName;
    }

    public String getPhotoUrl() {
        return mInviterPhotoUrl;
    }

    public Group getGroupToJoin() {
        return mGroupToJoin;
    }

    public MemberProfile getInviterProfile() {
        return mInviterProfile;
    }

    /**
     * Joins the group: the invite relationship is updated on the server to membership status
     * MEMBER. The observer gets the server's relationship.
     */
    public void accept(Observer<Relationship> observer) {
        mRelationship.membershipStatus = Relationship.MembershipStatus.MEMBER;
        GroupManager.get().putObject(mRelationship, observer);
    }

    /**
     * Declines the invitation by deleting the invite relationship. The observer gets its id.
     */
    public void reject(Observer<Integer> observer) {
        GroupManager.get().deleteObject(GroupManager.BaseDataEndpoint.USER_GROUPS, mRelationship.getId(), observer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match Invitation(Parcel).
        dest.writeString(mNameOfGroup);
        dest.writeString(mInviterName);
        dest.writeString(mInviterPhotoUrl);
        dest.writeParcelable(mRelationship, flags);
        dest.writeParcelable(mGroupToJoin, flags);
        dest.writeParcelable(mInviterProfile, flags);
    }

    private Invitation(Parcel in) {
        mNameOfGroup = in.readString();
        mInviterName = in.readString();
        mInviterPhotoUrl = in.readString();
        mRelationship = in.readParcelable(Relationship.class.getClassLoader());
        mGroupToJoin = in.readParcelable(Group.class.getClassLoader());
        mInviterProfile = in.readParcelable(MemberProfile.class.getClassLoader());
    }

    public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in);
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
