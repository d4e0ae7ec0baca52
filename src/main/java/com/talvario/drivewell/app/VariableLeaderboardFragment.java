/*
 * Shows the user's standing in each leaderboard category fetched from the server. On every resume
 * it requests the leaderboard if the feature flag allows, and the response goes to
 * onLeaderboardLoaded. That method either shows a hidden-state panel, fills a single-category
 * header with an expandable list of top users, or lists every category through the inner adapter.
 * The category list in mLeaderboards is shared by that adapter and by showLeaderboard, which opens
 * a details fragment for a chosen row. The view fields are set in onActivityCreated, which the
 * lifecycle runs before onResume starts the request.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardAdapter;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Leaderboard;

import java.util.ArrayList;
import java.util.List;

public class VariableLeaderboardFragment extends DwFragment {

    public static final String TAG = "VariableLeaderboardFragment";

    /**
     * Panel shown in place of all leaderboard views when canDisplayLeaderboards returns false.
     */
    public View mHiddenLeaderboardsView;

    public ListView mVariableLeaderboardListview;
    public VariableLeaderboardAdapter mAdapter;
    public ExpandableListView mLeaderboardListview;
    public LeaderboardAdapter mLeaderboardAdapter;
    public TextView mLeaderboardItemRank;
    public TextView mLeaderboardItemName;
    public TextView mLeaderboardItemScore;
    public TextView mLeaderboardItemDescription;
    public TextView mLeaderboardItemMiles;

    public RelativeLayout mLeaderboardContainer;

    /**
     * Categories from the latest response. Adapter rows and the indexes passed to showLeaderboard
     * both refer to this list. It is replaced on each load and becomes null if the response
     * carries no categories.
     */
    public List<Leaderboard.Category> mLeaderboards;

    public static VariableLeaderboardFragment newInstance() {
        return new VariableLeaderboardFragment();
    }

    // If one or more leaderboards should not be displayed, this method should return false
    public boolean canDisplayLeaderboards() {
        CLog.v(TAG, "canDisplayLeaderboards");
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These lookups depend on mFragmentView having been inflated from the layout chosen in
        // onCreate.
        mVariableLeaderboardListview = (ListView) mFragmentView.findViewById(R.id.leaderboard_list);
        mLeaderboardListview = (ExpandableListView) mFragmentView.findViewById(R.id.leaderboard);
        mLeaderboardContainer = (RelativeLayout) mFragmentView.findViewById(R.id.leaderboard_fragment_container);
        mHiddenLeaderboardsView = mFragmentView.findViewById(R.id.leaderboards_hidden);

        // Starting with an empty list gives showLeaderboard and the adapter a non-null list before
        // any response arrives.
        mLeaderboards = new ArrayList<>();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_variable_leaderboard;
        mTitleResId = R.string.menu_leaderboard;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        // Logs the same event a second time under the base class's tag.
        CLog.v(super.TAG, "onCreateOptionsMenu");

        // Clearing first drops items added elsewhere, so the invite item is the only one this
        // fragment can show.
        menu.clear();

        boolean enabled = getResources().getBoolean(R.bool.enableAddFriends);
        boolean disabledForFleetUsers = getResources().getBoolean(R.bool.disableAddFriendsForFleet);
        // The invite item shows when the feature is on, unless fleet users are excluded and the
        // current user is one. For example, with the feature on and the fleet exclusion off, every
        // user sees it.
        if(enabled && (!disabledForFleetUsers || !getModel().getConfiguration().isFleetUser())) {
            inflater.inflate(R.menu.menu_invite_friends, menu);
        }
    }

    // Hook for subclasses; called when the leaderboards are hidden
    public void handleLeaderboardsHidden(){
    }

    public void onLeaderboardLoaded(Leaderboard leaderboard) {

        Context ctx = getContext();
        if(ctx == null) {
            // fragment is no longer bound
            return;
        }

        // If one or more leaderboards should not be displayed, this will show them as hidden and display informational text
        if(!canDisplayLeaderboards()) {
            mVariableLeaderboardListview.setVisibility(ListView.GONE);
            mLeaderboardListview.setVisibility(ExpandableListView.GONE);
            mLeaderboardContainer.setVisibility(RelativeLayout.GONE);
            mHiddenLeaderboardsView.setVisibility(RelativeLayout.VISIBLE);
            // The views are already hidden when the hook runs, so an override sees the hidden
            // state in place.
            handleLeaderboardsHidden();
            return;
        }

        // Visibility is reset on every load because an earlier response may have hidden these
        // views.
        mHiddenLeaderboardsView.setVisibility(RelativeLayout.GONE);
        mVariableLeaderboardListview.setVisibility(ListView.VISIBLE);
        mLeaderboardListview.setVisibility(ExpandableListView.VISIBLE);
        mLeaderboardContainer.setVisibility(RelativeLayout.VISIBLE);

        mLeaderboards = leaderboard.categories;

        boolean showMultiLeaderboard = true;
        // Single-category mode needs exactly one category and the resource flag set. It fills the
        // header row with the user's own entry and passes false as showMultiLeaderboard, so the
        // category row gets no background and does not open details.
        if(mLeaderboards != null && mLeaderboards.size() == 1 && getResources().getBoolean(R.bool.showSingleLeaderboardItem)) {
            showMultiLeaderboard = false; // Hide details button
            mLeaderboardContainer.setVisibility(RelativeLayout.VISIBLE);
            Leaderboard.Category category = mLeaderboards.get(0);
            boolean[] disableLeaderboardRowExpansion = { false };
            boolean disableLeaderboardExpansion = ConfigUtils.isConfigEnabled(mActivity,
                    mActivity.getResources().getString(R.string.mobile_config_key_disable_leaderboard_expansion),
                    R.bool.disableLeaderboardRowExpansion);

            // With the expansion-disable config on, false is passed to the adapter. With it off,
            // true is passed unless the category title contains "Team vs Team".
            disableLeaderboardRowExpansion[0] = disableLeaderboardExpansion ? !disableLeaderboardExpansion : !category.title.contains("Team vs Team");

            mLeaderboardAdapter = new LeaderboardAdapter(mActivity, mLeaderboardListview, category.topUsers, disableLeaderboardRowExpansion[0]);
            mLeaderboardListview.setAdapter(mLeaderboardAdapter);

            mLeaderboardItemRank = mFragmentView.findViewById(R.id.leaderboardItemRank);
            mLeaderboardItemName = mFragmentView.findViewById(R.id.leaderboardItemName);
            mLeaderboardItemScore = mFragmentView.findViewById(R.id.leaderboardItemScore);
            mLeaderboardItemDescription = mFragmentView.findViewById(R.id.leaderboardItemDescription);
            mLeaderboardItemMiles = mFragmentView.findViewById(R.id.leaderboardItemMiles);
            // The header cells are all forced to the white app color.
            mLeaderboardItemRank.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
            mLeaderboardItemName.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
            mLeaderboardItemScore.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
            mLeaderboardItemDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
            mLeaderboardItemMiles.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
            Leaderboard.UserRank user = category.userRank;


            // A missing rank and a missing score both show the same no-rank string.
            if(user != null && user.rank != null) {
                mLeaderboardItemRank.setText(user.rank + "");
            } else {
                mLeaderboardItemRank.setText(R.string.leaderboard_no_rank);
            }

            // A null name leaves the cell empty.
            mLeaderboardItemName.setText(user != null ? user.name : null);

            if(user != null && user.score != null) {
                mLeaderboardItemScore.setText(user.score + "");
            } else {
                mLeaderboardItemScore.setText(R.string.leaderboard_no_rank);
            }

            String description = user != null ? user.description : null;
            // A null description leaves whatever text the view already held, either from the
            // layout or from an earlier load.
            if(description != null) {
                mLeaderboardItemDescription.setText(description);
            }
            boolean milesPreferred = mActivity.isMilesPreferred();
            Float miles = user != null ? user.distance : null;
            // With no distance the row is hidden. A zero or negative distance shows a low-distance
            // string in the preferred unit.
            if(miles != null) {
                if(miles > 0) {
                    if(milesPreferred) {
                        // The distance is multiplied by the kilometre-to-mile factor and rounded,
                        // so 100 becomes 62 miles.
                        int roundMiles = Math.round(user.distance * 0.621371F);
                        mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_miles), roundMiles));
                    } else {
                        // Kilometres are rounded down to a multiple of ten. For 57.3, floor(5.73)
                        // gives 5, and 5 times 10 gives 50.
                        int kilometers = (int) Math.floor(user.distance / 10) * 10;
                        mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_kilometers), kilometers));
                    }
                } else {
                    if (milesPreferred) {
                        mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_miles));
                    } else {
                        mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_kilometers));
                    }
                }
                mLeaderboardItemMiles.setVisibility(View.VISIBLE);
            } else {
                mLeaderboardItemMiles.setVisibility(View.GONE);
            }
        } else {
            // Multi-category mode hides the single-user header. Row clicks open details only when
            // the details flag is set.
            mLeaderboardContainer.setVisibility(RelativeLayout.GONE);
            if (getResources().getBoolean(R.bool.enableLeaderboardDetails)) {
                mVariableLeaderboardListview.setOnItemClickListener((parent, v, position, id) -> {
                    showLeaderboard(position);
                });
            }
        }

        // When the category list is null, the previous adapter, if any, stays in place.
        if(mLeaderboards != null) {
            mAdapter = new VariableLeaderboardAdapter(mActivity, R.layout.variable_leaderboard_item, mLeaderboards, showMultiLeaderboard);
            mVariableLeaderboardListview.setAdapter(mAdapter);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The invite item opens the invite screen and consumes the click. Any other item returns
        // false, so other handlers still get it.
        if (id == R.id.menu_invite_friends) {

            mActivity.showFragment("InviteFriendsFragment");
            return true;
        }

        id = item.getItemId();

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getResources().getBoolean(R.bool.enableLeaderboards)) {
            // The parsed response is delivered to onNext and handed straight to
            // onLeaderboardLoaded.
            PassThruRequester.get(mActivity).get("/mobile/v3/get_leaderboard", Leaderboard.class, new OnNextObserver<Leaderboard>() {
                @Override
                public void onNext(Leaderboard leaderboard) {
                    onLeaderboardLoaded(leaderboard);
                }
            });
        }
    }

    /**
     * The index must be valid in mLeaderboards. The chosen category is passed serialized under the
     * key "leaderboard".
     */
    public void showLeaderboard(int index) {
        Bundle args = new Bundle();
        Leaderboard.Category leaderboard = mLeaderboards.get(index);
        args.putSerializable("leaderboard", leaderboard);
        mActivity.showFragment("LeaderboardFragment", args);
    }


    /**
     * Binds one row per category, showing the title, the user's ranking text and a seek bar used
     * as a progress indicator. isMultiLeaderboard decides whether rows keep their background and
     * whether taps on the seek bar open details.
     */
    protected class VariableLeaderboardAdapter extends ArrayAdapter {

        public Context context;
        public List<Leaderboard.Category> leaderboards;
        public boolean isMultiLeaderboard;

        public VariableLeaderboardAdapter(Context context, int resource, List<Leaderboard.Category> leaderboards, boolean isMultiLeaderboard) {
            super(context, resource, leaderboards);

            this.context = context;
            this.leaderboards = leaderboards;
            this.isMultiLeaderboard = isMultiLeaderboard;

        }

        /**
         * Builds a listener for each row that tells a tap from a drag by comparing the down and up
         * coordinates.
         */
        public View.OnTouchListener getTouchListener(int position, boolean isMultiLeaderboard) {
            return new View.OnTouchListener() {

                // Largest movement, in pixels on either axis, between down and up that still
                // counts as a tap.
                public int CLICK_ACTION_THRESHHOLD = 200;
                public float startX;
                public float startY;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch(motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            startX = motionEvent.getX();
                            startY = motionEvent.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = motionEvent.getX();
                            float endY = motionEvent.getY();
                            if (isMultiLeaderboard && isAClick(startX, endX, startY, endY)) {
                                if(getResources().getBoolean(R.bool.enableLeaderboardDetails)){
                                    showLeaderboard(position);
                                }
                            }
                            break;
                    }
                    // Returning true consumes every event, so the seek bar never handles touches
                    // itself and its progress cannot be dragged.
                    return true;
                }

                // Both axes must move no more than the threshold. Down at (10,10) and up at
                // (150,40) give 140 and 30, which is a tap. Up at (300,10) gives 290 on the x
                // axis, which is not.
                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);

                    if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
                        return false;
                    }
                    return true;
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Leaderboard.Category leaderboard = leaderboards.get(position);

            View v = convertView;

            LeaderboardHolder holder = null;

            // Recycled rows are reused as they are. New rows are inflated without attaching to the
            // parent, since the list attaches them itself.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.variable_leaderboard_item, parent, false);
            }

            // The holder caches child views in the row's tag, so findViewById runs only once per
            // inflated row.
            if(v != null && v.getTag() != null) {
                holder = (LeaderboardHolder) v.getTag();
            } else {
                holder = new LeaderboardHolder();

                holder.leaderboardIcon = (ImageView) v.findViewById(R.id.leaderboard_icon);
                holder.leaderboardName = (TextView) v.findViewById(R.id.leaderboard_name);
                holder.userRanking = (TextView) v.findViewById(R.id.user_ranking);
                holder.seekBar = (SeekBar) v.findViewById(R.id.leaderboard_progress);
                holder.variableLeaderboardItem = (RelativeLayout) v.findViewById(R.id.variable_leaderboard_item);
                v.setTag(holder);
            }

            // In single-category mode the row background is removed.
            if (!isMultiLeaderboard) {
                holder.variableLeaderboardItem.setBackgroundResource(0);
            }

            holder.leaderboardName.setText(leaderboard.title);
            holder.leaderboardName.setTypeface(holder.leaderboardName.getTypeface(), Typeface.BOLD);

            // An unranked user keeps position 0 and a total of 1.
            int userPosition = 0;
            int numResults = 1;

            Leaderboard.UserRank user = leaderboard.userRank;
            // A rank of 0 is treated as unranked, the same as a missing rank.
            if(user != null && user.rank != null && user.rank != 0) {
                if(leaderboard.count != null) {
                    numResults = leaderboard.count;
                }
                userPosition = leaderboard.userRank.rank;
                // A null displayCount counts as false, so only the position is shown without the
                // total.
                boolean show = leaderboard.displayCount ==null ? false : leaderboard.displayCount;
                if(show) {
                    holder.userRanking.setText(String.format(getString(R.string.leaderboard_ranking), userPosition, numResults));
                } else {
                    holder.userRanking.setText(String.format(getString(R.string.leaderboard_ranking_no_total), userPosition));
                }

                int seekBarValue;
                // Progress is the share of entrants ranked below the user. Rank 3 of 10 gives (10
                // - 3) / 10 * 100 = 70, and rank 1 always shows 100.
                if (userPosition == 1) {
                    seekBarValue = 100;
                } else {
                    seekBarValue = Math.round((numResults - userPosition) / (float) numResults * 100);
                }
                holder.seekBar.setProgress(seekBarValue);

            } else {
                holder.userRanking.setText(getString(R.string.leaderboard_not_ranked));
                holder.seekBar.setProgress(0);
            }
            // The listener is set again on every bind because a recycled view may now stand for a
            // different position.
            holder.seekBar.setOnTouchListener(getTouchListener(position, isMultiLeaderboard));

            return v;
        }
    }

    /**
     * Caches a row's child views so a recycled row can be re-bound without new lookups.
     */
    private static class LeaderboardHolder {
        public ImageView leaderboardIcon;
        public TextView leaderboardName;
        public TextView userRanking;
        public SeekBar seekBar;
        public RelativeLayout variableLeaderboardItem;
    }

}
