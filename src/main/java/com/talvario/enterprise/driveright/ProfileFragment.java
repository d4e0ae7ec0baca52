/*
 * Builds the profile summary shown in mProfileDescription: the email on its own line, then the
 * mobile formatted as a US national number. A null profile leaves the text untouched, and a
 * profile with neither field sets it to empty.
 */
package com.talvario.enterprise.driveright;

import com.talvario.sdk.types.Profile;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class ProfileFragment extends com.talvario.drivewell.app.ProfileFragment {

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void setProfileDescription(Profile profile) {
        if (profile != null) {
            StringBuilder sb = new StringBuilder();
            if (profile.email != null) {
                sb.append(profile.email).append("\n");
            }
            if (profile.mobile != null) {
                PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
                try {
                    // US is the default region, so a bare ten-digit number parses without a
                    // country code, e.g. "5551234567" formats as "(555) 123-4567".
                    Phonenumber.PhoneNumber pnumber = pnu.parse(profile.mobile, "US");
                    sb.append(PhoneNumberUtil.getInstance().format(pnumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                } catch (NumberParseException e) {
                    e.printStackTrace();
                    // If parsing fails, the raw stored value is shown so the mobile still appears.
                    sb.append(profile.mobile);
                }
            }

            mProfileDescription.setText(sb.toString());
        }
    }
}
