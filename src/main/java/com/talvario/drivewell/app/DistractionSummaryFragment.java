/*
 * Shows the phone-distraction screen: a weekly distraction view fed by the distraction manager,
 * and a card for the most recent trip with its distraction time and count. onActivityCreated
 * fetches the manager and looks up the card views. Between onStart and onStop, a metrics
 * subscription redraws the weekly view on the main thread. onResume asks the trip manager for the
 * most recent trip, and the bus handler stores it in latestTrip and refills the card. The card
 * footer shows placeholders when there is no trip; otherwise it derives time and count from
 * latestTrip, and only for a trip that isValidTrip accepts.
 */
package com.talvario.drivewell.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.managers.DistractionManager;
import com.talvario.drivewell.managers.MetricType;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.SummaryUtils;
import com.talvario.drivewell.widgets.DistractionView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.UserTransportationMode;

import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public class DistractionSummaryFragment extends DwFragment {

    public static final AppAnalyticsScreenDw SCREEN = AppAnalyticsScreenDw.VIEW_DISTRACTION_SUMMARY;

    public static final String TAG = "DistractionSummaryFragment";
    /**
     * Taken from the application in onActivityCreated and null before that, which
     * getLatestTripDistractions and getDistractionTimeAsString both check for.
     */
    public DistractionManager mDistractionManager;
    public View mLatestTripCard;
    public Disposable updateDisposable;
    /**
     * Per-event-type counts for latestTrip, overwritten on each getLatestTripDistractions call and
     * left unchanged when the trip is not valid.
     */
    public Map<MapEventType, Integer> mDistractionCountResult;
    /**
     * Most recent trip from the bus; null until the first event, which both isValidTrip and
     * showLatestTripCard treat as no trip.
     */
    public ProcessedTripSummary latestTrip;
    /**
     * Bold highlight views found in setupLatestTripCardViews; the footer methods write to them
     * without a null check, so that setup must have found the card.
     */
    public TextView durationTextViewMain;
    public TextView countTextViewMain;



    public static DistractionSummaryFragment newInstance() {
        DistractionSummaryFragment fragment = new DistractionSummaryFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_distraction_summary;
        mTitleResId=R.string.menu_phone_distraction;

    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The manager must be set before setupDistractionView, because updateViews hands it to the
        // distraction view.
        mDistractionManager = ((DwApplication) getActivity().getApplication()).getDistractionManager();


        setupDistractionView();
        setupLatestTripCardViews();
    }


    @Subscribe
    public void onMostRecentDriveChanged(ProcessedTripSummary s) {
        // Otto calls this with each posted ProcessedTripSummary; the trip is kept so the footer
        // helpers can read it through isValidTrip.
        latestTrip = s;
        showLatestTripCard(latestTrip);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logged with false here and with true in onResume, marking the screen as hidden and
        // shown.
        analyticsLogger.logAnalytics(SCREEN, false);
    }
    @Override
    public void onResume() {
        super.onResume();
        mModel.getTripManager().loadMostRecentTrip();
        mModel.getTripManager().pullTripList(Delay.OK, null);
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each metrics emission redraws the weekly view on the main thread; an error is only
        // logged, and under RxJava it also ends the subscription.
        updateDisposable = mDistractionManager.getMetricsUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(data -> updateViews(), error -> CLog.e(TAG, "Unable to update distraction data", error));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The check avoids disposing twice; the next onStart creates a fresh subscription.
        if (updateDisposable != null && !updateDisposable.isDisposed()) {
            updateDisposable.dispose();
        }
    }

    //<editor-fold desc="Setup Views">
    public void setupDistractionView() {
        // Draws the weekly view once at setup, before any metrics update arrives.
        updateViews();
    }

    public void showLatestTripCard(final ProcessedTripSummary trip) {

        // A layout without the card leaves mLatestTripCard null, so the trip is ignored apart from
        // a log line.
        if (mLatestTripCard == null) {
            CLog.e(TAG, "Latest Trip Card is null.", null);
            return;
        }

        LinearLayout driveContainer = (LinearLayout) mLatestTripCard.findViewById(R.id.driveContainer);
        RelativeLayout emptyTripContainer = (RelativeLayout) mLatestTripCard.findViewById(R.id.empty_trip_container);
        // A trip without a driveId is treated like no trip: the empty state is shown and the
        // footer gets placeholders.
        if (trip == null || trip.driveId == null) {
            driveContainer.setVisibility(View.GONE);
            emptyTripContainer.setVisibility(View.VISIBLE);
            resetFooterViews();
        } else {
            driveContainer.setVisibility(View.VISIBLE);
            emptyTripContainer.setVisibility(View.GONE);
            // Tapping the drive opens trip details with the whole summary as the
            // "processedTripSummary" extra.
            driveContainer.setOnClickListener(v -> mActivity.startActivity(mActivity.getTripDetailsIntent().putExtra("processedTripSummary", trip)));
            TripAdapter adapter = mActivity.getTripAdapter();
            handleClicks(adapter, trip);
            handleFooterOnDriveAvailable();
        }
    }

    public void setupLatestTripCardViews() {
        // Every card method depends on this lookup; if it fails, the highlight views also stay
        // null.
        mLatestTripCard = mFragmentView.findViewById(R.id.latest_trip_card);

        if (mLatestTripCard == null) {
            return;
        }
        CardView cardView = (CardView) mLatestTripCard.findViewById(R.id.trip_card);
        // Zeroes the card's top margin, and requestLayout makes the change take effect; the cast
        // assumes the parent supplies margin layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        if (params != null) {
            params.topMargin = 0;
            cardView.requestLayout();
        }
        TextView latestTripHeader = (TextView)mLatestTripCard.findViewById(R.id.latest_trip_title);
        latestTripHeader.setTypeface(latestTripHeader.getTypeface(), Typeface.BOLD);
       durationTextViewMain = (TextView) mLatestTripCard.findViewById(R.id.distraction_time_highlight);
        durationTextViewMain.setTypeface(durationTextViewMain.getTypeface(), Typeface.BOLD);
        countTextViewMain= (TextView) mLatestTripCard.findViewById(R.id.distraction_count_highlight);
        countTextViewMain.setTypeface(countTextViewMain.getTypeface(), Typeface.BOLD);

    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    // Colors and bolds the first occurrence of toSpanOn inside text
    public SpannableString getFormattedString(String text, String toSpanOn, int colorToHighlight) {
        // toSpanOn must occur in text, otherwise indexOf gives -1 and setSpan gets an invalid
        // range. For example, "Time 0:05" with "0:05" spans 5 to 9.
        int startIndex = text.indexOf(toSpanOn);
        ForegroundColorSpan fcs = new ForegroundColorSpan(colorToHighlight);
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        SpannableString styledString = new SpannableString(text);
        styledString.setSpan(fcs, startIndex, startIndex + toSpanOn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledString.setSpan(bss, startIndex, startIndex + toSpanOn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledString;
    }

    /**
     * Recomputes the per-type event counts for latestTrip and returns the PHONE_MOVED count; gives
     * 0 when the trip fails isValidTrip or the manager is not set.
     */
    public int getLatestTripDistractions() {
        if (isValidTrip() && mDistractionManager != null) {
            mDistractionCountResult = mDistractionManager.calculateTripEventsCount(latestTrip.driveId);
            return getLatestTripDistractionHelper(MapEventType.PHONE_MOVED);
        }
        return 0;
    }

    /**
     * Reads one count from the cached map, so a map holding only other event types yields 0 for
     * PHONE_MOVED.
     */
    private int getLatestTripDistractionHelper(MapEventType metricType) {
        if (mDistractionCountResult == null) {
            return 0;
        }
        // Both checks guard the unboxing to int, which would throw on a null value.
        if (mDistractionCountResult.containsKey(metricType) && mDistractionCountResult.get(metricType) != null) {
            return mDistractionCountResult.get(metricType);
        } else {
            return 0;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Footer">
    private void resetFooterViews() {
        // Hides both detail sentences and puts placeholders into the highlights when there is no
        // trip.
        mLatestTripCard.findViewById(R.id.distraction_details_time_text).setVisibility(View.GONE);
        mLatestTripCard.findViewById(R.id.distraction_details_count_text).setVisibility(View.GONE);
        durationTextViewMain.setText(getString(R.string.dash_distraction_card_placeholder));
        countTextViewMain.setText(getString(R.string.dash_distraction_card_placeholder));
        TextView distractionExplanation = mLatestTripCard.findViewById(R.id.phone_distraction_explanation_text_view);
        distractionExplanation.setText(R.string.distraction_explanation_no_drives);
        distractionExplanation.setTextColor(ContextCompat.getColor(mActivity, R.color.dw_body_text));
	    // Clears the listener that handlePhoneDistractionExplanation may have set for an earlier
	    // trip.
	    distractionExplanation.setOnClickListener(null);
    }

    private void handleFooterOnDriveAvailable() {
        // The explanation is set up first; the time and count that follow each run isValidTrip on
        // their own.
        handlePhoneDistractionExplanation();

        String distractionTimeAsString = getDistractionTimeAsString();
        int distractionCount = getLatestTripDistractions();


	    TextView distractionTimeTextView = mLatestTripCard.findViewById(R.id.distraction_details_time_text);
        distractionTimeTextView.setVisibility(View.VISIBLE);
	    mLatestTripCard.findViewById(R.id.distraction_details_count_text).setVisibility(View.VISIBLE);



        // The time string is both inserted into the sentence and passed as the text to highlight,
        // so getFormattedString always finds it.
        distractionTimeTextView.setText(
                getFormattedString(getString(R.string.distraction_details_time_string, distractionTimeAsString),
                        distractionTimeAsString,
                        ContextCompat.getColor(mActivity, R.color.metric_color)));

        // distractionCount both picks the plural form and fills it, so a count of 1 and a count of
        // 3 can get different wording; the result is then highlighted inside the count sentence.
        String distractionCountAsString = getResources().getQuantityString(R.plurals.distraction_details_count_string_highlight, distractionCount, distractionCount);
        SpannableString distractionCountText = getFormattedString(getString(R.string.distraction_details_count_string,
                distractionCountAsString),
                distractionCountAsString, ContextCompat.getColor(mActivity, R.color.metric_color));
        ((TextView) mLatestTripCard.findViewById(R.id.distraction_details_count_text)).setText(distractionCountText);


        // The bold highlights repeat the same values without the surrounding sentence.
        durationTextViewMain.setText(distractionTimeAsString);

        countTextViewMain.setText(String.valueOf(distractionCount));


    }

    /**
     * A trip counts only when it has a driveId, the trip manager exists, its effective label is
     * DRIVER and its state is COMPLETE; the assignment inside the condition keeps the null-check
     * result, so the label is looked up only when those checks pass.
     */
    public boolean isValidTrip() {
        boolean isValid = false;
        if (isValid = latestTrip != null && mActivity != null && latestTrip.driveId != null
                && mActivity.getModel().getTripManager() != null) {
            UserTransportationMode userTransType = mActivity.getModel().getTripManager().getEffectiveLabel(latestTrip);
            isValid = isValid && userTransType == UserTransportationMode.DRIVER && latestTrip.tripState == TripState.COMPLETE;
        }
        return isValid;
    }

    private String getDistractionTimeAsString() {
        if (isValidTrip() && mDistractionManager != null) {
            long timeDuration = mDistractionManager.calculatePhoneDistractionDuration(latestTrip.driveId);
            // Splits the duration by 60 into quotient and remainder for the format string, e.g.
            // 125 gives 2 and 5.
            long hoursPart = timeDuration / 60;
            long minutePart = timeDuration % 60;
            return getString(R.string.distraction_duration_format, hoursPart,minutePart);
        } else
            return getString(R.string.default_distraction_duration);
    }


    private void handlePhoneDistractionExplanation() {
        TextView distractionExplanation = mLatestTripCard.findViewById(R.id.phone_distraction_explanation_text_view);
        distractionExplanation.setText(R.string.phone_distraction_special_text);
        // Switches to the help-text color; resetFooterViews restores the body color once no trip
        // is shown.
        distractionExplanation.setTextColor(ContextCompat.getColor(mActivity, R.color.phone_metric_help_text_color));
        final String title = mActivity.getString(R.string.metric_info_title, SummaryUtils.getWeeklyMetricLabel(mActivity, MetricType.PHONE_DISTRACTION));
        final MarketingMaterial marketingMaterial = mMarketing.resolve("FEEDBACK_DISTRACTION");
        // Without marketing material, the explanation gets no new listener and only an error is
        // logged.
        if (marketingMaterial != null){
            // The HTML is flattened to trimmed plain text once, when the footer is built, and the
            // same text is reused on each tap.
            final String body = Html.fromHtml(marketingMaterial.html).toString().trim();
            distractionExplanation.setOnClickListener(v -> {
                // mActivity is checked again at tap time, since it may have been cleared after the
                // listener was set.
                if (mActivity != null){
                    mActivity.showDialog(title, body, true, false);
                }
            });
        } else {
            CLog.e(TAG, "Missing description for metric type FEEDBACK_DISTRACTION", null);
        }
    }

    // Fills the card with the trip and disables the label picker on it
    private void handleClicks(TripAdapter adapter, ProcessedTripSummary latestTrip) {
        adapter.fillView(latestTrip, mLatestTripCard, null, false, true);
        mLatestTripCard.findViewById(R.id.driveLabelImageView).setOnClickListener(null);
    }
    //</editor-fold>

    // UPDATING

    public void updateViews() {
        // The view is looked up on each call rather than stored, so mFragmentView must already
        // exist when this runs.
        DistractionView distractionView = (DistractionView)mFragmentView.findViewById(R.id.distraction_view);
        // The widget is told it is not on the dashboard, then gets the manager for both the
        // current-week figures and the weekly trend.
        distractionView.setDashboard(false);
        distractionView.setCurrentWeekDistractions(mDistractionManager);
        distractionView.showWeeklyTrend(mDistractionManager);
    }

}
