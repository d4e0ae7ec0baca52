/*
 * Customizes registration. After the helper builds its default field map, the "phoneNumber" entry
 * is set to a local phone field that uses a numeric keyboard and is inflated into the
 * registerLayout view.
 */
package com.talvario.enterprise.driveright;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.app.registrationFields.PhoneNumberField;
import com.talvario.sdk.CLog;

public class RegistrationFragment extends com.talvario.drivewell.app.RegistrationFragment {

    public static RegistrationFragment newInstance() {
        RegistrationFragment fragment = new RegistrationFragment();
        CLog.v("RegistrationFragment", "RegistrationFragment newInstance");
        return fragment;
    }

    @Override
    public void initHashMap(){
        // Runs first so the put below wins for the "phoneNumber" key, replacing any field the
        // helper stored under it.
        registrationHelper.initHashMap();
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // mFragmentView must already exist when this runs, and the cast requires registerLayout to
        // be a LinearLayout.
        LinearLayout layout = (LinearLayout) mFragmentView.findViewById(R.id.registerLayout);
        registrationHelper.map.put("phoneNumber", new KyfbPhoneNumberField("phone", mActivity, layout, inflater, registrationHelper));
    }

    private class KyfbPhoneNumberField extends PhoneNumberField {

        public KyfbPhoneNumberField(String name, Context context, LinearLayout layout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
            super(name, context, layout, inflater, registrationHelper);
        }

        @Override
        public void inflateField() {
            super.inflateField();
            // Called after super.inflateField so the numeric input type is the last one set on et.
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

}
