/*
 * Screen that collects mobile numbers for group drivers who are not yet connected, stores them,
 * and then opens an SMS app with an invitation. In onActivityCreated it takes both driver lists
 * from the host activity. If both lists are empty it jumps straight to the "TabFragment" screen;
 * otherwise it builds one phone field per unconnected driver and one label per connected driver.
 * Validation, text watching, number saving and SMS intent building are handed to InviteDriversUi,
 * which receives this fragment as the controller. Once the SMS activity returns,
 * invitationsDelivered is set, and the next onResume moves on to the tab screen.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.InviteDriversApiHelper;
import com.talvario.drivewell.managers.InviteDriversController;
import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Profile;

import app.invite.InviteDriversUi;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InviteDriversFragment extends DwFragment implements InviteDriversController {
    public static final String TAG = "InviteDriversFragment";

    /**
     * Argument key read in onActivityCreated; when true, analytics use the More-menu screen
     * instead of the onboarding screen.
     */
    public static final String IS_ROUT_FROM_MORE_MENU = "IS_ROUT_FROM_MORE_MENU";

    /**
     * Filled by createInvitationFields in the same order as the non-connected driver list. It
     * stays empty when every driver is already connected.
     */
    public List<EditText> mInvitationFields = new ArrayList<>();
    public CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Created at field initialisation so that onCreate can bind validation to it before any view
     * or field exists.
     */
    public PublishSubject<String> mTextWatcherSubject = PublishSubject.create();

    public TextView title;
    public TextView details;
    public LinearLayout invitationLayout;
    public LinearLayout connectedLayout;
    public Button skipButton;
    public Button continueButton;
    /**
     * Set only by handleIntentResults once the SMS activity returns, then checked in onResume
     * through shouldDisableNavigation.
     */
    public boolean invitationsDelivered = false;

    public List<GroupUserProfile> mNonConnectedDrivers;
    public List<GroupUserProfile> mConnectedDrivers;

    public boolean isFromMoreMenu = false;

    /**
     * Null until performAnalytics runs in onActivityCreated, which happens before onResume logs
     * it.
     */
    public AppAnalyticsScreen SCREEN;

    /**
     * One formatting watcher instance is shared by every mobile field through setupMobileField.
     */
    public TextWatcher phoneNumberFormatting = new PhoneNumberFormattingTextWatcher();

    public static InviteDriversFragment newInstance() {
        InviteDriversFragment fragment = new InviteDriversFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleResId = R.string.toolbar_title_invite_drivers;
        mLayoutResId = R.layout.fragment_invite_drivers;
        // Runs while mInvitationFields is still empty; the fields are added to that same list
        // later, in createInvitationFields.
        setupSubscriptions(mCompositeDisposable, mTextWatcherSubject, mInvitationFields);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        title = (TextView) mFragmentView.findViewById(R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.NORMAL);

        TextView connectedTitle = (TextView) mFragmentView.findViewById(R.id.connected_title);
        connectedTitle.setTypeface(Typeface.DEFAULT_BOLD, Typeface.NORMAL);

        details = (TextView) mFragmentView.findViewById(R.id.details);
        invitationLayout = (LinearLayout) mFragmentView.findViewById(R.id.invitation_layout);
        connectedLayout = (LinearLayout) mFragmentView.findViewById(R.id.connected_layout);
        skipButton = (Button) mFragmentView.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(invitationView -> skippedInviting());

        continueButton = (Button) mFragmentView.findViewById(R.id.continue_button);
        // Continue starts disabled. Only performSetupResults or showAllDriversConnected enable it.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(clickedView -> {
            // Hands over the current lists, so the driver lists must already have been loaded by
            // getAllDrivers in onActivityCreated.
            handleProgressUserOnContinue(mActivity.mProfile, mConnectedDrivers, mNonConnectedDrivers, mInvitationFields);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels the validation bindings and any backend update still pending, so no
        // callback touches the views after destruction.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
    }

    /**
     *
     * skip current fragment and navigate onto {@link TabFragment} home screen
     */
    @Override
    public void continueRegistration(){
        mActivity.showFragment("TabFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
        // With invitationsDelivered true, returning from the SMS app immediately moves on to the
        // tab screen.
        shouldDisableNavigation(mActivity.getSupportActionBar(), invitationsDelivered);
    }

    @Override
    public void onStop() {
        super.onStop();
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void shouldDisableNavigation(ActionBar actionBar, boolean disabled) {
        if (actionBar != null) {
            // The Up arrow is hidden whatever the flag is; the flag only decides whether
            // registration continues.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        if (disabled) {
            continueRegistration();
        }
    }

    @Override
    public boolean isValidForm(Profile profile, List<GroupUserProfile> groupUserProfileList, List<GroupUserProfile> nonConnectedDriverList, List<EditText> invitationFields) {
        return InviteDriversUi.validateNumbers(this, profile, groupUserProfileList, nonConnectedDriverList, invitationFields);
    }

    @Override
    public void handleProgressUserOnContinue(Profile profile, List<GroupUserProfile>  groupUserProfileList, List<GroupUserProfile>  nonConnectedDriverList, List<EditText> invitationFields) {
        // An empty field list means every driver was already connected, so a valid form goes
        // straight on. Otherwise the tap is logged as not skipped and the entered numbers are
        // saved.
        if (isValidForm(profile, groupUserProfileList, nonConnectedDriverList, invitationFields)) {
            if (invitationFields.isEmpty()) {
                continueRegistration();
            } else {
                logTapEventsIfRequired(false);
                handleContinueUpdateData(mInvitationFields, nonConnectedDriverList);
            }
        }
    }

    @Override
    public void setupSubscriptions(CompositeDisposable compositeDisposable, PublishSubject<String> textWatcherSubject, List<EditText> invitationFields) {
        InviteDriversUi.bindValidation(this, compositeDisposable, textWatcherSubject, invitationFields);
    }

    @Override
    public void handleIntentResults(int requestCode) {
        // 1234 is the request code passed to startActivityForResult in handleSendingInvitesSMS.
        if (requestCode == 1234){
            invitationsDelivered = true;
        }
    }

    /**
     * Skipping logs with hasSkipped true and leaves without saving any number.
     */
    private void skippedInviting() {
        logTapEventsIfRequired(true);
        continueRegistration();
    }

    @Override
    public void getAllDrivers(){
        // Both lists are used later without null checks, so the activity must return non-null
        // lists.
        mNonConnectedDrivers = mActivity.getNonConnectedDrivers();
        mConnectedDrivers = mActivity.getConnectedDrivers();
    }

    @Override
    public void createInvitationFields(List<GroupUserProfile> nonConnectedDrivers) {
        // With no unconnected drivers, the all-connected message replaces the input section.
        if (nonConnectedDrivers.isEmpty()) {
            showAllDriversConnected();
        } else {
            // A single validation watcher is shared by all fields, so every edit feeds the same
            // subject.
            TextWatcher textWatcher = getTextWatcher(mTextWatcherSubject);
            LayoutInflater inflater = getLayoutInflater();
            for (int i = 0; i < nonConnectedDrivers.size(); i++) {
                View invitationView = inflater.inflate(R.layout.field_invite_driver, invitationLayout, false);
                TextView name = (TextView) invitationView.findViewById(R.id.name);
                name.setText(nonConnectedDrivers.get(i).fullName());
                // The formatting watcher is attached before the validation watcher, so it runs
                // first on each change.
                EditText editText = setupMobileField((EditText) invitationView.findViewById(R.id.mobile_field));
                editText.addTextChangedListener(textWatcher);
                // The field is prefilled only when the resource flag allows it and a number
                // exists. The setText call also fires both watchers.
                if (getResources().getBoolean(R.bool.needsToShowProvidedMobile) && nonConnectedDrivers.get(i).phoneNumber() != null) {
                    editText.setText(formatPhoneNumber(nonConnectedDrivers.get(i).phoneNumber()));
                }
                mInvitationFields.add(editText);
                invitationLayout.addView(invitationView);
                // The base getIconResId returns -1, so this block runs only for a subclass that
                // returns a view id present in the row layout.
                if (getIconResId() > -1 && invitationView.findViewById(getIconResId()) != null) {
                    ImageView icon = (ImageView) invitationView.findViewById(getIconResId());
                    icon.setEnabled(false);
                    connectIconIfAvailable(editText, icon);
                }
            }
        }
    }

    @Override
    public TextWatcher getTextWatcher(PublishSubject<String> textWatcherSubject){
        return InviteDriversUi.createTextWatcher(this, textWatcherSubject);
    }

    @Override
    public void performSetupResults(boolean valid) {
        // The null check covers validation results that arrive before onViewCreated has found the
        // button, because the bindings are made in onCreate.
        if (continueButton != null) {
            continueButton.setEnabled(valid);
        }
    }

    @Override
    public void performSetupResultsPair(Map<EditText, Boolean> invitationEntries){
    }

    public void connectIconIfAvailable(EditText mobileField, ImageView icon) {
    }


    @Override
    public void showAllDriversConnected() {
        // Continue is enabled here because no field exists to validate, and mInvitationFields
        // stays empty for handleProgressUserOnContinue.
        invitationLayout.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        title.setText(R.string.title_all_connected);
        details.setText(R.string.details_all_connected);
        continueButton.setEnabled(true);
    }

    public int getIconResId() {
        return -1;
    }

    @Override
    public void showConnectedDrivers(List<GroupUserProfile> connectedDrivers) {
        // Without connected drivers the whole connected section is hidden rather than left empty.
        if (connectedDrivers.isEmpty()) {
            connectedLayout.setVisibility(View.GONE);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            for (int i = 0; i < connectedDrivers.size(); i++) {
                TextView connectedDriverView = (TextView) inflater.inflate(R.layout.text_view_connected_driver, connectedLayout, false);
                // A row is added only when the inflated view is non-null.
                if (connectedDriverView != null) {
                    connectedDriverView.setText(connectedDrivers.get(i).fullName());
                    connectedLayout.addView(connectedDriverView);
                }
            }
        }
    }

    public EditText setupMobileField(EditText editText) {
        editText.addTextChangedListener(phoneNumberFormatting);
        return editText;
    }

    @Override
    public boolean validateNumberEntry(List<EditText> invitationFields) {
        return InviteDriversUi.anyValidNumber(this, invitationFields);
    }

    @Override
    public Map<EditText, Boolean> validateNumberEntryPair(List<EditText> invitationFields) {
        return InviteDriversUi.updateEditTextPairs(this, invitationFields);
    }

    @Override
    public void handleContinueUpdateData(List<EditText> invitationFields, List<GroupUserProfile> nonConnectedDriverList){
        InviteDriversUi.saveEditedPhoneNumbers(this, invitationFields, nonConnectedDriverList);
    }

    @Override
    public void showDialogUI(int title, int message, boolean cancelable){
        if (mActivity != null) {
            mActivity.showDialog(title, message, cancelable);
        }
    }

    @Override
    public String resolveMarketingMaterialTextIfAvailable() {
        // Returns null unless the "INVITATION_SMS_TEXT" material resolves with non-empty text.
        MarketingMaterial marketingMaterial = mMarketing.resolve("INVITATION_SMS_TEXT");
        String invitationSMSText = null;
        if(marketingMaterial!=null && marketingMaterial.text!=null && !TextUtils.isEmpty(marketingMaterial.text)) {
                invitationSMSText = marketingMaterial.text;
        }
        return invitationSMSText;
    }

    @Override
    public Intent sendInvitationSMS(List<EditText> invitationFields, String inviteText) {
        return InviteDriversUi.buildSmsIntent(this, invitationFields, inviteText);
    }

    /**
     *
     * Include marketing analytics logger if desired
     */
    public void logTapEventsIfRequired(boolean hasSkipped){
    }


    /**
     * Formats a stored number for display. With no context, or with an empty SIM country ISO, it
     * only drops the first character, for example "+15551234567" becomes "15551234567". Otherwise
     * it uses PhoneNumberUtils.formatNumber with the upper-cased ISO, which returns null when it
     * cannot format the number. The number must be non-empty on the substring paths.
     */
    public String formatPhoneNumber(String phoneNumber) {
        if (getContext() != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = telephonyManager.getSimCountryIso().toUpperCase();
            if (TextUtils.isEmpty(countryCode)) {
                return phoneNumber.substring(1);
            } else {
                int sdk = Build.VERSION.SDK_INT;
                return PhoneNumberUtils.formatNumber(phoneNumber, countryCode);
            }
        }
        return phoneNumber.substring(1);
    }

    /**
     *
     * Method invoked to Determine if it successfully invites drivers or not
     *
     * @param invitationFields - Invitations drivers available
     * @param inviteText       - Message used
     */
    private boolean handleSendingInvitesSMS(List<EditText> invitationFields, String inviteText) {
        // Returns true only when an intent was built and some installed activity can handle it. In
        // that case the SMS app is started with request code 1234. Otherwise it shows a toast,
        // logs a warning and returns false, so the caller can continue registration.
        Intent sendIntent = sendInvitationSMS(invitationFields, inviteText);
        /***
         * Determine if it successfully invites drivers or not
         */
        if (sendIntent != null && sendIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivityForResult(sendIntent, 1234);
            return true;
        } else {
            Toast.makeText(getContext(), getString(R.string.no_sms_provider), Toast.LENGTH_SHORT).show();
            CLog.w(TAG, getString(R.string.no_sms_provider));
            return false;
        }
    }

    @Override
    public void updateBackendWithData(Map<GroupUserProfile, Boolean> members) {
        // The update runs on the IO scheduler and its result is handled on the main thread. State
        // 1 shows the duplicate-number dialog and keeps the user on this screen. State 0 refreshes
        // the policy members and then tries to open the SMS app, continuing registration if none
        // is available. Any other state, and any error, continues registration.
        Disposable updateDisposable = InviteDriversApiHelper.getInstance().updateUserProfilesMobileField(members, mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                switch (state) {
                    case 1:
                        mActivity.showDialog(R.string.title_duplicate_number, R.string.error_duplicate_number, true);
                        break;
                    case 0:
                        mActivity.refreshPolicyMembers();
                        if (!handleSendingInvitesSMS(mInvitationFields, getString(R.string.invitation_text_message))){
                            continueRegistration();
                            }
                        break;
                    default:
                        continueRegistration();
                }
            }, throwable -> {
                Log.e(TAG, " error attempting to make request to profilefields "+throwable);
                continueRegistration();
            });

        // Tracked so that onDestroy cancels it if the fragment is destroyed before the response
        // arrives.
        mCompositeDisposable.add(updateDisposable);
    }

    public void performAnalytics(boolean isFromMoreMenu) {
        if (isFromMoreMenu) {
            SCREEN = AppAnalyticsScreenDw.VIEW_INVITE_DRIVERS_MORE;
        } else {
            SCREEN = AppAnalyticsScreenDw.VIEW_INVITE_DRIVERS_ONBOARDING;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments bundle, or with the key absent, the screen counts as onboarding.
        isFromMoreMenu = bundle != null && bundle.getBoolean(IS_ROUT_FROM_MORE_MENU, false);
        //performAnalytics
        performAnalytics(isFromMoreMenu);
        //get all drivers
        getAllDrivers();
        //handle skipping invitation process, allocate to screen
        handleSkipInvitation(mConnectedDrivers, mNonConnectedDrivers);
    }

    @Override
    public void handleSkipInvitation(List<GroupUserProfile> connectedDrivers, List<GroupUserProfile> nonConnectedDrivers){
        // Both lists empty skips the screen. For example, one connected driver and no unconnected
        // ones shows the all-connected message plus that driver's label.
        boolean isEmptyProfile = nonConnectedDrivers.isEmpty() && connectedDrivers.isEmpty();
        if (isEmptyProfile) {
            continueRegistration();
        } else {
            createInvitationFields(nonConnectedDrivers);
            showConnectedDrivers(connectedDrivers);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored, so any activity result, including a cancelled
        // SMS, marks the invitations as delivered.
        handleIntentResults(1234);
    }
}
