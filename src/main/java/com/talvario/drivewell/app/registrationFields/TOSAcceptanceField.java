/*
 * Renders the terms-of-service consent checkbox with a linked description, and counts as valid
 * only while the box is ticked. inflateField must run first: it creates mAcceptanceCheck, which
 * isValid reads, and it makes every tick change call registrationHelper.checkFields. The
 * description's link handlers call showMobileLicence and showPrivacyPolicy. These resolve URLs
 * through the MarketingMaterialsManager or open an in-app fragment. The field writes nothing into
 * the Profile and exposes no EditText.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.app.TermsAndConditionsViewFragment;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.sdk.types.Profile;

public class TOSAcceptanceField extends RegistrationField {

    public Context mContext;
    public MarketingMaterialsManager mMarketing;
    public DwApp mActivity;

    /**
     * Null until inflateField runs, and isValid dereferences it, so inflateField must come first.
     */
    public CheckBox mAcceptanceCheck = null;

    public TOSAcceptanceField(DwApp activity, String fieldName, LinearLayout registrationParentLayout, LayoutInflater inflater,

                              RegistrationHelper registrationHelper) {
        super(fieldName, registrationParentLayout, inflater, registrationHelper);

        mContext = registrationParentLayout.getContext();
        mActivity = activity;
        mMarketing = MarketingMaterialsManager.get(mActivity);

        setOptional(false);
    }

    @Override
    public void inflateField() {
        // Inflated without attaching so the listeners can be wired before the explicit addView at
        // the end appends it to the registration layout.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.field_tos_acceptance, registrationParentLayout, false);
        mAcceptanceCheck = (CheckBox) rootView.findViewById(R.id.chk_tos_accept);
        TextView tosAcceptanceDesc = (TextView) rootView.findViewById(R.id.txt_tos_acceptance_desc);
        // The string resource is parsed as HTML so its link markup renders as spans; of the two
        // handlers passed next, the first calls showMobileLicence and the second
        // showPrivacyPolicy.
        tosAcceptanceDesc.setText(Html.fromHtml(mContext.getString(R.string.tos_acceptance_desc)));
        FrontendUtilities.configureOnClickForUrls(tosAcceptanceDesc, (p) -> showMobileLicence(), (p)-> showPrivacyPolicy());

        mAcceptanceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Both ticking and unticking make the helper recheck its fields, so validity is
                // re-evaluated as soon as the box changes.
                registrationHelper.checkFields();
            }
        });
        registrationParentLayout.addView(rootView);
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }


    @Override
    public boolean didFillProfile(Profile p) {
        // Consent is not stored in the Profile: this reports false and fillProfile leaves p
        // untouched.
        return false;
    }

    @Override
    public void fillProfile(Profile p) {

    }

    @Override
    public boolean isValid() {
        return mAcceptanceCheck.isChecked();
    }

    @Override
    public boolean isEmpty() {
        // Reports never empty; whether the box is ticked is answered only by isValid.
        return false;
    }

    public void showMobileLicence() {

        // A boolean resource picks the target: false resolves the licence URL and opens it
        // externally, true shows the in-app terms fragment. If the marketing lookup returns null,
        // the tap does nothing.
        if (!mActivity.getResources().getBoolean(R.bool.showInAppTermsPageFromRegistrationTermsLink)) {
            // open external
            MarketingMaterial termsUrl = mMarketing.resolve("MOBILE_APP_LICENSE_AGREEMENT_LINK");

            if (termsUrl != null) {
                FrontendUtilities.gotoExternalUrl(mActivity, termsUrl.url);
            }
        } else {
            // open internally
            mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
        }
    }

    public void showPrivacyPolicy() {
        // Privacy policy always opens externally; a missing entry for this key leaves the tap
        // without effect.
        MarketingMaterial privacyUrl = mMarketing.resolve("PRIVACY_POLICY_LINK");
        if (privacyUrl != null) {
            FrontendUtilities.gotoExternalUrl(mActivity, privacyUrl.url);
        }
    }

    @Override
    public boolean hideFieldWithFacebook() {
        return false;
    }

    @Override
    public void processFocusAutofill(RegistrationField autofillField, String AutofillText) {

    }

    @Override
    public EditText getEditText() {
        // There is no text input here, so callers get null.
        return null;
    }
}
