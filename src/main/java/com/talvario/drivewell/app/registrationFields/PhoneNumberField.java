/*
 * Phone entry that writes the number into the profile's mobile field, optionally normalised first.
 * Validity is a minimum trimmed length from the mobileMinLength resource, and the success icon is
 * toggled to match. A separate custom verdict comes from registrationFragment. As with the other
 * fields, inflateField is the only place et is set, so fillProfile and the checks need it to have
 * run first.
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
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.types.Profile;

import app.helpers.Helpers;

public class PhoneNumberField extends RegistrationField {
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    @Override
    public void fillProfile(Profile profile) {
        // The normalizePhoneNumberForRegistration resource picks the path. When it is true, the
        // trimmed text goes through SMSUtils.formatInputToUSCanadianNumber and that result is
        // stored. Otherwise the text is stored as Helpers.readText returns it.
        if (context.getResources().getBoolean(R.bool.normalizePhoneNumberForRegistration)) {
            String phone = et.getText().toString().trim();
            String formattedPhone = SMSUtils.formatInputToUSCanadianNumber(phone);
            profile.mobile = formattedPhone;
        } else {
            profile.mobile =  Helpers.readText(et);
        }
    }

    public PhoneNumberField(String type, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(type, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public void inflateField() {
        displayHeader();
        // The parent supplies layout parameters only; the row becomes part of the form through the
        // explicit addView that follows.
        final RelativeLayout registerPhoneLayout = (RelativeLayout) inflater.inflate(R.layout.field_phone, this.registrationParentLayout, false);
        registrationParentLayout.addView(registerPhoneLayout);
        et = (EditText) registerPhoneLayout.findViewById(R.id.registerPhoneEditText);
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Sends the trimmed number to the helper only when focus leaves the field.
                    registrationHelper.notifyFieldsOnFocusChanged(PhoneNumberField.this, et.getText().toString().trim());
                }
            }
        });
        
        // iv is assigned only when an icon exists and stays null otherwise.
        if (icon != null) {
            iv = (ImageView) registerPhoneLayout.findViewById(R.id.registerPhoneImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        hideValidationIcon();
        lineAbove = registerPhoneLayout.findViewById(R.id.registerPhoneLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);
	
	    displayFooter();
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfilePhoneNumber(profile, et.getText().toString().trim());
    }

    @Override
    public boolean isEmpty() {
        String phone = et.getText().toString().trim();
        // Whitespace-only input is empty because it trims to "" and only "" matches the empty
        // pattern.
        return phone.matches("");
    }

    @Override
    public boolean isValid() {
        // Fails below mobileMinLength trimmed characters. Inner spaces count: with a minimum of
        // 10, "555 123 4567" is 12 characters and passes, while " 12345 " trims to 5 and fails.
        if (et.getText().toString().trim().length() < context.getResources().getInteger(R.integer.mobileMinLength)) {
            toggleSuccessIcon(false);
            return false;
        }

        toggleSuccessIcon(true);
        return true;
    }

    @Override
    public Boolean isValidCustom() {
        // The custom verdict is delegated to registrationFragment with the trimmed number, and its
        // boxed result is returned unchanged.
        return registrationFragment.isCustomValidPhoneNumber(et.getText().toString().trim());
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is set and p already carries a mobile number.
        return hideWithFacebook && registrationHelper.p.mobile != null;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillSource, String autofillValue) {

    }
}
