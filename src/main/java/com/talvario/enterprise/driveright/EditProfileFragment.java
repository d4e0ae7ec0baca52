/*
 * Customizes profile editing. addProfileItems appends username, mobile and email items to
 * mProfileItems in that order, each only when its boolean resource enables it. The mobile item is
 * a local variant that uses a numeric keyboard, strips a leading 1 when reading from the profile,
 * and formats input as a US/Canadian number when writing back.
 */
package com.talvario.enterprise.driveright;

import android.text.InputType;

import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.types.Profile;

public class EditProfileFragment extends com.talvario.drivewell.app.EditProfileFragment {

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public void addProfileItems() {
        if (isProfileItemEnabled(R.bool.isProfileUsernameEnabled)) {
            mProfileItems.add(new UsernameProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileMobileEnabled)) {
            mProfileItems.add(new KyfbMobileProfileItem());
        }
        if (isProfileItemEnabled(R.bool.isProfileEmailEnabled)) {
            mProfileItems.add(new EmailProfileItem());
        }
    }

    protected class KyfbMobileProfileItem extends EditProfileFragment.MobileProfileItem {

        public KyfbMobileProfileItem() {
            super();
            // Set after the parent constructor so this input type replaces whatever the parent
            // set.
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.mobile == null)
                return null;
            // Drop a leading country code "1"
            if (profile.mobile.startsWith("1"))
                profile.mobile = profile.mobile.substring(1, profile.mobile.length());
            // The stripped value is also written back into profile.mobile, so reading mutates the
            // profile. Only one leading 1 is removed, so "15551234567" becomes "5551234567".
            return profile.mobile;
        }

        @Override
        public void setToProfile(Profile profile) {
            // The field value is trimmed before formatting, so getValue must not return null here
            // or trim throws.
            profile.mobile = SMSUtils.formatInputToUSCanadianNumber(getValue().trim());
        }
    }
}
