/*
 * Shows a list of vehicles, one row per Vehicle, with a title built from configurable fields and a
 * body that depends on whether the vehicle has a tag linked. Rows reuse inflated views through a
 * ViewHolder kept in the view's tag. getView fills each row using getVehicleTitle and
 * setBodyTextAndUpdateClickListener. Clicking a row, its link button or its edit button either
 * opens a fragment through the hosting TabActivity or opens a dialog that edits the registration.
 */
package com.talvario.drivewell.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.LinkTagScanFragment;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.sdk.DefaultCoreEnv;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.Vehicle;

public class VehiclesAdapter extends ArrayAdapter<Vehicle> {
    /**
     * Set to vehicle_item by the constructor; any layout swapped in must contain the ids title,
     * body, link_button, body_prefix and editButton, because getView casts each of them without
     * checking.
     */
    public int listItemResource = 0;
    /**
     * Read when a row is first inflated and again on every bind, so changing it later leaves
     * recycled rows with their old edit-button visibility.
     */
    public boolean isRegistrationEditable;
    public EditVehicleListener listener;

    /**
     * Called after the registration dialog has written the new value into the Vehicle, so the
     * receiver gets the object already changed.
     */
    public interface EditVehicleListener {
        void onEdit(Vehicle vehicle);
    }

    public VehiclesAdapter(Context context, EditVehicleListener listener, boolean isRegistrationEditable) {
        super(context, R.layout.vehicle_item);
        this.isRegistrationEditable = isRegistrationEditable;
        this.listener = listener;
        this.listItemResource = R.layout.vehicle_item;
    }

    /**
     * Replaces every "|" with a space for display only, for example "AB|123" becomes "AB 123"; an
     * empty registration is returned unchanged.
     */
    private String filterRegistrationString(Vehicle vehicle) {
        String formattedRegText = vehicle.registration;
        if(!formattedRegText.isEmpty()) {
            if(formattedRegText.contains("|")) {
                formattedRegText = formattedRegText.replace("|", " ");
            }
        }
        return formattedRegText;
    }

