/*
 * Provides the username text field for registration. inflateField builds the row, registers the
 * RegistrationHelper as a text watcher, and on focus loss passes the trimmed text to
 * notifyFieldsOnFocusChanged. Validity is a minimum trimmed length from a resource, and each check
 * also toggles the success icon. processFocusAutofill lets an email field or the primary-name
 * field seed a still-empty username. fillProfile writes the profile, and didFillProfile checks it
 * through registrationFragment.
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

public class UsernameField extends RegistrationField {

    public Context context;

    public EditText mUsernameEditText;
    public ImageView iv;
    /**
     * Kept for the listeners and for hideFieldWithFacebook, which reads its Profile p.
     */
    public RegistrationHelper registrationHelper;


    public UsernameField(String fieldName, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, registrationParentLayout, inflater, registrationHelper);

        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.field_username, registrationParentLayout, false);
        registrationParentLayout.addView(relativeLayout);

        mUsernameEditText = (EditText) relativeLayout.findViewById(R.id.registerUsernameEditText);
        // The helper is registered as a TextWatcher, so each edit is reported to it.
        mUsernameEditText.addTextChangedListener(registrationHelper);
        mUsernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reports only when focus leaves, so the helper gets the final trimmed value
                // rather than one per keystroke.
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(UsernameField.this, mUsernameEditText.getText().toString().trim());
                }
            }
        });

        // The icon is optional; without one the ImageView keeps its layout-default visibility.
        if (this.icon != null) {
            iv = (ImageView) relativeLayout.findViewById(R.id.registerUsernameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        hideValidationIcon();
        // lineAbove is only made visible when showLineAbove is set.
        lineAbove = relativeLayout.findViewById(R.id.registerUsernameLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // The trimmed text is passed so surrounding whitespace does not affect the comparison.
        return registrationFragment.didFillProfileUsername(p, mUsernameEditText.getText().toString().trim());

    }

    @Override
    public void fillProfile(Profile p) {
        p.username = Helpers.readText(mUsernameEditText);
    }

    @Override
    public boolean isValid() {
        boolean valid = false;
        // Example: with usernameMinLength 3, " ab " trims to "ab" (length 2) and fails, while
        // "abc" passes. Each call also updates the success icon, so isValid has a visible side
        // effect.
        if (mUsernameEditText.getText().toString().trim().length() >= context.getResources().getInteger(R.integer.usernameMinLength)) {
            valid = true;
            toggleSuccessIcon(true);
        } else {
            valid = false;
            toggleSuccessIcon(false);
        }
        return valid;
    }

    @Override
    public boolean isEmpty() {
        // matches("") is true only for the empty string, so whitespace-only input counts as empty
        // after trim.
        return mUsernameEditText.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when the flag is set and the helper's profile already holds a username.
        return hideWithFacebook && registrationHelper.p.username != null;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillField, String AutofillText) {
        // Both branches write only into an empty username box, so text the user typed is not
        // overwritten.
        if (autofillField.getType().toString().equals("email")) {
            if (EmailUtils.isValidEmail(AutofillText.trim()) && mUsernameEditText.getText().toString().isEmpty()) {
                // The username becomes the part before the first @, and setSelection moves the
                // cursor to the end of it.
                mUsernameEditText.setText(AutofillText.split("@")[0]);
                mUsernameEditText.setSelection(mUsernameEditText.getText().length());
            }
        } else if (autofillField.getFieldName().toString().equals("namePrimary") && !autofillField.isEmpty() && mUsernameEditText.getText().toString().isEmpty()) {
            mUsernameEditText.setText(AutofillText.trim());
            mUsernameEditText.setSelection(mUsernameEditText.getText().length());
        }
    }

    @Override
    public EditText getEditText() {
        return mUsernameEditText;
    }


}
