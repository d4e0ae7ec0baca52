/*
 * Shows a family member's streaks as a vertical list, in the order set by the app configuration.
 * Instances are made through the Constructor returned by getConstructor, which attaches a profile
 * or a Bundle. When the profile arrives, its streaks are converted to the legacy Streak type,
 * filtered and ordered by the configured list, and shown in the RecyclerView. If no streak has a
 * best run with any trips, a prompt naming the member is shown instead.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.UserStreaks;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.Streak;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows a family member's streaks in a streaks recycler view
 */
public class FamilyMemberStreaksFragment extends FamilyFragment{

    public static final String TAG = "FamilyMemberStreaksFragment";
    public ViewGroup mNoDataContainerView;

    public FamilyMemberStreaksFragment() {
        mLayoutResId = R.layout.fragment_family_streaks;
        mTitleResId = 0;
    }

    /**
     * Get a  Constructor this for when the MemberProfile is passed in upon call
     */
    public static Constructor getConstructor() {
        // The Constructor has three creation routes: with no argument it uses the current user's
        // profile, with a profile it uses that profile, and with a Bundle it attaches it as
        // arguments without setting a profile.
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
                FamilyMemberStreaksFragment fragment = newInstance();
                fragment.setArguments(savedInstanceState);
                return fragment;
            }
        };
    }

    public static FamilyMemberStreaksFragment newInstance() {
        return new FamilyMemberStreaksFragment();
    }

    @Override
    public void onMemberProfileRetrieved(MemberProfile profile) {
        super.onMemberProfileRetrieved(profile);
        RecyclerView rv = (RecyclerView) mFragmentView.findViewById(R.id.streaks_list);
        List<Streak> legacyStreaks;
        UserStreaks streaks = profile.getStreaks();
        // A missing streaks object or list becomes an empty list, so filtering still runs and the
        // no-data prompt is shown.
        if(streaks != null && streaks.streaks != null) {
            legacyStreaks = streaks.streaks.toLegacyStreakList();
        } else {
            legacyStreaks = new ArrayList<>();
        }
        mNoDataContainerView = (ViewGroup) mFragmentView.findViewById(R.id.frm_no_data_notice_container);
        List<String> configuredStreaks = ConfigUtils.getConfiguredStreaks(mActivity);
        // Only streaks named in the configuration are kept, in the configured order.
        ArrayList<Streak> orderedStreaks = Utils.filterAndOrderStreaks(configuredStreaks, legacyStreaks);
        boolean hasData = false;
        for(Streak s: orderedStreaks){
            // A streak counts as data only if its best run exists and has at least one trip. A
            // member whose streaks all have best null or tripCount 0 gets the prompt.
            if(s.best != null && s.best.tripCount > 0) {
                hasData = true;
                break;
            }
        }


        if(!hasData) {
            mNoDataContainerView.setVisibility(View.VISIBLE);
            TextView noDataTitle = mFragmentView.findViewById(R.id.txt_no_data_notice);
            // The member's username fills the prompt's format argument.
            String titleText = mActivity.getResources().getString(R.string.family_profile_no_streaks_prompt, profile.username);
            noDataTitle.setText(titleText);
            rv.setVisibility(View.GONE);
        } else {
            // The adapter gets the filtered list, false for its flag, and the user's miles-or-km
            // preference.
            StreaksRecyclerAdapter adapter = new StreaksRecyclerAdapter(orderedStreaks, mActivity, false, mActivity.isMilesPreferred());
            LinearLayoutManager manager = new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            rv.setLayoutManager(manager);
            rv.setAdapter(adapter);
            mNoDataContainerView.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
        }

    }
}
