/*
 * First-name row built on NamePrimaryField. It reuses the field_name layout and makes that
 * layout's first-name box visible. It feeds edits and focus loss to the helper and stores the text
 * in profile.firstName when fillProfile runs.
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

public class FirstNameField extends NamePrimaryField {

    public FirstNameField(String buttonText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(buttonText, context, registrationParentLayout, inflater, registrationHelper);
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.firstName = Helpers.readText(et);
    }


    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_name, registrationParentLayout, false);
        registrationParentLayout.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerFirstNameEditText);
        // This box is switched to visible here instead of relying on the shared layout's own
        // setting.
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    // Reports the trimmed first name to the helper only when the box loses focus.
                    registrationHelper.notifyFieldsOnFocusChanged(FirstNameField.this, et.getText().toString().trim());
                }
            }
        });

        // iv is looked up and shown only when an icon is set; otherwise it stays unset.
        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // As with the other fields, the line is shown when showLineAbove is set.
        lineAbove = rl.findViewById(R.id.registerNameLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        // The firstName text appearance is applied last, after the listeners and line are set, and
        // uses the stored context.
        et.setTextAppearance(context, R.style.firstName);

        displayFooter();
    }
}
