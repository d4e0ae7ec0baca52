/*
 * Shows one family member's profile: a header with username, scored distance, trip count, overall
 * score and either a photo or an initials badge, above a tabbed pager of trips, trends and
 * streaks. When the profile arrives, onMemberProfileRetrieved fills the header and starts one sync
 * of current score, score history, drives and streaks. Only when that sync completes does
 * onTabDataSynched hide the spinner and build the pager, so every page is created after the sync
 * has finished. The sync's Disposable is kept in mGlobal: onPause disposes it and sets
 * mSynchInterrupted, and onResume starts a fresh sync when that flag is set. A failed sync hides
 * the spinner and shows a network or generic error toast.
 */
package com.talvario.drivewell.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Score;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.sdk.CLog;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;
import java.util.HashSet;

/**
 * Controller for the fragment that shows a member profile in the family tab
 */
public class FamilyMemberProfileFragment extends FamilyFragment{

    public static final String TAG = "FamilyMemberProfileFragment";
    /**
     * Handle of the running sync, stored in onSubscribe; non-null means a sync is in flight.
     * onPause disposes and clears it, and the terminal callbacks only act while it is still set.
     */
    public Disposable mGlobal = null;
    /**
     * Set when onPause cut a sync short; onResume clears it and restarts the sync.
     */
    private boolean mSynchInterrupted = false;
    public ProgressBar mLoadingWidget;

    public FamilyMemberProfileFragment() {
        mTitleResId = R.string.family_member_profile_loading_fragment_title;
        mLayoutResId = R.layout.fragment_family_profile;
    }

    public static FamilyMemberProfileFragment newInstance() {
        return new FamilyMemberProfileFragment();
    }

