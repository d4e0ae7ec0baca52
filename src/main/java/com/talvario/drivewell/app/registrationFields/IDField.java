/*
 * Adds a text entry to the registration form whose text is written into the profile's
 * opaqueUserId. inflateField builds the views and assigns et, so it must run before any other
 * method here. After that, every edit goes to the shared RegistrationHelper, which is registered
 * as the TextWatcher, and losing focus hands the trimmed text to the helper's
 * notifyFieldsOnFocusChanged. Emptiness and validity are decided here from the trimmed text, while
 * the fill check goes to registrationFragment.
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

public class IDField extends RegistrationField {
    public Context context;
    public EditText et;
    public ImageView iv;

    public RegistrationHelper registrationHelper;

    public IDField(String type, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(type, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public void inflateField() {
        displayHeader();
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // parameters without attaching it; the explicit addView then appends it between whatever
        // displayHeader and displayFooter add.
        final RelativeLayout registerIDLayout = (RelativeLayout) inflater.inflate(R.layout.field_id, this.registrationParentLayout, false);
        registrationParentLayout.addView(registerIDLayout);
        et = (EditText) registerIDLayout.findViewById(R.id.registerIDEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reports only when focus leaves the field, passing trimmed text, so "  A12 "
                // arrives as "A12".
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(IDField.this, et.getText().toString().trim());
                }
            }
        });


        // The image view is looked up only when an icon is set, so iv stays null otherwise.
        if (icon != null) {
            iv = (ImageView) registerIDLayout.findViewById(R.id.registerIDImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = registerIDLayout.findViewById(R.id.registerIDLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);
	displayFooter();
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.opaqueUserId = Helpers.readText(et);
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileId(profile, et.getText().toString().trim());
    }

    @Override
    public boolean isEmpty() {
        String user = et.getText().toString().trim();
        // An empty pattern matches only the empty string, so after the trim, whitespace-only input
        // counts as empty.
        return user.matches("");
    }

    @Override
    public boolean isValid() {
        // Any non-empty trimmed text is valid, and no success icon is toggled here.
        if (!isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public Boolean isValidCustom() {
        // Returns null instead of true or false, so whoever reads this boxed Boolean must handle
        // null.
        return null;
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is set and the helper's profile p already holds an
        // opaqueUserId.
        return hideWithFacebook && registrationHelper.p.opaqueUserId != null;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillSource, String autofillValue) {

    }
}
