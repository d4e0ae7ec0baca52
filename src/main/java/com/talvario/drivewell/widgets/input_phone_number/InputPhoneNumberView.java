/*
 * Compound view for entering a phone number as a region code, its calling code and the national
 * digits. Each constructor calls setup, which inflates the layout and selects defaultRegion. Every
 * country change goes through showCountry, which relabels the prefix, swaps in a formatting
 * watcher for that region, caps the input length and clears the field. getPhoneNumber joins the
 * calling code and the digits with punctuation stripped, and isValid and simpleValidate check that
 * result. Taps on the region label, or on the code once its drop-down is shown, only notify the
 * listener; the host must pass the picked country back through setCountry.
 */
package com.talvario.drivewell.widgets.input_phone_number;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.talvario.drivewell.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class InputPhoneNumberView extends LinearLayout implements View.OnClickListener {

    public TextView phoneNumberCountry;
    public TextView phoneNumberCode;
    public EditText phoneNumber;
    /**
     * Lowercase region used by setup before any country is chosen; createCountry uppercases it for
     * the library.
     */
    public String defaultRegion = "us";
    public InputPhoneNumberListener listener;
    public Country country;
    public TextWatcher formatPhoneNumberTextWatcher;
    public static final int RESULT_CODE_COUNTRY = 100;

    public interface InputPhoneNumberListener {
        void selectCountryClicked();
    }

    private void createTextWatcher(String iso2) {
        formatPhoneNumberTextWatcher = new PhoneNumberFormattingTextWatcher(iso2);
    }

    private void showCountry(Country country) {
        phoneNumberCountry.setText(country.iso2);
        phoneNumberCode.setText(new StringBuilder("+").append(country.countryCode).toString());
        // The old watcher is removed first so formatting for the previous region stops running on
        // the field.
        if(formatPhoneNumberTextWatcher != null) {
            phoneNumber.removeTextChangedListener(formatPhoneNumberTextWatcher);
        }
        createTextWatcher(country.iso2);
        phoneNumber.addTextChangedListener(formatPhoneNumberTextWatcher);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        // Input length is capped at the length of the region's example mobile number, if it has
        // one, in national format, punctuation included. An example formatted as "(201) 555-0123"
        // allows 14 characters.
        Phonenumber.PhoneNumber example = phoneNumberUtil.getExampleNumberForType(country.iso2.toUpperCase(), PhoneNumberUtil.PhoneNumberType.MOBILE);
        if (example != null) {
            String exampleStr = phoneNumberUtil.format(example, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(exampleStr.length());
            phoneNumber.setFilters(filters);
        } else {
            phoneNumber.setFilters(new InputFilter[0]);
        }
        // The field is always cleared on a country change, so callers must set the number after
        // the country, as setPhoneNumber does.
        phoneNumber.setText("");
    }

    public void setup() {
        inflate(getContext(), R.layout.view_input_phone_number, this);
        phoneNumberCountry = findViewById(R.id.phoneNumberCountry);
        phoneNumberCode = findViewById(R.id.phoneNumberCode);
        phoneNumber = findViewById(R.id.phoneNumber);
        phoneNumberCountry.setOnClickListener(this);
        setCountry(defaultRegion);
    }

    /**
     * Showing adds a trailing arrow, a borderless ripple background and a click handler that calls
     * onClick. Hiding removes the drawables and the handler but leaves the background.
     */
    private void showDropDownForView(TextView view, boolean show) {
        if (show) {
            view.setCompoundDrawablesWithIntrinsicBounds(/*left*/null, /*top*/null, ResourcesCompat.getDrawable(
                    getResources(), R.drawable.ic_arrow_drop_down, getContext().getTheme()), /*bottom*/null);
            view.setCompoundDrawablePadding(getResources().
                    getDimensionPixelSize(R.dimen.country_picker_dropdown_padding));
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            view.setBackgroundResource(outValue.resourceId);
            view.setOnClickListener(this);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(/*left*/null, /*top*/null, /*right*/null, /*bottom*/null);
            view.setOnClickListener(null);
        }
    }

    public Country createCountry(String country) {
        // The region code serves as both the language and the country of the Locale only to get a
        // display name, which comes out in the default locale.
        Locale l = new Locale(country, country);
        return  new Country(country.toUpperCase(), l.getDisplayCountry(), PhoneNumberUtil
                .getInstance()
                .getCountryCodeForRegion(country.toUpperCase()));
    }

    public Country getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        // With code "+1" and field "(201) 555-0123" the result is "+12015550123"; only spaces,
        // hyphens and parentheses are removed.
        String phone = phoneNumberCode.getText() + phoneNumber.getText().toString();
        phone = phone.replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "");
        return phone;
    }

    public EditText getPhoneNumberEditText() {
        return phoneNumber;
    }

    public String getPhoneNumberWithoutPlus() {
        return getPhoneNumber().replace("+", "");
    }

    public boolean isValid() {
        String phone = getPhoneNumber();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumberObj = null;
        try {
            // The string already starts with "+" and the calling code, so that prefix drives
            // parsing; any parse failure counts as invalid.
            phoneNumberObj = phoneUtil.parse(phone, country.iso2);
            return phoneUtil.isValidNumber(phoneNumberObj);
        } catch (NumberParseException e) {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if(listener != null) listener.selectCountryClicked();
    }

    public void setCountry(Country country) {
        this.country = country;
        showCountry(country);
    }

    public void setListener(InputPhoneNumberListener listener) {
        this.listener = listener;
    }

    public void setPhoneNumber(String phone) throws NumberParseException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The input is digits including the calling code, without a plus. With an empty default
        // region, the added "+" must supply the country. Parse errors propagate to the caller.
        Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+" + phone, "");
        String iso = phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());
        setCountry(iso);
        // Set after setCountry, because showCountry clears the field. The national significant
        // number keeps any leading zeros the region requires.
        this.phoneNumber.setText(phoneUtil.getNationalSignificantNumber(phoneNumber));
    }

    public void showCountryCodeDropDown(boolean showDropDown) {
        showDropDownForView(phoneNumberCode, showDropDown);
    }

    public void showCountryDropdown(boolean showDropDown) {
        showDropDownForView(phoneNumberCountry, showDropDown);
    }

    public void showCountryIso(boolean showCountryIso) {
        phoneNumberCountry.setVisibility(showCountryIso ? VISIBLE : GONE);
    }

    public boolean simpleValidate() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber example = phoneNumberUtil
                .getExampleNumberForType(country.iso2.toUpperCase(),
                        PhoneNumberUtil.PhoneNumberType.MOBILE);
        if (example == null) {
            return isValid();
        }
        // The expected length counts the "+", the calling code and the national digits. For a
        // region whose example has code 1 and ten national digits, only a 12-character result
        // passes.
        int countryCodeLength = String.valueOf(example.getCountryCode()).length();
        int numberLength = phoneNumberUtil.getNationalSignificantNumber(example).length();
        int expectedLength = countryCodeLength + 1 + numberLength;
        int currentLength = getPhoneNumber().length();
        return expectedLength == currentLength;
    }

    /**
     * Builds a new Country from the region code, replacing the previous one, then shows it and
     * clears the field.
     */
    public void setCountry(String iso2) {
        country = createCountry(iso2);
        showCountry(country);
    }

    public InputPhoneNumberView(Context context) {
        super(context);
        setup();
    }

    public InputPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public InputPhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }
}
