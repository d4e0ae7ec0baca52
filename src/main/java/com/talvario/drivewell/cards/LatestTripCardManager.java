package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.UserTransportationMode;

import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/*
 * LatestTripCardManager manages the Views which are present on the
 * "Latest Trip" card and displays the latest trip's information.
 */

public class LatestTripCardManager extends DashboardCardManager {

    /**
     * Used only as a log tag.
     */
    public static String TAG = "LatestTripCardManager";
    /**
     * Created in onDashboardResumed() and disposed in onDashboardPaused(). onTripListChanged()
     * adds to it, so a trip list that arrives before the first resume has no container to add to.
     * After a pause, RxJava disposes anything added to this container at once.
     */
    public CompositeDisposable compositeDisposable;
    public TextView mNavigateIcon;


    public LatestTripCardManager() {
        super(R.layout.last_trip_layout);
    }

    // refreshes the adapter, fills the card and sets its click listener
    private void handleClicks(TripAdapter adapter, ProcessedTripSummary processedTripSummary) {

        // The adapter is refreshed before fillView() so the card is filled from refreshed adapter
        // state.
        adapter.refresh();
        // shows label_layout
        showLabelLayout();

        adapter.fillView(processedTripSummary, mCardView, null, false, true);

        // click listener for the trip card
        View.OnClickListener gotoTrip = getTripCardClickListener(processedTripSummary);

        // navigate icon is enabled, show it and set click listener
        if (mActivity.getResources().getBoolean(R.bool.isDashTripCardNavIconEnabled) &&
                mNavigateIcon != null) {
            // createView() hid the icon. It only becomes visible here, once there is a trip to
            // open.
            mNavigateIcon.setVisibility(View.VISIBLE);
            mNavigateIcon.setOnClickListener(gotoTrip);
        } else {
            // else it is disabled, set onClickListener for whole card
            mCardView.setOnClickListener(gotoTrip);
        }
    }

    // called from updateView
    private void hideOrShowStars() {
        // Runs before the trip null check in updateView(), so the rating bar's visibility is set
        // for the empty state too.
        RatingBar stars = mCardView.findViewById(R.id.trip_card_rating_bar);
        stars.setVisibility(ConfigUtils.shouldHideRatingBar(mActivity) ?
                View.GONE : View.VISIBLE);
    }

    // shows empty_trip_container view
    private void showEmptyState() {

        LinearLayout driveContainer = mCardView.findViewById(R.id.driveContainer);
        LinearLayout emptyContainer = mCardView.findViewById(R.id.empty_trip_container);

        driveContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    private void showLabelLayout() {

        // Label styling is opt-in through a resource flag. Both the label and its card are
        // null-checked, so layouts without them still work.
        if (!mActivity.getResources().getBoolean(R.bool.dashShowLabelLayout)) {
            return;
        }

        TextView label = mCardView.findViewById(R.id.label_title);

        if (label != null) {
            label.setVisibility(View.VISIBLE);
        }

        CardView card = mCardView.findViewById(R.id.label_layout);

        if (card != null) {
            card.setCardBackgroundColor(mActivity.getColor(android.R.color.white));
            // CardView takes elevation and content padding in pixels, not dp. These sizes
            // therefore change with screen density.
            card.setCardElevation(8f);
            card.setContentPadding(16, 16, 16, 16);
        }
    }

    /**
     * Always runs on the main thread, reached through observeOn(). The summary is null when no
     * trip in the list was labelled DRIVER.
     */
    private void updateView(ProcessedTripSummary processedTripSummary) {

        hideOrShowStars();

        // no trip to show
        if (processedTripSummary == null ||
                processedTripSummary.driveId == null) {

            showEmptyState();
            return;
        }

        LinearLayout driveContainer = mCardView.findViewById(R.id.driveContainer);
        LinearLayout emptyContainer = mCardView.findViewById(R.id.empty_trip_container);

        // Both containers are set again because an earlier showEmptyState() may have hidden
        // driveContainer.
        driveContainer.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);

        TripAdapter adapter = mActivity.getTripAdapter();

        // this handles setOnClickListener for mCardView or mNavigateIcon
        handleClicks(adapter, processedTripSummary);

    }

    @Override
    public View createView() {

        // sets up the card's view hierarchy
        super.createView();

        // set up formatting for text views
        TextView latest_trip_header = mCardView.findViewById(R.id.latest_trip_title);
        // set Bold to true
        latest_trip_header.setTypeface(latest_trip_header.getTypeface(), Typeface.BOLD);
        // hide navigation icon, it will be shown later in handleClicks()
        mNavigateIcon = mCardView.findViewById(R.id.navigate_arrow);
        // The layout may have no navigate_arrow. handleClicks() checks for null again for the same
        // reason.
        if (mNavigateIcon != null) {
            mNavigateIcon.setVisibility(View.GONE);
        }

        // remove top margin
        CardView cardViewContainer = mCardView.findViewById(R.id.trip_card);
        // Assumes trip_card's parent gives it margin layout params. Editing topMargin in place
        // does not relayout, so requestLayout() is needed.
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) cardViewContainer.getLayoutParams();
        if (param != null) {
            param.topMargin = 0;
            cardViewContainer.requestLayout();
        }

        return mCardView;
    }

    // onClickListener set with mCardView or mNavigateIcon in handleClicks()
    public View.OnClickListener getTripCardClickListener(ProcessedTripSummary summary) {
        // The summary is captured when the listener is created. Each updateView() installs a new
        // listener. The extra key must match the one the trip details screen reads.
        return view -> mActivity.startActivity(mActivity.getTripDetailsIntent()
                .putExtra("processedTripSummary", summary));
    }

    @Override
    public void onDashboardPaused() {
        super.onDashboardPaused();
        // Guards against a pause arriving before any resume.
        if (compositeDisposable != null) compositeDisposable.dispose();
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        // A new container on every resume, because the previous one was disposed on pause. The
        // loaded list arrives later through onTripListChanged().
        compositeDisposable = new CompositeDisposable();
        mModel.getTripManager().loadTripList();
    }


    // event bus: invoked when a transportation mode is changed
    @Subscribe
    public void onTransportModeChanged(UserTransportationMode mode) {
        // A changed label can change which trip counts as the latest DRIVER trip, so the list is
        // reloaded.
        mModel.getTripManager().loadTripList();
    }

    // event bus: updates the card with the latest trip driven as driver
    @Subscribe
    public void onTripListChanged(TripList tripList) {

        // An empty or missing list shows the empty state directly, without scheduling background
        // work.
        if (tripList == null || tripList.trips == null || tripList.trips.isEmpty()) {
            showEmptyState();
            return;
        }

        // a null result from map() ends in the error consumer, which shows the empty state
        compositeDisposable.add(Observable.just(tripList)
                .subscribeOn(Schedulers.io())
                .map(list -> {
                    // Returns the first DRIVER trip in list order. The card shows it as the latest
                    // trip, so this depends on the order of tripList.trips.
                    for (ProcessedTripSummary summary : list.trips) {
                        // Runs on the io scheduler, not the main thread.
                        if (mModel.getTripManager().getEffectiveLabel(summary) == UserTransportationMode.DRIVER) {
                            return summary;
                        }
                    }
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(trip -> updateView(trip), err -> showEmptyState()));
    }
}
