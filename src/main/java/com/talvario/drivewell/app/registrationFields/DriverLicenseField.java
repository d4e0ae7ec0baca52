/*
 * Single text row for a driver licence number. inflateField adds the row and registers the helper
 * as a text watcher, so each edit reaches it. It also reports the trimmed text to the helper
 * whenever the box loses focus. fillProfile later copies the text into profile.driverLicense
 * through Helpers.readText. Validity is just non-emptiness after trimming.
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

public class DriverLicenseField extends RegistrationField {

    public Context context;
    public RegistrationHelper registrationHelper;

    public EditText et;
    public ImageView iv;

    public DriverLicenseField(String buttonText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(buttonText, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public boolean isValid() {
        return !isEmpty();
    }

    /**
     * matches("") holds only for the empty string, so after trimming "  " counts as empty and "A1"
     * does not.
     */
    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_driver_license, registrationParentLayout, false);
        registrationParentLayout.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerDriverLicenseEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss is reported, so the helper sees the value when editing of this
                // box ends, not when it starts.
                if (hasFocus == false) {
                    registrationHelper.notifyFieldsOnFocusChanged(DriverLicenseField.this, et.getText().toString().trim());
                }
            }
        });

        // The icon view is looked up and shown only when an icon was given; otherwise iv stays
        // null.
        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerDriverLicenseImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = rl.findViewById(R.id.registerDriverLicenseLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField registrationField, String text) {
    }

    /**
     * Reads et, so this and fillProfile need inflateField to have run first; the fragment receives
     * the trimmed text.
     */
    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileDriverLicense(profile, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.driverLicense = Helpers.readText(et);
    }

    /**
     * Hideable only when hideWithFacebook is set and the helper's profile already holds a
     * driverLicense.
     */
    @Override
    public boolean hideFieldWithFacebook() {
        return hideWithFacebook && registrationHelper.p.driverLicense != null;
    }
}
