/*
 * Shows a family member's drives as a list. Tapping an entry opens FamilyMapTripFragment for that
 * drive. Instances are made through the Constructor from getConstructor, which attaches a profile
 * or a Bundle. When the profile arrives, its drive links feed the adapter, the loading spinner is
 * hidden, and an empty list is replaced by a prompt naming the member.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.FamilyTripAdapter;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.types.groups.MemberProfile;

import java.util.ArrayList;

/**
 * Shows a list of triplog information for a member of the family.
 */
public class FamilyMemberTripsFragment  extends FamilyFragment{
    public static final String TAG = "FamilyMemberTripsFragment";
    public ListView mTripList;
    public FamilyTripAdapter mAdapter;
    public ProgressBar mLoadingView;
    public ViewGroup mNoDataContainerView;

    public FamilyMemberTripsFragment() {
        mLayoutResId = R.layout.fragment_family_trips;
        mTitleResId = 0;
    }

    /**
     * Get a  Constructor this for when the MemberProfile is passed in upon call
     */
    public static Constructor getConstructor() {
        // Like the other member tabs: with no argument it uses the current user, with a profile it
        // uses that profile, and with a Bundle it only attaches it as arguments.
        return new Constructor() {
            @Override
            public DwFragment create() {
                return newInstance().setProfile(GroupManager.get().me());
            }

            @Override
            public DwFragment create(MemberProfile memberProfile) {
                return newInstance().setProfile(memberProfile);
            }

            @Override
            public DwFragment create(Bundle savedInstanceState) {
                FamilyMemberTripsFragment fragment = newInstance();
                fragment.setArguments(savedInstanceState);
                return fragment;
            }
        };
    }

    public static FamilyMemberTripsFragment newInstance() {
        return new FamilyMemberTripsFragment();
    }

    @Override
    public void onMemberProfileRetrieved(MemberProfile profile) {
        super.onMemberProfileRetrieved(profile);

        // The list is final so the click listener reads the same list the adapter was built from.
        final ArrayList<DriveLink> driveLinks = profile.getDriveLinks();
        mAdapter = new FamilyTripAdapter(mActivity, driveLinks);
        mTripList = (ListView) mFragmentView.findViewById(R.id.tripList);
        mTripList.setAdapter(mAdapter);
        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.tripListLoading);
        // The drive links are already present in the profile, so the spinner is hidden at once.
        mLoadingView.setVisibility(View.GONE);
        mNoDataContainerView = (ViewGroup) mFragmentView.findViewById(R.id.frm_no_data_notice_container);


        // With no drives, the list is hidden and the prompt shows the member's username.
        if(driveLinks.size() == 0) {
            mNoDataContainerView.setVisibility(View.VISIBLE);
            TextView noDataTitle = (TextView) mFragmentView.findViewById(R.id.txt_no_data_notice);
            String titleText = mActivity.getResources().getString(R.string.family_profile_no_trips_prompt, profile.username);
            noDataTitle.setText(titleText);
            mTripList.setVisibility(View.GONE);
        } else {
            mNoDataContainerView.setVisibility(View.GONE);
            mTripList.setVisibility(View.VISIBLE);
        }

        mTripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes driveLinks directly. The adapter is passed on as well.
                DwFragment mapTripFragment = FamilyMapTripFragment.newInstance(position, driveLinks.get(position), mAdapter);
                mActivity.showFragment("FamilyMapTripFragment", mapTripFragment);
            }
        });

    }


}
