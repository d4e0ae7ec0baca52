package com.talvario.drivewell.app;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.drivewell.R;
import com.google.android.gms.maps.GoogleMap;

/**
 * Map touch handler. The first touch outside interactive mode switches the screen into interactive
 * mode and shows either the current issue or a caption for the trip state.
 */
public class TripDetailActivity$2 implements View.OnTouchListener {

    public final TripDetailActivity this$0;
    public final GoogleMap val$gMap;

    public TripDetailActivity$2(TripDetailActivity tripDetailActivity, GoogleMap gMap) {
        this.this$0 = tripDetailActivity;
        this.val$gMap = gMap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Later touches skip this setup and only keep the center button visible.
        if (!this.this$0.mIsInteractiveMode) {
            TripDetailActivity.access$900(this.this$0, this.val$gMap, 500L);
            // Trip states not listed here leave the caption unchanged.
            switch (this.this$0.trip.tripState) {
                case RECORDING:
                    this.this$0.mEventName.setText(R.string.mapTripRecording);
                    break;
                case WAITING_FOR_UPLOAD:
                    this.this$0.mEventName.setText(R.string.mapTripNotScored);
                    break;
                case WAITING_FOR_RESULTS:
                    this.this$0.mEventName.setText(R.string.mapTripNotScored);
                    break;
                case COMPLETE:
                    this.this$0.mEventName.setText(R.string.mapTripNoEvents);
                    break;
            }
            this.this$0.startInteractiveMode();
            // 8 is View.GONE and 0 is View.VISIBLE. With no issues, the arrows, counter and
            // category rating are all hidden.
            if (this.this$0.issues.isEmpty()) {
                this.this$0.mNextMarkerRight.setVisibility(8);
                this.this$0.mNextMarkerLeft.setVisibility(8);
                this.this$0.mEventNumber.setVisibility(8);
                this.this$0.setCategoryRatingVisibility(false);
            } else {
                // A single issue has nothing to step to, so the arrows are hidden.
                if (this.this$0.issues.size() == 1) {
                    this.this$0.mNextMarkerRight.setVisibility(8);
                    this.this$0.mNextMarkerLeft.setVisibility(8);
                } else {
                    this.this$0.mNextMarkerRight.setVisibility(0);
                    this.this$0.mNextMarkerLeft.setVisibility(0);
                }
                if (this.this$0.mModel.getAccountManager().isTwScoring()) {
                    this.this$0.setCategoryRatingVisibility(false);
                } else {
                    this.this$0.setCategoryRatingVisibility(true);
                }
                this.this$0.mEventNumber.setVisibility(0);
                TripDetailActivity tripDetailActivity = this.this$0;
                // mDisplayIssueIndex must be within the bounds of issues here, or get throws.
                tripDetailActivity.showIssue((TripDetailActivity.DisplayIssue) tripDetailActivity.issues.get(this.this$0.mDisplayIssueIndex), this.val$gMap);
                TripDetailActivity tripDetailActivity2 = this.this$0;
                tripDetailActivity2.zoomToIssue((TripDetailActivity.DisplayIssue) tripDetailActivity2.issues.get(this.this$0.mDisplayIssueIndex), this.val$gMap);
            }
        }
        // This runs on every touch, whether or not interactive mode was just started.
        this.this$0.mCenterMapButton.setVisibility(0);
        // Returning false leaves the touch unconsumed, so the view still handles it.
        return false;
    }
}
