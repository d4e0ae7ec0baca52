/*
 * Lists nearby tags found by a scan and links the one the user picks to the vehicle details passed
 * in. Scanning runs from onResume to onPause through the model's tag manager, and each
 * ScannedTagsV1 event replaces the adapter's contents. A click on an unlinked tag sends an upsert
 * request built from the nickname, VIN and registration arguments. The reply arrives in
 * onUpsertVehicle: success shows a dialog whose button moves to EnableTagV1InstallFragment, and
 * failure shows an error dialog. A linked tag with a nickname or registration goes straight to the
 * install step, and a linked tag with neither shows a failure dialog.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.ScannedTagV1;
import com.talvario.sdk.types.ScannedTagsV1;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleV1Request;
import com.talvario.sdk.types.UpsertVehicleV1Response;

import com.squareup.otto.Subscribe;

/**
 * Acts as the list's item-click listener itself.
 */
public class EnableTagV1ScanFragment extends DwFragment implements AdapterView.OnItemClickListener {

    public static String TAG = EnableTagV1ScanFragment.class.getSimpleName();
    public static final String ARG_NICKNAME = "nickname";
    public static final String ARG_REGISTRATION = "registration";
    public static final String ARG_VIN = "vin";
    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";

    public ScannedTagAdapter mAdapter;
    public BluetoothWarningTextView mBtWarningTextView;
    public ListView mListView;
    public boolean mIsNavigationDisabled;

