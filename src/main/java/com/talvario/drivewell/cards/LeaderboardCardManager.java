/*
 * Fills a dashboard card with a horizontal list of leaderboard categories. createView builds the
 * card through the superclass, makes the transparent overlay open "VariableLeaderboardFragment"
 * and bolds the title. On each resume, if the enableLeaderboards flag is set, the leaderboard is
 * fetched from the server. onLeaderboardLoaded then trims the categories to the configured count
 * and binds them to a new adapter. It reads mCardView, so createView must have run before a result
 * arrives.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardRecyclerAdapter;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Leaderboard;

import java.util.List;

public class LeaderboardCardManager extends DashboardCardManager {

    public static String TAG = "LeaderboardCardManager";

    public LeaderboardCardManager() {
        super(R.layout.leaderboards_layout);

    }

    // invoked when the leaderboard has been loaded
    private void onLeaderboardLoaded(Leaderboard leaderboard) {

        // a count of -1 shows all leaderboard.categories,
        // otherwise we get a sublist of the first categories
        int limit = getActivity().getResources().getInteger(R.integer.leaderboard_card_category_count);
        // With limit 3 and five categories, the list is the first three. With limit 3 and two
        // categories, Math.min keeps the bound at 2, so both are shown.
        List<Leaderboard.Category> categories;
        if (limit == -1) {
            categories = leaderboard.categories;
        } else {
            categories = leaderboard.categories.subList(0, Math.min(limit, leaderboard.categories.size()));
        }

        RecyclerView list = mCardView.findViewById(R.id.dash_leaderboard_list);
        // Each load installs a fresh horizontal, non-reversed layout manager and adapter, so a
        // later load replaces the earlier list rather than adding to it.
        list.setLayoutManager(new LinearLayoutManager(mActivity.getApplicationContext(), RecyclerView.HORIZONTAL, false));
        // LeaderboardRecyclerAdapter extends RecyclerView.Adapter
        LeaderboardRecyclerAdapter adapter = new LeaderboardRecyclerAdapter(categories, mActivity.getApplicationContext());
        list.setAdapter(adapter);
    }

    @Override
    public View createView() {
        super.createView();
        // listener brings up VariableLeaderboardFragment
        mCardView.findViewById(R.id.transparent_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("VariableLeaderboardFragment");
            }
        });
        
        TextView header = mCardView.findViewById(R.id.leaderboard_title);
        // set Bold to true
        header.setTypeface(header.getTypeface(), Typeface.BOLD);

        return mCardView;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        // When the flag is false, no request is made and the list stays as the layout left it.
        if (mActivity.getResources().getBoolean(R.bool.enableLeaderboards)) {

            PassThruRequester requester =
                    PassThruRequester.get(mActivity);

            // The observer only handles onNext, so the card changes only when a Leaderboard is
            // delivered.
            requester.get("/mobile/v3/get_leaderboard",
                    Leaderboard.class,
                    new OnNextObserver<Leaderboard>() {
                        @Override
                        public void onNext(Leaderboard leaderboard) {
                            onLeaderboardLoaded(leaderboard);
                        }
                    });
        }
    }


}
