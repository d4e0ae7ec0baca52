/*
 * Shows a family member's score trends in a ListView, one series per score handle.
 * convertToLegacyScoreHistory pivots the profile's list of dated scores, where each Score maps
 * handles to values, into one ScoreHistory per handle. The series are ordered by a configured
 * handle list, or by a resource array when that list is empty, with OVERALL moved to the front.
 * onMemberProfileRetrieved runs the conversion and shows a prompt naming the member when no series
 * results.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TrendsAdapter;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Score;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.DateScore;
import com.talvario.sdk.types.ScoreHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Trends fragment for a member of the family
 */
public class FamilyMemberTrendsFragment extends FamilyFragment{
    public static final String TAG = "FamilyMemberTrendsFragment";
    public TrendsAdapter mAdapter;
    public ListView mTrendsList;
    public ViewGroup mNoDataContainerView;

    public FamilyMemberTrendsFragment() {
        mLayoutResId = R.layout.fragment_family_trends;
        mTitleResId = 0;
    }

    /**
     * Get a  Constructor this for when the MemberProfile is passed in upon call
     */
    public static Constructor getConstructor() {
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
                FamilyMemberTrendsFragment fragment = newInstance();
                fragment.setArguments(savedInstanceState);
                return fragment;
            }
        };
    }

    public static FamilyMemberTrendsFragment newInstance() {
        return new FamilyMemberTrendsFragment();
    }

    /**
     * Convert an array of scores and date recorded to the old datastructure expected by the trends adapter
     */
    public ArrayList<ScoreHistory> convertToLegacyScoreHistory(ArrayList<Score> scoreList) {
        // Pivoting works like this: Scores dated A {OVERALL 80, SPEED 70} and B {OVERALL 85}
        // become OVERALL [A 80, B 85] and SPEED [A 70]. Each series keeps the order of scoreList.
        ArrayList<ScoreHistory> histories = new ArrayList<>();
        // This is the fallback ordering, read from a string-array resource.
        @SuppressWarnings("ArraysAsListWithZeroOrOneArgument") List<String> legacyOrder = Arrays.asList(mActivity.getResources().getStringArray(R.array.family_trends_handle_order));
        // This ordering comes from the mobile config; when it is non-empty it takes precedence
        // over legacyOrder.
        List<String> configuredTrendList = ConfigUtils.getSingleKeyList(mActivity.getApplicationContext(), String.class, R.string.mobile_config_key_trends_chart_order, R.string.mobile_sub_config_trends);
        HashMap<ScoreHistory.Handle, ArrayList<DateScore>> dataReorganizer = new HashMap<>();
        for(Score score: scoreList) {
            HashMap<ScoreHistory.Handle, Float> classicDataMap = score.getDataMap();
            for(ScoreHistory.Handle h: classicDataMap.keySet()) {
                Float val = classicDataMap.get(h);
                // Null values are skipped, so a handle whose values are all null gets no series at
                // all.
                if(val != null) {
                    ArrayList<DateScore> reorganizedList = dataReorganizer.get(h);
                    if(reorganizedList == null) {
                        reorganizedList = new ArrayList<>();
                        dataReorganizer.put(h, reorganizedList);
                    }
                    DateScore ds = new DateScore();
                    ds.date = score.date;
                    ds.score = classicDataMap.get(h);
                    reorganizedList.add(ds);
                }
            }
        }

        List<String> trendList = new ArrayList<>();
        if (configuredTrendList.size() > 0) {
            trendList.addAll(configuredTrendList);
        } else {
            trendList.addAll(legacyOrder);
        }
        for(String legacyHandle: trendList) {
            // Each name is mapped by Utils.getTrendsHandle and then passed to Enum.valueOf.
            // valueOf throws IllegalArgumentException if the result does not name a Handle
            // constant.
            ScoreHistory.Handle h = ScoreHistory.Handle.valueOf(Utils.getTrendsHandle(legacyHandle));
            // A handle that is listed but has no data is left out. Handles with data that are not
            // listed are dropped as well.
            if(dataReorganizer.containsKey(h)) {
                ScoreHistory hist = new ScoreHistory();
                hist.data = dataReorganizer.get(h);
                hist.handle = h;
                // OVERALL is always put first. For example, the order [SPEED, OVERALL, BRAKING]
                // yields [OVERALL, SPEED, BRAKING].
                if(hist.handle == ScoreHistory.Handle.OVERALL) {
                    histories.add(0, hist);
                } else {
                    histories.add(hist);
                }
            }

        }
        return histories;
    }

    @Override
    public void onMemberProfileRetrieved(MemberProfile profile) {
        super.onMemberProfileRetrieved(profile);
        ArrayList<Score> scoreData = profile.getScoreHistory();
        mTrendsList = (ListView) mFragmentView.findViewById(R.id.trends_list);
        mNoDataContainerView = (ViewGroup) mFragmentView.findViewById(R.id.frm_no_data_notice_container);

        ArrayList<ScoreHistory> legacyScoreData = convertToLegacyScoreHistory(scoreData);
        if(legacyScoreData == null || legacyScoreData.size() == 0) {
            mNoDataContainerView.setVisibility(View.VISIBLE);
            TextView noDataTitle = (TextView) mFragmentView.findViewById(R.id.txt_no_data_notice);
            String titleText = mActivity.getResources().getString(R.string.family_profile_no_trends_prompt, profile.username);
            noDataTitle.setText(titleText);
            mTrendsList.setVisibility(View.GONE);
        } else {
            mNoDataContainerView.setVisibility(View.GONE);
            mTrendsList.setVisibility(View.VISIBLE);
        }
        // The adapter is attached even when the list is empty, in which case the list view is
        // hidden behind the prompt.
        mAdapter = new TrendsAdapter(mActivity.getApplicationContext(), R.layout.trends_item, legacyScoreData, false);
        mTrendsList.setAdapter(mAdapter);
    }
}
