/*
 * Shows the user's badges in a grid. onViewCreated finds the grid, and every onResume sends a
 * badges request, so the grid must exist before a response arrives. Each response passed to the
 * observer is filtered and reordered into a new adapter that replaces the grid's current one. A
 * network error shows a dialog instead, and the grid keeps whatever it last showed.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.BadgeAdapter;
import com.talvario.drivewell.util.AchievementsBadgesUtils;
import com.talvario.drivewell.widgets.HeaderGridView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.BadgesResponse;

public class AchievementsFragment extends DwFragment {
    public static final String TAG = "AchiementsFragment";
    public HeaderGridView mBadgesGrid;
    public BadgeAdapter mAdapter;

    public static AchievementsFragment getInstance() {
        return new AchievementsFragment();
    }


    /**
     * Binds badges to the grid. A null response is ignored. Each response builds a new adapter, so
     * a fresh response replaces the cached one's badges.
     */
    private void onBadgesChanged(BadgesResponse resp) {
        if (resp == null) {
            return;
        }

        CLog.v(TAG, "onBadgesChanged success=" + resp.isSuccess + " cached=" + resp.isCached());

        // The response can arrive after the fragment has been detached, and mActivity would then
        // be unusable for building the adapter, so binding is skipped.
        if( !isAdded()) {
            return;
        }

        // FILTER_AND_REORDER selects which of the response's badges appear and in what order; the
        // adapter gets the activity both as context and as a separate argument, plus the shared
        // model.
        mAdapter = new BadgeAdapter(mActivity, AchievementsBadgesUtils.getBadges(mActivity, resp.badges, AchievementsBadgesUtils.BadgesDisplay.FILTER_AND_REORDER), mActivity, mModel);
        mBadgesGrid.setAdapter(mAdapter);
    }


    private void showContent() {
        PassThruRequester.get(mActivity).get("/mobile/v3/get_badges", BadgesResponse.class,
                new OnNextObserver<BadgesResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // Only a dialog is shown; the request is not retried until the next
                        // onResume.
                        mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, true);
                    }

                    @Override
                    public void onNext(BadgesResponse response) {
                        onBadgesChanged(response);
                    }

                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_achievements;
        mTitleResId = R.string.achievements_dash_title;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBadgesGrid = (HeaderGridView) view.findViewById(R.id.profile_badges_content);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request is sent on every resume, so returning to the screen always fetches the
        // badges again.
        showContent();
    }
}
