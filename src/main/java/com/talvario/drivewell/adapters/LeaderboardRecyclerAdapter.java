/*
 * Binds one leaderboard category per row into a RecyclerView, showing the category title, the
 * user's rank and either an "N out of M" line or a rounded top/bottom percentage. The adapter
 * inflates the row layout and hands each category to its holder's bindLeaderboard, which does all
 * the formatting. The Context given to the constructor is passed on to every holder so that it can
 * read resources and format strings.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Leaderboard;

import java.util.List;

public class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.LeaderboardHolder>
{
    /**
     * The adapter keeps this list by reference, so the caller owns it, and getItemCount reads its
     * current size.
     */
    public List<Leaderboard.Category> mLeaderboards;
    public Context mContext;

    public LeaderboardRecyclerAdapter(List<Leaderboard.Category> leaderboards, Context context)
    {
        mLeaderboards = leaderboards;
        mContext = context;
    }

    @Override
    public int getItemCount()
    {
        return mLeaderboards.size();
    }

    @Override
    public void onBindViewHolder(LeaderboardHolder holder, int position)
    {
        Leaderboard.Category leaderboard = mLeaderboards.get(position);
        holder.bindLeaderboard(leaderboard);
    }

    @Override
    public LeaderboardHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.dash_leaderboard_item, parent, false);
        // The constructor's context, not the parent's, goes to the holder and is what
        // bindLeaderboard uses for resources and strings.
        return new LeaderboardHolder(view, mContext);
    }

    public static class LeaderboardHolder extends RecyclerView.ViewHolder
    {
        public TextView mLeaderboardTitle;
        public TextView mLeaderboardRank;
        public TextView mLeaderboardPercentile;
        public Context mContext;

        public LeaderboardHolder(View itemView, Context context)
        {
            super(itemView);
            this.mLeaderboardTitle = (TextView) itemView.findViewById(R.id.leaderboard_title);
            this.mLeaderboardRank = (TextView) itemView.findViewById(R.id.leaderboard_rank);
            this.mLeaderboardPercentile = (TextView) itemView.findViewById(R.id.leaderboard_percentile);
            this.mContext = context;
        }

        public void bindLeaderboard(Leaderboard.Category category)
        {
            // When the layout asks for it, titles ending in "Ranking" are split so that "Ranking" sits on its own line
            boolean isMultiline = mContext.getResources().getBoolean(R.bool.isLeaderboardTitleMultiLine);

            if (isMultiline && category.title.endsWith("Ranking")) {
                // split takes a regex, and here "Ranking" matches only itself; e.g. "Driver
                // Ranking" splits to "Driver ", trims to "Driver" and is shown as
                // "Driver\nRanking".
                String updatedTitle = category.title.split("Ranking")[0].trim() + "\n" + "Ranking";
                mLeaderboardTitle.setText(updatedTitle);
                mLeaderboardTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                mLeaderboardTitle.setText(category.title);
            }

            Leaderboard.UserRank userRank = category.userRank;
            // With no rank at all, the else branch at the end shows the empty-rank string in both
            // views.
            if (userRank != null && userRank.rank != null) {
                mLeaderboardRank.setText(category.userRank.rank + "");

                // A missing count is treated as 1 so that the division below has a divisor.
                Integer numRankedUsers = (category.count != null) ? category.count : 1; // check data is valid
                int usersRank = (category.userRank.rank != null) ? category.userRank.rank : 1;
                if (category.displayCount != null && category.displayCount) {
                    mLeaderboardPercentile
                            .setText(String.format(mContext.getString(R.string.leaderboardRankingCategoryNoutOfM),
                                    usersRank, numRankedUsers));
                } else {
                    // Rank as a rounded percentage of the ranked users, e.g. rank 3 of 40 gives
                    // 7.5, which rounds to 8.
                    int percentile = Math.round((float) usersRank / numRankedUsers * 100f);
                    if (usersRank == 1)
                        percentile = 1; // don't want to display a leaderboard rank of 0

                    if (percentile <= 50) {
                        int scaledPercentile = 10;
                        // a percentile of 0 is shown as the top 10%
                        if (percentile != 0) {
                            // Rounds up to the next multiple of ten, e.g. 8 becomes
                            // 10*((8+9)/10)=10 and 23 becomes 10*(32/10)=30, shown as "top 10" and
                            // "top 30".
                            scaledPercentile = 10 * ((percentile + 9) / 10);
                        }
                        mLeaderboardPercentile
                                .setText(String.format(mContext.getString(R.string.leaderboardRankingCategoryPercentageTop),
                                        String.valueOf(scaledPercentile)));
                    } else {
                        // 51-100

                        int scaledPercentile;
                        if (percentile == 100) {
                            scaledPercentile = 10;
                        } else {
                            // Measures the distance from the bottom in tens, e.g. 73 gives
                            // 10*((27+9)/10)=30, shown as "bottom 30"; 100 is set to 10 just
                            // above.
                            scaledPercentile = 10 * ((100 - percentile + 9) / 10);
                        }
                        mLeaderboardPercentile
                                .setText(String.format(mContext.getString(R.string.leaderboardRankingCategoryPercentageBottom),
                                        String.valueOf(scaledPercentile)));
                    }
                }
            } else {
                mLeaderboardRank.setText(R.string.leaderboardRankingEmpty);
                mLeaderboardPercentile
                        .setText(String.format(mContext.getString(R.string.leaderboardRankingCategoryPercentageTop),
                                mContext.getString(R.string.leaderboardRankingEmpty)));
            }
        }
    }

}
