/*
 * Runs a registration form page whose field layout, validation and navigation are delegated to a
 * RegistrationHelper built once the activity exists. The page name comes from the fragment
 * arguments, so each page can be this fragment shown again with an accumulated profile. The
 * register button fills the profile from the fields, then lets the helper pick the request.
 * Preregister and register responses arrive through an inner bus subscriber that is registered
 * only between onResume and onPause. A successful preregister moves on to the next page, and any
 * failure fills an inline error summary. The long run of didFill/isCustomValid methods are default
 * hooks that report nothing handled.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;

public class RegistrationFragment extends DwFragment {

    public static final String LAST_PAGE_PAGE_NAME = "none";
    public static final String TRIAL_HANDLE_PREFIX = "TRIAL";
    public static final String TAG = "RegistrationFragment";
    public static final String ARG_NEXTPAGE = "nextPageName";
    public static final String ARG_PROFILE = "profile";
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.REGISTRATION;

    public StandardButtonHelper mButton;
    public boolean mIsLocalBusRegistered = false;
    /**
     * Events are routed through this inner object instead of the fragment itself, so the
     * fragment's own bus registration is separate. mIsLocalBusRegistered guards against
     * registering or unregistering it twice.
     */
    public Subscriber mSubscriber = new Subscriber();
    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage;
    public TextView mErrorHeader;
    public Profile profile;

    public RegistrationHelper registrationHelper;

    public RegistrationFragment() {
    }

    public static RegistrationFragment newInstance() {
        RegistrationFragment f = new RegistrationFragment();
        CLog.v(TAG, "RegistrationFragment newInstance");
        return f;
    }

    public String getCurrentPageName() {
        return currentPageName;
    }

    public String currentPageName;

    public void initHashMap() {
        registrationHelper.initHashMap();
    }

    /**
     * Empty hook run right after initHashMap, so an override can add entries after the helper's
     * defaults are in place.
     */
    public void addToHashMap() {
    };

    public void jumpToNextPage() {
        CLog.v(TAG, "HERE in jump");
        // The next fragment tag and the profile bundle both come from the helper, which carries
        // the profile built so far onto the next page.
        mActivity.showFragment(registrationHelper.getNextFragmentTag(), registrationHelper.getProfileBundle());
    }

    public void setRegistrationHeaderLayoutId() {
        registrationHelper.setHeaderLayoutId(R.layout.registration_header);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mButton = new StandardButtonHelper(mFragmentView, R.id.register_button, R.id.standardButtonText, R.id.standardButtonLoading);
        // Starts disabled; enabling it is left to the helper, which receives mButton below.
        mButton.setEnabled(false);

        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        // ARG_NEXTPAGE is read only when a profile argument is present. Without a profile the page
        // always starts at firstPage, even if a page name was passed. With a profile but no page
        // name, it also falls back to firstPage.
        if (getArguments() != null && getArguments().containsKey(ARG_PROFILE)){
            profile = getArguments().getParcelable(ARG_PROFILE);
            currentPageName = getArguments().getString(ARG_NEXTPAGE) != null ?
                    getArguments().getString(ARG_NEXTPAGE) : getResources().getString(R.string.firstPage);
        }
        else{
            profile = new Profile();
            currentPageName = getResources().getString(R.string.firstPage);
        }
        // The helper gets the error layout before its summary box is inflated below, and the
        // header layout id is set before displayViews so the header is in place when the views are
        // built.
        registrationHelper = new RegistrationHelper(mActivity,mFragmentView,mButton,mErrorLayout,this, profile);
        initHashMap();
        addToHashMap();

        setRegistrationHeaderLayoutId();

        registrationHelper.displayViews();


        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // The error summary box is attached once and hidden. The header and message views are kept
        // for showError, and tapping the layout hides it again.
        final View errorLayoutView = layoutInflater.inflate(R.layout.error_summary_box, null);
        mErrorLayout.addView(errorLayoutView);
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = (TextView) errorLayoutView.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView) errorLayoutView.findViewById(R.id.summaryHeaderText);


        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden first so that it does not cover the loading state or the
                // error summary that the request may show.
                hideSoftKeyboard();
                CLog.v(TAG, "registering with profile ");
                registerButtonPressed();
            }
        });
    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.v(TAG, "onCreate of Reg");
        mLayoutResId = R.layout.registration;
        mTitleResId = R.string.menu_register;


    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false /* isOpen:*/);
        // Stops response delivery while paused, so a response arriving in the background reaches
        // no handler here.
        if (mIsLocalBusRegistered) {
            BusProvider.bus.unregister(mSubscriber);
            mIsLocalBusRegistered = false;
        }
    }

    public void onPreregisterResponse(PreregisterResponse msg){
        Helpers.logVerbose("onPreRegisterResponse ", msg, TAG);
        // Clears the loading state set for the request, whether the call succeeded or failed.
        mButton.setLoading(false);
        if (msg.isSuccess ) {
            jumpToNextPage();

        } else { // fail
            // The error code is mapped through appserver_error_code_strings for the message and
            // appserver_error_title_strings for the header, with network_error_body as the
            // fallback. All of it is shown in the inline summary rather than a dialog.
            new ErrorCodeToErrorMessage<PreregisterResponse>(TAG)
                    .showError(mActivity,msg, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);

        }
    }

    public void onRegisterResponse(RegisterResponse msg) {
        Helpers.logVerbose("onRegisterResponse ", msg, TAG);
        mButton.setLoading(false);
        // Only failures are handled here; a successful register leaves the page as it is apart
        // from stopping the loading state.
        if (!msg.isSuccess) { // fail
            new ErrorCodeToErrorMessage<RegisterResponse>(TAG)
                    .showError(mActivity,msg, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true /* isOpen: */);
        if (!mIsLocalBusRegistered) {
            BusProvider.bus.register(mSubscriber);
            mIsLocalBusRegistered = true;
            CLog.d(TAG, "Registration Subscriber bus registered");
        }
        //display Facebook info if available
        registrationHelper.facebookPopulate();

    }

    public void registerButtonPressed() {
        // Fields must be copied into the profile before continueButtonAction runs, because that
        // action works from the filled profile.
        registrationHelper.fillAllProfileObjects();
        registrationHelper.continueButtonAction(this.mModel);
    }


    // subscriber
    class Subscriber {
        public Subscriber() {
        }

        @Subscribe
        public void onPreregisterResponse(PreregisterResponse result) {
            RegistrationFragment.this.onPreregisterResponse(result);
        }

        @Subscribe
        public void onRegisterResponse(RegisterResponse msg) {
            RegistrationFragment.this.onRegisterResponse(msg);
        }
    }

    /**
     * Default hooks: every didFill method reports false (nothing filled), and every isCustomValid
     * method returns null rather than a true/false verdict. A subclass that overrides one replaces
     * that default for its field.
     */
    public boolean didFillProfileActivationCode(Profile profile, String code) {return false;}
    public boolean didFillProfilePhoneNumber(Profile profile, String phone) {return false;}
    public boolean didFillProfileZip(Profile profile, String zip) {return false;}
    public boolean didFillProfileRegToken(Profile profile, String regToken) {return false;}
    public boolean didFillProfileVehicleRegistration(Profile profile, String vehicleRegistration) {return false;}
    public boolean didFillProfileId(Profile profile, String idNumber) {return false;}
    public Boolean isCustomValidZip(String in) {return  null;}
    public Boolean isCustomValidRegToken(String in) {return  null;}
    public Boolean isCustomValidVehicleRegistration(String in) {return  null;}
    public Boolean isCustomValidPhoneNumber(String in) {return  null;}
    public Boolean isCustomValidActivationCode(String in) {return  null;}

    public boolean didFillProfileDOB(Profile profile, String dob) {return false;}
    public boolean didFillProfileEmail(Profile profile, String email) {return false;}
    public boolean didFillProfileDriverLicense(Profile profile, String id) {return false;}
    public boolean didFillContractNumber(Profile profile, String contractNumber) {return false;}

    public boolean didFillProfilePolicyNumber(Profile profile, String policyNumber) {return false;}

    public boolean didFillProfileDialogDriveForWork(Profile profile, String selection) {return false;}

    public boolean didFillProfileDialogAge(Profile profile, String selection) {return false;}

    public boolean didFillProfileDialogMilitary(Profile profile, String selection) {return false;}

    public boolean didFillProfileEnrollmentCode(Profile profile, String enrollmentCode) {return false;}

    public boolean didFillProfileGroupId(Profile profile, String groupId) {return false;}

    public boolean didFillProfileLocalChapter(Profile profile, String code) {return false;}

    public boolean didFillProfileUsername(Profile profile, String selection) {return false;}

    public boolean didFillProfileNamePrimary(Profile profile, String selection) {return false;}

    public boolean didFillProfileNameSecondary(Profile profile, String selection) {return false;}

}