    /**
     * Synchronize tab specific data
     */
    private void synchTabData() {
        Observer observer =
                new Observer<MemberProfile>(){
                    @Override
                    public void onSubscribe(Disposable global) {
                        mGlobal = global;
                    }

                    @Override
                    public void onNext(MemberProfile memberProfile) {

                    }
                    @Override
                    public void onError(Throwable t) {
                        // Checking and clearing mGlobal first means a sync that onPause already
                        // cancelled leaves the views alone, and a second terminal call does
                        // nothing.
                        if (mGlobal != null) {
                            mGlobal = null;
                            mLoadingWidget.setVisibility(View.GONE);
                            onSynchError(t);
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Same guard as onError: the pager is built at most once per sync, and
                        // only if the sync was not cancelled.
                        if (mGlobal != null) {
                            mGlobal = null;
                            onTabDataSynched();
                        }
                    }

                };
        // The four kinds of profile data are requested in a single synch call. Because they go
        // into a set, each kind is asked for only once.
        HashSet<MemberProfile.SynchType> synchSet = new HashSet<>();
        MemberProfile.SynchType[] synchTypeArray = {
                MemberProfile.SynchType.CURRENT_SCORE,
                MemberProfile.SynchType.SCORE_HISTORY,
                MemberProfile.SynchType.DRIVES,
                MemberProfile.SynchType.STREAKS
        };
        for (MemberProfile.SynchType t : synchTypeArray){
            synchSet.add(t);
        }

        mMemberProfile.synch(synchSet, observer);
    }

    /**
     * Update the contents of the info area
     */
    private void updateProfilePicture() {
        String photoUrl = mMemberProfile.getPhotoUrl();

        // The initials are always filled in, whether or not a photo exists.
        TextView nameAbv = mFragmentView.findViewById(R.id.txt_profile_abv);
        GroupManager groupManager = GroupManager.get();

        nameAbv.setText(groupManager.getMemberAbv(mMemberProfile));

        ImageView mPhoto = (RoundedImageView) mFragmentView.findViewById(R.id.rimg_profile_photo);
        // With no photo URL, the image is hidden and the initials are shown on a tinted background
        // drawable instead.
        if(photoUrl  ==  null) {
            nameAbv.setVisibility(View.VISIBLE);
            mPhoto.setVisibility(View.GONE);
            GradientDrawable circleDrawable = new GradientDrawable();
            circleDrawable.setColor(mActivity.getResources().getColor(R.color.family_profile_name_abv_background));
            int size = mActivity.getResources().getDimensionPixelSize(R.dimen.family_profile_largest_dimen);
            // Half the dimension gives a fully rounded shape. The division is on ints, so an odd
            // size drops the half pixel: 97 gives a radius of 48.
            circleDrawable.setCornerRadius(size / 2);
            nameAbv.setBackground(circleDrawable);
        } else {
            // normal case
            RequestCreator requestCreator = Picasso.with(mActivity).load(photoUrl);
            requestCreator.placeholder(R.drawable.photo_default);
            requestCreator.into(mPhoto,null);

        }
    }


    /**
     * Each of the three values starts as the "unavailable" string and is replaced only when the
     * score field is non-null.
     */
    public void configureHeader() {
        mActivity.setActionBarTitle(mMemberProfile.getUsername());
        Score currentScore = mMemberProfile.getCurrentScore();
        Float overallScore = currentScore.overall;
        Float distance = currentScore.km;
        Float numTrips = currentScore.trips;
        String noVal = mActivity.getString(R.string.family_profile_data_unavailable);
        String sDistance = noVal;
        String sDistanceLabel;
        String sOverallScore = mActivity.getString(R.string.family_profile_data_unavailable);
        String sNumTrips = mActivity.getString(R.string.family_profile_data_unavailable);

        if (mActivity.isMilesPreferred()) {
            sDistanceLabel = mActivity.getString(R.string.family_profile_scored_miles);
            if(distance != null) {
                // Stored distance is in km and is divided by 1.60934 for miles: 16.0934 km shows
                // as "10". Zero is passed as the decimal-place limit.
                sDistance = FrontendUtilities.toStringWithMaxDecimalPlaces(distance / 1.60934f, 0);
            }
        } else {
            sDistanceLabel = mActivity.getString(R.string.family_profile_scored_km);
            if(distance != null) {
                sDistance = FrontendUtilities.toStringWithMaxDecimalPlaces(distance, 0);
            }
        }

        if(overallScore != null) {
            sOverallScore = FrontendUtilities.roundToString(overallScore);
        }

        if(numTrips != null){
            // intValue truncates, so a trip count of 12.9 shows as "12".
            sNumTrips = String.valueOf(numTrips.intValue());
        }

        ((TextView) mFragmentView.findViewById(R.id.txt_scored_miles)).setText(sDistance);
        ((TextView) mFragmentView.findViewById(R.id.txt_scored_mile_label)).setText(sDistanceLabel);
        ((TextView) mFragmentView.findViewById(R.id.txt_scored_trips)).setText(sNumTrips);
        ((TextView) mFragmentView.findViewById(R.id.txt_overall_score)).setText(sOverallScore);
        // The picture is refreshed along with the text whenever the header is rebuilt.
        updateProfilePicture();
    }

    @Override
    public void configureUI(Bundle savedInstanceState) {
        super.configureUI(savedInstanceState);
        // The spinner is looked up after super.configureUI, which is when mFragmentView is used.
        // It stays visible until the sync callbacks hide it.
        mLoadingWidget = mFragmentView.findViewById(R.id.prg_loading);
    }
    @Override
    public boolean onBackPressed() {
        // pop one state off the stack to get back to the prior fragment
        mActivity.getSupportFragmentManager().popBackStack();
        // Returning true marks the back press as handled, so only the back-stack pop happens.
        return true;
    }
    @Override
    public void onMemberProfileRetrieved(MemberProfile profile) {
        super.onMemberProfileRetrieved(profile);
        mActivity.getSupportActionBar().setTitle(profile.getUsername());
        configureHeader();
        // The header is filled from the profile as received, then the tab data is synced.
        synchTabData();
    }
    @Override
    public void onPause() {
        // A sync still in flight is cancelled and flagged, so onResume can rerun it rather than
        // leave the spinner showing without tabs.
        if (mGlobal != null) {
            mGlobal.dispose();
            mGlobal = null;
            mSynchInterrupted = true;
            CLog.w(TAG, "Page gone before tab data shown");
        }
        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
        // The profile may not have arrived yet on the first resume.
        if (mMemberProfile != null) {
            mActivity.setActionBarTitle(mMemberProfile.getUsername());
        }
        if (mSynchInterrupted) {
            mSynchInterrupted = false;
            synchTabData();
        }
    }

    /**
     * Callback fired when synching has failed.
     */
    public void onSynchError(Throwable t) {
        String problemOutline = "";
        // A failed host lookup is reported as no network; every other failure gets the generic
        // system message.
        if (t instanceof UnknownHostException) {
            problemOutline = mActivity.getResources().getString(R.string.family_error_no_network);
        } else {
            problemOutline = mActivity.getResources().getString(R.string.family_error_generic_system);
        }

        // The chosen outline is inserted into the profile error header format string.
        String errorMessage = mActivity.getResources().getString(R.string.family_error_profile_header, problemOutline);

        // CLog.e takes an Exception, so a Throwable that is not one, such as an Error, is logged
        // with null.
        if (t instanceof Exception) {
            CLog.e(TAG, new StringBuilder("Synch error: ").append(t.toString()).toString(), (Exception) t);
        } else {
            CLog.e(TAG, new StringBuilder("Synch error: ").append(t.toString()).toString(), null);
        }
        mActivity.toast(TAG, errorMessage, Toast.LENGTH_SHORT);

    }

    /**
     * Callback fired when the tab data has been received.
     */
    public void onTabDataSynched() {
        mLoadingWidget.setVisibility(View.GONE);
        TabLayout tabLayout = (TabLayout) mFragmentView.findViewById(R.id.tbl_family_profile_tabs);
        ViewPager viewPager = (ViewPager) mFragmentView.findViewById(R.id.vp_family_profile_pages);
        // The constructors and tabTitles are parallel arrays: index 0 is Trips, 1 is Trends and 2
        // is Streaks. Reordering one without the other mislabels the tabs.
        final FamilyFragment.Constructor[] fragmentConstructors = {
                FamilyMemberTripsFragment.getConstructor(),
                FamilyMemberTrendsFragment.getConstructor(),
                FamilyMemberStreaksFragment.getConstructor()
        };
        // The child manager is used because the pages live inside this fragment's own view.
        final FragmentManager fm = getChildFragmentManager();
        final int[] tabTitles = {
                R.string.family_profile_trips_tab,
                R.string.family_profile_trends_tab,
                R.string.family_profile_streaks_tab
        };
        FragmentPagerAdapter adapter = new FragmentPagerAdapter( fm){
            @Override
            public Fragment getItem(int position) {
                // Each page is created with the member profile that the sync has just filled in.
                return fragmentConstructors[position].create(mMemberProfile);
            }

            @Override
            public int getCount() {
                // The page count comes from tabTitles, so fragmentConstructors must have at least
                // as many entries.
                return tabTitles.length;
            }


            @Override
            public CharSequence getPageTitle(int position) {
                return mActivity.getResources().getString(tabTitles[position]);
            }
        };
        viewPager.setAdapter(adapter);

        // now update the tab layout
        tabLayout.setupWithViewPager(viewPager);
    }
}
