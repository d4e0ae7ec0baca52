/*
 * Shows the screen that DarkModeManager substitutes for other screens in DARK mode. It offers
 * links to the terms, to email contact, and to deregistering the device. onCreate picks the layout
 * and title, and onActivityCreated attaches the click handlers to the inflated view. Deregistering
 * goes through confirmDeregister, which needs the network and a confirmation. On each resume of an
 * authenticated user with tag-based drive detection, it force-pulls the vehicles and may move on
 * to a tag-linking screen. It also sets the title, registers itself as the current fragment and
 * re-requests full location permissions when they are missing.
 */
package com.talvario.drivewell.darkmode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.EnableTagV1StartFragment;
import com.talvario.drivewell.app.TermsAndConditionsViewFragment;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.PermissionUtils;

public class DarkFragment extends DwFragment {

    public static final String TAG = "DarkFragment";

    public Button mDeregisterButton;

    public static DarkFragment newInstance() {
        return new DarkFragment();
    }

    /**
     * Shows a confirmation dialog only when the network is available; otherwise only the network
     * error dialog appears under the deregister title. The dialog's title and message come from
     * marketing strings, with resource strings as fallbacks.
     */
    public void confirmDeregister(){
        if (isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_TITLE", R.string.deregister))
                    .setMessage(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION", R.string.deregisterContent))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            isAdded();
                            // The button is disabled before the request so it cannot start a
                            // second deregistration; nothing in this file enables it again.
                            mDeregisterButton.setEnabled(false);
                            mModel.getAccountManager().deregisterDevice(null);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // ignore
                        }
                    });
            AlertDialog dialog = builder.create();
            // Tapping outside the dialog closes it like Cancel, without deregistering.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            mActivity.showDialog(R.string.deregister, R.string.network_error_body, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFragmentView.findViewById(R.id.termsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
            }
        });

        mFragmentView.findViewById(R.id.darkEmailUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.HELP));
            }
        });

        // Kept in a field because the OK handler in confirmDeregister disables it; it is assigned
        // here, before any click can open that dialog.
        mDeregisterButton = (Button) mFragmentView.findViewById(R.id.darkSignOut);
        mDeregisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeregister();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mTitleResId is reused by onResume to set the fragment title.
        mLayoutResId = R.layout.fragment_dark;
        mTitleResId = R.string.app_name;
    }

    /**
     * Acts only on a successful or cached result. With an empty or null list, it opens
     * EnableTagV1StartFragment only under v1 linking. With a non-empty list, it opens
     * VehiclesFragment only under v2 linking when some vehicle lacks a tagMacAddress; for example,
     * 3 vehicles with 2 tagged gives 2 != 3. A non-empty list under v1 and an empty list under v2
     * both do nothing.
     */
    private void displayEnableTag(Vehicles vehicles) {
        if (vehicles.isSuccess || vehicles.isCached()) {
            final boolean useTagLinkingV1 = getResources().getBoolean(R.bool.useTagLinkingV1);
            if (vehicles.vehicles == null || vehicles.vehicles.size() == 0) {
                if (useTagLinkingV1) {
                    // Tag linking v1
                    mActivity.showFragment(EnableTagV1StartFragment.TAG,
                            EnableTagV1StartFragment.newInstance(true));
                }
            } else if (!useTagLinkingV1) {
                // Tag linking v2: show the vehicles when not all of them have a tag
                int total = vehicles.vehicles.size();
                int tagged = 0;
                for (Vehicle vehicle : vehicles.vehicles) {
                    if (vehicle.tagMacAddress != null) {
                        tagged++;
                    }
                }
                if (tagged != total) {
                    mActivity.showFragment("VehiclesFragment",
                            VehiclesFragment.newInstance(true));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // An unauthenticated user skips everything below, including the title, setCurrentFragment
        // and the permission check.
        if (!mModel.isAuthenticated()) return;
        
        DriveDetectorType activeDriveDetector = mModel.getConfiguration().getActiveDriveDetector();

        // Vehicles are fetched only when the tag is the active drive detector.
        if (activeDriveDetector == DriveDetectorType.TAG) {
            QueuedNetworkCallback<Vehicles> callback = new QueuedNetworkCallback<Vehicles>() {

                @Override
                public void post(Vehicles vehicles) {
                    // the message is built but not logged
                    String message = "post " + vehicles;
                    displayEnableTag(vehicles);
                }

                @Override
                public void deauthorized(Vehicles vehicles) {
                }

                @Override
                public void enqueued(){
                }

                @Override
                public void skipped() {
                }
            };

            // Delay.FORCED asks for a fresh pull. Only post reacts to the result; the
            // deauthorized, enqueued and skipped callbacks do nothing.
            mModel.getVehicleTagsManager().pullVehicles(Delay.FORCED, callback);
        }

        setFragmentTitle(mTitleResId);

        mActivity.setCurrentFragment(this);

        // check location permission again
        if (!PermissionUtils.hasFullLocationPermissions(mActivity)) {
            Utils.requestFullLocationPermissions(mActivity);
        }
    }

}
