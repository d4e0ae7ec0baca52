/*
 * Handles zip code entry. inflateField builds the row and wires the same text-watcher and
 * focus-loss reporting to the RegistrationHelper as the other text fields do. isValid demands an
 * exact trimmed length taken from a resource, while isValidCustom and didFillProfile defer to
 * registrationFragment with the trimmed text. fillProfile writes the value into the profile's zip,
 * and the field ignores autofill from other fields.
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

public class ZipField extends RegistrationField {

    public Context context;
    public RegistrationHelper registrationHelper;

    /**
     * Null until inflateField runs; all the checks below read it.
     */
    public EditText et;
    public ImageView iv;

    public ZipField(String fieldName, Context context, LinearLayout registrationParentLayout,
                    LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldName, registrationParentLayout, inflater, registrationHelper);

        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_zip, registrationParentLayout, false);
        registrationParentLayout.addView(rl);

        et = (EditText) rl.findViewById(R.id.edittext_zipcode);
        // The helper is registered as a TextWatcher, so each edit reaches it.
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Sends the trimmed value only when focus leaves the box.
                    registrationHelper.notifyFieldsOnFocusChanged(ZipField.this, et.getText().toString().trim());
                }
            }
        });

        if (this.icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerZipImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // Made visible only when showLineAbove is set.
        lineAbove = rl.findViewById(R.id.registerZipLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        // registrationFragment applies any extra zip rule; its Boolean, including null, is passed
        // on as returned.
        return registrationFragment.isCustomValidZip(et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillField, String AutofillText) {

    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileZip(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.zip = Helpers.readText(et);
    }

    @Override
    public boolean isValid() {
        boolean valid = false;
        // The length must equal zip_max_length exactly, not merely stay under it. With 5, "1234"
        // fails and " 12345 " passes after trimming. No success icon is toggled here.
        if (et.getText().toString().trim().length() == context.getResources().getInteger(
                R.integer.zip_max_length)) {
            valid = true;
        } else {
            valid = false;
        }
        return valid;
    }

    @Override
    public boolean isEmpty() {
        // Whitespace-only input trims to "" and counts as empty.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when the flag is set and the helper's profile already holds a zip.
        return hideWithFacebook && registrationHelper.p.zip != null;
    }

    @Override
    public EditText getEditText() {
        // Returns null if called before inflateField.
        return et;
    }
}
