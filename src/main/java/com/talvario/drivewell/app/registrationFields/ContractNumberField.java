/*
 * Registration form field for a contract number, stored in the profile's opaqueUserId. It inflates
 * an edit text with an optional icon and divider, wires focus and text changes to
 * RegistrationHelper, and accepts input only when its trimmed length equals a length read from
 * resources.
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

public class ContractNumberField extends RegistrationField {
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;
    /**
     * Read from the contract_input_length integer resource when the field is built. isValid
     * demands exactly this length, not a minimum.
     */
    public final int REQUIRED_LENGTH;
    
    public ContractNumberField(Context context, String headerText, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(headerText, registrationParentLayout, inflater, registrationHelper);
        this.registrationHelper = registrationHelper;
        REQUIRED_LENGTH = context.getResources().getInteger(R.integer.contract_input_length);
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillContractNumber(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        // The contract number is written to opaqueUserId, which is also the field
        // hideFieldWithFacebook checks.
        p.opaqueUserId = Helpers.readText(et);
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook() {
        return hideWithFacebook && registrationHelper.p.opaqueUserId != null;
    }

    @Override
    public void inflateField() {
        displayHeader();

        // The field view is inflated without being attached and then added, so it lands after the
        // header that displayHeader placed.
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.field_contract_number, registrationParentLayout, false);
        registrationParentLayout.addView(v);

        et = v.findViewById(R.id.contract_edit_text);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener((v1, hasFocus) -> {
            if (!hasFocus) {
                registrationHelper.notifyFieldsOnFocusChanged(ContractNumberField.this, et.getText().toString().trim());
            }
        });

        if (icon != null) {
            iv = v.findViewById(R.id.contract_icon);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = v.findViewById(R.id.contract_divider);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public boolean isEmpty() {
        String s = et.getText().toString().trim();
        return s.matches("");
    }

    @Override
    public boolean isValid() {
        // Exact length check on trimmed text. For example, with a required length of 8, "1234
        // 5678" trims to 9 characters and fails, while "12345678" passes.
        return et.getText().toString().trim().length() == REQUIRED_LENGTH;
    }

    @Override
    public Boolean isValidCustom() {
        // Gives no custom verdict; returns null rather than true or false.
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField previousField, String previousFieldText) {

    }
}