    /**
     * The OK button overwrites vehicle.registration in place with the raw text typed, then
     * notifies the listener if one is set; Cancel just closes the dialog, and the adapter does not
     * refresh its rows itself.
     */
    public void editField(Context context, Vehicle vehicle) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.vehicle_tag_link_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tagLinkDialogTitle).setView(dialogView).setPositiveButton(R.string.OK,
                (dialog, which) -> {
                    EditText inputText = dialogView.findViewById(R.id.tagLinkDialogEditText);
                    vehicle.registration = inputText.getText().toString();
                    if (listener != null)
                        listener.onEdit(vehicle);
                    dialog.dismiss();
                }).setNegativeButton(R.string.Cancel,
                (dialogInterface, which) -> dialogInterface.dismiss());
        builder.create().show();
    }

    /**
     * Matches the label against the localized resource strings, so the labels passed in must come
     * from the same resources; an unknown label returns null, and the licence plate is returned
     * with "|" replaced by spaces.
     */
    public String getVehicleField(Vehicle vehicle, String field) {
        Context context = getContext();
        Resources res = context.getResources();
        String nickname = res.getString(R.string.vehicle_nickname);
        String make = res.getString(R.string.vehicle_make);
        String model = res.getString(R.string.vehicle_model);
        String policyNumber = res.getString(R.string.vehicle_policyNumber);
        String vehicleId = res.getString(R.string.vehicle_vehicle_id);
        String vin = res.getString(R.string.vehicle_vin);
        String plate = res.getString(R.string.licence_plate);
        String fieldValue = null;
        if (field.equals(nickname)) {
            fieldValue = vehicle.nickname;
        } else if (field.equals(make)) {
            fieldValue = vehicle.make;
        } else if (field.equals(model)) {
            fieldValue = vehicle.model;
        } else if (field.equals(policyNumber)) {
            fieldValue = vehicle.policyNumber;
        } else if (field.equals(vehicleId)) {
            fieldValue = vehicle.vehicleId;
        } else if (field.equals(vin)) {
            fieldValue = vehicle.vin;
        } else if (field.equals(plate)) {
            fieldValue = filterRegistrationString(vehicle);
        }
        return fieldValue;
    }

    /**
     * Each label in vehicle_list_naming is looked up in order and any non-null value is added with
     * a trailing space, for example nickname "Red" and make "Ford" give "Red Ford ".
     */
    public String getVehicleTitle(Vehicle vehicle) {
        StringBuilder vehicleTitle = new StringBuilder();
        Context context = getContext();
        Resources res = context.getResources();
        String[] titleParts = res.getStringArray(R.array.vehicle_list_naming);
        for (String part : titleParts) {
            String value = getVehicleField(vehicle, part);
            if (value != null) {
                vehicleTitle.append(value).append(" ");
            }
        }
        return vehicleTitle.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        Context context = parent.getContext();
        // A new row is inflated only when there is no recycled view; otherwise the cached
        // ViewHolder is taken back from the tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(listItemResource, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.title.setTypeface(null, Typeface.BOLD);
            viewHolder.body = (TextView) view.findViewById(R.id.body);
            viewHolder.button = (Button) view.findViewById(R.id.link_button);
            viewHolder.bodyPrefix = (TextView) view.findViewById(R.id.body_prefix);
            viewHolder.editButton = (ImageButton) view.findViewById(R.id.editButton);
            // Edit-button visibility is fixed when the row is inflated, not on each bind.
            if (isRegistrationEditable) {
                viewHolder.editButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.editButton.setVisibility(View.GONE);
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        final Vehicle item = getItem(position);
        // The listener is set again on every bind because a recycled row may now show a different
        // vehicle.
        if (isRegistrationEditable) {
            viewHolder.editButton.setOnClickListener(clickedView -> {
                Context titleContext = viewHolder.title.getContext();
                editField(titleContext, item);
            });
        }
        String title = getVehicleTitle(item);
        viewHolder.title.setText(title);

        // For unlinked vehicles the prefix text is set, or the prefix is hidden, in
        // setBodyTextAndUpdateClickListener.
        if (item.tagMacAddress != null) {
            viewHolder.bodyPrefix.setText(R.string.vehicle_list_item_prefix);
        }

        setBodyTextAndUpdateClickListener(context, item, viewHolder.button, viewHolder.body, viewHolder.bodyPrefix);

        updateCellClickListener(context, item, view);

        return view;
    }

    /**
     * A linked vehicle shows its tag MAC address, with the prefix colour marking whether that MAC
     * equals the currently connected tag when highlightConnectedVehicle is set. An unlinked
     * vehicle shows its VIN or nothing, depending on a boolean resource, plus a link button.
     */
    public void setBodyTextAndUpdateClickListener(Context context, final Vehicle item, final Button button, TextView body, TextView tagUniqueIdPrefix) {
        if (item.tagMacAddress != null) {
            if (context.getResources().getBoolean(R.bool.highlightConnectedVehicle)) {
                String connectedTagMac = TagStatusManager.get(new DefaultCoreEnv(context)).getConnectedTagMacAddress();
                if (connectedTagMac != null && connectedTagMac.equals(item.tagMacAddress))
                    tagUniqueIdPrefix.setTextColor(context.getResources().getColor(R.color.vehicle_list_item_prefix_connected_color));
                else
                    tagUniqueIdPrefix.setTextColor(context.getResources().getColor(R.color.vehicle_list_item_prefix_disconnected_color));
            } else {
                tagUniqueIdPrefix.setTextColor(context.getResources().getColor(R.color.vehicle_list_item_prefix_disconnected_color));
            }
            body.setVisibility(View.VISIBLE);
            body.setText(item.tagMacAddress);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            button.setVisibility(View.INVISIBLE);
            tagUniqueIdPrefix.setVisibility(View.VISIBLE);
        } else {
            if (context.getResources().getBoolean(R.bool.showVehicleVinForUnlinkedVehicle)) {
                body.setVisibility(View.VISIBLE);
                body.setText(item.vin);
                tagUniqueIdPrefix.setVisibility(View.VISIBLE);
                tagUniqueIdPrefix.setText(R.string.vehicle_list_item_vin_prefix);
                button.setVisibility(View.VISIBLE);
                // The context must be a TabActivity, otherwise the cast throws on click; the scan
                // fragment receives the vehicle's shortVehicleId.
                button.setOnClickListener((final View v) -> {
                    ((com.talvario.drivewell.app.TabActivity)context).showFragment("LinkTagScanFragment", com.talvario.drivewell.app.LinkTagScanFragment.newInstance(item.shortVehicleId));
                });
            } else {
                tagUniqueIdPrefix.setVisibility(View.GONE);
                body.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener((final View v) -> ((TabActivity)context).showFragment("LinkTagScanFragment", com.talvario.drivewell.app.LinkTagScanFragment.newInstance(item.shortVehicleId)));
            }
        }
    }

    /**
     * Puts the Vehicle in a Bundle under "vehicle" and asks the TabActivity to show
     * VehicleDetailFragment, so the context must be a TabActivity.
     */
    public void updateCellClickListener(Context context, final Vehicle item, View cellView) {
        cellView.setOnClickListener((final View v) -> {
            Bundle bundle = new Bundle();
            bundle.putParcelable("vehicle", item);
            ((TabActivity)context).showFragment("VehicleDetailFragment", bundle);
        });
    }

    /**
     * Holds the row's views looked up once at inflate time, so later binds skip findViewById.
     */
    protected static class ViewHolder {
        public TextView title;
        public TextView body;
        public TextView bodyPrefix;
        public Button button;
        public ImageButton editButton;
    }
}
