/*
 * Base screen for adding or editing a vehicle. Subclasses supply getVehicle, and may supply
 * configureUI, which runs once the button is set up. A tap on the button reads the vehicle,
 * disables the button and sends an upsert through the vehicle tags manager. The result comes back
 * as a bus event to the inner Subscriber, which is registered only between onResume and onPause.
 * Success pops the back stack; failure shows an error and re-enables the button.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.Vehicle;
import com.google.android.material.snackbar.Snackbar;

import com.squareup.otto.Subscribe;

public class AddVehicleFragment extends DwFragment {

    public static final String ARG_VEHICLE = "vehicle";
    public Button mButton;
    public ScrollView mScrollView;

    public static String TAG = "AddVehicleFragment";

    /**
     * A separate subscriber object lets the fragment register it only while resumed. The isAdded
     * check drops responses that arrive once the fragment is detached, when mFragmentView and
     * mActivity may be gone.
     */
    class Subscriber {
        public Subscriber() {}

        @Subscribe
        public void onUpsertVehicleResponse(UpsertVehicleResponse o) {
            if( !isAdded()) {
                return;
            }
            if (o.isSuccess) {
                onUpsertVehicleSuccess(o);
            } else {
                onUpsertVehicleFailure(o);
            }
        }
    }

    public Subscriber mSubscriber;

    public AddVehicleFragment() {
        // Required empty public constructor
    }

    public static AddVehicleFragment newInstance() {
        AddVehicleFragment fragment = new AddVehicleFragment();
        return fragment;
    }

    public static AddVehicleFragment newInstance(Vehicle vehicle) {
        AddVehicleFragment fragment = new AddVehicleFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICLE, vehicle);
        fragment.setArguments(args);
        CLog.v(TAG, "AddVehicleFragment newInstance");
        return fragment;
    }

    public void addOrUpdateVehicle(Vehicle vehicle) {
        // Whether this is an update depends only on arguments being present, which
        // newInstance(Vehicle) sets; the vehicle's own fields are not checked.
        if (getArguments() != null) {
            CLog.i(TAG, "updating vehicle "  + vehicle);
            Snackbar.make(mFragmentView, R.string.updating_vehicle, Snackbar.LENGTH_LONG).show();
        } else {
            CLog.i(TAG, "adding vehicle "  + vehicle);
            Snackbar.make(mFragmentView, R.string.adding_vehicle, Snackbar.LENGTH_LONG).show();
        }

        mModel.getVehicleTagsManager().upsertVehicle(vehicle);
    }

    public void configureUI() {

    }

    public Vehicle getVehicle() {
        // The base class cannot build a vehicle, so a button tap throws unless a subclass
        // overrides this.
        throw new CmtRuntimeException("Must override getVehicle");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mScrollView = (ScrollView) mFragmentView.findViewById(R.id.scroll);
        mButton = (Button) mFragmentView.findViewById(R.id.button);
        // The button starts disabled; this class re-enables it only after a failed upsert.
        mButton.setEnabled(false);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                hideSoftKeyboard();

                Vehicle vehicle = getVehicle();

                // Disabled before sending, so more taps cannot send duplicate upserts while the
                // request is pending.
                mButton.setEnabled(false);
                addOrUpdateVehicle(vehicle);
            }
        });

        configureUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_add_vehicle;
        mTitleResId = R.string.menu_add_vehicle;
        mSubscriber = new Subscriber();
    }


    @Override
    public void onPause() {
        super.onPause();
        // A response that arrives while paused is not delivered here, so the button can stay
        // disabled.
        BusProvider.bus.unregister(mSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.bus.register(mSubscriber);
    }

    public void onUpsertVehicleFailure(UpsertVehicleResponse resp) {
        Snackbar.make(mFragmentView, R.string.appserver_error_code_8, Snackbar.LENGTH_LONG).show();
        mButton.setEnabled(true);
    }

    public void onUpsertVehicleSuccess(UpsertVehicleResponse resp) {
        mActivity.popBackStack(false);
    }
}
