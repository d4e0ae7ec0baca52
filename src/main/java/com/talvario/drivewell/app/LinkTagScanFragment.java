/*
 * Drives the screen that links a tag to a vehicle. onResume starts a linking session with the
 * vehicle tags manager for the vehicle id in the fragment arguments, and onPause ends it. The
 * manager answers through the three listener callbacks. A confirm request opens a dialog that
 * either confirms the tag or restarts scanning; completion moves to the success screen; each
 * failure becomes a retry dialog, a failure dialog that returns to the vehicles list, or a silent
 * restart. Views are looked up in onActivityCreated, which runs before onResume and therefore
 * before any callback can arrive.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;

public class LinkTagScanFragment extends DwFragment implements VehicleTagLinkingListener {
	public static final String TAG = "LinkTagScanFragment";

	/**
	 * Logged as entered in onResume and as left in onPause.
	 */
	public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.TAG_LINK;

	/**
	 * Marketing-material key whose url gives the animation in setupLinkTagVideo; it is also named
	 * in the error log when it cannot be resolved.
	 */
	public static final String MM_KEY = "TAG_ACTIVATION_GIF_LINK";

	/**
	 * Bundle key written by newInstance and read back by getVehicleId.
	 */
	public static final String ARG_VEHICLE_ID = "vehicle_id";

	public ProgressBar mProgressBar;

	/**
	 * Set from a boolean resource in onActivityCreated; while false, toggleProgressBarVisibility
	 * never changes the wait text's visibility.
	 */
	public boolean mShouldShowWaitText = false;

	public TextView mPleaseWaitText;

	public BluetoothWarningTextView mBtWarningTextView;

	/**
	 * @return A dwFragment for linking a tag to a vehicle.
	 */
	public static LinkTagScanFragment newInstance(long vehicleId) {
		// The vehicle id goes into the arguments bundle rather than a field, so a fragment
		// recreated by the system still has it.
		LinkTagScanFragment linkTagScanFragment = new LinkTagScanFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_VEHICLE_ID, vehicleId);
		linkTagScanFragment.setArguments(args);

		CLog.v(TAG, "LinkTagScanFragment newInstance");

		return linkTagScanFragment;
	}

    /**
     * Requires the fragment to have been created through newInstance, because the id exists only
     * in the arguments bundle.
     */
    private long getVehicleId() {
        return getArguments().getLong(ARG_VEHICLE_ID);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The progress bar and wait text are found in the activity's view tree, while the
		// Bluetooth warning is found in this fragment's own view.
		mProgressBar = (ProgressBar) mActivity.findViewById(R.id.link_tag_progress_bar);
		mPleaseWaitText = (TextView) mActivity.findViewById(R.id.please_wait_tag_connect);
		mPleaseWaitText.setTypeface(null, Typeface.BOLD);
		mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.enableTagBluetoothWarning);
		mShouldShowWaitText = mActivity.getResources().getBoolean(R.bool.shouldShowWaitTextOnTagLinkingScreen);
		setupLinkTagVideo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_link_tag_scan;
		mTitleResId = R.string.menu_link_tag;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hiding the spinner and ending the session here pairs with beginLinkingTag in onResume,
		// so no scan keeps running for a screen that is not shown.
		toggleProgressBarVisibility(false);

		mModel.getVehicleTagsManager().finishLinkingTag();
        analyticsLogger.logAnalytics(SCREEN, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new session starts on every resume, with this fragment as the listener that receives
		// the confirm, complete and failed callbacks.
		mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());

		mBtWarningTextView.refresh();

        analyticsLogger.logAnalytics(SCREEN, true);
	}

	@Override
	public void onTagLinkingComplete(long vehicleId, String tagName) {
		CLog.d(TAG, "onTagLinkingComplete");
		toggleProgressBarVisibility(false);

		// tag linking should be complete
		mModel.getVehicleTagsManager().finishLinkingTag();

		// display success & allow the user to link another, or navigate back to dash
		mActivity.showFragment(LinkTagSuccessFragment.TAG);
	}

	@Override
	public void onTagLinkingConfirm(String tagName, boolean useRssi, boolean ambiguous) {
		CLog.d(TAG, "onTagLinkingConfirm");
		toggleProgressBarVisibility(false);

		final OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int btn) {
				// Positive confirms the tag and shows the spinner until onTagLinkingComplete or
				// onTagLinkingFailed arrives. Negative starts a fresh scan through
				// restartScanning.
				switch (btn) {
				case AlertDialog.BUTTON_POSITIVE:
					// user confirms the tag is correct
					mModel.getVehicleTagsManager().confirmLinkingTag();
					toggleProgressBarVisibility(true);
					break;

				case AlertDialog.BUTTON_NEGATIVE:
					// user rejected the tag so continue searching
					restartScanning();
					break;
				}
			}
		};

		Context context = getContext();

		// With no context no dialog can be built, so the request is only logged and goes
		// unanswered.
		if (context == null) {
			CLog.e(TAG, "Context is null. This should not have happened at this point. Please investigate further", null);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.tagLinkDetectTitle);
		if (useRssi || ambiguous) {
			// The arguments are passed in the order ambiguous then useRssi, which is the reverse
			// of this callback's parameter order.
			mModel.getVehicleTagsManager().indicateLinkingTag(ambiguous, useRssi);
			builder.setMessage(String.format(context.getString(R.string.tagLinkBlink), tagName));
			builder.setPositiveButton(R.string.tagLinkBlinkConfirmButton, listener);
			builder.setNegativeButton(R.string.tagLinkBlinkNegative, listener);
		} else {
			builder.setMessage(String.format(context.getString(R.string.tagLinkConfirmRequest), tagName));	
			builder.setPositiveButton(R.string.tagLinkConfirm, listener);
			builder.setNegativeButton(R.string.tagLinkNotMine, listener);
		}

		// A non-cancelable dialog leaves only the two buttons, so every answer ends in either a
		// confirmation or a restart.
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	public void onTagLinkingFailed(long vehicleId, String lastTagName, VehicleTagLinkingError error) {
		CLog.d(TAG, "onTagLinkingFailed");
		mModel.getVehicleTagsManager().finishLinkingTag();
		toggleProgressBarVisibility(false);

		Context context = getContext();
		switch (error) {
		case SCANNING_ERROR_NO_TAGS_FOUND:
			// no tag found
			if (context == null) break;
			showRetryCancelDialog(context.getString(R.string.tag_linking_error_no_tags_found));
			break;
		case SERVER_ERROR_TAG_ALREADY_LINKED:
			// tag is already linked
			if (context == null) break;
			showRetryCancelDialog(context.getString(R.string.tag_linking_error_tag_already_linked));
			break;
		case SCANNING_ERROR_TAG_NOT_FOUND:
			if (context == null) break;
			// This message is formatted with the error's name, while the unknown-server message is
			// formatted with lastTagName.
			showFailureDialog(String.format(context.getString(R.string.tag_linking_error_tag_not_found), error.toString()));
			break;
		case SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE:
			// network error
			if (context == null) break;
			showFailureDialog(context.getString(R.string.tag_linking_error_network_failure));
			break;
		case SERVER_ERROR_VEHICLE_ALREADY_LINKED:
			// vehicle already has a tag
			if (context == null) break;
			showFailureDialog(context.getString(R.string.tag_linking_error_vehicle_already_linked));
			break;
		case SERVER_ERROR_UNKNOWN:
			// unknown server error, show a message
			if (context == null) break;
			showFailureDialog(String.format(context.getString(R.string.tag_linking_error_unknown), lastTagName));
			break;
		case ERROR_READ_FROM_TAG_FAILED:
			// reading from the tag failed, start scanning again
			restartScanning();
			break;
		case ERROR_WRITE_TO_TAG_FAILED:
			// writing to the tag failed, start scanning again
			restartScanning();
			break;
		case ERROR_UNSUPPORTED_INDICATION_MODE:
			if (context == null) break;
			showFailureDialog(context.getString(R.string.tag_linking_error_unsupported_indication));
			break;
		// Any other error value lands here, and its name is formatted into the message.
		default:
			if (context == null) break;
			showFailureDialog(String.format(context.getString(R.string.tag_linking_error_unsupported), error.toString()));
			break;
		}
	}

	/**
	 * Ends the current session before starting a new one for the same vehicle. It is used by the
	 * confirm dialog's negative button, the retry button and the read/write failures.
	 */
	public void restartScanning() {
		mModel.getVehicleTagsManager().finishLinkingTag();
		mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
	}

	/**
	 * The spinner and the optional wait text are always shown or hidden together.
	 */
	private void toggleProgressBarVisibility(boolean isSpinnerOnScreen) {
		if (isSpinnerOnScreen) {
			mProgressBar.setVisibility(View.VISIBLE);
			if (mShouldShowWaitText) {
				mPleaseWaitText.setVisibility(View.VISIBLE);
			}
		} else {
			mProgressBar.setVisibility(View.GONE);
			if (mShouldShowWaitText) {
				mPleaseWaitText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The WebView is made visible only when showLinkTagVideo is true. A configured local image
	 * then takes precedence over the marketing-material URL.
	 */
	private void setupLinkTagVideo() {
		Context context = getContext();

		if (context == null) {
			return;
		}

		if (context.getResources().getBoolean(R.bool.showLinkTagVideo)) {
			WebView webPlayBtn = (WebView) mActivity.findViewById(R.id.tag_button_press);
			webPlayBtn.setVisibility(View.VISIBLE);

			// if the video is played from a local image, give a single image and styling
			if (context.getResources().getBoolean(R.bool.showLinkTagLocalImage)) {
				String url = context.getResources().getString(R.string.activation_tag_image_location);
				String filePath = context.getResources().getString(R.string.activation_tag_image_path);
				// Builds a minimal HTML page around the image; loadDataWithBaseURL resolves the
				// image source against the base URL from resources.
				String gd = Helpers.concatThree("<html><center><img src=\"" , filePath , "\"></html>");
				webPlayBtn.setBackgroundColor(Color.TRANSPARENT);
				webPlayBtn.loadDataWithBaseURL(url, gd,"text/html","utf-8","");
                return;
			}

			// otherwise load the animation from the marketing material
            MarketingMaterial linkTag = mMarketing.resolve(MM_KEY);
            // If neither a local image nor a resolvable URL is available, the error is logged and
            // the now-visible WebView has nothing loaded into it.
            if(linkTag != null && linkTag.url!=null){
                webPlayBtn.loadUrl(linkTag.url);
                return;
            }

            CLog.e(TAG, "Missing " + MM_KEY, null);
		}
	}

	/**
	 * The only button, OK, dismisses the dialog and returns to the vehicles list. Because the
	 * dialog is non-cancelable, that is the only way out.
	 */
	private void showFailureDialog(String message) {
		mModel.getVehicleTagsManager().finishLinkingTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.tagLinkFailedTitle);
		builder.setMessage(message);
		builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				showVehiclesFragment();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Retry restarts scanning for the same vehicle; Cancel ends the session and returns to the
	 * vehicles list. Both buttons are required to leave because the dialog is non-cancelable.
	 */
	private void showRetryCancelDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.tagLinkFailedTitle);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.tagLinkRetry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				restartScanning();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				mModel.getVehicleTagsManager().finishLinkingTag();
				showVehiclesFragment();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * Navigation is by the target fragment's tag string.
	 */
	private void showVehiclesFragment() {
		mActivity.showFragment("VehiclesFragment");
	}
}
