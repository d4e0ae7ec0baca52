/*
 * Shows the screen that asks for the activity-recognition permission and starts the system prompt
 * when the continue button is tapped. It moves to the tab screen after the user returns from that
 * prompt. onCreate reads an Android 11 flag once, and that flag picks both the layout and which
 * setup path runs later. onViewCreated fills the older layout's title and description.
 * onActivityCreated wires the button and builds either the Android 11 or the older view set.
 * onResume uses mFirstDisplayP to tell the first display from the return after the prompt, and
 * only the later one logs the result and navigates.
 */
package com.talvario.drivewell.app;

import androidx.core.text.HtmlCompat;

import android.Manifest;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.FirebaseLogger;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.util.PermissionUtils;

public class RequestActivityRecognitionPermissionFragment extends DwFragment {

    public static final String TAG = "RequestActivityRecognitionPermissionFragment";
    public FirebaseLogger mFirebaseAnalytics;
    /**
     * Starts true and is cleared on the first resume that is not a denial, so onResume can tell
     * the initial display from the return after the system prompt.
     */
    public boolean mFirstDisplayP = true;
    public boolean mIsRegistration;

    /**
     * Set once in onCreate and read by every step that differs between layouts: the layout choice,
     * the texts filled in onViewCreated, the setup branch and the more-info message.
     */
    public boolean mShouldShowAndroid11Features = false;
    public TextView whyNeedPermission;
    public TextView title;
    public TextView description;
    public boolean isRewardsProgram = false;
    public boolean isDiscountProgram = false;

    /**
     * The phrase highlighted inside the Android 11 description; it must be set before getInfoText
     * formats the description with it.
     */
    public String mAllowText;

    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.MOTION_PERMISSION;

