/*
 * Shows the trip list with an optional summary-card header, loading and empty states and a
 * one-time hint, and runs bulk editing through an action mode. Each resume asks the trip manager
 * to pull trips and labels and to load the list. A TripList delivered through Otto's @Subscribe
 * then decides whether the list or the empty view is visible, whether the edit menu item can be
 * shown, and which hint appears. Clicking the hint records in the adapter that its dialog was
 * shown, then opens a dialog or a web view. The edit menu item starts TripActionModeCallback, and
 * pausing or leaving the trips tab finishes that mode.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FirebaseLogger;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripState;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;

import com.squareup.otto.Subscribe;

import java.util.Date;

public class TripListFragment extends DwFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "TripListFragment";

    public TripAdapter mAdapter;

    public TextView mHint;
    public View mHintWebView;
    public ViewGroup mNoDataView;
    public ListView mListView;
    public ProgressBar mLoadingView;
    public View summaryCard;
    public androidx.appcompat.view.ActionMode mActionMode;

    public static TripListFragment newInstance() {
        TripListFragment frag = new TripListFragment();
        CLog.v(TAG, "TripListFragment newInstance");
        return frag;
    }

    public TripListFragment() {
        mShowMenuEditTrips = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_trip_list;
        mTitleResId = R.string.menu_trip_list;
        mShowMenuManualRecord = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Android runs onViewCreated before onActivityCreated, so these views already exist when
        // onActivityCreated attaches the header and the adapter.
        mLoadingView = view.findViewById(R.id.tripListLoading);
        mListView = view.findViewById(R.id.tripList);
        mNoDataView = view.findViewById(R.id.tripListNoDrivesFoundLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = mActivity.getTripAdapter();
        // The summary card is added as a list header before setAdapter is called, which is the
        // order older ListView versions require for header views.
        inflateSummaryDetailsCards();
        mFirebaseAnalytics = FirebaseLogger.newInstance(mActivity);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Picasso picasso = Picasso.with(mActivity);
                // Pauses or resumes Picasso's requests for the adapter's tag depending on the scroll state
                // Idle and touch scrolling resume them. Only a fling pauses them.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
                        scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    picasso.resumeTag(TripAdapter.TAG);
                } else {
                    picasso.pauseTag(TripAdapter.TAG);
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        // The summaries flag is the same one inflateSummaryDetailsCards checks, so summaryCard is
        // set here. The hint then comes from inside the card, and the list-level hint is hidden.
        if (mActivity.enabledSummaries()) {
            mHint = summaryCard.findViewById(R.id.summaryTripListLabelHint);
            View viewListLabelHint = mFragmentView.findViewById(R.id.tripListLabelHint);
            if(viewListLabelHint != null) viewListLabelHint.setVisibility(View.GONE);
        }
        else {
            mHint = mFragmentView.findViewById(R.id.tripListLabelHint);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_bulk_edit:
                onEditClick();
                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mBulkEditIcon = menu.findItem(R.id.menu_bulk_edit);
        // The edit item stays hidden until a non-empty trip list sets mIsBulkEditButtonActive.
        // Later changes go through the stored mBulkEditIcon in toggleListViewVisibility.
        if (mBulkEditIcon != null && !mIsBulkEditButtonActive) {
            mBulkEditIcon.setVisible(false);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");
        // The menu is cleared first, so the edit item is offered only when the enableTripLabeling
        // resource is true.
        menu.clear();
        if (getResources().getBoolean(R.bool.enableTripLabeling)) {
            inflater.inflate(R.menu.menu_context_edit, menu);
        }
    }

    @Override
    public void onDestroyView() {
        // The stale view reference is dropped, and resetScrollIfNeeded checks it for null.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the mode runs onDestroyActionMode, which clears mIsBulkEditActive and turns
        // off the adapter's bulk edit.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mModel.getTripManager().pullTripList(Delay.OK, null);
        mModel.getTripManager().pullTripLabels(Delay.OK, null);
        mModel.getTripManager().loadTripList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignore a click on the list header or footer
        position -= mListView.getHeaderViewsCount();
        // With the summary card as the only header, a tap on row 1 maps to adapter item 0, while a
        // tap on the card gives -1 and is ignored.
        if (position >= 0 && position < mAdapter.getCount()) {
            viewTrip(mAdapter.getItem(position));
        }
    }

    public void viewTrip(ProcessedTripSummary trip) {
        if (trip == null) { return; }
        mFirebaseAnalytics.logEvent(mActivity, AppAnalyticsScreenDw.INTERACTIVE_MODE.getCategory());
        // Tag-only trips open an explanatory dialog. Other trips start the details activity with
        // the summary and a filterByDay extra that mirrors enabledSummaries().
        if (trip.tagOnly) {
            mActivity.showDialog(R.string.mapTripTagOnlyTitle, R.string.mapTripTagOnlyBody, true);
        } else {
            app.helpers.Helpers.logVerbose("Showing ", trip, TAG);
            mActivity.startActivity(mActivity.getTripDetailsIntent().putExtra("processedTripSummary", trip).putExtra("filterByDay", mActivity.enabledSummaries()));
        }
    }

    // Updates the list visibility and the hint when the trip list changes
    @Subscribe
    public void onTripListChanged(TripList tripList) {
        app.helpers.Helpers.logVerbose("onTripListChanged ", tripList, TAG);
        boolean showHint = false;
        if (tripList.trips.size() > 0) {
            toggleListViewVisibility(true);
            Date trRecDiaTime = mAdapter.getShowedRecordingDialogTime();
            Date trLabDiaTime = mAdapter.getShowedLabelDialogTime();
            // With USER_LABEL_HINT_MIN_TRIP_COUNT at 2, at least three trips are needed and the
            // last list entry must be COMPLETE. If the recording dialog was never shown, the
            // recording hint wins. Otherwise the label hint appears only when
            // showTripLabelingDialog is true. If neither applies, showHint stays false and the
            // hint is hidden even though a click listener was set.
            if(tripList.trips.size() > USER_LABEL_HINT_MIN_TRIP_COUNT && tripList.trips.get(tripList.trips.size()-1).tripState == TripState.COMPLETE
                    && (trRecDiaTime == null || trLabDiaTime == null)) {
                if(trRecDiaTime == null){
                    mHint.setText(R.string.trip_recording_hint);
                    showHint = true;
                }
                else if(trLabDiaTime == null && getResources().getBoolean(R.bool.showTripLabelingDialog)){
                    mHint.setText(R.string.trip_label_hint);
                    showHint = true;
                }
                mHint.setOnClickListener(view -> onHintClicked());
            }
        }else {
            toggleListViewVisibility(false);
        }
        if (showHint) {
            mHint.setVisibility(View.VISIBLE);
        } else {
            mHint.setVisibility(View.GONE);
        }
    }

    public void toggleListViewVisibility(boolean visible) {
        // The loading spinner is hidden whichever way the result goes, so the first delivered list
        // ends the loading state.
        mLoadingView.setVisibility(View.GONE);
        if (visible) {
            // Both onPrepareOptionsMenu and onEditClick read this flag. If the menu has not been
            // prepared yet, mBulkEditIcon is null and onPrepareOptionsMenu applies the flag later.
            mIsBulkEditButtonActive = true;
            if (mBulkEditIcon != null)
                mBulkEditIcon.setVisible(true);
            mListView.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.GONE);
        } else {
            mIsBulkEditButtonActive = false;
            if (mBulkEditIcon != null)
                mBulkEditIcon.setVisible(false);
            mListView.setVisibility(View.GONE);
            // When summaries are enabled the empty view stays hidden too.
            mNoDataView.setVisibility(mActivity.enabledSummaries()?View.GONE:View.VISIBLE);
        }
    }

    public void onHintClicked() {
        Date trRecDiaTime = mAdapter.getShowedRecordingDialogTime();
        Date trLabDiaTime = mAdapter.getShowedLabelDialogTime();
        // The checks run in the same order as in onTripListChanged, so a click opens the dialog
        // that matches the hint text. The format receives the app name twice and the configured
        // minimum battery level to start a trip.
        if(trRecDiaTime == null){
            mAdapter.setShowedRecordingDialogTime();
            mHint.setVisibility(View.GONE);
            mActivity.showDialog(getString(R.string.trip_recording_hint_title),
                    String.format(getString(R.string.trip_recording_hint_body),
                            getString(R.string.app_name), getString(R.string.app_name),
                                    mModel.getConfiguration().getMinBatteryLevelToStartTrip()), true, false);
        }
        else if(trLabDiaTime == null && getResources().getBoolean(R.bool.showTripLabelingDialog)){
            // If no marketing text resolves, nothing happens. The hint stays visible and the label
            // dialog is not marked as shown.
            if(MarketingMaterialsManager.get(mActivity).resolve("TRIP_LABELING_TUTORIAL_DESCRIPTION") != null) {
                mHintWebView = mActivity.getWebView(mMarketing.resolve("TRIP_LABELING_TUTORIAL_DESCRIPTION").text);
                mAdapter.setShowedLabelDialogTime();
                mHint.setVisibility(View.GONE);
                mActivity.showWebView(mHintWebView);
            }
        }
    }

    public void enableEditMode(boolean status) {
        mAdapter.setBulkEdit(status);
    }

    public void onEditClick() {
        CLog.v(TAG,"onEditClick");
        // The first guard blocks editing when no trips are shown. The second stops a second action
        // mode from starting while one is already running.
        if(!mIsBulkEditButtonActive){
            CLog.v(TAG,"nothing to edit");
            return;
        }
        if(mIsBulkEditActive){
            CLog.v(TAG,"already in bulk edit mode");
            return;
        }
        // Starting the mode calls onCreateActionMode, which sets mIsBulkEditActive and puts the
        // adapter into bulk edit.
        mActionMode = mActivity.startSupportActionMode(getActionModeCallback());
    }

    private androidx.appcompat.view.ActionMode.Callback getActionModeCallback() {
        return new TripActionModeCallback(this);
    }

    public void onBulkEdit(androidx.appcompat.view.ActionMode mode) {
        mAdapter.bulkEditClicked(mode);
    }

    private void inflateSummaryDetailsCards() {
        if (!mActivity.enabledSummaries()) {return;}
        summaryCard = getLayoutInflater().inflate(getSummaryCardResId(), null);
        if (mListView != null) { mListView.addHeaderView(summaryCard); }
    }

    public int getSummaryCardResId() {
        // The v2 card layout is used when ConfigUtils reports that the summary duration should be
        // shown.
        if(ConfigUtils.shouldShowSummaryCardDuration(mActivity, TAG))
            return R.layout.daily_summary_card_v2;
        return R.layout.daily_summary_card;
    }

    @Subscribe
    public void onLeaveTripsEvent(TabFragment.LeaveTripsEvent event) {
        // Leaving the trips tab ends any running bulk edit in the same way onPause does.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public void resetScrollIfNeeded() {
        // This can be called while the fragment has no activity attached, in which case it only
        // logs.
        if(mActivity == null) {
            CLog.d(TAG, "Cannot reset TripListFragment scroll position | Profile Card may not be visible");
            return;
        }

        if(!ConfigUtils.isBrandingFeatureEnabled(mActivity, BrandingFeatures.BRANDING)) {
            return;
        }

        // The profile card is expanded only when the list is scrolled to its first row.
        if(mListView != null && mListView.getFirstVisiblePosition() == 0) {
            AppBarLayout appBarLayout = mActivity.findViewById(R.id.profile_card_container);
            if (appBarLayout != null) {
                appBarLayout.setExpanded(true);
            }
        }
    }

    /**
     * The list needs more trips than this count before a hint can appear, so the value 2 means
     * three or more trips.
     */
    public static int USER_LABEL_HINT_MIN_TRIP_COUNT = 2;
    public FirebaseLogger mFirebaseAnalytics;
    public MenuItem mBulkEditIcon;
    /**
     * This flag records whether trips are shown and can be edited, while mIsBulkEditActive records
     * whether the action mode is running.
     */
    public boolean mIsBulkEditButtonActive = false;
    public boolean mIsBulkEditActive = false;
}
