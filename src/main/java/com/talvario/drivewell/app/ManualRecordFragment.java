/*
 * Provides a screen for starting and stopping the tracking service and mock trips through
 * MockTripManager. A spinner sets mMethod to manual, tag or automatic, and stopDrive and onClick
 * use that value to choose which MockTripManager call to make. The start/stop button starts or
 * stops a trip depending on mRecordingLevel. That level, and the running state of the service,
 * come through the two @Subscribe handlers. onResume also calls both handlers directly to bring
 * the labels up to date.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.CmtService;
import com.talvario.sdk.MockTripManager;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceRunningState;

import app.helpers.Helpers;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Enables a user to manually start and stop a trip
 *
 */


public class ManualRecordFragment extends DwFragment implements View.OnClickListener {
	public static final String TAG = "ManualRecordFragment";
	public Button mStartStopButton;
	public Spinner mSpinner;

	/**
	 * Set only by the spinner listener, and both starting and stopping a drive use whatever is
	 * selected at that moment.
	 */
	public DriveStartStopMethod mMethod;

	/**
	 * Starts at LOW, so the button begins a trip until an event reports HIGH.
	 */
	public RecordingLevel mRecordingLevel = RecordingLevel.LOW;
	public TextView mIsServiceRunning;
	public TextView mIsTripRecording;

    public MockTripManager mMockTripManager;

	public static ManualRecordFragment newInstance() {
		ManualRecordFragment fragment = new ManualRecordFragment();
		CLog.v(TAG, TAG + " newInstance");
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CLog.v(TAG, "onActivityCreated");

        mMockTripManager = MockTripManager.get(getContext());

        mIsServiceRunning = (TextView)mFragmentView.findViewById(R.id.isServiceRunning);
        mIsTripRecording = (TextView)mFragmentView.findViewById(R.id.isTripRecording);

        mFragmentView.findViewById(R.id.startStopServiceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CmtService.isRunning()) {
                    // Ends any current drive before stopping the service.
                    stopDrive();
                    mMockTripManager.stopService();
                    toast(TAG, "Stopping service", Toast.LENGTH_LONG);
                } else {
                    mMockTripManager.startService();
                    toast(TAG, "Starting service", Toast.LENGTH_LONG);
                }
            }
        });

        mStartStopButton = (Button) mFragmentView.findViewById(R.id.startStopButton);

		mSpinner =  (Spinner) mFragmentView.findViewById(R.id.manual_spinner);

		// Application of the Array to the Spinner
		ArrayList<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add(getString(R.string.manualRecordManual));

        // The second entry's label depends on the account type, and the selection handler checks
        // isTagUser again so that the method matches the label.
        if(mModel.getAccountManager().isTagUser()) {
			spinnerArray.add(getString(R.string.mockTagTrip));
		} else {
			spinnerArray.add(getString(R.string.mockAutomaticTrip));
		}


		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, spinnerArray);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(spinnerArrayAdapter);


		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				switch (position) {
					case 0:
						mMethod=DriveStartStopMethod.MANUAL;
						break;
					case 1:
						// For example, for a tag user position 1 maps to TAG, and for any other
						// user it maps to AUTOMATIC.
						if(mModel.getAccountManager().isTagUser()) {
							mMethod = DriveStartStopMethod.TAG;
						} else {
							mMethod = DriveStartStopMethod.AUTOMATIC;
						}
						break;

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		mStartStopButton.setOnClickListener(this);
	}


	@Override
    public void onClick(View view) {
        CLog.v(TAG, "onClick, service running=" + CmtService.isRunning());
        if (view.getId() == R.id.startStopButton) {
            CLog.v(TAG, "startStopButton clicked ");

            // Stop the drive when recording, otherwise start it
			if (mRecordingLevel == RecordingLevel.HIGH) {
				stopDrive();
			} else if (mRecordingLevel == RecordingLevel.LOW) {

			    // A mock trip can only start while the service is running, so otherwise a toast is
			    // shown and nothing else happens.
			    if (!CmtService.isRunning()) {
                    Toast.makeText(mActivity, R.string.mockTripRecordStartFailed, Toast.LENGTH_LONG).show();
                    return;
                }

				CLog.v(TAG,"Starting mock drive recording");
				switch (mMethod) {

					case MANUAL:
					    EditText editText = (EditText)mFragmentView.findViewById(R.id.cannedTripIdentifier);
					    // The manual path passes the typed canned-trip identifier to
					    // MockTripManager, then clears the field for the next trip.
					    String tripIdentifier = editText.getText().toString();
						mMockTripManager.startDriveManually(tripIdentifier);
                        editText.setText("");
						break;
					case TAG:
						mMockTripManager.startMockDrive(DriveStartStopMethod.TAG);
						break;
					case AUTOMATIC:
						mMockTripManager.startMockDrive(DriveStartStopMethod.AUTOMATIC);
						break;


				}

			}
        }
    }

	/**
	 * Chooses the stop call from the current spinner method, mirroring the start calls in onClick.
	 */
	private void stopDrive() {
		CLog.v(TAG,"Stopping mock drive recording");
		switch (mMethod) {

			case MANUAL:
				mMockTripManager.stopDriveManually();
				break;

			case TAG:
				mMockTripManager.stopMockDrive(DriveStartStopMethod.TAG);
				break;
			case AUTOMATIC:
				mMockTripManager.stopMockDrive(DriveStartStopMethod.AUTOMATIC);
				break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_manual_record;
		mTitleResId = R.string.menu_manual_record;

	}

	@Subscribe
    public void onRecordingLevelChanged(RecordingLevel eventLevel) {
		Helpers.logVerbose("onRecordingLevelChanged ", eventLevel, TAG);

		// A null event is ignored and the previous level is kept.
		if (eventLevel == null) {
			return;
		}
		mRecordingLevel = eventLevel;
		switch(mRecordingLevel) {
			case HIGH:
				showStopButton();
				break;
			case LOW:
				showStartButton();
				break;
			// Other levels only update the field and the "recording" label, and leave the button
			// as it was.
			default:
				break;
		}

		// Only HIGH shows "yes", and every other level shows "no".
		mIsTripRecording.setText((mRecordingLevel==RecordingLevel.HIGH) ? R.string.yes : R.string.no);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Reads the current level and service state directly, so the labels are correct even if no
		// event has arrived yet.
		onRecordingLevelChanged(mModel.getServiceManager().getRecordingLevel());
		onServiceReadyChanged(CmtService.isRunning() ? ServiceRunningState.RUNNING : ServiceRunningState.NOT_RUNNING);
	}

	@Subscribe
	public void onServiceReadyChanged(ServiceRunningState eventState) {
		// Only RUNNING shows "yes", and every other state shows "no".
		mIsServiceRunning.setText((eventState==ServiceRunningState.RUNNING) ? R.string.yes : R.string.no);

	}

    /**
     * Both show methods also enable the button and make it visible, whatever state it was in
     * before.
     */
    private void showStartButton() {
        mStartStopButton.setText(R.string.manualRecordStart);
        mStartStopButton.setBackgroundResource(R.drawable.manual_record_button_green);
        mStartStopButton.setEnabled(true);
        mStartStopButton.setVisibility(View.VISIBLE);
    }
    private void showStopButton() {
        mStartStopButton.setText(R.string.manualRecordStop);
        mStartStopButton.setBackgroundResource(R.drawable.manual_record_button_red);
        mStartStopButton.setEnabled(true);
        mStartStopButton.setVisibility(View.VISIBLE);
    }

}