    /**
     * Used outside registration: the title turns red, and only when an action bar exists is it
     * hidden, the spacing row shown and the close button wired to the tab screen; without one the
     * close button gets no listener.
     */
    private void configureNonRegistrationUI() {
        TextView infoHeader = (TextView) mFragmentView.findViewById(R.id.activity_permission_title);
        Resources res = getResources();
        infoHeader.setTextColor(res.getColor(R.color.retry_permissions_font_red));
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
            mFragmentView.findViewById(R.id.action_bar_spacing).setVisibility(View.VISIBLE);
            mFragmentView.findViewById(R.id.close_button).setOnClickListener(view -> mActivity.showFragment("TabFragment"));
        }
    }

    private void logMotionPermissionStatus() {
        if (PermissionUtils.hasUserActivityPermissions(mActivity)) {
            mFirebaseAnalytics.logEvent(mActivity, AppAnalyticsScreenDw.ALLOWED_MOTION_PERMISSION.getCategory());
        } else {
            mFirebaseAnalytics.logEvent(mActivity, AppAnalyticsScreenDw.REFUSED_MOTION_PERMISSION.getCategory());
        }
    }

    public static RequestActivityRecognitionPermissionFragment newInstance() {
        RequestActivityRecognitionPermissionFragment f = new RequestActivityRecognitionPermissionFragment();
        CLog.v(TAG, "RequestActivityRecognitionPermissionFragment newInstance");
        return f;
    }

    /**
     * Picks the message variant that matches the layout and fills the app name into its
     * placeholder; OK just cancels the dialog.
     */
    private void showMoreInfoDialog() {
        int moreInfoText = (mShouldShowAndroid11Features)? R.string.activity_permission_dialog_more_info_text_v2 :
                R.string.activity_permission_dialog_more_info_text;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        dialogBuilder.setTitle(getString(R.string.activity_permission_dialog_title));
        dialogBuilder.setMessage(
                String.format(
                        getString(moreInfoText), getString(R.string.app_name)));
        dialogBuilder.setPositiveButton(getString(R.string.ok),
                (dialog, id) -> dialog.cancel());
        dialogBuilder.show();
    }


    /**
     * Formats the description chosen by selectDetailsToDisplay with the app name and mAllowText as
     * its two arguments, so mAllowText must already be set.
     */
    public String getInfoText() {
        String appName = getString(R.string.app_name);
        int description = selectDetailsToDisplay();
        return getResources().getString(description, appName, mAllowText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the presence of the key is tested, so an IS_REGISTRATION argument with any value,
        // even false, marks registration.
        mIsRegistration = getArguments() != null && getArguments().containsKey("IS_REGISTRATION");
        mFirebaseAnalytics = FirebaseLogger.newInstance(getContext());

        isDiscountProgram = getResources().getBoolean(R.bool.enableDiscountsProgram);
        isRewardsProgram = getResources().getBoolean(R.bool.enableRewardsProgram);


        View button = mFragmentView.findViewById(R.id.activity_permission_continue);
        // Each tap logs the request, marks the onboarding view when Utils.useAndroid11 says so,
        // and opens the system prompt; the outcome is handled on the next onResume, not here.
        button.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent(mActivity, AppAnalyticsScreenDw.REQUESTED_MOTION_PERMISSION.getCategory());
            if(Utils.useAndroid11(mActivity)){
                mActivity.setActivityPermViewedDuringOnboarding();
            }
            String[] permissions = new String[]{Manifest.permission.ACTIVITY_RECOGNITION};
            // 204 is the request code for the activity recognition permission
            androidx.core.app.ActivityCompat.requestPermissions(mActivity,
                    permissions, 204);
        });


        // The two branches look up different view ids, so they must follow the same flag that
        // chose the layout in onCreate.
        if (mShouldShowAndroid11Features) {
            configureAndroid11UI();
        } else {
            configureAndroid10UI();
        }

        if (mIsRegistration) {
            mFirebaseAnalytics.logEvent(mActivity, AppAnalyticsScreenDw.COMPLETED_REGISTRATION.getCategory());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs both Android 11 or newer and the resource flag; mLayoutResId is set here from the
        // same flag, before any view is looked up.
        mShouldShowAndroid11Features = isAndroid11OrAbove()
                && getResources().getBoolean(R.bool.shouldUseAndroid11);
        mLayoutResId = (mShouldShowAndroid11Features) ? R.layout.activity_recognition_permission_fragment_api30 : R.layout.activity_recognition_permission_fragment;
        mTitleResId = R.string.menu_activity_permission;
        mShowMenuManualRecord = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the action bar that onResume and configureNonRegistrationUI hide, skipping this
        // when the activity is gone, destroyed or has no action bar.
        if (mActivity != null && !mActivity.isDestroyed()
                && mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume()");
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }

        // A denied request skips the screen: on the first display the request balance still drops
        // by one, then the tab screen is shown. Otherwise the first resume has the flag true, so
        // the balance drops by one, the flag clears and the screen stays. The next resume, after
        // the prompt returns, finds the flag false, logs granted or refused and shows the tab
        // screen.
        if (Utils.permissionRequestDenied(mActivity, Manifest.permission.ACTIVITY_RECOGNITION)) {
            if (mFirstDisplayP) {
                mActivity.updateUserActivityPermissionRequestBalance(-1);
            }
            mActivity.showFragment("TabFragment");
            return;
        }
        analyticsLogger.logAnalytics(SCREEN, true);
        if (mFirstDisplayP) {
            mFirstDisplayP = false;
            mActivity.updateUserActivityPermissionRequestBalance(-1);
        } else {
            logMotionPermissionStatus();
            mActivity.showFragment("TabFragment");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before onActivityCreated, so the older layout gets its HTML title and description
        // here; on the Android 11 path configureAndroid11UI fills these views instead.
        String appName = getString(R.string.app_name);
        title = mFragmentView.findViewById(R.id.activity_permission_title);
        description = mFragmentView.findViewById(R.id.activity_permission_description);
        title.setTypeface(null, Typeface.BOLD);
        if (!mShouldShowAndroid11Features) {
            title.setText(HtmlCompat.fromHtml(getString(R.string.activity_permission_title,
                    appName), 0));
            description.setText(HtmlCompat.fromHtml(getString(R.string.activity_permission_description,
                    appName), 0));
        }
    }

    private void configureAndroid10UI() {
        whyNeedPermission = mFragmentView.findViewById(R.id.activity_permission_why);
        whyNeedPermission.setOnClickListener(v -> showMoreInfoDialog());

        // During registration the step indicator appears only while the permission is still
        // missing.
        if (mIsRegistration) {
            if (!PermissionUtils.hasUserActivityPermissions(mActivity)) {
                mFragmentView.findViewById(R.id.step).setVisibility(View.VISIBLE);
            }
        } else {
            configureNonRegistrationUI();
        }
    }

    private void configureAndroid11UI() {
        mAllowText = getResources().getString(R.string.activity_permission_description_allow);
        String infoText = getInfoText();
        // Only the first occurrence is highlighted. For a description "Tap Allow to go on" and
        // mAllowText "Allow", the spans cover indexes 4 to 9. If the phrase is absent, indexOf
        // gives -1, so no span is set and an error is logged.
        int allowIndex = infoText.indexOf(mAllowText);
        int lastAllowIndex = allowIndex + mAllowText.length();
        SpannableString styledInfoText = new SpannableString(infoText);
        if (allowIndex >= 0) {
            styledInfoText.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(mActivity, R.color.dodger_blue)), allowIndex, lastAllowIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledInfoText.setSpan(new StyleSpan(Typeface.BOLD), allowIndex, lastAllowIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            CLog.e(TAG, "Word to be highlighted not in the parent string", null);
        }
        title = mFragmentView.findViewById(R.id.activity_permission_title);
        description = mFragmentView.findViewById(R.id.activity_permission_description);

        // This local int shadows the title field, which is why the next line writes this.title.
        int title = selectTitleToDisplay();
        this.title.setText(getString(title));
        description.setText(styledInfoText);

        whyNeedPermission = mFragmentView.findViewById(R.id.more_info);
        whyNeedPermission.setOnClickListener(v -> showMoreInfoDialog());

    }


    /**
     * Rewards wins when both program flags are true; with neither flag, the location title string
     * is the fallback.
     */
    public int selectTitleToDisplay() {
        return isRewardsProgram ? R.string.reward_permission_title :
                isDiscountProgram ? R.string.discount_permission_title : R.string.location_permission_title;
    }

    public int selectDetailsToDisplay() {
        return isRewardsProgram ? R.string.reward_activity_permission_description_v2 :
                isDiscountProgram ? R.string.discount_activity_permission_description_v2 :
                        R.string.activity_permission_description_v2;
    }

}
