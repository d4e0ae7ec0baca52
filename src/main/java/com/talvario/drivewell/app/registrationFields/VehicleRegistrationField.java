/*
 * Offers a vehicle registration text field. Once inflated, it forwards each edit to the
 * RegistrationHelper and reports its trimmed value through notifyFieldsOnFocusChanged when it
 * loses focus. Basic validity is just non-empty; isValidCustom and didFillProfile both defer to
 * registrationFragment with the trimmed text. fillProfile stores the text as the profile's primary
 * vehicle registration. The field takes no autofill from other fields.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

import app.helpers.Helpers;

public class VehicleRegistrationField extends RegistrationField {

    public Context context;
    public RegistrationHelper registrationHelper;

    /**
     * Null until inflateField runs; every validity and profile method reads it.
     */
    public EditText et;
    public ImageView iv;

    public VehicleRegistrationField(String fieldName, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, registrationParentLayout, inflater, registrationHelper);

        this.context = context;
        this.registrationHelper = registrationHelper;
    }


    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_vehicle_registration, registrationParentLayout, false);
        registrationParentLayout.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerVehicleRegistrationEditText);
        // The helper is registered as a TextWatcher, so each edit reaches it.
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The value is sent trimmed and only when focus leaves, not on every
                    // keystroke.
                    registrationHelper.notifyFieldsOnFocusChanged(VehicleRegistrationField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerVehicleRegistrationImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // Made visible only when showLineAbove is set; otherwise the layout default applies.
        lineAbove = rl.findViewById(R.id.registerVehicleRegistrationLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        // registrationFragment decides the custom rule, and its Boolean result is returned
        // unchanged, null included.
        return registrationFragment.isCustomValidVehicleRegistration(et.getText().toString().trim());
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileVehicleRegistration(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.primaryVehicleRegistration = Helpers.readText(et);
    }

    @Override
    public boolean isValid() {
        // Any non-blank text is valid here: " AB1 " passes, "   " fails.
        return !this.isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only if hideWithFacebook is set and the helper's profile already has a primary
        // vehicle registration.
        return hideWithFacebook && registrationHelper.p.primaryVehicleRegistration != null;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillField, String AutofillText) {

    }

    @Override
    public EditText getEditText() {
        return et;
    }


}
