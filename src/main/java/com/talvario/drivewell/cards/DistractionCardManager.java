/*
 * Renders this week's distraction figures and weekly trend on a dashboard card, and opens the
 * distraction summary screen on tap. createView gets the shared distraction manager from the
 * application. Each resume redraws the view and subscribes to the manager's metrics updates, and
 * each pause disposes that subscription.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.managers.DistractionManager;
import com.talvario.drivewell.widgets.DistractionView;
import com.talvario.sdk.CLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class DistractionCardManager extends DashboardCardManager {

    public static String TAG = "DistractionCardManager";

    public DistractionManager distractionManager;
    public DistractionView distractionView;
    public Disposable disposable;

    public DistractionCardManager() {
        super(R.layout.layout_distraction_card);
    }

    /**
     * Puts the widget in dashboard mode without feedback, then redraws it from the manager's
     * current week and trend data.
     */
    private void updateViews() {
        distractionView.setDashboard(true);
        distractionView.setShowFeedback(false);
        distractionView.setCurrentWeekDistractions(distractionManager);
        distractionView.showWeeklyTrend(distractionManager);
    }

    @Override
    public View createView() {
        super.createView();
        distractionManager = ((DwApplication) getActivity().getApplication()).getDistractionManager();
        TextView title = mCardView.findViewById(R.id.title);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        distractionView = mCardView.findViewById(R.id.distraction_view);
        mCardView.setOnClickListener(view -> {
            mActivity.showFragment("DistractionSummaryFragment");
        });
        return mCardView;
    }

    /**
     * The subscription is disposed only if it exists and is still live.
     */
    @Override
    public void onDashboardPaused() {
        super.onDashboardPaused();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        // Without a distraction manager the card is still registered on the bus by super, but it
        // is never drawn or subscribed.
        if (distractionManager == null) {
            return;
        }
        updateViews();
        // The view is drawn once right away, and then again on the main thread after every metrics
        // update. Stream errors are logged and end the subscription.
        disposable = distractionManager
                .getMetricsUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(distractionMetricsStatsUpdate -> updateViews(),
                        throwable -> CLog.e(TAG, "Unable to update distraction card", throwable));
    }

}
