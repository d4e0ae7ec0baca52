/*
 * Adds a policy-number entry whose text is stored in the profile's policyNumber. inflateField
 * appends the field_policy_number row, assigns et, wires the RegistrationHelper as the TextWatcher
 * and reports lost focus to notifyFieldsOnFocusChanged. Because et is assigned only there, the
 * remaining methods depend on inflateField having run. Any non-empty trimmed text is valid, and
 * the success icon reflects that result.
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

public class PolicyNumberField extends RegistrationField {
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public PolicyNumberField(String type, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(type, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public void inflateField() {
        displayHeader();
        // Inflating with attachToRoot false lets the parent provide layout parameters; the addView
        // that follows places the row after whatever displayHeader added.
        final RelativeLayout registerPolicyNumberLayout = (RelativeLayout) inflater.inflate(R.layout.field_policy_number, registrationParentLayout, false);
        registrationParentLayout.addView(registerPolicyNumberLayout);
        et = (EditText) registerPolicyNumberLayout.findViewById(R.id.registerPolicyNumberEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Reports on focus loss only, passing this field and the trimmed text.
                    registrationHelper.notifyFieldsOnFocusChanged(PolicyNumberField.this, et.getText().toString().trim());
                }
            }
        });


        // With no icon set, the image view is not looked up and iv stays null.
        if (icon != null) {
            iv = (ImageView) registerPolicyNumberLayout.findViewById(R.id.registerPolicyNumberImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        hideValidationIcon();
        // The separator is only ever made visible here; when showLineAbove is false it keeps its
        // layout default.
        lineAbove = registerPolicyNumberLayout.findViewById(R.id.registerPolicyNumberLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);
	
	displayFooter();
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.policyNumber = Helpers.readText(et);
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        // The fill check is delegated to registrationFragment, which gets the profile and the
        // trimmed text.
        return registrationFragment.didFillProfilePolicyNumber(profile, et.getText().toString().trim());
    }

    @Override
    public boolean isEmpty() {
        String user = et.getText().toString().trim();
        // The empty regex matches only a zero-length string, so spaces alone trim away and count
        // as empty.
        return user.matches("");
    }

    @Override
    public boolean isValid() {
        // Any non-empty trimmed text passes, and the success icon is switched on or off to match.
        if (!isEmpty()) {
            toggleSuccessIcon(true);
            return true;
        }

        toggleSuccessIcon(false);
        return false;
    }

    @Override
    public Boolean isValidCustom() {
        // Returns null instead of a verdict; callers must check before unboxing.
        return null;
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is set and p already has a policyNumber.
        return hideWithFacebook && registrationHelper.p.policyNumber != null;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillSource, String autofillValue) {

    }
}
