/*
 * Adds the primary name entry, built from the shared field_name layout, and writes its text into
 * namePrimary. Emptiness and the minimum-length check come from NameField. This class also sets
 * the text style according to the type string. It can prefill itself from an email field: when the
 * helper passes along a lost-focus value from a field of type "email", the part before '@' is
 * copied in, but only while this entry is still empty.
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
import com.talvario.sdk.util.EmailUtils;

import app.helpers.Helpers;

public class NamePrimaryField extends NameField {
    public NamePrimaryField(String type, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(type, context, registrationParentLayout, inflater, registrationHelper);
    }

    @Override
    public void inflateField() {
        displayHeader();
        final RelativeLayout registerNameLayout = (RelativeLayout) inflater.inflate(R.layout.field_name, this.registrationParentLayout, false);
        registrationParentLayout.addView(registerNameLayout);
        // field_name carries both a primary and a secondary EditText; this class takes the primary
        // one and makes it visible, so one layout serves both name fields.
        et = (EditText) registerNameLayout.findViewById(R.id.registerNamePrimaryEditText);
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Only the loss of focus is reported, with the trimmed text and this field as
                    // the source.
                    registrationHelper.notifyFieldsOnFocusChanged(NamePrimaryField.this, et.getText().toString().trim());
                }
            }
        });
        
        if (icon != null) {
            iv = (ImageView) registerNameLayout.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        hideValidationIcon();
        lineAbove = registerNameLayout.findViewById(R.id.registerNameLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);
        
        // The style follows the type string, so a "secondary" type still gets nameSecondary
        // styling here; any other type keeps the layout's appearance.
        if (this.type.equals("primary")) {
            et.setTextAppearance(context, R.style.namePrimary);
        } else if (this.type.equals("secondary")) {
            et.setTextAppearance(context, R.style.nameSecondary);
        }
	
	displayFooter();
    }
    @Override
    public void fillProfile(Profile profile) {
        profile.namePrimary = Helpers.readText(et);
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileNamePrimary(profile, et.getText().toString().trim());
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is set and the helper's profile p already has a
        // namePrimary.
        return hideWithFacebook && registrationHelper.p.namePrimary != null;
    }
    
    @Override
    public void processFocusAutofill(RegistrationField autofillSource, String autofillValue) {
        // Both conditions must hold: the source's type must read "email" and its trimmed value
        // must pass EmailUtils.isValidEmail.
        if (autofillSource.getType().toString().equals("email") && EmailUtils.isValidEmail(autofillValue.trim())) { // only autofill if the text field has not been modified
            // The emptiness test uses the untrimmed text, so even a typed space blocks the
            // autofill.
            if (et.getText().toString().isEmpty()){
                et.setText(autofillValue.split("@")[0]);
                et.setSelection(et.getText().length());
            }
        }
    }
}
