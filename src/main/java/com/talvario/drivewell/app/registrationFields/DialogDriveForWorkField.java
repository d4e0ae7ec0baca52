/*
 * Dialog-based registration field asking whether the user drives for work. fillProfile sets
 * groupId to "No" for the first dialog option and "Yes" for any other selection. It also copies
 * the matching entry of a parallel resource array into policyNumber by position.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

public class DialogDriveForWorkField extends DialogField {
    /**
     * Loaded from the drive_for_work_sent_value array and matched to dialogValues by index, so
     * both arrays must list options in the same order.
     */
    public String values[];

    public DialogDriveForWorkField(String headerText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(headerText, context, registrationParentLayout, inflater, registrationHelper);
        values = context.getResources().getStringArray(R.array.drive_for_work_sent_value);
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileDialogDriveForWork(p, tvSelection.getText().toString().trim());
    }

    /**
     * Ensure the proper value is sent for groupID as a work group can be selected (with policy number)
     */
    @Override
    public void fillProfile(Profile p) {
        String selectedValue = tvSelection.getText().toString().trim();
        // Only the first dialog option counts as "No", and every other text, including an empty
        // selection, sets "Yes".
        if (selectedValue.equals(dialogValues[0])){
            p.groupId = "No";
        } else {
            p.groupId = "Yes";
        }

        int position = -1;
        // Finds the index of the selected text. For example, if it equals dialogValues[2],
        // position becomes 2 and policyNumber gets values[2].
        for (int i = 0; i < dialogValues.length; i++){
            if (selectedValue.equals(dialogValues[i])){
                position = i;
                break;
            }
        }

        // policyNumber is left as it was when the text matches no option or the values array is
        // shorter than the index.
        if (position != -1 && values != null && position < values.length){
            p.policyNumber = values[position];
        }
    }

    @Override
    public boolean hideFieldWithFacebook() {
        return hideWithFacebook && registrationHelper.p.groupId != null;
    }

    @Override
    public boolean isValid() {
        if (isNeedValidation) {
            // Unlike the age field, the text is trimmed here, so a selection made only of
            // whitespace fails when validation is on.
            return !TextUtils.isEmpty(tvSelection.getText().toString().trim());
        } else {
            return true;
        }
    }

    @Override
    public void setTitleStyle() {
        tvTitle.setTextAppearance(context, R.style.driveForWorkDialog);
    }
}
