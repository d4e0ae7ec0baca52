/*
 * Builds a settings screen that uses resource booleans and runtime flags to decide which
 * preference rows to show, binds each toggle to a configuration or model setter, and fills an
 * about section. configureUI runs once from onActivityCreated, and fillAbout runs on every
 * onResume. onResume also registers an event-bus subscriber that onPause unregisters, so
 * deregistration results and standby end dates reach the screen only while it is resumed. The
 * standby spinner writes a duration and asks the service manager to reload the end time, which the
 * subscriber shows as a banner. The Facebook auto-friending toggle either pushes a profile change
 * or opens a login dialog, depending on login, link and permission state.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.SleepySamsungHelper;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.FacebookProfileRequest;
import com.talvario.sdk.types.FacebookProfileResponse;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.SetTagUserRequest;
import com.talvario.sdk.types.SetTagUserResponse;
import com.talvario.sdk.types.StandbyEndDate;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class SettingsFragment extends DwFragment {
    public static final String TAG = "SettingsFragment";

    /**
     * Assigned in configureUI and read later by setupSharingWithFacebookFriends and the login
     * dialog callbacks, so those must not run before configureUI.
     */
    public CompoundButton mAutoFbFriends;
    public ImageView mSharingWithFbInfoButton;
    public Button mDeregisterButton;

    /**
     * Created in onCreate and registered on the bus only between onResume and onPause.
     */
    public Subscriber mSubscriber;

    /**
     * Holds the most recently built Facebook dialog; each showFacebookLoginDialog call overwrites
     * it, and a successful login dismisses whichever dialog is stored at that moment.
     */
    public AlertDialog mFacebookLoginDialog;

    /**
     * Passed to the analytics logger with true on resume and false on pause.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.SETTINGS;

    /**
     * No arguments bundle is set here, so configureUI skips its FBCONNECT branch for instances
     * made this way.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment instance = new SettingsFragment();
        CLog.v(TAG,"SettingsFragment newInstance");
        return instance;
    }

    /**
     * Last spinner index written to the service manager; -1 means none yet, so the first reported
     * selection always counts as a change.
     */
    public int mStandbyIndex = -1;

    /**
     * Reads mFragmentView, so the fragment view must already be inflated when this runs.
     */
    public void configureUI() {
        Bundle args = getArguments();
        if (args != null) {
            DwApp activity = mActivity;
            // When the caller passed FBCONNECT=true, the login dialog opens at once, with full
            // login only if Facebook is enabled in resources.
            boolean connectToFacebook = args.getBoolean("FBCONNECT", false);
            if (connectToFacebook) {
                showFacebookLoginDialog(getResources().getBoolean(R.bool.isFacebookEnabled));
            }
        }
        Resources r = getResources();
        final boolean showFamily = r.getBoolean(R.bool.enableAddFriendsSettings);
        final boolean showWiFi = r.getBoolean(R.bool.enableWiFiOnlySetting);
        final boolean showUnit = r.getBoolean(R.bool.enableUnitsSetting);
        // Standby can be hidden by configuration here and, further down, by an active recording
        // schedule.
        boolean showStandby = !ConfigUtils.shouldHideStandbyMode(getContext());
        boolean showUpdateNotifications = r.getBoolean(R.bool.enableUpdateNotification);
        boolean showService = r.getBoolean(R.bool.enableForegroundServiceSetting);
        boolean showFbAutofriends = r.getBoolean(R.bool.isFacebookAutoFriendsEnabled);
        final boolean showBicycle = r.getBoolean(R.bool.enableRecordBicycleSetting);
        final boolean showNotificationTitle = r.getBoolean(R.bool.showNotificationTitle);
        final boolean showNotifyMeWhenResults = r.getBoolean(R.bool.showNotifyMeWhenResultsReady);
        final boolean showDeviceInfo = r.getBoolean(R.bool.showDeviceInformation);
        final boolean showDeregister = r.getBoolean(R.bool.showSignOutButton);
        final boolean showPreferencesTitle = r.getBoolean(R.bool.showSettingsPreferencesHeader);
        final boolean showMilesLast = r.getBoolean(R.bool.unitsRevertedOrder);

        // An active recording schedule hides standby even when configuration allows it, which also
        // clears the stored duration in the else branch below.
        if (mModel.getAccountManager().isRecordingScheduleActive()) {
            showStandby = false;
        }
        // When foreground mode is forced, the user toggle is hidden because the preference would
        // have no effect.
        if (mConfig.isServiceForegroundForced()) {
            showService = false;
        }

        TextView tvHeader = (TextView) mFragmentView.findViewById(R.id.headerPreferences);
        tvHeader.setVisibility(showPreferencesTitle ? View.VISIBLE : View.GONE);

        ViewGroup vsuspend = (ViewGroup) mFragmentView.findViewById(R.id.settingsSuspendModeLayout);
        if (showStandby) {
            vsuspend.setVisibility(View.VISIBLE);

            Spinner spinner = (Spinner) mFragmentView.findViewById(R.id.settingsSuspend);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                    // When the spinner reports a selection, a duration is written only if the
                    // index differs from the last one. Because the stored index is restored before
                    // setSelection below, reporting that same index writes nothing.
                    if (mStandbyIndex != index) {
                        int old = mStandbyIndex;
                        mStandbyIndex = index;
                        CLog.v(TAG, "standby onItemSelected new=" + index + " old=" + old);
                        // Writes the chosen duration, then requests a reload so a new
                        // StandbyEndDate can update the banner.
                        mModel.getServiceManager().setStandbyDurationMinutes(getSuspendDurationMinutes(index));
                        mModel.getServiceManager().loadStandbyEndTime();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Only a positive stored duration restores the spinner. For example, a stored value
            // absent from the minutes array maps to index 0 through getSuspendIndex. With zero
            // stored, mStandbyIndex stays -1, so the spinner's first reported selection writes
            // that entry's minutes.
            if (mModel.getServiceManager().getStandbyDurationMinutes() > 0) {
                mStandbyIndex = getSuspendIndex(mModel.getServiceManager().getStandbyDurationMinutes());
                spinner.setSelection(mStandbyIndex);
            }
        } else {
            vsuspend.setVisibility(View.GONE);
            // With the row hidden, the duration is forced to 0 so no standby period stays set
            // without a control to change it.
            mModel.getServiceManager().setStandbyDurationMinutes(0);
        }
        // Runs in both branches so the end time reflects the duration just kept or cleared.
        mModel.getServiceManager().loadStandbyEndTime();

        if (showWiFi) {
            CompoundButton toggle = (CompoundButton) mFragmentView.findViewById(R.id.settingsWifiOnly);
            toggle.setChecked(mConfig.isUploadOnWifiOnly());
            // Each change is saved to configuration immediately; there is no confirm step for this
            // toggle.
            toggle.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (buttonView, isChecked) -> {
                mConfig.setUploadOnWifiOnly(isChecked);
            });

            ImageView wifiOnlyAbout = (ImageView) mFragmentView.findViewById(R.id.settingsWiFiOnlyAbout);
            // Title and body come from marketing strings, with the resource strings as fallback.
            wifiOnlyAbout.setOnClickListener((View v) ->
                    mActivity.showDialog(getMarketingString("UPLOAD_WIFI_ONLY_POPUP_TITLE",R.string.settings_wifi_only),
                        getMarketingString("UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION",R.string.settings_wifi_only_body), true, false));
        }

        // Visibility is set even when the row is hidden; listeners were attached above only when
        // it is shown.
        ViewGroup vwifi = (ViewGroup) mFragmentView.findViewById(R.id.settingsWiFiOnlyLayout);
        vwifi.setVisibility(showWiFi ? View.VISIBLE : View.GONE);
        // The icon is found inside the Wi-Fi row layout, so the swap affects only that row.
        if (getResources().getBoolean(R.bool.update_upload_trip_info_button)) {
            ImageView wifiOnlyAbout = (ImageView) vwifi.findViewById(R.id.settingsWiFiOnlyAbout);
            wifiOnlyAbout.setImageResource(R.drawable.ic_baseline_info_24);
        }
        if (showService) {
            CompoundButton toggle = (CompoundButton) mFragmentView.findViewById(R.id.settingsForegroundService);
            toggle.setChecked(mConfig.isUserPreferenceServiceForeground());

            // Case-insensitive manufacturer match; on a match the dialog gets extra text and a
            // neutral button that opens battery settings.
            final boolean sleepyDevice = Build.MANUFACTURER.equalsIgnoreCase("Samsung");
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Marks an uncheck that the user already confirmed, so the confirm button's own
                // setChecked(false) passes through without opening another dialog.
                boolean confirmed = false;
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Trace of a user uncheck: this call arrives with false and confirmed false.
                    // setChecked(true) re-enters the listener with true, which saves true and
                    // resets confirmed, and then the dialog opens. Confirm sets confirmed, and
                    // setChecked(false) re-enters with false; the dialog is skipped and confirmed
                    // is reset. Only then is false saved.
                    if (isChecked) {
                        mConfig.setUserPreferenceForServiceForeground(true);
                    } else {
                        if (!confirmed) {
                            // Turns the toggle back on at once, so the UI shows foreground mode
                            // until the user confirms in the dialog.
                            buttonView.setChecked(true);
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            String msg = getString(R.string.settings_foreground_service_body);
                            if (sleepyDevice) {
                                msg += "\n\n" + getString(R.string.settings_foreground_service_body_samsung);
                            }
                            builder.setMessage(msg)
                                    .setTitle(R.string.settings_foreground_service)
                                    .setPositiveButton(
                                            R.string.settings_foreground_service_confirm,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // User wants to go to BG mode
                                                    confirmed = true;
                                                    toggle.setChecked(false);
                                                    mConfig.setUserPreferenceForServiceForeground(false);
                                                }
                                            });

                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel leaves the toggle checked; since it is already
                                    // checked, no change event fires.
                                    toggle.setChecked(true);
                                }
                            });

                            if (sleepyDevice) {
                                builder.setNeutralButton(R.string.settings_foreground_service_button_samsung, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Keeps foreground mode on while sending the user to the
                                        // manufacturer battery settings.
                                        toggle.setChecked(true);
                                        // open the battery settings
                                        SleepySamsungHelper.get(mActivity).displayBatterySettings(mActivity);
                                    }
                                });
                            }
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                    // Cleared after every call, nested ones included, so a confirmation applies to
                    // exactly one uncheck.
                    confirmed = false;
                }
            });
        }
        ViewGroup vgf = (ViewGroup) mFragmentView.findViewById(R.id.settingsForegroundServiceLayout);
        vgf.setVisibility(showService ? View.VISIBLE : View.GONE);

        CompoundButton units = (CompoundButton) mFragmentView.findViewById(R.id.settingsUnits);
        // checkUnitsOrder flips the value when units are shown in reverse order. For example, with
        // miles preferred and showMilesLast true, the switch starts unchecked.
        units.setChecked(checkUnitsOrder(mActivity.isMilesPreferred(), showMilesLast));
        // The same mapping is applied on the way back; it is its own inverse, so unchecked with
        // showMilesLast true saves miles as preferred.
        units.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mActivity.setShowMilesPreference(checkUnitsOrder(isChecked, showMilesLast));
        });

        ViewGroup vunit = mFragmentView.findViewById(R.id.settingsUnitsLayout);
        vunit.setVisibility(showUnit?View.VISIBLE:View.GONE);

        mAutoFbFriends = (CompoundButton) mFragmentView.findViewById(R.id.settingsAutoFbFriends);
        mSharingWithFbInfoButton = (ImageView) mFragmentView.findViewById(R.id.settingsAutoFbFriendsAbout);

        // Listeners are bound only when the row is shown; the row's visibility is set just below
        // either way.
        if (showFbAutofriends) {
            setupSharingWithFacebookFriends();
        }
        ViewGroup vshare = (ViewGroup) mFragmentView.findViewById(R.id.settingsAutoFbFriendsLayout);
        if (showFbAutofriends) {
            vshare.setVisibility(View.VISIBLE);
        } else {
            vshare.setVisibility(View.GONE);
            View notifyLayout = mFragmentView.findViewById(R.id.notifyMeWhenResultReady);
            // With the share row hidden, the notify row loses its background.
            notifyLayout.setBackgroundResource(R.color.transparent); // clear the background
        }

        CompoundButton recordBicycle = (CompoundButton) mFragmentView.findViewById(R.id.settingsRecordBicycle);
        recordBicycle.setChecked(mModel.getConfiguration().isRecordBicycleTrips());
        recordBicycle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mModel.getConfiguration().setRecordBicycleTrips(isChecked);
        });
        ViewGroup vbicycle = (ViewGroup) mFragmentView.findViewById(R.id.settingsRecordBicycleLayout);
        vbicycle.setVisibility(showBicycle ? View.VISIBLE : View.GONE);

        // This toggle and the new-results toggle are bound whether or not their rows are visible;
        // showFamily controls only visibility.
        CompoundButton notifyFriendsRequest = (CompoundButton) mFragmentView.findViewById(R.id.settingsNotifyNewFriendRequests);
        notifyFriendsRequest.setChecked(mModel.getDeviceSettingsManager().isNotifyOnNewFriendRequests());
        notifyFriendsRequest.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mModel.getDeviceSettingsManager().setNotifyOnNewFriendRequests(isChecked);
        });

        ViewGroup vNewFriendRequest = (ViewGroup) mFragmentView.findViewById(R.id.settingsNotifyNewFriendRequestsLayout);
        vNewFriendRequest.setVisibility(showFamily?View.VISIBLE:View.GONE);

        CompoundButton notifyNewResults = (CompoundButton) mFragmentView.findViewById(R.id.settingsNotifyNewResults);
        notifyNewResults.setChecked(mModel.getDeviceSettingsManager().isNotifyOnNewResults());
        notifyNewResults.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mModel.getDeviceSettingsManager().setNotifyOnNewResults(isChecked);
        });

        mDeregisterButton = (Button) mFragmentView.findViewById(R.id.deregisterButton);
        // Clicking only opens a confirmation; nothing is deregistered until the user confirms.
        mDeregisterButton.setOnClickListener((View v) -> confirmDeregister());
        mDeregisterButton.setVisibility(showDeregister? View.VISIBLE : View.GONE);

        // Builds that are not in release mode show the drive detector rows and the SDK version.
        if (!mConfig.isReleaseMode()) {
            mFragmentView.findViewById(R.id.driveDetectorSubHeader).setVisibility(View.VISIBLE);
            mFragmentView.findViewById(R.id.driveDetectorValueContainer).setVisibility(View.VISIBLE);
            mFragmentView.findViewById(R.id.settingsSdkHeader).setVisibility(View.VISIBLE);
            mFragmentView.findViewById(R.id.settingsSdkValue).setVisibility(View.VISIBLE);

            TextView sdkValue = (TextView) mFragmentView.findViewById(R.id.settingsSdkValue);
            sdkValue.setText(mConfig.getSdkVersion());
        }

        // These three lookups are null-checked, so a layout without the view is skipped instead of
        // throwing.
        ViewGroup vdevice = mFragmentView.findViewById(R.id.deviceInfo);
        if (vdevice!=null) {
            vdevice.setVisibility(showDeviceInfo?View.VISIBLE:View.GONE);
        }

        TextView notificationTitle = mFragmentView.findViewById(R.id.notificationsTitle);
        if (notificationTitle!=null) {
            notificationTitle.setVisibility(showNotificationTitle?View.VISIBLE:View.GONE);
        }

        ViewGroup notifyMeWhenResultsReady = mFragmentView.findViewById(R.id.notifyMeWhenResultReady);
        if (notifyMeWhenResultsReady!=null) {
            notifyMeWhenResultsReady.setVisibility(showNotifyMeWhenResults?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Checks the network before asking. On confirm, the button is disabled, FamilyClearData is
     * posted on the bus and deregistration starts. The response arrives as a
     * DeauthorizeDeviceResponse, and the Subscriber re-enables the button on failure.
     */
    public void confirmDeregister() {
        if (isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_TITLE",R.string.deregister))
                    .setMessage(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION",R.string.deregisterContent))
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Being added is only logged; the steps below run either way.
                                    if (isAdded()) {
                                        CLog.i(TAG, "Confirmed deregister");
                                    } else {
                                        CLog.w(TAG, "The fragment is not currently added");
                                    }
                                    mDeregisterButton.setEnabled(false);
                                    BusProvider.bus.post(new GroupManager.FamilyClearData());
                                    mModel.getAccountManager().deregisterDevice(null);
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // create an alert dialog
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        } else {
            // When offline, only an error dialog is shown and no confirmation is offered.
            mActivity.showDialog(R.string.deregister, R.string.network_error_body, true);
        }

    }

    /**
     * Called on each resume, so the version, ids and drive detector label are refreshed every time
     * the screen returns.
     */
    public void fillAbout() {
        setTextView(R.id.aboutVersionValue, mConfig.getAppVersion());
        long uid = mUserManager.getUserID();
        if (getResources().getBoolean(R.bool.isUserIdValueAlwaysVisibile)) {
            setTextView(R.id.aboutUserIdValue, "" + uid);
        } else {
            mFragmentView.findViewById(R.id.userIdKey).setVisibility(View.GONE);
            mFragmentView.findViewById(R.id.aboutUserIdValue).setVisibility(View.GONE);
        }
        // Shows the first 8 characters of the device id; an id shorter than 8 characters makes
        // substring throw.
        setTextView(R.id.aboutDeviceIdValue, mConfig.getDeviceID().substring(0, 8));
        mFragmentView.findViewById(R.id.aboutServerURLHeader).setVisibility(View.GONE);
        mFragmentView.findViewById(R.id.aboutServerURLValue).setVisibility(View.GONE);

        // When editing is enabled, a button replaces the plain value. A click sends a
        // SetTagUserRequest whose flag is true when the current detector is PHONE_ONLY. On
        // success, the active detector is read again to relabel the button.
        if (getResources().getBoolean(R.bool.enableEditDriveDetector)) {
            mFragmentView.findViewById(R.id.aboutDriveDetectorValue).setVisibility(View.GONE);
            final Button button = mFragmentView.findViewById(R.id.editDriveDetectorButton);
            button.setVisibility(View.VISIBLE);
            // A fresh listener is set on every resume, replacing the previous one on the same
            // button.
            button.setText(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!getModel().isNetworkAvailable()) {
                        toast(TAG, R.string.network_error_body, Toast.LENGTH_SHORT);
                    } else {
                        toast(TAG, R.string.driveDetectorEditStart, Toast.LENGTH_SHORT);
                        getModel().getAccountManager().setTagUser(new SetTagUserRequest(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY), new NetworkCallback<SetTagUserResponse>() {
                            @Override
                            public void post(SetTagUserResponse postResponse) {
                                CLog.v(TAG, "changed " + postResponse);
                                if (postResponse.isSuccess) {
                                    button.setText(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag));
                                } else {
                                    // On failure the label is left unchanged and only a long toast
                                    // is shown.
                                    toast(TAG, R.string.driveDetectorEditFailure, Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Without editing, the label is PHONE_ONLY versus any other detector type.
            String driveDetector = (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY) ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag);
            setTextView(R.id.aboutDriveDetectorValue, driveDetector);
        }
    }

    /**
     * Indexes the minutes array directly; an index past its end throws.
     */
    public int getSuspendDurationMinutes(int index) {
        return getResources().getIntArray(R.array.settingsSuspendModeValuesMinutes)[index];
    }

    /**
     * Linear search returning the first matching position. A value that is not found yields 0, so
     * an unknown duration selects the first entry.
     */
    public int getSuspendIndex(int value)
    {
        int[] minutes = getResources().getIntArray(R.array.settingsSuspendModeValuesMinutes);

        for (int i=0; i<minutes.length; ++i) {
            if (minutes[i]==value) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here so that the fragment view and mActivity exist before any lookups.
        configureUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_settings;
        mTitleResId = R.string.menu_settings;
        // One subscriber per fragment instance, reused across each resume and pause.
        mSubscriber = new Subscriber();
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
        // Pairs with the register in onResume; events posted while paused do not reach this
        // subscriber.
        BusProvider.bus.unregister(mSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();

        analyticsLogger.logAnalytics(SCREEN, true);
        BusProvider.bus.register(mSubscriber);
        fillAbout();
    }

    /**
     * Set up controls for Facebook friend sharing UI.
     */
    public void setupSharingWithFacebookFriends() {
        // The toggle is live when Facebook is logged in without a denied friends permission, or
        // when the account is linked with auto-friending already on. For example, a linked account
        // with auto-friending off and no login falls to the login-dialog branch.
        boolean fbLoggedIn = mActivity.facebookIsLoggedIn();
        boolean fbLinked = mModel.getAccountManager().isFacebookLinked();
        boolean permissionCheckPassed = !mActivity.getSocialFeatures().isFriendsPermissionDenied();
        boolean autoFriendingEnabled = mModel.getAccountManager().isFacebookAutoFriendingEnabled();

        boolean shouldChangeToggle = (fbLoggedIn && permissionCheckPassed) || (fbLinked && autoFriendingEnabled);
        if (shouldChangeToggle) {
            // show setting
            mAutoFbFriends.setChecked(autoFriendingEnabled);
            // A click listener, not a change listener: by the time it runs the switch has already
            // flipped, so isChecked is the requested state. A programmatic setChecked never
            // triggers a push.
            mAutoFbFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean isChecked = mAutoFbFriends.isChecked();
                    FacebookProfileRequest data = new FacebookProfileRequest();
                    data.setAutofriendingEnabled(isChecked);
                    mModel.getAccountManager().pushFacebookProfile(data, new NetworkCallback<FacebookProfileResponse>() {
                        @Override
                        public void post(FacebookProfileResponse postResponse) {
                            if (postResponse.isSuccess) {
                                // On success, the bindings are rebuilt from the updated account
                                // state.
                                setupSharingWithFacebookFriends();
                            } else {
                                mAutoFbFriends.setChecked(!isChecked); //revert UI to reflect actual state.
                                mActivity.toast(TAG, getString(R.string.appserver_error_code_22), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            });

            // Here the info button only explains the feature; no login is offered.
            mSharingWithFbInfoButton.setOnClickListener(view -> showFacebookLoginDialog(false));
        } else {
            //show login dialog
            mSharingWithFbInfoButton.setOnClickListener(view -> showFacebookLoginDialog(true));
            // The click still flips the switch, and the dialog's OK button unchecks it again.
            mAutoFbFriends.setOnClickListener(view -> showFacebookLoginDialog(true));
        }
    }

    /**
     * With fullLogin, the dialog hosts a Facebook login button whose result is linked to the
     * account; otherwise it shows only a description. Either dialog is stored in
     * mFacebookLoginDialog and can be dismissed by tapping outside.
     */
    public void showFacebookLoginDialog(boolean fullLogin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_link_email_facebook, null);
        LoginButton loginButton = (LoginButton) dialogView.findViewById(R.id.link_email_facebook_button);
        if (fullLogin) {
            loginButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email"));
            // The callback is registered on the activity's callback manager, which must receive
            // the login activity result for onSuccess to fire.
            loginButton.registerCallback(mActivity.getSocialFeatures().getCallbackManager(),
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            FacebookProfileRequest data = new FacebookProfileRequest();
                            data.setFacebookToken(loginResult.getAccessToken().getToken());
                            // Auto-friending is requested only when the friends permission was not
                            // denied during this login.
                            data.setAutofriendingEnabled(!mActivity.getSocialFeatures().isFriendsPermissionDenied());
                            mModel.getAccountManager().pushFacebookProfile(data, new NetworkCallback<FacebookProfileResponse>() {
                                @Override
                                public void post(FacebookProfileResponse postResponse) {
                                    if (postResponse.isSuccess) {
                                        // The response can arrive after the fragment is detached;
                                        // returning early also skips the toggle update and the
                                        // dialog dismissal.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        Toast.makeText(getActivity().getApplicationContext(), R.string.settings_connected_to_fb, Toast.LENGTH_LONG).show();
                                        mAutoFbFriends.setChecked(!mActivity.getSocialFeatures().isFriendsPermissionDenied());
                                        // The toggle is set first, and then the bindings are
                                        // rebuilt, now taking the live-toggle branch since login
                                        // succeeded.
                                        setupSharingWithFacebookFriends();
                                        if (mFacebookLoginDialog != null) {
                                            mFacebookLoginDialog.dismiss();
                                        }
                                    } else {
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity().getApplicationContext(), R.string.settings_unable_to_link_facebook, Toast.LENGTH_LONG).show();
                                        }
                                        //Logout from facebook so we can try again next time.
                                        mActivity.getSocialFeatures().facebookLogout();
                                    }
                                }
                            });
                        }

                        // Cancel and error leave the dialog open with no state change.
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException exception) {

                        }
                    });
            builder.setView(dialogView)
                    // Add action buttons
                    .setMessage(R.string.settings_auto_fb_friends_connect)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Unchecks the toggle that the opening click flipped, since linking
                            // did not complete through this button.
                            mAutoFbFriends.setChecked(false);
                            dialog.dismiss();
                        }
                    });

        } else {
            builder.setMessage(R.string.settings_auto_fb_friends_description)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
        // Shared title for both dialog variants.
        builder.setTitle(getString(R.string.settings_auto_fb_friends));

        // Stored before showing so that a later successful login can dismiss it.
        mFacebookLoginDialog = builder.create();
        mFacebookLoginDialog.setCanceledOnTouchOutside(true);
        mFacebookLoginDialog.show();
    }

    private class Subscriber {
        public Subscriber() {

        }

        @Subscribe
        public void onDeauthorizeDeviceResponse(DeauthorizeDeviceResponse response) {
            // Only failures are handled: an error dialog is shown and the button is re-enabled so
            // deregistration can be retried.
            if (!response.isSuccess) {
                mActivity.showDialog(R.string.deregister, R.string.network_error_body, false);
                mDeregisterButton.setEnabled(true);
            }
        }

        @Subscribe
        public void onSuspendEndDate(StandbyEndDate date) {
            // Renders the standby banner from the end date posted after a reload; a null end date
            // hides it.
            TextView text = (TextView) mFragmentView.findViewById(R.id.settingsSuspendTextView);
            if (date.endDate != null) {
                // We still have a suspension date set.
                LocalDate nowDate = new LocalDate();
                // Joda's LocalDate(Object) constructor takes the calendar day of the instant in the
                // default time zone.
                LocalDate endDate = new LocalDate(date.endDate);
                // Counts whole calendar days between the end date and today. Zero means the period
                // ends today, so only a short time is shown; any other count shows a short date.
                Days days = Days.daysBetween(endDate, nowDate);
                DateFormat format = Days.days(0).equals(days) ? DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()) : DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                String fmt = getString(R.string.dashSuspendBanner);
                // The formatted time or date is inserted into the dashSuspendBanner format string.
                String formatted = String.format(fmt, format.format(date.endDate));
                text.setText(formatted);
                text.setVisibility(View.VISIBLE);

                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the banner asks the activity to show the fragment registered
                        // under this class's TAG.
                        mActivity.showFragment(SettingsFragment.TAG);
                    }
                });
            } else {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Equivalent to an exclusive-or. For example, (true, true) gives false and (false, true) gives
     * true; with no reversal the input is returned unchanged.
     */
    private boolean checkUnitsOrder(boolean shouldShowMiles, boolean revereOrder) {
        return revereOrder? !shouldShowMiles : shouldShowMiles;
    }
}
