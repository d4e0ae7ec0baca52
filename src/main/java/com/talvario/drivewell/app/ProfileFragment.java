/*
 * Shows the user's profile header (name, optional photo, group and account id) and, when the
 * enableBadges resource is true, a grid of badges. onCreate picks the layout, title and photo
 * flag, and onActivityCreated binds the views through configureUI. On each resume, BaseSubscriber
 * is registered on the Otto bus, the profile is pulled through the account manager and badges are
 * fetched from /mobile/v3/get_badges; onPause unregisters the subscriber. Bus events and the
 * pulled profile both go to processProfileChanges, and badge responses go to onBadgesChanged.
 */
package com.talvario.drivewell.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.BadgeAdapter;
import com.talvario.drivewell.util.AchievementsBadgesUtils;
import com.talvario.drivewell.widgets.HeaderGridView;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class ProfileFragment extends DwFragment {
    public static final String TAG = "ProfileFragment";

    public BadgeAdapter mAdapter;

    /**
     * One instance lives as long as the fragment, so the object registered in onResume is the same
     * one unregistered in onPause.
     */
    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();
    public TextView mProfileDescription;

    /***
     * This class is used as a container to wrap all the methods that receive events from the
     * Event Bus
     */
    class BaseSubscriber {
        public BaseSubscriber() {
        }

        /***
         * Calls {@link ProfileFragment#processProfileChanges(Profile)} method to process any
         * changes.
         *
         * @param profile The new Profile value.
         */
        @Subscribe
        public void onProfileChanged(Profile profile) {
            processProfileChanges(profile);
        }
    }

    public HeaderGridView mBadgesGrid;
    public RoundedImageView mProfilePic;
    public TextView mProfileUsername;

    public View mBadgesLayout;
    public View mHeader;

    /**
     * Read once in onCreate; it decides in processProfileChanges whether the photo view is shown
     * at all.
     */
    public boolean mIsPhotoEnabled;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();

        return fragment;
    }

    public ProfileFragment() {
    }

    /**
     * The boolean resource is turned into "YES" or "NO" and compared again, which gives the same
     * result as the boolean itself. When it is enabled, tapping the header opens
     * EditProfileFragment. Otherwise the edit icon is hidden and the header gets no click
     * listener.
     */
    public void checkEditProfileEnabled() {
        // load editProfile from xml
        String editFlag = getResources().getBoolean(R.bool.isEditProfileEnabled) ? "YES" : "NO";
        if ("YES".equals(editFlag)) {
            mHeader = mFragmentView.findViewById(R.id.profile_header);
            mHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment("EditProfileFragment");
                }
            });
        } else {
            ImageView crayon = (ImageView) mFragmentView.findViewById(R.id.edit_crayon);
            crayon.setVisibility(View.GONE);
        }

    }

    /**
     * Binds every view that the profile and badge callbacks write to. It runs from
     * onActivityCreated, before onResume starts those requests.
     */
    public void configureUI(){
        checkEditProfileEnabled();
        mBadgesLayout = mFragmentView.findViewById(R.id.profile_badges_layout);
        mBadgesGrid = (HeaderGridView)mFragmentView.findViewById(R.id.profile_badges_content);
        mProfilePic = (RoundedImageView)mFragmentView.findViewById(R.id.profile_pic);
        mProfileUsername = (TextView)mFragmentView.findViewById(R.id.profile_username);
        // Keeps the current typeface family and only adds bold.
        mProfileUsername.setTypeface(mProfileUsername.getTypeface(), Typeface.BOLD);
        mProfileDescription = (TextView)mFragmentView.findViewById(R.id.profile_description);

        if (!mActivity.getResources().getBoolean(R.bool.enableBadges)){
            CLog.v(TAG, "Hiding achievements in semi-live mode");
            // INVISIBLE keeps the badge area's space in the layout, unlike GONE.
            mBadgesLayout.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Prefers username and falls back to firstName. If both are null, the text view keeps its
     * previous value.
     */
    public void handleUsernameUpdates(Profile newProfile){
        CLog.d(TAG, "username: "+newProfile.username);
        if (newProfile.username != null){
            mProfileUsername.setText(newProfile.username);
        } else if (newProfile.firstName != null){
            mProfileUsername.setText(newProfile.firstName);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_profile;
        mTitleResId = R.string.menu_profile;
        mIsPhotoEnabled = getResources().getBoolean(R.bool.isProfilePictureEnabled);
    }

    /**
     * A null response is ignored. The isAdded check guards against a response that arrives after
     * the fragment has been detached, when mActivity must not be used for building badges.
     */
    public void onBadgesChanged(BadgesResponse badgesResponse){
        if (badgesResponse == null){
            return;
        }
        CLog.v(TAG, "onBadgesChanged success=" + badgesResponse.isSuccess + " cached=" + badgesResponse.isCached());
        if (!isAdded())
            // fragment is not attached
            return;

        // generate and show badges
        List<Badge> badges = AchievementsBadgesUtils.getBadges(mActivity, badgesResponse.badges, AchievementsBadgesUtils.BadgesDisplay.FILTER_AND_REORDER );
        showBadges( badges );
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops bus profile events from reaching views while
        // the fragment is paused.
        BusProvider.bus.unregister(mBaseSubscriber);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.bus.register(mBaseSubscriber);

        // The pull result is dropped if the fragment is no longer attached when the network
        // callback runs.
        mModel.getAccountManager().pullProfile(null, new NetworkCallback<Profile>() {
            @Override
            public void post(Profile profile) {
                if (!isAdded())
                    // fragment is not attached
                    return;
                processProfileChanges(profile);
            }
        });

        // get achievements/badges if enabled
        if (getResources().getBoolean(R.bool.enableBadges)) {
            // Badges are only requested when the same flag that hides the badge area in
            // configureUI is on. A failure shows the generic network error dialog.
            PassThruRequester.get(mActivity).get("/mobile/v3/get_badges", BadgesResponse.class, new OnNextObserver<BadgesResponse>() {
                @Override
                public void onError(Throwable e) {
                    mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, true);
                }

                @Override
                public void onNext(BadgesResponse badgesResponse) {
                    onBadgesChanged(badgesResponse);
                }
            });
        } // end get badges
    }

    /**
     * Only successful or cached profiles update the UI; any other response leaves the header as it
     * was.
     */
    public void processProfileChanges(Profile profile) {
        CLog.d(TAG, "onProfileChanged: " + profile);
        if (profile.isSuccess || profile.isCached()) {
            handleUsernameUpdates(profile);

            if (mIsPhotoEnabled) {
                /* Main profile pic*/
                if (profile.photoUrl != null) {
                    // The load is tagged with TAG, and photo_default shows until the image
                    // arrives.
                    RequestCreator creator = Picasso.with(mActivity).load(profile.photoUrl);
                    creator.tag(TAG);
                    creator.placeholder(R.drawable.photo_default);
                    creator.into(mProfilePic, null);
                }
                // The view is made visible even when photoUrl is null, so it shows whatever image
                // it already holds.
                mProfilePic.setVisibility(View.VISIBLE);
            } else{
                mProfilePic.setVisibility(View.GONE);
            }

            setProfileDescription(profile);
        }
    }

    /**
     * Each present field adds one line. For groupId "G1" and customerKey "42", the text is "G1\n"
     * followed by the formatted account id string and "\n". When both are null, the text is set to
     * empty, which clears any earlier description.
     */
    public void setProfileDescription(Profile profile){
        StringBuilder profileDesc = new StringBuilder();
        if (profile.groupId != null){
            profileDesc.append(profile.groupId).append("\n");
        }
        if (profile.customerKey != null){
            profileDesc.append(String.format(getString(R.string.profile_account_id_display), profile.customerKey)).append("\n");
        }

        mProfileDescription.setText(profileDesc.toString());

    }

    public void showBadges(List<Badge> badges){
        // The adapter is rebuilt from each new list and attached to the grid.
        mAdapter = new BadgeAdapter(mActivity, badges, mActivity, mModel);
        mBadgesGrid.setAdapter(mAdapter);
    }
}
