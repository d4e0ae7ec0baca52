/*
 * Registration form field for an activation code, built from an inflated layout of an edit text,
 * an optional icon and a divider. Inflation wires the edit text to the shared RegistrationHelper
 * as a text watcher and reports focus loss. Validation requires trimmed text that is not empty,
 * while profile filling and the custom check go through registrationFragment.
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

public class ActivationCodeField extends RegistrationField {
    public Context context;
    public EditText et;
    public ImageView iv;
    /**
     * Kept as its own field because hideFieldWithFacebook reads the helper's profile.
     */
    public RegistrationHelper registrationHelper;

    public ActivationCodeField(String headerText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(headerText, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Delegates to the fragment with the trimmed text, and like the other readers it needs
        // inflateField to have set et first.
        return registrationFragment.didFillProfileActivationCode(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.activationCode = Helpers.readText(et);
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hiding with Facebook is enabled and the helper's profile already holds
        // an activation code.
        return hideWithFacebook && registrationHelper.p.activationCode != null;
    }

    @Override
    public void inflateField() {
        // The header, field and footer are added to the parent layout in this order, so the calls
        // must keep it for the field to render between its header and footer.
        displayHeader();

        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.field_activation_code, registrationParentLayout, false);
        registrationParentLayout.addView(v);

        et = v.findViewById(R.id.activationCodeEditText);
        et.addTextChangedListener(registrationHelper);
        // Losing focus passes this field and its trimmed text to the helper, so other fields can
        // react to the value just entered.
        et.setOnFocusChangeListener((v1, hasFocus) -> {
            if (!hasFocus) {
                registrationHelper.notifyFieldsOnFocusChanged(ActivationCodeField.this, et.getText().toString().trim());
            }
        });

        if (icon != null) {
            iv = v.findViewById(R.id.activationCodeImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = v.findViewById(R.id.activationCodeLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public boolean isEmpty() {
        String s = et.getText().toString().trim();
        // Matching the empty regex is true only for an empty string, so text made only of
        // whitespace counts as empty.
        return s.matches("");
    }

    @Override
    public boolean isValid() {
        // The same test as isEmpty inverted, so any trimmed text that is not empty is valid.
        return !et.getText().toString().trim().equals("");
    }

    @Override
    public Boolean isValidCustom() {
        return registrationFragment.isCustomValidActivationCode(et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField previousField, String previousFieldText) {

    }
}
