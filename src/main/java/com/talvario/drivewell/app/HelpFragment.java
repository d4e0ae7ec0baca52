/*
 * Builds the help screen: in onActivityCreated each button is looked up in the inherited fragment
 * view and is either given a click handler or hidden. That choice depends on boolean resources, a
 * client config value and marketing material. Links open an in-app fragment through the host
 * activity when no URL is configured, and a browser intent when one is. onResume and onPause
 * report the screen to the analytics logger, so each visible period is bracketed by a true call
 * and a false call.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.widgets.RatingDialog;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

public class HelpFragment extends DwFragment {
    public static final String TAG = "HelpFragment";

    public TextView mContactUsDescription;

    public ViewGroup mRateApp;
    public ViewGroup mTerms;


    /**
     * Screen identity sent to the analytics logger on both resume and pause.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.HELP;


    /**
     * The factory takes no arguments because everything the screen shows comes from resources and
     * runtime config.
     */
    public static HelpFragment newInstance() {
        HelpFragment helpFragment = new HelpFragment();
        CLog.v(TAG, "HelpFragment newInstance");
        return helpFragment;
    }

    /**
     * Decides whether the rate-app row is usable. A value for the config key in the client config
     * manager overrides the bundled resource default: if the resource says true but the config
     * says false, the result is false. When the manager is null or lacks the key, the resource
     * value is returned.
     */
    private boolean shouldEnableRateUsDialog() {
        final String configKey = getString(R.string.mobile_config_key_enable_rate_dialog_help_screen);
        boolean defaultVal = getResources().getBoolean(R.bool.enableRateAppOnHelpScreen);
        if (DwApplication.mClientConfigManager != null && DwApplication.mClientConfigManager.hasKey(configKey)) {
            Boolean mobileConfigValue = DwApplication.mClientConfigManager.getBoolean(configKey);
            return mobileConfigValue;
        }
        return defaultVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and title ids are handed to the base class here, and onActivityCreated then
        // expects mFragmentView to contain every id it looks up.
        mLayoutResId = R.layout.fragment_support;
        mTitleResId = R.string.menu_help;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept in a field because setupContactUsText, called at the end of this method, writes
        // into it.
        mContactUsDescription = (TextView)mFragmentView.findViewById(R.id.contactUsDescription);

        View emailUsButton = mFragmentView.findViewById(R.id.emailUsButton);
        emailUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ContactUsByEmailFragment",
                        ContactUsByEmailFragment.newInstance(FeedbackSource.HELP));
            }
        });

        View faqButton = mFragmentView.findViewById(R.id.faqButton);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // use the faq url from the marketing material if one is set
                MarketingMaterial m = mMarketing.resolve("FAQ_LINK");
                // A null material and an empty URL both fall back to the built-in FAQ fragment.
                if (m != null && !TextUtils.isEmpty(m.url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m.url));
                    startActivity(intent);
                }
                else {
                    // otherwise go to the hard coded faq fragment
                    mActivity.showFragment("FaqFragment");
                }
            }
        });



        mTerms = (ViewGroup)mFragmentView.findViewById(R.id.termsButton);
        // When the terms flag is off, the row is hidden instead of being left without a listener.
        if(getResources().getBoolean(R.bool.enableTermsAndConditionsOnHelpScreen)){
            mTerms.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    String termsUrl = getString(R.string.supportTermsUrl);
                    // An empty configured URL means the terms are shown in-app; any other value is
                    // opened with an ACTION_VIEW intent.
                    if(termsUrl.isEmpty()){
                        mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
                    }else{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                        startActivity(browserIntent);
                    }
                }
            });
        }else{
            mTerms.setVisibility(View.GONE);
        }

        mRateApp = (ViewGroup)mFragmentView.findViewById(R.id.rateAppButton);
        // The rate row is shown only when the config value or the resource default allows it.
        if (shouldEnableRateUsDialog()) {
            // Just launch the dialog directly
            mRateApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trigger the rating dialog
                    RatingDialog.newInstance(mActivity)
                                .show(mActivity.getFragmentManager(), "RatingDialog");
                }
            });
        }
        else {
            mRateApp.setVisibility(View.GONE);
        }

        setupContestButton();

        setupAccidentButton();

        View poweredByLogo = mFragmentView.findViewById(R.id.poweredByLogo);
        // This only switches the logo on; when the flag is false, the visibility declared in the
        // layout stays unchanged.
        if (getResources().getBoolean(R.bool.enablePoweredByOnHelpScreen)) {
            poweredByLogo.setVisibility(View.VISIBLE);
        }

        setupContactUsText();
    }

    private void setupContactUsText() {
        // The description is replaced only when the phone-number variant is enabled; otherwise the
        // layout text is kept.
        if (getResources().getBoolean(R.bool.showContactUsWithPhoneNumber)) {
            String contactUsPhoneNumber = getResources().getString(R.string.contact_us_phone_number);
            String contactUsDisplayPhoneNumber = getResources().getString(R.string.contact_us_display_phone_number);
            // Both the dialable number and its display form are formatted into the description,
            // which is parsed as HTML so it can carry a link.
            String contactUsString = getResources().getString(R.string.contact_us_description, contactUsPhoneNumber, contactUsDisplayPhoneNumber);
            mContactUsDescription.setText(Html.fromHtml(contactUsString));

            // Link taps go through the utility with a listener that does nothing further.
            FrontendUtilities.configureOnClickForUrls(mContactUsDescription, new FrontendUtilities.LinkListener() {
                @Override
                public void onClick(String url) {
                    // Nothing to do here
                }
            });
        }
    }

    public void setupAccidentButton() {
    }

    public void setupContestButton() {
        ViewGroup contestInfoButton = (ViewGroup)mFragmentView.findViewById(R.id.contestInfoButton);
        // The contest row appears only if marketing material supplies a non-empty contest URL;
        // that URL is held final so the click handler can use it.
        final MarketingMaterial contestUrl = mMarketing.resolve("CONTESTS_LINK");

        if ((contestUrl != null) && (!TextUtils.isEmpty(contestUrl.url))){
            contestInfoButton.setVisibility(View.VISIBLE);
            contestInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContestInformation(contestUrl.url);
                }
            });
        } else {
            contestInfoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the URL in whatever activity handles ACTION_VIEW.
     */
    public void showContestInformation(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // true marks the screen as shown, and onPause sends false for the same screen.
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
    }
}
