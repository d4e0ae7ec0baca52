/*
 * Entry for a registration token that, depending on a client configuration flag, may also accept
 * an enrollment code and tell the two apart by length. The constructor fixes the mode and the
 * maximum length from configuration and resources. fillProfile then writes either regToken or
 * enrollmentCode, and isValid bounds the trimmed length. The fill check and the custom verdict are
 * delegated to registrationFragment. As in the sibling fields, inflateField must run first because
 * it is the only place et is assigned.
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
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

import app.helpers.Helpers;

public class RegistrationTokenField extends RegistrationField {
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    /**
     * REGTOKEN stores every value as a token; ENROLLMENTCODE_OR_REGTOKEN chooses between token and
     * enrollment code by length in fillProfile.
     */
    private enum FieldType {
        REGTOKEN, ENROLLMENTCODE_OR_REGTOKEN
    }

    public FieldType fieldType = FieldType.REGTOKEN;

    public RegistrationTokenField(String type, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(type, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
        // The configuration key comes from the mobile_config_treat_regtoken_as_enrollmentcode
        // string resource. A true value selects the dual mode, and anything else keeps the
        // token-only mode.
        if (DwApplication.mClientConfigManager.getBoolean(context.getResources().getString(R.string.mobile_config_treat_regtoken_as_enrollmentcode))) {
            fieldType = FieldType.ENROLLMENTCODE_OR_REGTOKEN;
        } else {
            fieldType = FieldType.REGTOKEN;
        }
        // MAX_FIELD_LENGTH is final, so it must be assigned exactly once, and that happens here
        // from the reg_token_max_char_length resource.
        MAX_FIELD_LENGTH = context.getResources().getInteger(R.integer.reg_token_max_char_length);
    }

    @Override
    public void fillProfile(Profile profile) {
        String regTokenOrEnrollmentCode = Helpers.readText(et);
        // In token-only mode the value always goes to regToken and enrollmentCode is left as it
        // was.
        if (fieldType == FieldType.REGTOKEN) {
            profile.regToken = regTokenOrEnrollmentCode;
        } else {
            // longer values are treated as enrollment codes
            if (regTokenOrEnrollmentCode.length() > MIN_FIELD_LENGTH) {
                // The cut-off is strict: with MIN_FIELD_LENGTH at 6, a 7-character value becomes
                // the enrollment code and regToken is cleared. Exactly 6 characters stays a token
                // and enrollmentCode is cleared, so after this branch the other field is always
                // null.
                profile.enrollmentCode = regTokenOrEnrollmentCode;
                profile.regToken = null;
            } else {
                profile.regToken = regTokenOrEnrollmentCode;
                profile.enrollmentCode = null;
            }
        }
    }

    /**
     * Used only as the enrollment-code cut-off in fillProfile; isValid does not check it.
     */
    public final int MIN_FIELD_LENGTH = 6;
    public final int MAX_FIELD_LENGTH;

    @Override
    public void inflateField() {
        displayHeader();
        final RelativeLayout registerTokenLayout = (RelativeLayout) inflater.inflate(R.layout.field_registration_token, registrationParentLayout, false);
        registrationParentLayout.addView(registerTokenLayout);
        et = (EditText) registerTokenLayout.findViewById(R.id.registerTokenEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Only losing focus notifies the helper, with the trimmed text and this field
                    // as the source.
                    registrationHelper.notifyFieldsOnFocusChanged(RegistrationTokenField.this, et.getText().toString().trim());
                }
            }
        });


        if (icon != null) {
            iv = (ImageView) registerTokenLayout.findViewById(R.id.registerTokenImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        hideValidationIcon();
        lineAbove = registerTokenLayout.findViewById(R.id.registerTokenLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);
        
	
	displayFooter();
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        // Both modes report through didFillProfileRegToken with the trimmed text.
        return registrationFragment.didFillProfileRegToken(profile, et.getText().toString().trim());
    }

    @Override
    public boolean isEmpty() {
        String user = et.getText().toString().trim();
        // Whitespace-only input counts as empty because it trims to "".
        return user.matches("");
    }

    @Override
    public boolean isValid() {
        // Valid only for 1 to MAX_FIELD_LENGTH - 1 trimmed characters. The upper bound is
        // exclusive: with a maximum of 20, a 19-character value passes and a 20-character one
        // fails.
        if (et.getText().toString().trim().length() <= 0 || et.getText().toString().trim().length() >= MAX_FIELD_LENGTH) {
            toggleSuccessIcon(false);
            return false;
        }

        toggleSuccessIcon(true);
        return true;
    }

    @Override
    public Boolean isValidCustom() {
        // The custom verdict comes from registrationFragment for the trimmed text and is returned
        // as the boxed Boolean it gives.
        return registrationFragment.isCustomValidRegToken(et.getText().toString().trim());
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hiding depends only on an existing regToken in p; an enrollmentCode there does not
        // count.
        return hideWithFacebook && registrationHelper.p.regToken != null;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillSource, String autofillValue) {

    }
}
