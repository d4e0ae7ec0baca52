/*
 * Dashboard card that shows up to three configured streaks in a RecyclerView. onDashboardResumed
 * asks the app server for streaks. TW scoring users skip that request and go straight to
 * onStreaksResponse(null), which hides the card. A usable response is filtered against the
 * configured names, bound to a StreaksRecyclerAdapter with dividers, and gets an overlay click.
 * The click toasts when no streak has a best trip count above zero; otherwise it opens
 * StreaksFragment if that is enabled. createView must run first, because every later step reads
 * mCardView.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.types.v2.GetStreaksResponse;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Streak;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;

public class StreaksCardManager extends DashboardCardManager {
    public static String TAG = "StreaksCardManager";

    public StreaksCardManager() {
        super(R.layout.streaks_layout);
    }

    /**
     * Forwards each response to onStreaksResponse. Errors and completion are ignored, so after a
     * failed request the card keeps whatever it last showed.
     */
    private Observer<GetStreaksResponse> getStreaksResponseHandler() {
        return new Observer<GetStreaksResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(GetStreaksResponse resp) {
                onStreaksResponse(resp);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    @Override
    public View createView() {
        super.createView();
        TextView titleTxt = (TextView) mCardView.findViewById(R.id.card_title);
        titleTxt.setTypeface(titleTxt.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    public boolean isTwScoringUser() {
        return mModel.getAccountManager().isTwScoring();
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        // no streaks for TW scoring user
        if (!isTwScoringUser()) {
            PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.STREAKS, getStreaksResponseHandler());
        } else {
            onStreaksResponse(null);
        }
    }

    public void onStreaksResponse(GetStreaksResponse response) {
        // The null and empty checks come before any access to the list. A TW scoring user is
        // hidden here as well, even if a response arrives.
        if ( response == null || isTwScoringUser() ||
                response.streaks == null || response.streaks.size() == 0 ) {
            CLog.v(TAG, "No streaks");
            mCardView.setVisibility(View.GONE);
            return;
        }
        // The cast requires the list's runtime type to be ArrayList; any other List would throw
        // ClassCastException.
        ArrayList<Streak> responseStreaks = (ArrayList<Streak>) response.streaks;
        View overlay = mCardView.findViewById(R.id.transparent_overlay);

        List<String> configuredStreaks = ConfigUtils.getConfiguredStreaks(mActivity);
        // Keeps at most the first three configured names, for example 5 configured gives the first
        // 3 and 2 configured gives both. subList returns a view of the configured list.
        List<String> topThreeStreaks = configuredStreaks.size() > 3 ? configuredStreaks.subList(0, 3) : configuredStreaks;

        // This flag is passed negated to the adapter.
        boolean canOpenStreaksFrag = mActivity.getResources().getBoolean(R.bool.showDetailedStreaksOnDashboard);
        final ArrayList<Streak> streaks = Utils.filterAndOrderStreaks(topThreeStreaks, response.streaks);
        // Set if any filtered streak has a best record with at least one trip; it decides which
        // click behaviour the overlay gets.
        boolean hasBestStreak = false;
        for (Streak streak : streaks) {
            if (streak.best != null && streak.best.tripCount > 0) {
                hasBestStreak = true;
                break;
            }
        }
        RecyclerView streaksList = (RecyclerView) mCardView.findViewById(R.id.streaks_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        streaksList.setLayoutManager(layoutManager);
        streaksList.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(streaksList.getContext(),
                layoutManager.getOrientation());
        Drawable horizontalDivider = ContextCompat.getDrawable(mActivity.getApplicationContext(), R.drawable.horizontal_divider);
        // A missing divider drawable throws here, before the adapter is set, so the list stays
        // empty.
        if (horizontalDivider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        } else {
            dividerItemDecoration.setDrawable(horizontalDivider);
            streaksList.addItemDecoration(dividerItemDecoration);
            StreaksRecyclerAdapter streaksRecyclerAdapter = new StreaksRecyclerAdapter(streaks, mActivity.getApplicationContext(), !canOpenStreaksFrag, mActivity.isMilesPreferred());
            streaksList.setAdapter(streaksRecyclerAdapter);
            final boolean bestStreak = hasBestStreak;
            // Without a best streak, a tap only explains that there are no streaks.
            if (!bestStreak) {
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.toast(TAG, mDashboard.getString(R.string.dash_no_streaks), Toast.LENGTH_LONG);
                    }
                });
            } else {
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A second flag is read at click time, so a tap can do nothing even when a
                        // best streak exists.
                        if (getActivity().getResources().getBoolean(R.bool.isEnableOpenStreaks)) {
                            mActivity.showFragment("StreaksFragment");
                        }
                    }
                });
            }
        }
    }
}
