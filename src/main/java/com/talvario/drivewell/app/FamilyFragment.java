/*
 * Base for family screens that show one member's profile. configureUI takes the profile from the
 * first of three sources: a profile link in the fragment arguments, fetched asynchronously through
 * GroupManager; a profile already given through setProfile; or the current user from
 * GroupManager.get().me(). Whichever is found goes to onMemberProfileRetrieved. A pending fetch is
 * disposed in onPause and restarted in onResume, and mMemberRetrievalDisposable marks whether a
 * fetch is still outstanding.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.sdk.CLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Base class for Family fragments which provide information about a Member, as this
 * may need to be retrieved asynchronously
 */
public class FamilyFragment extends DwFragment {
    public static final String FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY = "PROFILE-LINK";


    public static final String TAG = "FamilyFragment";
    /**
     * Non-null only between onSubscribe and the first result, error or completion; the observer
     * callbacks act only while it is set.
     */
    public Disposable mMemberRetrievalDisposable;
    public MemberProfile mMemberProfile;
    /**
     * Set only when onPause disposed an outstanding fetch, so onResume knows to call configureUI
     * again.
     */
    private boolean mMemberRetrievalCancelled;

    /**
     * Util method for creating bundle with profile references for quick instantiation
     */
    public static Bundle getProfileBundle(MemberProfile mp) {
        // Holds only the profile's self URL; configureUI reads it back under the same key and
        // fetches the profile from it.
        Bundle memberBundle = new Bundle();
        memberBundle.putString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY, mp.getSelfUrl());
        return memberBundle;
    }

    public void configureUI(Bundle savedInstanceState){

        // A link in the arguments wins over a profile set through setProfile, so a fragment built
        // from a bundle refetches its profile on every configureUI call.
        if (getArguments() != null && getArguments().getString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY) != null){
            String profileLink = getArguments().getString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY);
            GroupManager.get().getLinkedGroupObject(profileLink, MemberProfile.SERIALIZABLE_TYPE, new Observer<MemberProfile>() {

                @Override
                public void onComplete() {
                    mMemberRetrievalDisposable = null;
                }

                @Override
                public void onError(Throwable e) {
                    // A null disposable means onPause already cancelled this fetch or a result was
                    // already handled, so a late error is dropped rather than reported.
                    if (mMemberRetrievalDisposable != null) {
                        mMemberRetrievalDisposable = null;
                        FamilyFragment.this.onMemberRetrieveError(e);
                    }
                }

                @Override
                public void onSubscribe(Disposable d) {
                    mMemberRetrievalDisposable = d;
                }

                @Override
                public void onNext(MemberProfile memberProfile) {
                    // Clearing the disposable first means only the first profile emitted is stored
                    // and passed on.
                    if (mMemberRetrievalDisposable != null) {
                        mMemberRetrievalDisposable = null;
                        mMemberProfile = memberProfile;
                        onMemberProfileRetrieved(memberProfile);
                    }
                }
            });
        } else if (mMemberProfile != null){
            onMemberProfileRetrieved(mMemberProfile);
        } else {
            mMemberProfile = GroupManager.get().me();
            onMemberProfileRetrieved(mMemberProfile);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI(savedInstanceState);
    }

    /**
     * The base implementation only enforces a non-null profile, throwing a RuntimeException that
     * wraps an IllegalStateException.
     */
    public void onMemberProfileRetrieved(MemberProfile memberProfile){
        if (memberProfile == null) {
            throw new RuntimeException(new IllegalStateException("Member profile data cannot be null"));
        }
    }

    public void onMemberRetrieveError(Throwable e){
        // CLog.e takes an Exception, so a Throwable that is not one, such as an Error, is logged
        // by its text with a null exception.
        if (e instanceof Exception) {
            CLog.e(TAG, new StringBuilder(
                    "Errors retrieving member profile: ").append(e.toString()).toString(), (Exception) e);
        } else {
            CLog.e(TAG, new StringBuilder(
                    "Errors retrieving member profile: ").append(e.toString()).toString(), null);
        }
    }

    /**
     * cleaning up if this fragment was still waiting for the member info
     */
    @Override
    public void onPause() {
        // Disposing cancels a pending retrieval. A retrieval cancelled here is restarted by
        // onResume through configureUI.
        if (mMemberRetrievalDisposable != null) {
            mMemberRetrievalDisposable.dispose();
            mMemberRetrievalCancelled = true;
        }
        mMemberRetrievalDisposable = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.setDisplayHomeAsUpEnabled(true);
        if (mMemberRetrievalCancelled) {
            mMemberRetrievalCancelled = false;
            // No saved state is at hand here, so null is passed; configureUI does not read it.
            configureUI(null);
        }
    }

    public FamilyFragment setProfile(MemberProfile profile){
        mMemberProfile = profile;
        return this;
    }
    /**
     * Factory for family fragments: built empty, from a bundle like the one getProfileBundle
     * returns, or from a profile.
     */
    public interface Constructor {
        DwFragment create();
        DwFragment create(Bundle memberBundle);
        DwFragment create(MemberProfile memberProfile);
    }
}
