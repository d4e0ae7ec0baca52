/*
 * Shows a vehicle's registration details and the status of its linked tag, with a button that
 * starts tag linking. The vehicle is read from the fragment arguments in onActivityCreated, so it
 * needs the arguments set by newInstance(Vehicle). Tag data comes from TagStatusManager, looked up
 * by the vehicle's MAC address. Every detail row goes through setRow, which hides rows whose value
 * is empty. The action bar title is rebuilt on every resume, and the screen's visibility is
 * reported to analytics on resume and pause.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.CLog;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Version;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VehicleDetailFragment extends DwFragment {

    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.VEHICLE_DETAILS;

    public static final String TAG = "VehicleDetailFragment";

    public static final String ARG_VEHICLE = "vehicle";

    public Vehicle mVehicle;

    public DateFormat mDateTimeFormatter;

    public static VehicleDetailFragment newInstance() {
        VehicleDetailFragment fragment = new VehicleDetailFragment();
        return fragment;
    }

    public static VehicleDetailFragment newInstance(Vehicle vehicle) {
        VehicleDetailFragment fragment = new VehicleDetailFragment();
        CLog.v(TAG, "VehicleDetailFragment newInstance");

        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICLE, vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Overridable hook that returns the registration unchanged. It feeds both the registration row
     * and the title fallback.
     */
    public String filterRegistrationForDisplay() {
        return mVehicle.registration;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // The vehicle must be present in the arguments under ARG_VEHICLE.
        mVehicle = bundle.getParcelable(ARG_VEHICLE);

        setupVehicleInfo();

        ViewGroup tagLayout = (ViewGroup) mFragmentView.findViewById(R.id.tagLayout);
        Button buttonTagLink = (Button) mFragmentView.findViewById(R.id.button);
        // Opens link scanning for this vehicle's short id.
        buttonTagLink.setOnClickListener(view -> mActivity.showFragment("LinkTagScanFragment",
                LinkTagScanFragment.newInstance(mVehicle.shortVehicleId)));

        String mac = mVehicle.tagMacAddress;
        TagSummary summary = TagStatusManager.get(mActivity).getTagSummary(mac);
        // Having a summary means the tag is known to TagStatusManager, and that choice sets which
        // button label is used.
        if (summary != null) {
            buttonTagLink.setText(R.string.vehicle_detail_button);
        } else {
            buttonTagLink.setText(R.string.tagLinkVehicleLinkBigButton);
        }

        // Without a summary the vehicle's own tag MAC is shown. If both values are empty, the row
        // is hidden.
        setRow(mFragmentView.findViewById(R.id.mac), R.string.tag_detail_mac, (summary != null) ? summary.mac : mac);//show the vehicle's tag mac addr when no summary
        setRow(mFragmentView.findViewById(R.id.status), R.string.tag_detail_status,
                        getString((summary != null && summary.isConnected) ? R.string.tag_detail_connected : R.string.tag_detail_not_connected));

        // always show these
        long lastConnectionTs = 0;
        String lastConnected = "-";
        // The timestamp is assigned inside the condition. No summary, or a timestamp of 0 or less,
        // keeps the "-" placeholder.
        if (summary!=null && (lastConnectionTs = summary.lastConnectionTs) > 0) {
            lastConnected = mDateTimeFormatter.format(new Date(lastConnectionTs));
        }
        setRow(mFragmentView.findViewById(R.id.last_connected), R.string.tag_detail_last_connected, lastConnected);

        String version = "-";
        // The "-" placeholder stays unless both version parts exist and are not all zero.
        if (versionValid(summary)) {
            version = summary.getVersion();
        }
        setRow(mFragmentView.findViewById(R.id.version), R.string.tag_detail_version, version);
        tagLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicle_detail;
        mTitleResId = R.string.title_vehicle_details;

        // Created here because onCreate runs before onActivityCreated, which formats with it. It
        // uses short date and time in the default locale.
        mDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the screen as no longer visible for analytics.
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPageTitle();
        // The title is rebuilt each time the screen returns to the foreground.
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    /**
     * Uses make and model joined by a space, otherwise the registration, otherwise the nickname. A
     * make with a null model gives the make alone, and nothing at all gives an empty title.
     */
    public void setPageTitle() {
        StringBuilder sb = new StringBuilder();
        if(mVehicle.make!=null)
            sb.append(mVehicle.make);
        if(mVehicle.model!=null) {
            if(sb.length()>0) {
                sb.append(" ");
            }
            sb.append(mVehicle.model);
        }
        if(sb.length()==0 && mVehicle.registration!=null && !mVehicle.registration.isEmpty()) {
            sb.append(filterRegistrationForDisplay());
        }
        if(sb.length()==0 && mVehicle.nickname!=null && !mVehicle.nickname.isEmpty()) {
            sb.append(mVehicle.nickname);
        }
        mActivity.setActionBarTitle(sb.toString());
    }

    /**
     * The version is valid only when both parts exist and at least one of the four numbers is
     * nonzero. Firmware 0.0 with hardware 1.0 is valid, while all zeros is not.
     */
    private boolean versionValid(TagSummary summary) {
        boolean valid = false;
        if (summary != null && summary.hardwareVersion!=null && summary.firmwareVersion!=null) {
            valid = !(summary.firmwareVersion.major == 0 && summary.firmwareVersion.minor == 0 &&
                    summary.hardwareVersion.major == 0 && summary.hardwareVersion.minor == 0);
        }
        return valid;
    }
    public void setRow(View v, int label, String value) {
        // A null or empty value hides the whole row instead of showing a label with a blank body.
        if(TextUtils.isEmpty(value)) {
            v.setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.title)).setText(label);
            ((TextView) v.findViewById(R.id.body)).setText(value);
            v.setVisibility(View.VISIBLE);
        }
    }
    
    public void setupVehicleInfo() {

        String registration = filterRegistrationForDisplay();
        setRow(mFragmentView.findViewById(R.id.registration), R.string.vehicle_detail_registration, registration );
        setRow(mFragmentView.findViewById(R.id.nickname), R.string.vehicle_detail_nickname, mVehicle.nickname);
        setRow(mFragmentView.findViewById(R.id.make), R.string.vehicle_detail_make, mVehicle.make);
        setRow(mFragmentView.findViewById(R.id.model), R.string.vehicle_detail_model, mVehicle.model);
        setRow(mFragmentView.findViewById(R.id.vin), R.string.vehicle_detail_vin, mVehicle.vin);
    }

}
