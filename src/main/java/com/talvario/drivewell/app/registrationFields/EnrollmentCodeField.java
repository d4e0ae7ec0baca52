/*
 * Text row for an enrollment code. Edits reach the helper as a text watcher, and focus loss
 * reports the trimmed code to it. Besides the plain non-empty check in isValid, isValidCustom
 * hands the trimmed code to the fragment's isCustomValidRegToken, so the fragment can apply its
 * own rule. fillProfile stores the text in profile.enrollmentCode.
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

public class EnrollmentCodeField extends RegistrationField {

    public Context context;
    public RegistrationHelper registrationHelper;

    public EditText et;
    public ImageView iv;

    public EnrollmentCodeField(String buttonText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(buttonText, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public boolean isValid() {
        // Like isEmpty, this tests the trimmed text, so "  " is not valid here, matching
        // isEmpty, which reports it as empty.
        return !et.getText().toString().trim().equals("");
    }

    @Override
    public boolean isEmpty() {
        // matches("") on the trimmed text holds only for the empty string.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_enrollment_code, registrationParentLayout, false);
        registrationParentLayout.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerEnrollmentCodeEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reports the trimmed code only when focus leaves the box, not on every keystroke.
                if (hasFocus == false) {
                    registrationHelper.notifyFieldsOnFocusChanged(EnrollmentCodeField.this, et.getText().toString().trim());
                }
            }
        });

        // The ImageView is looked up and shown only if an icon was set; otherwise iv stays null.
        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerEnrollmentCodeImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = rl.findViewById(R.id.registerEnrollmentCodeLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    /**
     * Unlike the sibling fields shown, which return null here, this returns the fragment's verdict
     * on the trimmed code; e.g. "AB12 " is checked as "AB12".
     */
    @Override
    public Boolean isValidCustom() {
        return registrationFragment.isCustomValidRegToken(et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField registrationField, String text) {
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        // The fragment receives the trimmed code, so leading or trailing spaces are not part of
        // what it is given.
        return registrationFragment.didFillProfileEnrollmentCode(profile, et.getText().toString().trim());
    }


    @Override
    public void fillProfile(Profile profile) {
        profile.enrollmentCode = Helpers.readText(et);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hideable only when hideWithFacebook is set and the helper's profile already holds an
        // enrollmentCode.
        return hideWithFacebook && registrationHelper.p.enrollmentCode != null;
    }

}
