/*
 * Adds a text entry whose text is stored in the profile's groupId. The flow matches the other
 * single-entry fields: inflateField appends the field_local_chapter row to the parent and assigns
 * et, so the other methods depend on it having run. Each edit reaches the RegistrationHelper as a
 * TextWatcher, and losing focus sends the trimmed text to notifyFieldsOnFocusChanged. Non-empty
 * text is enough to be valid, and the fill check is delegated to registrationFragment.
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

public class LocalChapterField extends RegistrationField {
    public EditText et;
    public ImageView iv;
    public Context context;
    public RegistrationHelper registrationHelper;

    public LocalChapterField(String type, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(type, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public void inflateField() {
        displayHeader();
        // attachToRoot is false so the parent only supplies layout parameters; the addView call
        // that follows is what places the row on the form.
        final RelativeLayout registerLocalChapterLayout = (RelativeLayout) inflater.inflate(R.layout.field_local_chapter, registrationParentLayout, false);
        registrationParentLayout.addView(registerLocalChapterLayout);
        et = (EditText) registerLocalChapterLayout.findViewById(R.id.registerLocalChapterEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gain is ignored; only leaving the field notifies the helper, with
                // surrounding spaces removed.
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(LocalChapterField.this, et.getText().toString().trim());
                }
            }
        });


        // When no icon is configured, the image view keeps its layout visibility and iv is left
        // null.
        if (icon != null) {
            iv = (ImageView) registerLocalChapterLayout.findViewById(R.id.registerLocalChapterImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        // lineAbove is only made visible here, never hidden, so a row whose flag is false keeps
        // the layout's own visibility.
        lineAbove = registerLocalChapterLayout.findViewById(R.id.registerLocalChapterLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);
        displayFooter();
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.groupId = Helpers.readText(et);
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileLocalChapter(profile, et.getText().toString().trim());
    }

    @Override
    public boolean isEmpty() {
        String user = et.getText().toString().trim();
        // The trim makes "   " count as empty, because the empty regex matches only a zero-length
        // string.
        return user.matches("");
    }

    @Override
    public boolean isValid() {
        // Validity is just non-emptiness; no success icon is toggled for this field.
        if (!isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public Boolean isValidCustom() {
        // Null stands in for a custom verdict, so a caller must not unbox this result without
        // checking it.
        return null;
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // True only if hideWithFacebook is on and the helper's profile p already has a groupId.
        return hideWithFacebook && registrationHelper.p.groupId != null;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillSource, String autofillValue) {

    }
}
