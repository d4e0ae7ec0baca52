/*
 * Displays the user's streaks in a vertical list, fetched from the app server each time the
 * fragment resumes. onCreate sets the layout and title resource ids that DwFragment uses, and
 * onActivityCreated looks up the list and empty-state views. onResume logs the screen as shown and
 * requests the STREAKS endpoint with an observer that passes each response to onStreaksResponse.
 * Errors and completion are ignored, so the previous list stays on screen if a request fails.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.types.v2.GetStreaksResponse;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.Streak;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * Show information about earned streaks.
 */
public class StreaksFragment extends DwFragment {
    public static final String TAG = "StreaksFragment";
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.STREAKS;
    public ArrayList<Streak> mStreaks;
    public StreaksRecyclerAdapter mAdapter;
    public RecyclerView mStreaksList;
    public TextView txtEmptyStreaks;

    /**
     * A fresh observer is built for each request, and only onNext has an effect.
     */
    private Observer<GetStreaksResponse> getStreaksResponseHandler() {
        return new Observer<GetStreaksResponse>() {

            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(GetStreaksResponse response) {
                onStreaksResponse(response);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    public static StreaksFragment newInstance() {
        StreaksFragment fragment = new StreaksFragment();
        return fragment;
    }

    public StreaksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mStreaks = new ArrayList<>();
        mStreaksList = (RecyclerView) mFragmentView.findViewById(R.id.streaks_list);
        txtEmptyStreaks = (TextView) mFragmentView.findViewById(R.id.txt_empty);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_streaks;
        mTitleResId = R.string.streaks_title;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the true logged in onResume, marking the screen as left.
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        analyticsLogger.logAnalytics(SCREEN, true);

        PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.STREAKS, getStreaksResponseHandler());
    }

    public void onStreaksResponse(GetStreaksResponse streaks) {
        // The empty message follows the raw server list, before filtering. If filtering removes
        // every streak, the list is empty but the message stays hidden.
        txtEmptyStreaks.setVisibility(streaks.streaks == null || streaks.streaks.isEmpty() ? View.VISIBLE : View.GONE);
        // Server streaks are filtered and ordered against the streaks configured for this app, and
        // the result replaces mStreaks.
        mStreaks = Utils.filterAndOrderStreaks(ConfigUtils.getConfiguredStreaks(mActivity), streaks.streaks);
        // A new adapter and layout manager are built on every response instead of updating the
        // existing adapter.
        mAdapter = new StreaksRecyclerAdapter(mStreaks, mActivity.getApplicationContext(), false,
                mActivity.isMilesPreferred());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity.getApplicationContext(), RecyclerView.VERTICAL,false);
        mStreaksList.setLayoutManager(mLayoutManager);
        mStreaksList.setAdapter(mAdapter);
    }
}
