/*
 * Dialog-backed field whose chosen text is trimmed and stored as the profile's groupId; its title
 * gets the militaryStatusDialog style.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

public class DialogMilitaryField extends DialogField {

    public DialogMilitaryField(String buttonText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(buttonText, context, registrationParentLayout, inflater, registrationHelper);
    }


    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileDialogMilitary(profile, tvSelection.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.groupId = tvSelection.getText().toString().trim();
    }

    @Override
    public void setTitleStyle() {
        tvTitle.setTextAppearance(context, R.style.militaryStatusDialog);
    }

    /**
     * With isNeedValidation set, a selection is required, so an empty or whitespace-only selection
     * fails; without it the field passes whatever is shown.
     */
    @Override
    public boolean isValid() {
        if (isNeedValidation) {
            return !TextUtils.isEmpty(tvSelection.getText().toString().trim());
        } else {
            return true;
        }
    }

    /**
     * Hideable only when hideWithFacebook is set and the helper's profile already holds a groupId.
     */
    @Override
    public boolean hideFieldWithFacebook() {
        return hideWithFacebook && registrationHelper.p.groupId != null;
    }
}