    /**
     * Any of the three strings may be null; they are stored as given and read back only in
     * onItemClick to build the upsert request.
     */
    public static EnableTagV1ScanFragment newInstance(boolean mIsNavigationDisabled, String nickName, String vin, String registration) {
        EnableTagV1ScanFragment fragment = new EnableTagV1ScanFragment();
        CLog.v(TAG, "EnableTagScanFragment newInstance");
        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickName);
        args.putString(ARG_VIN, vin);
        args.putString(ARG_REGISTRATION, registration);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, mIsNavigationDisabled);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan that onResume starts, so scanning only runs while the screen is in the
        // foreground.
        mModel.getVehicleTagsManagerV1().stopTagScan();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);


        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.enableTagBluetoothWarning);
        // The adapter starts empty and is filled only by onScannedTagsChanged.
        mAdapter = new ScannedTagAdapter(mActivity);
        mListView = (ListView) mFragmentView.findViewById(R.id.enableTagsList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_scan;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning restarts on every resume, paired with stopTagScan in onPause; results come back
        // through onScannedTagsChanged.
        mModel.getVehicleTagsManagerV1().startTagScan(true);
        mBtWarningTextView.refresh();
    }

    @Subscribe
    public void onScannedTagsChanged(ScannedTagsV1 tags) {
        Helpers.logVerbose("onScannedTagsChanged ", tags, TAG);
        // Clears first, so tags missing from the latest result disappear; a null or empty list
        // leaves the list empty instead of keeping stale rows.
        mAdapter.clear();
        if (tags.tags != null && tags.tags.size() > 0) {
            mAdapter.addAll(tags.tags);
        }
        mAdapter.notifyDataSetChanged();
    }


    @Subscribe
    public void onBluetoothStateChanged(Device.BluetoothState status) {
        Helpers.logVerbose("onBluetoothStateChanged ", status, TAG);
        mBtWarningTextView.refresh();
    }

    @Subscribe
    public void onTagsLinkStateResponse(TagsLinkStateResponse response) {
        Helpers.logVerbose("onTagsLinkStateResponse ", response, TAG);
        // Only failures are shown; a successful link-state response changes nothing on this
        // screen.
        if (!response.isSuccess) {
            mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, false);
        }
    }

    @Subscribe
    public void onUpsertVehicle(UpsertVehicleV1Response response) {
        Helpers.logVerbose("onAddVehicle ", response, TAG);
        if (response.isSuccess) {
            AlertDialog.Builder abuilder = new AlertDialog.Builder(mActivity);
            abuilder.setTitle(R.string.tagLinkSuccessTitle)
                    .setMessage(R.string.tagLinkSuccessBody)
                    .setPositiveButton(R.string.enableTagScanSuccessButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            linkOkContinue();
                        }
                    });

            AlertDialog dialog = abuilder.create();
            // Touching outside the dialog does not close it; linkOkContinue runs only from its
            // positive button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            // Shows the failure in a dialog, using the appserver_error_code_strings array to turn
            // the response's error into text under the tagLinkFailedTitle title.
            new ErrorCodeToErrorMessage<>(TAG).showErrorInDialog(mActivity, response, R.array.appserver_error_code_strings,
                    R.string.ok, R.string.tagLinkFailedTitle, R.string.network_error_body);
        }
    }

    /**
     * Shared by the success dialog and the already-linked branch of onItemClick; only the
     * navigation flag is forwarded to the install step.
     */
    public void linkOkContinue() {
        mActivity.showFragment(EnableTagV1InstallFragment.TAG,
                EnableTagV1InstallFragment.newInstance(mIsNavigationDisabled));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        ScannedTagV1 tag = mAdapter.getItem(position);
        CLog.d(TAG, "user clicked " + tag);
        String nickname = getArguments().getString(ARG_NICKNAME);
        String registration = getArguments().getString(ARG_REGISTRATION);
        String vin = getArguments().getString(ARG_VIN);

        // The same three cases decide the row labels in getView: unlinked tags are upserted,
        // linked tags with a nickname or registration continue, and linked tags with neither are
        // refused.
        if (!tag.isLinked) {
            // Associate this tag to the account
            UpsertVehicleV1Request req = new UpsertVehicleV1Request(tag.mac, nickname, vin, registration);
            // Nothing moves on from here; the result arrives later as an UpsertVehicleV1Response
            // in onUpsertVehicle.
            mModel.getVehicleTagsManagerV1().upsertVehicle(false, req, null);
        } else if (tag.nickname != null || tag.registration != null) {
            CLog.i(TAG, Helpers.newBuilder("User selected already-linked tag ").append(tag.mac).toString());
            linkOkContinue();
        } else {
            mActivity.showDialog(R.string.tagLinkFailedTitle, R.string.tagLinkFailedBody, false);
        }
    }

    /**
     * Backs the list with ScannedTagV1 items and renders each one as a single text line built from
     * its mac and link state.
     */
    class ScannedTagAdapter extends ArrayAdapter<ScannedTagV1> {
        public final LayoutInflater mInflater;
        public final Context mContext;

        public ScannedTagAdapter(Context context) {
            super(context, R.layout.enable_tag_scan_item);
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered; the ViewHolder stored in the
            // view's tag avoids a findViewById call on each reuse.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.enable_tag_scan_item, null);
                holder = new ViewHolder();
                holder.mac = (TextView) v.findViewById(R.id.tagMac);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            ScannedTagV1 tag = getItem(position);
            String template = String.format(mContext.getString(R.string.tagVehicleTagId), tag.mac);
            String friendlyName;
            if (!tag.isLinked) {
                friendlyName = Helpers.newBuilder(template).append(mContext.getString(R.string.tagVehicleTagIsUnlinked)).toString();
            } else if (tag.nickname != null || tag.registration != null) {
                // A registration 'AB|12|C|D' is shown as 'AB12CD' because every '|' is removed; a
                // null nickname or registration contributes an empty string.
                friendlyName = Helpers.newConcat(template, " - ").append(
                        (tag.nickname == null) ? "" : Helpers.appendStrings(new StringBuilder(), tag.nickname, " ")
                ).append(
                        (tag.registration == null) ? "" : tag.registration.replace("|", "")
                ).toString();

            } else {
                friendlyName = Helpers.newBuilder(template).append(mContext.getString(R.string.tagVehicleTagIsLinked)).toString();
            }
            holder.mac.setText(friendlyName);
            return v;
        }
    }

    /**
     * Static so holders don't keep a reference to the fragment; it caches the row's single
     * TextView.
     */
    static class ViewHolder {
        public TextView mac;
    }
}
