/*
 * Shows a feedback dialog for the trip map event the host activity has selected, with a required
 * comment box and, for some speeding events, an expected speed limit field. When the dialog
 * appears, its send button gets a handler that rejects a blank comment and otherwise hands the
 * text to the activity's collectAndSendFeedbackData. If the account has no email, an email prompt
 * is shown first, and the send waits for a successful Profile event. The fragment and its inner
 * Subscriber join the shared bus in onResume and leave it in onPause; the Subscriber turns each
 * MapFeedbackResponse into a success or error dialog.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.EmailDialog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapFeedbackResponse;
import com.talvario.sdk.types.Profile;
import com.squareup.otto.Subscribe;

public class TripDetailFeedbackDialog extends AppCompatDialogFragment {
    public static final String ARG_TYPE = "type";
    public static final String TAG = "TripDetailFeedbackDialog";
    public AlertDialog dialog;
    public TripDetailActivity mActivity;
    public EditText mExpectedSpeedLimit;
    public TextView mExpectedSpeedLimitUnits;
    public EditText mFeedbackComment;
    /**
     * Keeps register and unregister calls paired, so onResume and onPause each act only once per
     * cycle for both objects.
     */
    public boolean mIsLocalBusRegistered = false;
    public Subscriber mSubscriber = new Subscriber();
    /**
     * Set only when the email prompt opens, so onProfileChanged ignores profile updates that are
     * not part of this send.
     */
    public boolean mEmailDialogShown = false;
    public RelativeLayout mSpeedFeedbackContainer;

    /**
     * Registered on the bus beside the fragment itself and receives only feedback responses.
     */
    private class Subscriber {

        class SuccessClickListener implements DialogInterface.OnClickListener {
            SuccessClickListener() {
            }

            /**
             * Closing the success alert also closes the feedback dialog and ends the activity's
             * interactive mode.
             */
            public void onClick(DialogInterface dialog, int id) {
                TripDetailFeedbackDialog.this.dialog.dismiss();
                TripDetailFeedbackDialog.this.mActivity.stopInteractiveMode();
            }
        }

        @Subscribe
        public void onMapFeedbackResponse(MapFeedbackResponse result) {
            Helpers.logVerbose("onMapFeedbackResponse ", result, TripDetailFeedbackDialog.TAG);
            // mActivity is set only by newInstance, so a fragment the system recreated from its
            // arguments has none and drops the response.
            if (TripDetailFeedbackDialog.this.mActivity == null) {
                return;
            }
            if (result.isSuccess) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(TripDetailFeedbackDialog.this.mActivity);
                builder.setTitle(R.string.supportEmailSuccessTitle).setMessage(R.string.supportEmailSuccessBody).setPositiveButton(R.string.OK, new SuccessClickListener());
                builder.create().show();
                return;
            }
            new ErrorCodeToErrorMessage<>(TripDetailFeedbackDialog.TAG).showErrorInDialog(TripDetailFeedbackDialog.this.mActivity, result, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
        }
    }

    /**
     * The activity goes into a field rather than the bundle, so a recreated fragment lacks it and
     * onCreateDialog returns a bare dialog.
     */
    public static TripDetailFeedbackDialog newInstance(MapEventType type, TripDetailActivity detailActivity) {
        TripDetailFeedbackDialog f = new TripDetailFeedbackDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TYPE, type);
        f.setArguments(args);
        f.mActivity = detailActivity;
        return f;
    }

    private void showSpeeding() {
        this.mSpeedFeedbackContainer.setVisibility(View.VISIBLE);
        // The units label changes to kilometres per hour only when an activity is present and does
        // not prefer miles; otherwise the layout's own label stays.
        if (!(this.mActivity == null || this.mActivity.isMilesPreferred())) {
            this.mExpectedSpeedLimitUnits.setText(R.string.mapFeedbackExpectedSpeedLimitKPH);
        }
        this.mExpectedSpeedLimit.setFocusableInTouchMode(true);
        this.mExpectedSpeedLimit.requestFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater;
        // A missing argument bundle, a missing event type or a missing activity each give an empty
        // dialog with no views or buttons.
        if (getArguments() == null || !getArguments().containsKey(ARG_TYPE) || this.mActivity == null) {
            return builder.create();
        }
        inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_trip_feedback_dialog, null);
        builder.setView(view);
        this.mSpeedFeedbackContainer = (RelativeLayout) view.findViewById(R.id.speed_feedback_container);
        this.mExpectedSpeedLimit = (EditText) view.findViewById(R.id.expected_speed_limit_edit);
        this.mExpectedSpeedLimitUnits = (TextView) view.findViewById(R.id.expected_speed_limit_units);
        this.mFeedbackComment = (EditText) view.findViewById(R.id.feedback_comment);
        // The speed field appears only for SPEEDING events, and only when the config does not ask
        // for the speeding popup without a speed limit.
        if (((MapEventType) getArguments().getParcelable(ARG_TYPE)).equals(MapEventType.SPEEDING) && !ConfigUtils.shouldShowSpeedingPopupWithoutSpeedLimit(this.mActivity)) {
            showSpeeding();
        }
        // Title and optional body come from the activity's current marker, so currentMarker must
        // be set before this dialog is created.
        builder.setTitle(this.mActivity.currentMarker.getTitle());
        String body = this.mActivity.currentMarker.getSnippet();
        if (body != null && !body.isEmpty()) {
            builder.setMessage(body);
        }
        builder.setPositiveButton(R.string.contactUsByEmailSend, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog dismisses itself.
            }
        });
        this.dialog = builder.create();
        if (this.dialog.getWindow() != null) {
            // The colour int -1 is 0xFFFFFFFF, which is opaque white.
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(-1));
        }
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // Replace the positive button's handler so the dialog stays open until the input is valid.
                TripDetailFeedbackDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // A comment of only spaces counts as blank: the field shows an error and
                        // the dialog stays open.
                        if (TripDetailFeedbackDialog.this.mFeedbackComment.getText().toString().trim().isEmpty()) {
                            TripDetailFeedbackDialog.this.mFeedbackComment.setError(TripDetailFeedbackDialog.this.getString(R.string.mapFeedbackCannotBeBlank));
                        } else if (TripDetailFeedbackDialog.this.mActivity != null) {
                            // With no stored email, sending is put off; after the user enters one,
                            // a successful Profile event sends the same comment through
                            // onProfileChanged.
                            if (TripDetailFeedbackDialog.this.mActivity.mModel.getAccountManager().getUserEmail() == null) {
                                EmailDialog.newInstance(TripDetailFeedbackDialog.this.mActivity, TripDetailFeedbackDialog.this.getString(R.string.supportNeedEmailPrompt), null, TripDetailFeedbackDialog.this.getString(R.string.cancel)).show(TripDetailFeedbackDialog.this.mActivity.getFragmentManager(), TripDetailFeedbackDialog.TAG);
                                TripDetailFeedbackDialog.this.mEmailDialogShown = true;
                                return;
                            }
                            // The speed limit is sent as trimmed text and is empty when the user
                            // left it blank or the field stayed hidden.
                            TripDetailFeedbackDialog.this.mActivity.collectAndSendFeedbackData(Helpers.readText(TripDetailFeedbackDialog.this.mFeedbackComment), TripDetailFeedbackDialog.this.mExpectedSpeedLimit.getText().toString().trim());
                        }
                    }
                });
            }
        });
        this.dialog.show();
        return this.dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both objects leave the bus while paused, so no response or profile event reaches a
        // dialog that is not in front.
        if (this.mIsLocalBusRegistered) {
            BusProvider.bus.unregister(this.mSubscriber);
            BusProvider.bus.unregister(this);
            this.mIsLocalBusRegistered = false;
        }
    }

    @Subscribe
    public void onProfileChanged(Profile profile) {
        // All four checks must pass. For example, a Profile with isSuccess true and an email,
        // arriving after the prompt, sends the fields' current text. The same profile arriving
        // before any prompt sends nothing.
        if (profile.isSuccess && this.mActivity != null && this.mEmailDialogShown && profile.email != null) {
            this.mActivity.collectAndSendFeedbackData(Helpers.readText(this.mFeedbackComment), this.mExpectedSpeedLimit.getText().toString().trim());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering again on each resume lets events arrive while the dialog is in front.
        if (!this.mIsLocalBusRegistered) {
            BusProvider.bus.register(this.mSubscriber);
            BusProvider.bus.register(this);
            this.mIsLocalBusRegistered = true;
        }
    }
}
