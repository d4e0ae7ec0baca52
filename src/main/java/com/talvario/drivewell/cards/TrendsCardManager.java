/*
 * Dashboard card that shows the score-history trend for one configured handle. onDashboardResumed
 * requests the TRENDS data, and onScoreHistoryResponse picks a single matching history for a
 * TrendsAdapter. If nothing usable arrives, showEmptyGraph shows a blank graph whose title names
 * that handle. Both paths attach their click either to the navigate icon or to the transparent
 * overlay, chosen by a boolean resource. createView must run before any response, because it fills
 * the view fields the other methods use.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TrendsAdapter;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.ScoreHistory;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.ArrayList;

public class TrendsCardManager extends DashboardCardManager {
    public static final String TAG = "TrendsCardManager";
    /**
     * These view fields are assigned in createView and stay null until then.
     */
    public ListView mOverallList;
    public View mOverlay;
    public LinearLayout mBlankGraph;
    public TextView mNavigateIcon;

    public TrendsCardManager() {
        super(R.layout.trends_layout);
    }

    /**
     * Maps the configured handle to a title string and inserts it into the empty-card title
     * format. For example, "BRAKING" yields the braking title. A handle not listed in the switch
     * keeps the overall title set as the default.
     */
    private String formatEmptyTrendsTitle() {
        // get config handleName
        String configHandle = getConfiguredHandleName();

        // default
        String handleName = mActivity.getResources().getString(R.string.trends_overall_title);

        switch (configHandle) {
            case "OVERALL":
                handleName = mActivity.getResources().getString(R.string.trends_overall_title);
                break;

            case "ACCELERATION":
                handleName = mActivity.getResources().getString(R.string.trends_acceleration_title);
                break;

            case "BRAKING":
                handleName = mActivity.getResources().getString(R.string.trends_braking_title);
                break;

            case "DISTRACTION":
                handleName = mActivity.getResources().getString(R.string.trends_distraction_title);
                break;

            case "SPEEDING":
                handleName = mActivity.getResources().getString(R.string.trends_speeding_title);
                break;

            case "CORNERING":
                handleName = mActivity.getResources().getString(R.string.trends_cornering_title);
                break;

            case "TIME_OF_DAY":
                handleName = mActivity.getResources().getString(R.string.trends_time_of_day_title);
                break;

            case "SMOOTHNESS":
                handleName = mActivity.getResources().getString(R.string.trends_smoothness_title);
                break;

            case "DISTANCE":
                handleName = mActivity.getResources().getString(R.string.trends_distance_title);
                break;

            case "NIGHT":
                handleName = mActivity.getResources().getString(R.string.trends_night_title);
                break;

            case "COVERAGE":
                handleName = mActivity.getResources().getString(R.string.trends_coverage_title);
                break;

            case "ROADS":
                handleName = mActivity.getResources().getString(R.string.trends_roads_title);
                break;
        }

        return String.format(mActivity.getString(R.string.dash_empty_trend_card_title), handleName);
    }

    /**
     * Looks up the configured trend value with "overall" as the fallback and passes it through
     * Utils.getTrendsHandle. The returned name is used both for the title switch and for matching
     * history handles.
     */
    private String getConfiguredHandleName() {
        String handleName = "overall";
        // Check to see if a custom trend is configured
        String trend = mActivity.getResources().getString(R.string.mobile_config_key_dashboard_trends);
        handleName = Utils.getTrendsHandle(ConfigUtils.getConfigValue(trend, handleName));
        return handleName;
    }

    /**
     * Forwards each response. Errors and completion are ignored, so the card keeps its earlier
     * state after a failed request.
     */
    private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
        return new Observer<GetScoreHistoryResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(GetScoreHistoryResponse resp) {
                onScoreHistoryResponse(resp);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    private void showEmptyGraph() {
        View blankTitle = mCardView.findViewById(R.id.blank_graph_trend_name);
        TextView blankTitleTxt = (TextView) blankTitle;
        // Hides the list and shows the blank layout; onScoreHistoryResponse reverses this when
        // data arrives.
        mOverallList.setVisibility(View.GONE);
        mBlankGraph.setVisibility(View.VISIBLE);

        // change empty custom trends title to the respective title
        blankTitleTxt.setText(formatEmptyTrendsTitle());

        // The same listener goes either to the icon or to the overlay, never both.
        View.OnClickListener noTrendsListener = v -> mActivity.toast(TAG, mDashboard.getString(R.string.dash_no_trends), Toast.LENGTH_SHORT);

        // When the nav icon is enabled, only the icon gets the click and the overlay's listener is
        // left unchanged.
        if (mActivity.getResources().getBoolean(R.bool.isDashTrendsCardNavIconEnabled)) {
            mNavigateIcon.setVisibility(View.VISIBLE);
            mNavigateIcon.setOnClickListener(noTrendsListener);
        } else {
            mOverlay.setOnClickListener(noTrendsListener);
        }

    }

    @Override
    public View createView() {
        super.createView();
        mOverallList = (ListView) mCardView.findViewById(R.id.overall_trend);
        mOverlay = mCardView.findViewById(R.id.transparent_overlay);
        mBlankGraph = (LinearLayout) mCardView.findViewById(R.id.blank_graph);
        mNavigateIcon = (TextView) mCardView.findViewById(R.id.navigate_arrow);
        mNavigateIcon.setVisibility(View.GONE);
        TextView titleTxt = (TextView) mCardView.findViewById(R.id.card_title);
        titleTxt.setTypeface(titleTxt.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    /**
     * Reflects whichever state the last response left, and is false before any response has shown
     * the blank graph.
     */
    public boolean isBlank() {
        return mBlankGraph.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        PassThroughManager.mManager.requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
    }

    public void onScoreHistoryResponse(GetScoreHistoryResponse response) {
        ArrayList<ScoreHistory> scores = response.scores;
        // An empty list goes straight to the blank graph without reading the configured handle.
        if (scores.isEmpty()) {
            Log.i(TAG, "onScoreHistoryResponse: isEmpty");
            showEmptyGraph();

        } else {
            final ArrayList<ScoreHistory> filteredScores = new ArrayList<>();
            final String configHandle = getConfiguredHandleName();

            for (ScoreHistory history : scores) {
                // Compares the enum constant's name with the configured handle, ignoring case, so
                // BRAKING matches "braking".
                if (!history.handle.name().equalsIgnoreCase(configHandle)) {
                    continue;
                }
                // A history needs at least two data points. Size 0 or 1 is skipped and the search
                // continues, while size 2 is accepted.
                if (history.data == null || history.data.isEmpty() || history.data.size() <= 1) {
                    continue;
                }
                filteredScores.add(history);
                // Stops at the first acceptable history, so filteredScores holds at most one
                // entry.
                break;
            }

            Log.i(TAG, "onScoreHistoryResponse"
                    + " empty=" + filteredScores.isEmpty()
                    + " size=" + filteredScores.size());

            // check if filtered scores list is empty
            if (filteredScores.isEmpty()) {
                showEmptyGraph();
            } else {
                mOverallList.setVisibility(View.VISIBLE);
                mBlankGraph.setVisibility(View.GONE);
                // display the trends adapter if filtered scores has data
                TrendsAdapter adapter = new TrendsAdapter(mActivity.getApplicationContext(), R.layout.trends_item, filteredScores, true);
                mOverallList.setAdapter(adapter);

                // set onClick to "open" the card
                View.OnClickListener openTrends = v -> mActivity.showFragment("TrendsFragment");

                if (mActivity.getResources().getBoolean(R.bool.isDashTrendsCardNavIconEnabled)) {
                    mNavigateIcon.setVisibility(View.VISIBLE);
                    mNavigateIcon.setOnClickListener(openTrends);
                } else {
                    mOverlay.setOnClickListener(openTrends);
                }
            }
        }
    }
}
