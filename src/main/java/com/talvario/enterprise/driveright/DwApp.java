/*
 * Customizes the base app for this build: getNewOverrideFragment maps a fragment class name to an
 * instance of a local subclass, and notification helpers are built as KyfbNotificationHelper.
 */
package com.talvario.enterprise.driveright;

import android.content.Context;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.sdk.NotificationHelper;

public class DwApp extends com.talvario.drivewell.app.DwApp {

    @Override
    public DwFragment getNewOverrideFragment(String classname) {
        switch (classname) {
            case "ProfileFragment":
                return new ProfileFragment();
            case "LoginRequestPinFragment":
                return LoginRequestPinFragment.newInstance();
            case "RegistrationFragment":
                return RegistrationFragment.newInstance();
            case "EditProfileFragment":
                return new EditProfileFragment();
            default:
                // Names must match exactly, including case, so any other name, such as
                // "SettingsFragment", gets null.
                return null;
        }
    }

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new KyfbNotificationHelper(context);
    }

}
