/*
 * Registration form field for a date of birth, picked from a DatePickerDialog. Tapping the edit
 * text opens the picker. The chosen date is stored in mBirthday and shown as formatted text, and
 * fillProfile copies mBirthday into the profile. Validation and emptiness look only at the
 * displayed text, while the profile value comes from mBirthday.
 */
package com.talvario.drivewell.app.registrationFields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.types.Profile;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DOBField extends RegistrationField {
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;
    /**
     * Null until a date is chosen in the picker, and fillProfile writes this value, not the text.
     */
    public Date mBirthday;

    public DOBField(String headerText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(headerText, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Passes the formatted display text, not mBirthday, to the fragment's check.
        return registrationFragment.didFillProfileDOB(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.birthDate = mBirthday;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook() {
        return hideWithFacebook && registrationHelper.p.birthDate != null;
    }

    @Override
    public void inflateField() {
        displayHeader();
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.field_dob, registrationParentLayout, false);
        registrationParentLayout.addView(v);
        et = v.findViewById(R.id.registerDOBEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(DOBField.this, et.getText().toString().trim());
                }
            }
        });
        // A click, not focus, opens the picker, so the date normally comes from the dialog rather
        // than from typing.
        et.setOnClickListener(clickedView -> DOBField.this.showDatePicker());

        if (icon != null) {
            iv = v.findViewById(R.id.registerDOBImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = v.findViewById(R.id.registerDOBLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }
        displayFooter();
    }

    @Override
    public boolean isEmpty() {
        String s = et.getText().toString().trim();
        return s.matches("");
    }

    @Override
    public boolean isValid() {
        // Checks only that text is present. It does not confirm that the text parses to a date or
        // matches mBirthday.
        return !et.getText().toString().trim().equals("");
    }

    public void showDatePicker() {
        // Use the current date as the default date in the date picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The listener's year, month and day shadow the outer values. Months are zero-based in
        // both DatePicker and Calendar, so they pass straight through to cal.set.
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int day) {
                Calendar cal = Calendar.getInstance();
                // Only year, month and day are changed, so the stored Date keeps the current time
                // of day from getInstance.
                cal.set(year, month, day);
                // The date is formatted with the app's configured date format from ConfigUtils,
                // using the fragment's context.
                DateFormat dateFormat = ConfigUtils.getDateFormat(registrationFragment.getContext(), true);
                mBirthday = cal.getTime();
                et.setText(dateFormat.format(mBirthday));
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(registrationFragment.getActivity(), R.style.DatePickerDialogStyle, dateSetListener, year, month, day);
        // Caps the picker at the current moment, so a future birth date cannot be selected.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField previousField, String previousFieldText) {

    }
}
