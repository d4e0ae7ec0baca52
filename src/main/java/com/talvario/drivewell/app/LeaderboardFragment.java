/*
 * Shows one leaderboard category, passed as the "leaderboard" argument: an expandable list of top
 * users, a footer row for the current user's rank, score, description and distance, and optionally
 * a header with rank text and a progress bar. When the branding feature is on, the footer's bottom
 * margin follows the activity's app bar through an offset listener that onStart attaches and
 * onStop removes. The options menu shares marketing texts or opens AddFriendFragment when adding
 * friends is enabled in resources. onResume records the screen in Firebase Analytics when enabled
 * and sets the title to the category's.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardAdapter;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.Leaderboard;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LeaderboardFragment extends DwFragment {

    public static final String TAG = "LeaderboardFragment";
    public Leaderboard.Category category;
    public ExpandableListView mLeaderboardView;
    public LeaderboardAdapter mLeaderboardAdapter;

    public TextView mLeaderboardItemRank;
    public TextView mLeaderboardItemScore;
    public TextView mLeaderboardItemName;
    public TextView mLeaderboardItemDescription;
    public TextView mLeaderboardItemMiles;

    public RelativeLayout mLeaderboardHeader;

    public View bottomView;
    public AppBarLayout appBarLayout;
    /**
     * Created only when branding is enabled; while null, onStart and onStop skip registration.
     */
    public AppBarLayout.OnOffsetChangedListener offsetChangedListener;

    public boolean mIsAddFriendsEnabled;

    /**
     * Null unless the application reports Firebase Analytics enabled in onCreate.
     */
    public FirebaseAnalytics mFirebaseAnalytics;


    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bottomView = mFragmentView.findViewById(R.id.leaderboardFooterContainer);
        // The app bar lives in the activity layout, not in this fragment's view, so it is looked
        // up on mActivity.
        appBarLayout = mActivity.findViewById(R.id.profile_card_container);

        if (ConfigUtils.isBrandingFeatureEnabled(mActivity, BrandingFeatures.BRANDING)) {
            // Places the footer for a fully expanded bar (offset 0) before any scroll event
            // arrives.
            adjustFooterPosition(0);

            offsetChangedListener = (layout, offset) ->
                    adjustFooterPosition(offset);
        }

        // Requires arguments carrying a Leaderboard.Category under "leaderboard"; its topUsers
        // feed the adapter and its userRank fills the footer.
        category = (Leaderboard.Category) getArguments().getSerializable("leaderboard");
        mIsAddFriendsEnabled = getResources().getBoolean(R.bool.enableAddFriends);

        CLog.v(TAG, new StringBuilder("isAddFriendsEnabled")
                .append(mIsAddFriendsEnabled).toString());

        mLeaderboardView = mFragmentView.findViewById(R.id.leaderboard);
        // Row expansion is on unless ConfigUtils reports the disable key set, with
        // R.bool.disableLeaderboardRowExpansion given as the resource setting.
        boolean isExpansionEnabled = !ConfigUtils.isConfigEnabled(mActivity,
                mActivity.getResources().getString(R.string.mobile_config_key_disable_leaderboard_expansion),
                R.bool.disableLeaderboardRowExpansion);
        mLeaderboardAdapter = new LeaderboardAdapter(mActivity, mLeaderboardView, category.topUsers, isExpansionEnabled);
        mLeaderboardView.setAdapter(mLeaderboardAdapter);

        mLeaderboardItemRank = mFragmentView.findViewById(R.id.leaderboardItemRank);
        mLeaderboardItemName = mFragmentView.findViewById(R.id.leaderboardItemName);
        mLeaderboardItemScore = mFragmentView.findViewById(R.id.leaderboardItemScore);
        mLeaderboardItemDescription = mFragmentView.findViewById(R.id.leaderboardItemDescription);
        mLeaderboardItemMiles = mFragmentView.findViewById(R.id.leaderboardItemMiles);

        mLeaderboardItemRank.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
        mLeaderboardItemName.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
        mLeaderboardItemScore.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
        mLeaderboardItemDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
        mLeaderboardItemMiles.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));

        Leaderboard.UserRank userRank = category.userRank;
        // A null rank or score shows the leaderboard_no_rank text instead of a number.
        if (userRank.rank != null) {
            mLeaderboardItemRank.setText(userRank.rank + "");
        } else {
            mLeaderboardItemRank.setText(R.string.leaderboard_no_rank);
        }
        mLeaderboardItemName.setText(userRank.name);
        if (userRank.score != null) {
            mLeaderboardItemScore.setText(userRank.score + "");
        } else {
            mLeaderboardItemScore.setText(R.string.leaderboard_no_rank);
        }
        if (userRank.description != null) {
            mLeaderboardItemDescription.setText(userRank.description);
        }

        // Distance is treated as kilometres: metric rounds down to tens, e.g. 1234 gives 1230;
        // imperial converts and rounds, e.g. 1234 * 0.621371 is about 766.8, shown as 767. Zero or
        // negative shows the "low" text, and null hides the field.
        boolean isMetric = !mActivity.isMilesPreferred();
        if (userRank.distance != null) {
            if (userRank.distance > 0) {
                if (isMetric) {
                    int valueKms = (int) Math.floor(userRank.distance / 10) * 10;
                    mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_kilometers), valueKms));
                } else {
                    int mi = Math.round(userRank.distance * 0.621371f);
                    mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_miles), mi));
                }
            } else {
                if (isMetric) {
                    mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_kilometers));
                } else {
                    mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_miles));
                }
            }
            mLeaderboardItemMiles.setVisibility(View.VISIBLE);
        } else {
            mLeaderboardItemMiles.setVisibility(View.GONE);
        }

        // The header is built only when this resource flag is true; otherwise mLeaderboardHeader
        // stays null.
        if (getResources().getBoolean(R.bool.enableHeaderOnLeaderboards)) {
            mLeaderboardHeader = mFragmentView
                    .findViewById(R.id.header_leaderboard);
            mLeaderboardHeader.setVisibility(View.VISIBLE);
            ((TextView) mLeaderboardHeader.findViewById(R.id.leaderboard_name)).setText(category.title);
            ((TextView) mLeaderboardHeader.findViewById(R.id.user_ranking)).setText(getRankText(category));
            ((SeekBar) mLeaderboardHeader.findViewById(R.id.leaderboard_progress)).setProgress(calculateProgress(category));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_leaderboard;
        mTitleResId = R.string.menu_leaderboard_category;

        DwApplication app = (DwApplication) getActivity().getApplication();
        if (app.isFirebaseAnalyticsEnabled()) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");
        menu.clear();
        inflater.inflate(R.menu.menu_invite_friends, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_share) {
            // Title, URL and body all come from marketing keys; returning false after sharing lets
            // the event continue, while the invite item consumes it with true.
            String title = mMarketing.resolve("SHARE_TITLE_LEADERBOARD").text;
            String url = mMarketing.resolve("SHARE_URL").text;
            String text = mMarketing.resolve("SHARE_TEXT_LEADERBOARD").text;
            mActivity.share(title, url, text);
        } else if (id == R.id.menu_invite_friends) {
            mActivity.showFragment("AddFriendFragment");
            return true;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the invite item when adding friends is disabled; the share item follows
        // isShareEnabled and takes its title from marketing only when shown.
        if (!mIsAddFriendsEnabled) {
            MenuItem item = menu.findItem(R.id.menu_invite_friends);
            if (item != null) {
                item.setVisible(false);
            }
        }
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            shareItem.setVisible(mActivity.isShareEnabled());
            if (mActivity.isShareEnabled()) {
                shareItem.setTitle(mMarketing.resolve("SHARE_TITLE_LEADERBOARD").text);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics runs only if onCreate created the Firebase instance and the fragment is still
        // attached to an activity.
        if (getActivity() != null && mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(getActivity(),
                    AppAnalyticsScreenDefault.LEADERBOARDS.getCategory(),
                    null /* class override */);
        }
        mActivity.setActionBarTitle(category.title);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (appBarLayout != null && offsetChangedListener != null) {
            appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (appBarLayout != null && offsetChangedListener != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
        }
    }

    /**
     * Keeps the footer clear of the app bar: the bottom margin is the bar's measured height plus
     * the offset, which is 0 when expanded and negative while collapsing, e.g. height 300 and
     * offset -120 give a margin of 180. Nothing happens when the footer has no layout params.
     */
    private void adjustFooterPosition(int verticalOffset) {
        int headerHeight = appBarLayout.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = headerHeight + verticalOffset;
            bottomView.setLayoutParams(layoutParams);
        }
    }

    /**
     * A missing or zero rank gives the not-ranked text. Otherwise displayCount chooses between
     * "rank of total" (count defaults to 1 when null) and the rank alone.
     */
    private String getRankText(Leaderboard.Category category) {
        Leaderboard.UserRank userRank = category.userRank;
        String rank;
        if (userRank != null && userRank.rank != null && userRank.rank != 0) {
            int totalUsers = category.count != null ? category.count : 1;
            int userRankNumber = category.userRank.rank;
            if (category.displayCount != null && category.displayCount) {
                rank = String.format(getString(R.string.leaderboard_ranking),
                        userRankNumber, totalUsers);
            } else {
                rank = String.format(getString(R.string.leaderboard_ranking_no_total),
                        userRankNumber);
            }


        } else {
            rank = getString(R.string.leaderboard_not_ranked);
        }

        return rank;
    }

    /**
     * Gives the share of users ranked below the user as 0 to 100: rank 1 is always 100, rank 25 of
     * 100 gives round(75 / 100 * 100) = 75, and a missing or zero rank gives 0.
     */
    private int calculateProgress(Leaderboard.Category category) {
        int progress = 0;

        Leaderboard.UserRank userRank = category.userRank;
        if (userRank != null && userRank.rank != null && userRank.rank != 0) {
            int userRanking = category.userRank.rank;
            int totalUsers = category.count != null ? category.count : 0;
            if (userRanking == 1) { //user ranked 1
                progress = 100;
            } else {
                //% of users ranked behind the user
                progress = Math.round(((float) (totalUsers - userRanking) / totalUsers) * 100);
            }
        }

        return progress;
    }

}
