package com.talvario.drivewell.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.drivewell.R;

/**
 * This class is responsible for displaying error TextViews for registration
 * fields that are hidden by default.
  */
public class InvisibleErrorTv {
    public String fieldName;
    public RegistrationHelper registrationHelper;

    public InvisibleErrorTv (String fieldName, RegistrationHelper registrationHelper) {
        this.fieldName = fieldName;
        this.registrationHelper = registrationHelper;
    }

    /*
      * creates invisible error textview -- the view matching the given field's id is made
      * visible and added to the registration layout.
      */
    private void setInvisibleTvStyle(String fieldName, boolean visibility) {
        int errorElementResId = registrationHelper.getResource(fieldName, "id");

        // adding error TV to the linear layout
        LayoutInflater inflater = LayoutInflater.from(registrationHelper.context);
        LinearLayout v = (LinearLayout) registrationHelper.mFragmentView.findViewById(R.id.registerLayout);
        // Inflated with no parent, so the addView call below places it in registerLayout.
        RelativeLayout invisibleTvLayout = (RelativeLayout) inflater.inflate(R.layout.invisible_error_tv, null, false);
        // fieldName must name a view inside invisible_error_tv; otherwise errorTv is null.
        View errorTv = invisibleTvLayout.findViewById(errorElementResId);
        errorTv.setVisibility(View.VISIBLE);
        v.addView(invisibleTvLayout);
    }

}
