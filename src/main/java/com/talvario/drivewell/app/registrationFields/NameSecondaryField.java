/*
 * Adds the secondary name entry from the shared field_name layout and writes its text into
 * nameSecondary. Emptiness, the minimum-length check and a do-nothing autofill handler are
 * inherited from NameField. Unlike the primary name, no text style is chosen by type. inflateField
 * must run first because it is where et is assigned.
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
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

import app.helpers.Helpers;

public class NameSecondaryField extends NameField {
    public NameSecondaryField(String type, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(type, context, registrationParentLayout, inflater, registrationHelper);
    }

    @Override
    public void inflateField() {
        displayHeader();
        final RelativeLayout registerNameLayout = (RelativeLayout) inflater.inflate(R.layout.field_name, this.registrationParentLayout, false);
        registrationParentLayout.addView(registerNameLayout);
        // Takes the secondary EditText from the shared layout and makes it visible; the primary
        // one in the same layout is left as the layout defines it.
        et = (EditText) registerNameLayout.findViewById(R.id.registerNameSecondaryEditText);
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Leaving the field passes the trimmed text and this field to the helper;
                    // gaining focus does nothing.
                    registrationHelper.notifyFieldsOnFocusChanged(NameSecondaryField.this, et.getText().toString().trim());
                }
            }
        });
        
        if (icon != null) {
            iv = (ImageView) registerNameLayout.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        hideValidationIcon();
        lineAbove = registerNameLayout.findViewById(R.id.registerNameLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);
        
        displayFooter();
    }
	
    @Override
    public void fillProfile(Profile profile) {
        // fillProfile and didFillProfile both work on nameSecondary; the fill check is delegated
        // to registrationFragment with the trimmed text.
        profile.nameSecondary = Helpers.readText(et);
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileNameSecondary(profile, et.getText().toString().trim());
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is set and p already holds a nameSecondary.
        return hideWithFacebook && registrationHelper.p.nameSecondary != null;
    }
}
