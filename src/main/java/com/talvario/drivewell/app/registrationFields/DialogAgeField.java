/*
 * Dialog-based registration field for an age range. It reads the selection text of its DialogField
 * base and stores the leading two characters as an integer in the profile's ageRange.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

public class DialogAgeField extends DialogField {

    public DialogAgeField(String headerText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(headerText, context, registrationParentLayout, inflater, registrationHelper);
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileDialogAge(p, tvSelection.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        try {
            // Takes the first two characters of the trimmed selection. For example, "25-34" gives
            // 25. A non-numeric prefix throws NumberFormatException, which is caught and printed,
            // leaving ageRange unchanged.
            p.ageRange = Integer.parseInt(tvSelection.getText().toString().trim().substring(0, 2));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hideFieldWithFacebook() {
        return hideWithFacebook && registrationHelper.p.ageRange != null;
    }

    @Override
    public boolean isValid() {
        // Validation can be turned off through isNeedValidation. When it is on, the untrimmed
        // selection text must not be empty.
        if (isNeedValidation) {
            return !TextUtils.isEmpty(tvSelection.getText().toString());
        } else {
            return true;
        }
    }

    @Override
    public void setTitleStyle() {
        // Applies the ageDialog text style to the dialog title.
        tvTitle.setTextAppearance(context, R.style.ageDialog);
    }
}
