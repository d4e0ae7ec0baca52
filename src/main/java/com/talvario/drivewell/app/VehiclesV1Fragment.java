/*
 * Older vehicle list screen: each row shows a vehicle's tag id and, depending on resource flags,
 * its nickname, registration and VIN, and tapping a row opens a dialog that edits the nickname or
 * the registration. onActivityCreated reads the editability flags that both getView and
 * onItemClick use, and binds the list to the inner adapter. onResume pulls vehicles, and
 * onVehiclesChanged replaces the adapter contents or shows an error or empty-data dialog. Dialog
 * edits send an UpsertVehicleV1Request through the V1 manager, and onUpsertVehicle pulls the
 * vehicle list again in response.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.UpsertVehicleV1Request;
import com.talvario.sdk.types.UpsertVehicleV1Response;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

import com.squareup.otto.Subscribe;

import java.util.regex.Pattern;

public class VehiclesV1Fragment extends DwFragment implements AdapterView.OnItemClickListener {

    /**
     * Holds a row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        public TextView registration;
        public TextView vin;
        public TextView nickname;
        public TextView mac;
        public ProgressBar loading;

        public ViewHolder() {}
    }

    public static String TAG = VehiclesV1Fragment.class.getSimpleName();

    public static VehiclesV1Fragment newInstance() {
        VehiclesV1Fragment fragment = new VehiclesV1Fragment();
        CLog.v(TAG, "VehiclesV1Fragment newInstance");
        return fragment;
    }

    // true if we should allow editing of nickname
    public boolean mIsNicknameEditable;
    // true if we should allow editing of registration
    public boolean mIsRegistrationEditable;
    // true if we should allow editing of VIN
    public boolean mIsVinEditable;

    // true if we should use registration as nickname
    public boolean mUseRegistrationAsNickname;

    public ListView mListView;
    public VehiclesAdapter mAdapter;
    public ProgressBar mLoadingView;

    /**
     * Set after the first empty response whether or not the dialog was shown, so the no-vehicles
     * dialog appears at most once for this fragment instance.
     */
    public boolean mShowedNoVehiclesWarning = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsNicknameEditable = getResources().getBoolean(R.bool.isVehicleNicknameEditable);
        mIsRegistrationEditable = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);
        mIsVinEditable = getResources().getBoolean(R.bool.isVehicleVinEditable);
        mUseRegistrationAsNickname = getResources().getBoolean(R.bool.enableTagUseRegistrationAsNickname);
        // The inner adapter reads the editability flags at bind time, so they are read above
        // before any row is drawn.
        mAdapter = new VehiclesAdapter(mActivity);

        mLoadingView = (ProgressBar)mFragmentView.findViewById(R.id.vehiclesListLoading);
        mListView = (ListView)mFragmentView.findViewById(R.id.vehiclesList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // The add button starts the tag-enable flow with isImmediate false.
        mFragmentView.findViewById(R.id.vehiclesAddNewTag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isImmediate = false;
                mActivity.showFragment(EnableTagV1StartFragment.TAG,
                        EnableTagV1StartFragment.newInstance(isImmediate));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicles_v1;
        mTitleResId = R.string.menu_vehicles;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");
        menu.clear();
        CLog.v(TAG, "onCreateOptionsMenu");
        // Unlike the newer vehicle screen, the diagnostics item is always added, with no resource
        // check.
        inflater.inflate(R.menu.menu_tag_diagnostics, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;

        int id = item.getItemId();
        if (id == R.id.menu_tag_diagnostics) {
            mActivity.showFragment(TagDiagnosticsFragment.TAG);
            didHandle = true;
        }

        if (!didHandle) {
            item.getItemId();
        }

        return didHandle;
    }

    /**
     * A non-static inner class, so getView can read the fragment's editability flags directly.
     */
    class VehiclesAdapter extends ArrayAdapter<Vehicle> {
        public final Context mContext;
        public final LayoutInflater mInflater;

        public VehiclesAdapter(Context context) {
            super(context, R.layout.vehicle_v1_item);
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; a recycled view brings
            // its holder back through getTag.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.vehicle_v1_item, null);
                holder = new ViewHolder();
                holder.mac = (TextView)view.findViewById(R.id.vehicleMac);
                holder.nickname = (TextView)view.findViewById(R.id.vehicleNickname);
                holder.registration = (TextView)view.findViewById(R.id.vehicleRegistration);
                holder.vin = (TextView)view.findViewById(R.id.vehicleVIN);
                holder.loading = (ProgressBar)view.findViewById(R.id.vehicleEditLoading);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            final Vehicle vehicle = getItem(position);
            holder.mac.setText(String.format(mContext.getString(R.string.tagVehicleTagId), vehicle.tagMacAddress));
            CLog.v(TAG, "nickname " + vehicle.nickname);
            // Same rule for nickname, registration and VIN: a missing value with editing on shows
            // a placeholder, a present value with editing on shows the value, and editing off
            // hides the field.
            if (vehicle.nickname == null) {
                if (mIsNicknameEditable) {
                    holder.nickname.setText(mContext.getString(R.string.vehicleNoNickname));
                } else {
                    holder.nickname.setVisibility(View.GONE);
                }
            } else {
                if (mIsNicknameEditable) {
                    holder.nickname.setText(vehicle.nickname);
                    holder.nickname.setVisibility(View.VISIBLE);
                } else {
                    holder.nickname.setVisibility(View.GONE);
                }
            }

            CLog.v(TAG, "registration " + vehicle.registration);
            if (vehicle.registration == null) {
                if (mIsRegistrationEditable) {
                    holder.registration.setText(mContext.getString(R.string.vehicleNoRegistration));
                } else {
                    holder.registration.setVisibility(View.GONE);
                }
            } else {
                if (mIsRegistrationEditable) {
                    String registration = vehicle.registration;
                    // Registrations are stored as four parts joined by "|" (see editRegistration),
                    // and the separators are dropped for display; for example, "AB|12|CD|34" shows
                    // as "AB12CD34".
                    registration = registration.replace("|", "");
                    holder.registration.setText(registration);
                    holder.registration.setVisibility(View.VISIBLE);
                } else {
                    holder.registration.setVisibility(View.GONE);
                }
            }

            CLog.v(TAG, "vin " + vehicle.vin);
            // For VIN only, an empty string also counts as missing.
            if (vehicle.vin == null || vehicle.vin.isEmpty()) {
                if (mIsVinEditable) {
                    holder.vin.setText(mContext.getString(R.string.vehicleNoVin));
                } else {
                    holder.vin.setVisibility(View.GONE);
                }
            } else {
                if (mIsVinEditable) {
                    holder.vin.setText(String.format(mContext.getString(R.string.tagVehicleVin), vehicle.vin));
                    holder.vin.setVisibility(View.VISIBLE);
                } else {
                    holder.vin.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Vehicle vehicle = mAdapter.getItem(position);
        CLog.d(TAG, "user clicked " + vehicle);
        // Priority: the nickname dialog opens when nicknames are editable or the registration is
        // used as nickname; the registration dialog opens only when neither holds and
        // registrations are editable; otherwise the tap does nothing.
        if (mIsNicknameEditable || mUseRegistrationAsNickname) {
            editNickname(vehicle);
        } else if (mIsRegistrationEditable) {
            editRegistration(vehicle);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }


    // event bus things

    /**
     * Denotes that we did an upsert.  In response we will refresh the display of all vehicles
     */
    @Subscribe
    public void onUpsertVehicle(UpsertVehicleV1Response response) {
        CLog.v(TAG, "onUpsertVehicle " + response);
        // Re-pulling after an upsert makes the list show the updated vehicles once the resulting
        // Vehicles event reaches onVehiclesChanged.
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }

    @Subscribe
    public void onVehiclesChanged(Vehicles response) {
        CLog.v(TAG, "onVehiclesChanged " + response);

        mLoadingView.setVisibility(View.GONE);

        // A failure shows the network dialog on every failed response and leaves the current rows
        // unchanged.
        if (!response.isSuccess) {
            mActivity.showDialog(R.string.network_error_title, R.string.vehiclesNetworkErrorBody, false);
        } else if (response.vehicles == null || response.vehicles.size() == 0) {
            // show a nice warning
            if (!mShowedNoVehiclesWarning) {
                mActivity.showDialog(R.string.vehiclesNoDataTitle, R.string.vehiclesNoDataBody, false);
            }
            mShowedNoVehiclesWarning = true;
        } else {
            // queue up the overwrite of the local data, causing the ListView to refresh
            mAdapter.clear();
            mAdapter.addAll(response.vehicles);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void editNickname(final Vehicle vehicle) {
        // Inflated against the fragment view for layout parameters but not attached, because the
        // dialog takes the view.
        final View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.vehicle_tag_link_dialog, (ViewGroup)mFragmentView, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.tagLinkDialogTitle)
                .setView(dialogView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        final EditText editText = (EditText)dialogView.findViewById(R.id.tagLinkDialogEditText);
                        final String nickname = editText.getText().toString();
                        // Empty text sends no request.
                        if (!nickname.isEmpty()) {
                            // In registration-as-nickname mode, the text goes in the fourth
                            // constructor slot, the one editRegistration fills with the
                            // registration; otherwise it goes in the second slot, the one
                            // editRegistration fills with the nickname.
                            if (mUseRegistrationAsNickname) { // sends the nickname as the registration string
                                UpsertVehicleV1Request request = new UpsertVehicleV1Request(vehicle.tagMacAddress, null, null, nickname);
                                mModel.getVehicleTagsManagerV1().upsertVehicle(true, request, null);
                            } else {
                                UpsertVehicleV1Request request = new UpsertVehicleV1Request(vehicle.tagMacAddress, nickname, null, null);
                                mModel.getVehicleTagsManagerV1().upsertVehicle(true, request, null);
                            }
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Lets the user edit the vehicle's registration, entered as four parts that are joined with "|".
     * Subclasses may override this to use a different registration schema.
     */
    public void editRegistration(final Vehicle vehicle) {
        final View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.vehicle_registration_dialog, (ViewGroup)mFragmentView, false);
        final EditText registrationField1 = (EditText)dialogView.findViewById(R.id.enableTagRegistrationField1);
        final EditText registrationField2 = (EditText)dialogView.findViewById(R.id.enableTagRegistrationField2);
        final EditText registrationField3 = (EditText)dialogView.findViewById(R.id.enableTagRegistrationField3);
        final EditText registrationField4 = (EditText)dialogView.findViewById(R.id.enableTagRegistrationField4);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.enableTagRegistrationTitle)
                .setView(dialogView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                        // All four fields must be non-blank after trimming; if any is blank, no
                        // request is sent.
                        boolean areValidRegistrationFields = 	(registrationField1.getText().toString().trim().length()>0)&&
                                (registrationField2.getText().toString().trim().length()>0)&&
                                (registrationField3.getText().toString().trim().length()>0)&&
                                (registrationField4.getText().toString().trim().length()>0);
                        if (areValidRegistrationFields) {


                            // For example, the inputs " AB", "12", "CD ", "34" become
                            // "AB|12|CD|34", which getView displays as "AB12CD34" and the pre-fill
                            // below splits back into four parts.
                            final String registration =
                                registrationField1.getText().toString().trim() + "|" +
                                registrationField2.getText().toString().trim() + "|" +
                                registrationField3.getText().toString().trim() + "|" +
                                registrationField4.getText().toString().trim();

                            // The vehicle's current nickname is passed alongside the new
                            // registration.
                            mModel.getVehicleTagsManagerV1().upsertVehicle(true, new UpsertVehicleV1Request(vehicle.tagMacAddress, vehicle.nickname, null, registration), null);

                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The dialog is shown before the fields are pre-filled; the captured field references
        // belong to the shown dialog view, so the setText calls below still update it.
        builder.create().show();

        /**
         * If pre-filled registration information exists, grab it in new form to pre-fill the registration field.
         */
        if (vehicle.registration != null && vehicle.registration.contains("|")) {
            final String registrationString = vehicle.registration;
            // split takes a regular expression, where a bare "|" matches the empty string and
            // would split between every character, so the separator is quoted.
            String[] registrationList = registrationString.split(Pattern.quote("|"));
            // Only a four-part value pre-fills the fields. split drops trailing empty strings, so
            // "A|B|C|" yields three parts and is logged as an error, with the fields left empty.
            if (registrationList.length == 4) {
                registrationField1.setText(registrationList[0]);
                registrationField2.setText(registrationList[1]);
                registrationField3.setText(registrationList[2]);
                registrationField4.setText(registrationList[3]);
            } else {
                CLog.e(TAG, "vehicle registration contained unexpected parts: " + vehicle, null);
            }
        }
    }
}
