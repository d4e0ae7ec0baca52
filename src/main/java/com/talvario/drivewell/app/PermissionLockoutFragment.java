/*
 * Shows a full-screen block while the app lacks location or physical-activity permission or the
 * activity asks for a Bluetooth lockout, and leaves once nothing is missing. On each resume
 * updateLockoutState picks lockoutType from the current checks, logs an appear analytics event and
 * builds the title, details and step texts with highlighted words. When nothing is missing it asks
 * the activity to show a fragment chosen from the back stack. onPause logs the matching disappear
 * event, and a bus subscriber registered between onStart and onStop re-runs the check when
 * Bluetooth state changes during a Bluetooth lockout.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import app.helpers.Helpers;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.PermissionUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionLockoutFragment extends DwFragment {

    public static final String TAG = "PermissionsLockout";

    /**
     * Values of lockoutType; updateLockoutState sets it, and the text builders, permission check
     * and analytics branch on it.
     */
    public static final int LOCKOUT_MOTION = 0;
    public static final int LOCKOUT_LOCATION = 1;
    public static final int LOCKOUT_LOCATION_AND_MOTION = 2;

    public static final int LOCKOUT_BLUETOOTH = 3;
    public int lockoutType;

    /**
     * Otto handler object, created once in onCreate so the same instance is registered in onStart
     * and unregistered in onStop.
     */
    private class Subscriber {

        @Subscribe
        public void onBluetoothStateChanged(Device.BluetoothState state) {
            Helpers.logVerbose("onBluetoothStateChanged ", state, TAG);
            // Only a Bluetooth lockout reacts, and only once Bluetooth no longer needs a lockout;
            // updateLockoutState then re-checks everything, so it may navigate away or switch to
            // another lockout type.
            if (isBluetoothLockout()) {
                if (isPermissionGranted()) {
                    updateLockoutState();
                }
            }
        }
    }

    public TextView mTitleView;
    public Subscriber mSubscriber;
    public TextView detailsView;
    private boolean mAppearLogged;

    /**
     * The resource is formatted with the combo highlight text, then that text and the permissions
     * word are each colored and bolded at their first occurrence. The permissions word is not a
     * format argument, so it is found only if the resource text contains it; a word not found is
     * logged and left plain.
     */
    private void comboLockoutStepTwo(TextView currentTextView, String permissions) {
        String allTime = getResources().getString(R.string.combo_highlight_both);
        String text = getResources().getString(R.string.combo_lockout_step_two_text, allTime);
        SpannableString spannableString = new SpannableString(text);

        ArrayList<String> toHighlight = new ArrayList<>(Arrays.asList(permissions, allTime));
        for (String eachString : toHighlight) {
            int index = text.indexOf(eachString);
            if (index != -1) {
                // New span objects are made per word because setting one span instance again on
                // the same Spannable moves it instead of adding a second range.
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.dodger_blue)),
                        index, index + eachString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                        index, index + eachString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                CLog.e(TAG, "Word to be highlighted not in the parent string", null);
            }
        }
        currentTextView.setText(spannableString);
    }

    /**
     * Details are formatted with the app name and allow text, and the allow text is highlighted;
     * the title names the app, the numbered steps are hidden and the button asks the system to
     * turn Bluetooth on. The formatted details must contain allowText, since an indexOf of -1 goes
     * straight into setSpan.
     */
    private void configureBtLockoutScreen(String targetAppName, String allowText, int id, ForegroundColorSpan foregroundColorSpan, StyleSpan styleSpan) {
        String detailsText = getResources().getString(id, targetAppName, allowText);
        SpannableString detailsSpan = new SpannableString(detailsText);

        int start = detailsText.indexOf(allowText);
        int end = start + allowText.length();
        detailsSpan.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailsSpan.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailsView.setText(detailsSpan);

        mTitleView.setText(getString(R.string.bluetooth_lockout_title, targetAppName));
        ((Group)mFragmentView.findViewById(R.id.steps_group)).setVisibility(View.GONE);

        View button = mFragmentView.findViewById(R.id.fix_button);
        button.setOnClickListener((v) -> {
            // The recheck after Bluetooth is turned on comes from the bus event, not from this
            // launch.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivity(intent);
        });
    }

    /**
     * The rewards flag is tested first, then the discounts flag, then the plain texts; inside
     * each, combo, motion and location are tested and anything else gets the Bluetooth text. For
     * example, rewards off, discounts on and LOCKOUT_LOCATION give
     * discount_location_permission_lockout_detail.
     */
    private int configureProgramDetailsString() {
        if (getResources().getBoolean(R.bool.enableRewardsProgram)) {
            if (isComboLockout()) {
                return R.string.reward_combo_lockout_details;
            } else if (isMotionLockout()) {
                return R.string.reward_activity_permission_lockout_detail;
            } else if (isLocationLockout()) {
                return R.string.reward_location_permission_lockout_detail;
            } else {
                return R.string.reward_bluetooth_lockout_details;
            }
        } else if (getResources().getBoolean(R.bool.enableDiscountsProgram)) {
            if (isComboLockout()) {
                return R.string.discount_combo_lockout_details;
            } else if (isMotionLockout()) {
                return R.string.discount_activity_permission_lockout_detail;
            } else if (isLocationLockout()) {
                return R.string.discount_location_permission_lockout_detail;
            } else {
                return R.string.discount_bluetooth_lockout_details;
            }
        } else {
            if (isComboLockout()) {
                return R.string.combo_lockout_details;
            } else if (isMotionLockout()) {
                return R.string.activity_lockout_details;
            } else if (isLocationLockout()) {
                return R.string.location_lockout_details;
            } else {
                return R.string.bluetooth_lockout_details;
            }
        }
    }

    private boolean isComboLockout() {
        return lockoutType == LOCKOUT_LOCATION_AND_MOTION;
    }

    private boolean allPermissionsGranted() {
        return PermissionUtils.hasFullLocationPermissions(mActivity)
                && PermissionUtils.hasUserActivityPermissions(mActivity)
                && !mActivity.shouldShowBluetoothLockout();
    }

    private boolean isBluetoothLockout() {
        return lockoutType == LOCKOUT_BLUETOOTH;
    }

    private boolean isLocationLockout() {
        return lockoutType == LOCKOUT_LOCATION;
    }

    private boolean isMotionLockout() {
        return lockoutType == LOCKOUT_MOTION;
    }

    /**
     * The combo case is true when either permission is present. The only caller, the Bluetooth
     * handler, already requires a Bluetooth lockout, so only that case decides there.
     */
    private boolean isPermissionGranted() {
        switch (lockoutType) {
            case LOCKOUT_LOCATION_AND_MOTION:
                return PermissionUtils.hasUserActivityPermissions(mActivity) || PermissionUtils.hasFullLocationPermissions(mActivity);
            case LOCKOUT_LOCATION:
                return PermissionUtils.hasFullLocationPermissions(mActivity);
            case LOCKOUT_MOTION:
                return PermissionUtils.hasUserActivityPermissions(mActivity);
            case LOCKOUT_BLUETOOTH:
                return !mActivity.shouldShowBluetoothLockout();
            default:
                return false;
        }
    }

    private void launchSettings() {
        // Opens this app's system details page through a package: URI; on return, onResume re-runs
        // updateLockoutState.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + mActivity.getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * onAppearP true logs the appear event, false the disappear event; an unknown lockoutType
     * leaves screen null and logs an error instead of sending analytics.
     */
    private void logScreenAnalytics(boolean onAppearP) {
        AppAnalyticsScreenDw screen = null;
        switch (lockoutType) {
            case LOCKOUT_MOTION:
                screen = AppAnalyticsScreenDw.MOTION_LOCKOUT;
                break;
            case LOCKOUT_LOCATION:
                screen = AppAnalyticsScreenDw.LOCATION_LOCKOUT;
                break;
            case LOCKOUT_LOCATION_AND_MOTION:
                screen = AppAnalyticsScreenDw.COMBO_LOCKOUT;
                break;
            case LOCKOUT_BLUETOOTH:
                screen = AppAnalyticsScreenDw.BLUETOOTH_LOCKOUT;
                break;
        }
        if (screen != null) {
            analyticsLogger.logAnalytics(screen, onAppearP);
        } else {
            CLog.e(TAG, "Screen for analytics was null. Should not have happened", null);
        }
    }

    public static PermissionLockoutFragment newInstance() {
        PermissionLockoutFragment fragment = new PermissionLockoutFragment();
        // An empty arguments Bundle; the lockout type is not passed in but worked out in
        // updateLockoutState.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Starts as "TabFragment" and keeps it when count is 0 or 1, when either entry's i is null, or
     * when the candidate equals "TabFragment" or TAG ignoring case. The TAG check means leaving
     * never reopens this lockout. Otherwise it returns the name of the entry at count - 2.
     */
    private String selectFragmentToDisplay() {
        String desiredFragment = "TabFragment";
        int count = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        if (count != 0) {
            androidx.fragment.app.FragmentManager.BackStackEntry top = mActivity.getSupportFragmentManager().getBackStackEntryAt(count - 1);
            String currentFragment = top.getName();
            if (count > 1) {
                androidx.fragment.app.FragmentManager.BackStackEntry nextUp = mActivity.getSupportFragmentManager().getBackStackEntryAt(count - 2);
                desiredFragment = nextUp.getName();
            }
            if (currentFragment == null || desiredFragment == null) {
                desiredFragment = "TabFragment";
            } else if ("TabFragment".equalsIgnoreCase(desiredFragment) || TAG.equalsIgnoreCase(desiredFragment)) {
                desiredFragment = "TabFragment";
            }
        }
        return desiredFragment;
    }

    /**
     * Formats string id with string argumentId as its argument, then highlights the first occurrence of
     * that argument.
     */
    private void setWordSpan(TextView textView, int id, int argumentId, ForegroundColorSpan foregroundColorSpan, StyleSpan styleSpan) {
        // Precondition: the formatted text must contain the argument text, since an indexOf of -1
        // goes straight into setSpan.
        String permissions = getResources().getString(argumentId);
        String permissionText = getResources().getString(id, permissions);
        SpannableString permissionsSpan = new SpannableString(permissionText);

        int start = permissionText.indexOf(permissions);
        int end = start + permissions.length();

        permissionsSpan.setSpan(foregroundColorSpan, start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        permissionsSpan.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(permissionsSpan);
    }

    private void setupLockout() {

        int dodgerBlue = ContextCompat.getColor(mActivity,R.color.dodger_blue);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(dodgerBlue);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

        String appName = getResources().getString(R.string.app_name);

        // Location lockouts highlight allow_all_time; motion, combo and Bluetooth use
        // permissions_allow.
        String allowText = isLocationLockout() ? getResources().getString(R.string.allow_all_time)
                : getResources().getString(R.string.permissions_allow);

        int id = configureProgramDetailsString();

        if (isBluetoothLockout()) {
            configureBtLockoutScreen(appName, allowText, id, foregroundColorSpan, styleSpan);
        } else {
            mTitleView.setText(getString(R.string.lockout_title));
            ((Group)mFragmentView.findViewById(R.id.steps_group)).setVisibility(View.VISIBLE);

            String detailsText;
            // Combo detail strings take only the app name and are shown unhighlighted; the others
            // take the app name and allowText and highlight allowText.
            if (isComboLockout()) {
                detailsText = getResources().getString(id, appName);
            } else {
                detailsText = getResources().getString(id, appName, allowText);
            }

            if (!isComboLockout()) {
                SpannableString detailsSpan = new SpannableString(detailsText);

                int start = detailsText.indexOf(allowText);
                int end = start + allowText.length();
                detailsSpan.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailsSpan.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                detailsView.setText(detailsSpan);
            } else {
                detailsView.setText(detailsText);
            }

            TextView currentTextView = (TextView) mFragmentView.findViewById(R.id.step_one);
            currentTextView.setText(getResources().getString(R.string.activity_lockout_step_one, appName));

            currentTextView = (TextView) mFragmentView.findViewById(R.id.step_two);
            String permissions = getResources().getString(R.string.permissions);

            // Combo lockouts highlight two words in step two, so they use comboLockoutStepTwo
            // rather than the one-word setWordSpan.
            if (!isComboLockout()) {
                setWordSpan(currentTextView, R.string.lockout_tap, R.string.permissions, foregroundColorSpan, styleSpan);
            } else {
                comboLockoutStepTwo(currentTextView, permissions);
            }

            currentTextView = (TextView) mFragmentView.findViewById(R.id.step_three);
            // Step three: motion highlights physical_activity after lockout_tap, combo highlights
            // allow_all_time after combo_lockout_location_prefix, location highlights location
            // after lockout_tap.
            int choiceStep3 = isMotionLockout() ? R.string.physical_activity
                    : (isComboLockout() ? R.string.allow_all_time : R.string.location);
            setWordSpan(currentTextView, isComboLockout() ? R.string.combo_lockout_location_prefix : R.string.lockout_tap, choiceStep3, foregroundColorSpan, styleSpan);

            currentTextView = (TextView) mFragmentView.findViewById(R.id.step_four);
            int choiceStep4 = isMotionLockout() ? R.string.lockout_tap
                    : (isComboLockout() ? R.string.combo_lockout_motion_prefix : R.string.lockout_choose);
            // choiceStep3 is reused as step four's highlighted word: allow_all_time for a location
            // lockout, permissions_allow otherwise. Example: LOCKOUT_MOTION gives lockout_tap
            // formatted with permissions_allow.
            choiceStep3 = !isLocationLockout() ? R.string.permissions_allow : R.string.allow_all_time;
            setWordSpan(currentTextView, choiceStep4, choiceStep3, foregroundColorSpan, styleSpan);

            View button = mFragmentView.findViewById(R.id.fix_button);
            button.setOnClickListener((v) -> launchSettings());
        }
    }

    private void updateLockoutState() {
        // Order matters: both permissions missing gives combo before the single checks, and
        // Bluetooth is checked only once both permissions are present; location granted with
        // activity denied gives LOCKOUT_MOTION. The final else is reached only if the checks
        // change after allPermissionsGranted ran, and it navigates away like the granted case.
        if (!allPermissionsGranted()) {
            if (!PermissionUtils.hasFullLocationPermissions(mActivity)
                    && !PermissionUtils.hasUserActivityPermissions(mActivity)) {
                lockoutType = LOCKOUT_LOCATION_AND_MOTION;
            } else if (!PermissionUtils.hasFullLocationPermissions(mActivity)) {
                lockoutType = LOCKOUT_LOCATION;
            } else if (!PermissionUtils.hasUserActivityPermissions(mActivity)) {
                lockoutType = LOCKOUT_MOTION;
            } else if (mActivity.shouldShowBluetoothLockout()) {
                lockoutType = LOCKOUT_BLUETOOTH;
            } else {
                mActivity.showFragment(selectFragmentToDisplay());
                return;
            }
            // Appear is logged each time a lockout is built, and mAppearLogged lets onPause log
            // the matching disappear.
            logScreenAnalytics(true);
            mAppearLogged = true;
            setupLockout();
        } else {
            mActivity.showFragment(selectFragmentToDisplay());
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here, before onResume fills them through updateLockoutState.
        mTitleView = (TextView) mFragmentView.findViewById(R.id.title);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);

        detailsView = (TextView) mFragmentView.findViewById(R.id.details);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_permission_lockout;
        mTitleResId = R.string.menu_lockout;

        mSubscriber = new Subscriber();
    }

    public void onDestroy() {
        super.onDestroy();
        Activity activity = this.mActivity;
        // Shows the action bar hidden in onResume again, skipped when the activity is gone or
        // already destroyed.
        if (activity != null && !activity.isDestroyed() && this.mActivity.getSupportActionBar() != null) {
            this.mActivity.getSupportActionBar().show();
        }
    }

    public void onPause() {
        super.onPause();
        // Disappear is logged only if an appear was logged since the last pause, so a resume that
        // navigated away logs nothing.
        if (mAppearLogged) {
            logScreenAnalytics(false);
            mAppearLogged = false;
        }
    }

    public void onResume() {
        super.onResume();
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }
        // Re-evaluated on every resume, so returning from the settings page either rebuilds the
        // lockout or leaves it.
        updateLockoutState();
    }

    public void onStart() {
        super.onStart();
        // Registered only while started, so Bluetooth changes made while stopped are handled by
        // the next onResume check instead.
        BusProvider.bus.register(mSubscriber);
    }

    public void onStop() {
        super.onStop();
        BusProvider.bus.unregister(mSubscriber);
    }
}
