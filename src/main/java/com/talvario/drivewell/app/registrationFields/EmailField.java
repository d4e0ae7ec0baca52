/*
 * Email entry row. inflateField adds the row and attaches the helper and an
 * EmailScrubbingTextWatcher to the box. It hides the validation icon until a check runs and
 * reports the trimmed text to the helper on focus loss. isValid answers through
 * EmailUtils.isValidEmail and also updates the success icon, so each call changes what the user
 * sees. fillProfile copies the text into profile.email.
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
import com.talvario.drivewell.widgets.EmailScrubbingTextWatcher;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;

import app.helpers.Helpers;

public class EmailField extends RegistrationField  {

    public Context context;
    public RegistrationHelper registrationHelper;

    public EditText mEmailEditText;
    public ImageView iv;

    public EmailField(String buttonText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(buttonText, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    /**
     * Checks the trimmed text. It is not a pure query: every call switches the success icon on or
     * off to match the result.
     */
    @Override
    public boolean isValid() {
        if (EmailUtils.isValidEmail(mEmailEditText.getText().toString().trim())) {
            toggleSuccessIcon(true);
            return true;
        } else {
            toggleSuccessIcon(false);
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        // Trimmed text matching "" means empty, so whitespace-only input is empty here and also
        // fails isValid, which checks the same trimmed text.
        return mEmailEditText.getText().toString().trim().matches("");
    }

    @Override
    public EditText getEditText() {
        return mEmailEditText;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_email, registrationParentLayout, false);
        registrationParentLayout.addView(rl);

        mEmailEditText = (EditText) rl.findViewById(R.id.registerEmailEditText);
        // Watchers run in the order they were added, so the helper's watcher is notified before
        // the scrubbing watcher on each edit.
        mEmailEditText.addTextChangedListener(registrationHelper);

        mEmailEditText.addTextChangedListener(new EmailScrubbingTextWatcher(mEmailEditText));
        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    registrationHelper.notifyFieldsOnFocusChanged(EmailField.this, mEmailEditText.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerEmailImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // Starts with no validation icon showing; isValid later sets it through toggleSuccessIcon.
        hideValidationIcon();

        lineAbove = rl.findViewById(R.id.registerEmailLine);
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

    @Override
    public boolean didFillProfile(Profile profile) {
        // Passes the trimmed text to the fragment, and needs mEmailEditText from inflateField.
        return registrationFragment.didFillProfileEmail(profile, mEmailEditText.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.email = Helpers.readText(mEmailEditText);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hideable only when hideWithFacebook is set and the helper's profile already holds an
        // email.
        return hideWithFacebook && registrationHelper.p.email != null;
    }
}
