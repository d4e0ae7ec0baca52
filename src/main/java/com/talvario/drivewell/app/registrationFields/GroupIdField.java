/*
 * Free-text group ID row. inflateField adds it, feeds edits to the helper as a text watcher,
 * reports the trimmed text on focus loss, and hides the validation icon until isValid runs.
 * Validity is non-emptiness after trimming, and each isValid call also sets the success icon.
 * fillProfile writes profile.groupId, the same profile field that DialogMilitaryField fills from
 * its dialog.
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

public class GroupIdField extends RegistrationField {

    public Context context;
    public RegistrationHelper registrationHelper;

    public EditText et;
    public ImageView iv;

    public GroupIdField(String buttonText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(buttonText, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    /**
     * Not a pure query, because it switches the success icon to match its answer; e.g. "  " gives
     * false and turns the icon off.
     */
    @Override
    public boolean isValid() {
        if (!isEmpty()) {
            toggleSuccessIcon(true);
            return true;
        } else {
            toggleSuccessIcon(false);
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        // matches("") on the trimmed text holds only for "", so whitespace-only input counts as
        // empty.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_groupid, registrationParentLayout, false);
        registrationParentLayout.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerGroupIdEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    registrationHelper.notifyFieldsOnFocusChanged(GroupIdField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerGroupIdImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // The icon stays hidden until the first validity check.
        hideValidationIcon();

        lineAbove = rl.findViewById(R.id.registerGroupIdLine);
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
        // Passes the trimmed text to the fragment's check.
        return registrationFragment.didFillProfileGroupId(profile, et.getText().toString().trim());
    }


    @Override
    public void fillProfile(Profile profile) {
        profile.groupId = Helpers.readText(et);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hideable only when hideWithFacebook is set and the helper's profile already holds a
        // groupId.
        return hideWithFacebook && registrationHelper.p.groupId != null;
    }
}
