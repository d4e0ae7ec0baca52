/*
 * Shared base for the two name entries: subclasses build their own views and choose which profile
 * field they fill. This class supplies the EditText accessor, the emptiness test and a
 * minimum-length check. Subclasses must assign et in inflateField before the inherited checks are
 * called.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

public abstract class NameField extends RegistrationField {
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public NameField(String type, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(type, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public abstract void inflateField();

    @Override
    public EditText getEditText() {
        return et;
    }

	
    @Override
    public abstract void fillProfile(Profile profile);

    @Override
    public abstract boolean didFillProfile(Profile profile);

    @Override
    public boolean isEmpty() {
        // Whitespace-only input trims to "" and so counts as empty.
        String user = et.getText().toString().trim();
        return user.matches("");
    }

    @Override
    public boolean isValid() {
        // Valid when the trimmed length reaches the usernameMinLength resource. With a minimum of
        // 2, "Al" passes but " A " trims to "A" and fails. The success icon is toggled to match in
        // both cases.
        if (et.getText().toString().trim().length() >= context.getResources().getInteger(R.integer.usernameMinLength)) {
            toggleSuccessIcon(true);
            return true;
        }

        toggleSuccessIcon(false);
        return false;
    }

    @Override
    public Boolean isValidCustom() {
        // Returns null rather than a verdict; callers must check for null before unboxing.
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillSource, String autofillValue) {

    }
}
