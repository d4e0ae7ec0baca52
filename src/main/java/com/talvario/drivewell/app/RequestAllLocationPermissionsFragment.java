/*
 * Shows the location permission screen and requests full location access when the continue button
 * is tapped. After the user returns it moves on to the activity-permission step, an educational
 * popup or the tab screen. onCreate picks one of two layouts from an Android 11 flag, and
 * onViewCreated fills the older layout's texts. onActivityCreated wires the button and then builds
 * either the Android 11 views or the older extras. On the Android 11 path, phrases are highlighted
 * with one color span and one bold span that are created once and shared. onResume counts the
 * first display against the location request balance and calls showNextFragment after a denial or
 * on the following resume.
 */
package com.talvario.drivewell.app;

import androidx.core.text.HtmlCompat;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.util.FirebaseLogger;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.util.PermissionUtils;

public class RequestAllLocationPermissionsFragment extends DwFragment {
    
    public static final String TAG = "RequestAllLocationPermissionsFragment";

    public TextView permissionTitle;
    public TextView permissionDescription;
    public FirebaseLogger firebaseAnalytics;
    public boolean mIsRegistration;
    public boolean mFirstDisplayP = true;
    /**
     * Decided once in onCreate; it selects the layout, whether onViewCreated fills texts, the
     * setup branch in onActivityCreated and the info dialog message.
     */
    public boolean mShouldUseAndroid11Features = false;
    public boolean isRewardsProgram = false;
    public boolean isDiscountProgram = false;
    public String mAllowAlwaysText;
    /**
     * True only on API 30 or later with the isAppTargetingApi30 resource on; it switches the
     * preview image and the step one and step two texts.
     */
    public boolean isTargetingApi30 = false;
    /**
     * Limits the educational popup to one showing per fragment instance across repeated resumes.
     */
    public boolean isEducationalDialogShown = false;
    /**
     * Both spans are created by initializeSpanDecorationVariables and reused for every highlighted
     * phrase, so they stay null until setupAndroid11Views runs.
     */
    public StyleSpan styleSpan;
    public ForegroundColorSpan colorSpan;
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.LOCATION_PERMISSION;

    /**
     * Reached only on the older layout path, after onViewCreated has set permissionTitle. The
     * spacing and close button listener are applied only when an action bar exists, and the
     * spacing is shown or removed according to the close flag.
     */
    private void configureNonRegistrationUI() {
        permissionTitle.setTextColor(getResources().getColor(R.color.retry_permissions_font_red));
        boolean showCloseButton = getResources().getBoolean(R.bool.shouldShowCloseLocationPermissionScreen);
        if (mActivity.getSupportActionBar() != null) {
            mFragmentView.findViewById(R.id.action_bar_spacing).setVisibility(
                    showCloseButton? View.VISIBLE : View.GONE);       //Need to adjust spacing for close button visibility
            mFragmentView.findViewById(R.id.close_button).setOnClickListener(view -> {
                mActivity.showFragment("TabFragment");
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        // The result is the inverse of shouldShowCloseLocationPermissionScreen: with that flag
        // off, this returns true.
        boolean blockPressOnCloseButton = !getResources().getBoolean(R.bool.shouldShowCloseLocationPermissionScreen);
        return blockPressOnCloseButton;
    }

    /**
     * Mutates styledText in place and also returns it. The indices are computed on infoText, so infoText
     * must be the exact text styledText was built from. When linkText is missing, nothing is highlighted
     * and an error is logged.
     */
    private SpannableString getFinalSpannedText(SpannableString styledText, ForegroundColorSpan colorSpan, StyleSpan styleSpan, String infoText, String linkText) {
        int allowIndex = infoText.indexOf(linkText);
        int lastAllowIndex = allowIndex + linkText.length();
        if (allowIndex >= 0) {
            styledText.setSpan(colorSpan, allowIndex, lastAllowIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(styleSpan, allowIndex, lastAllowIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            CLog.e(TAG, "Word to be highlighted not in the parent string", null);
        }
        return styledText;
    }

    /**
     * The popup text takes the allow-all-time phrase and the app name as format arguments, and
     * that same phrase is the one highlighted; it relies on colorSpan and styleSpan having been
     * created already.
     */
    private void highlightDialogContent(TextView popupTextView) {
        String allowAllTimeSpan = getResources().getString(R.string.allow_all_time);
        String appName = getResources().getString(R.string.app_name);
        String infoText = getResources().getString(R.string.educational_popup_text, allowAllTimeSpan, appName);
        SpannableString styledPopupText = getFinalSpannedText(new SpannableString(infoText), colorSpan, styleSpan,
                infoText, allowAllTimeSpan);
        popupTextView.setText(styledPopupText);
    }

    private void initializeSpanDecorationVariables() {
        int color = androidx.core.content.ContextCompat.getColor(mActivity, R.color.dodger_blue);
        colorSpan = new ForegroundColorSpan(color);
        styleSpan = new StyleSpan(Typeface.BOLD);
    }


    public static RequestAllLocationPermissionsFragment newInstance() {
        RequestAllLocationPermissionsFragment f = new RequestAllLocationPermissionsFragment();
        CLog.v(TAG, "RequestAllLocationPermissionsFragment newInstance");
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        firebaseAnalytics = FirebaseLogger.newInstance(mActivity);
        // Any value stored under IS_REGISTRATION counts, since only the key's presence is tested.
        mIsRegistration = getArguments() != null && getArguments().containsKey("IS_REGISTRATION");

        isDiscountProgram = getResources().getBoolean(R.bool.enableDiscountsProgram);
        isRewardsProgram = getResources().getBoolean(R.bool.enableRewardsProgram);

        View button = mFragmentView.findViewById(R.id.gps_permission_continue);
        // Only logs and requests; the result is picked up in onResume when the fragment returns to
        // the front.
        button.setOnClickListener(view -> {
            firebaseAnalytics.logEvent(mActivity, AppAnalyticsScreenDw.REQUESTED_LOCATION_PERMISSION.getCategory());
            Utils.requestFullLocationPermissions(mActivity);
        });
        // The Android 11 path returns here, so the gps_permission_why listener, the step indicator
        // and configureNonRegistrationUI run only on the older layout.
        if (mShouldUseAndroid11Features) {
            setupAndroid11Views();
            return;
        }
        TextView whyNeedPermission = mFragmentView.findViewById(R.id.gps_permission_why);
        whyNeedPermission.setOnClickListener(v -> showInfoDialog());
        if (mIsRegistration) {
            // During registration the step indicator shows only while PermissionUtils reports
            // activity permission missing.
            if (!PermissionUtils.hasUserActivityPermissions(mActivity)) {
                mFragmentView.findViewById(R.id.step).setVisibility(View.VISIBLE);
            }
        } else {
            configureNonRegistrationUI();
        }
    }

    private int selectTitleToDisplay() {
        return isRewardsProgram ? R.string.reward_permission_title :
                isDiscountProgram ? R.string.discount_permission_title : R.string.location_permission_title;
    }

    private void setupAndroid11Views() {
        TextView title = mFragmentView.findViewById(R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(getString(selectTitleToDisplay()));
        // Must run before the first getFinalSpannedText call below, which would otherwise receive
        // null spans.
        initializeSpanDecorationVariables();
        ImageView previewImg = (ImageView) mFragmentView.findViewById(R.id.request_preview_img);
        if (isTargetingApi30) {
            previewImg.setImageResource(R.drawable.location_popup_icon_v2);
        }
        // Set before getPageDetailString, which formats it into the detail text.
        mAllowAlwaysText = getResources().getString(R.string.allow_all_time);
        String pageDetail = getPageDetailString();
        SpannableString styledPageDetail = getFinalSpannedText(new SpannableString(pageDetail), colorSpan, styleSpan, pageDetail, mAllowAlwaysText);
        TextView detailsTxt = mFragmentView.findViewById(R.id.details);
        detailsTxt.setText(styledPageDetail);

        String whileUsingTxt =(isTargetingApi30) ? getResources().getString(R.string.while_using_app) :
                getResources().getString(R.string.allow_in_settings);
        String stepOneDescription = getResources().getString(R.string.location_permission_step_one, whileUsingTxt);
        SpannableString stepOneDescTxt = new SpannableString(stepOneDescription);
        TextView stepOneTxt = mFragmentView.findViewById(R.id.step_one);
        // The return value is not needed because getFinalSpannedText styles stepOneDescTxt in
        // place.
        getFinalSpannedText(stepOneDescTxt, colorSpan, styleSpan, stepOneDescription, whileUsingTxt);
        stepOneTxt.setText(stepOneDescTxt);

        int stepTwoDescriptionId = (isTargetingApi30) ? R.string.location_permission_step_two_api30 :
                R.string.location_permission_step_two;
        String stepTwoDescription = getResources().getString(stepTwoDescriptionId, mAllowAlwaysText);
        SpannableString stepTwoDescTxt = new SpannableString(stepTwoDescription);
        TextView stepTwoTxt = mFragmentView.findViewById(R.id.step_two);
        getFinalSpannedText(stepTwoDescTxt, colorSpan, styleSpan, stepTwoDescription, mAllowAlwaysText);
        stepTwoTxt.setText(stepTwoDescTxt);

        String infoText = getResources().getString(R.string.gps_permission_more_info);
        SpannableString moreInfoTxt = new SpannableString(infoText);
        // The whole more-info text is one clickable span that opens the info dialog;
        // LinkMovementMethod routes taps to the ClickableSpan, and the transparent highlight color
        // hides the box drawn on tap.
        moreInfoTxt.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    showInfoDialog();
                                }
                            }, 0, moreInfoTxt.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView moreInfo = mFragmentView.findViewById(R.id.more_info);
        moreInfo.setText(moreInfoTxt);
        moreInfo.setMovementMethod(LinkMovementMethod.getInstance());
        moreInfo.setHighlightColor(Color.TRANSPARENT);
    }

    private void showEducationalPopup() {
        Dialog educationalPopup = new Dialog(getContext());
        educationalPopup.setContentView(R.layout.location_permission_educational_dialog);
        // Touches outside do not close the popup, so it normally ends through its buttons: OK logs
        // yes, asks for background location and dismisses; No thanks logs no and opens the
        // activity permission screen.
        educationalPopup.setCanceledOnTouchOutside(false);
        // A transparent window background leaves only the dialog layout's own drawing visible
        // behind the content.
        educationalPopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView popupTextView = educationalPopup.findViewById(R.id.popup_content);
        TextView okTextView = educationalPopup.findViewById(R.id.ok_text);
        TextView cancelTextView = educationalPopup.findViewById(R.id.no_thanks_text);
        highlightDialogContent(popupTextView);
        okTextView.setOnClickListener(view -> {
            analyticsLogger.logAnalytics(AppAnalyticsScreenDw.API30_LOCATION_YES, true);
            Utils.requestBackgroundPermission(mActivity);
            educationalPopup.dismiss();
        });
        cancelTextView.setOnClickListener(view -> {
            analyticsLogger.logAnalytics(AppAnalyticsScreenDw.API30_LOCATION_NO, true);
            mActivity.showActivityPermissionFragment();
            educationalPopup.dismiss();
        });
        analyticsLogger.logAnalytics(AppAnalyticsScreenDw.API30_LOCATION_POPUP_SHOWN, true);
        educationalPopup.show();
    }

    /**
     * Formats the detail string chosen by selectDetailsToDisplay with the app name and
     * mAllowAlwaysText, so mAllowAlwaysText must be set first.
     */
    public String getPageDetailString() {
        String appName = getResources().getString(R.string.app_name);
        int pageDetailId =  selectDetailsToDisplay();
        return getResources().getString(pageDetailId, appName, mAllowAlwaysText);
    }

    private void showInfoDialog() {
        // Picks the message variant that matches the layout and fills the app name into its
        // placeholder.
        int moreInfoText = (mShouldUseAndroid11Features)? R.string.gps_permission_dialog_more_info_text_v2 :
                R.string.gps_permission_dialog_more_info_text;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        dialogBuilder.setTitle(getString(R.string.gps_permission_dialog_title));
        dialogBuilder.setMessage(
                String.format(
                        getString(moreInfoText), getString(R.string.app_name)));
        dialogBuilder.setPositiveButton(getString(R.string.ok),
                (dialog, id) -> dialog.cancel());
        dialogBuilder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs both the resource flag and Android 11 or newer; the layout choice below follows
        // the same flag.
        mShouldUseAndroid11Features = getResources().getBoolean(R.bool.shouldUseAndroid11) && isAndroid11OrAbove();
        isTargetingApi30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getResources().getBoolean(R.bool.isAppTargetingApi30);
        mLayoutResId = (mShouldUseAndroid11Features)? R.layout.fragment_request_location_android_11:R.layout.gps_all_permissions_fragment;
        mTitleResId = R.string.menu_gps_permission;
        mShowMenuManualRecord = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivity != null && !mActivity.isDestroyed()
                && mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
        CLog.v(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }

        // A denied request clears the first-display flag, drops the balance by one if it was the
        // first display, and routes on at once. Otherwise the first resume drops the balance by
        // one and leaves the screen up. The next resume, once the system prompt has returned,
        // calls showNextFragment.
        if (Utils.permissionRequestDenied(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (mFirstDisplayP) {
                mFirstDisplayP = false;
                mActivity.updateLocationPermissionRequestBalance(-1);
            }
            showNextFragment();
            return;
        }
        analyticsLogger.logAnalytics(SCREEN, true);
        CLog.v(TAG, "onResume()");
        if(mFirstDisplayP) {
            mFirstDisplayP = false;
             mActivity.updateLocationPermissionRequestBalance(-1);
        }
        else {
            showNextFragment();
        }
    }

    private void showNextFragment(){
        // Registration with activity permission still missing continues onboarding. The
        // educational popup is shown if it has not been yet and Utils.shouldShowEducationalPopup
        // agrees; otherwise the activity permission screen opens. A second pass after the popup
        // goes straight to the activity permission screen, and every other case goes to the tab
        // screen.
        if (mIsRegistration && !PermissionUtils.hasUserActivityPermissions(mActivity)) {
            if (mIsRegistration) {
                if (!isEducationalDialogShown && Utils.shouldShowEducationalPopup(mActivity)) {
                    isEducationalDialogShown = true;
                    showEducationalPopup();
                } else {
                    mActivity.showActivityPermissionFragment();
                }
            } else {
                mActivity.showFragment("RequestActivityRecognitionPermissionFragment");
            }
        } else {
            mActivity.showFragment("TabFragment");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The Android 11 layout is filled by setupAndroid11Views instead, so permissionTitle and
        // permissionDescription stay unset on that path.
        if(mShouldUseAndroid11Features) return;
        String appName = getResources().getString(R.string.app_name);
        permissionTitle = mFragmentView.findViewById(R.id.gps_permission_title);
        permissionTitle.setText(HtmlCompat.fromHtml(getResources().getString(R.string.gps_permission_title,
                appName), 0));

        permissionDescription = mFragmentView.findViewById(R.id.gps_permission_description);
        // The description format takes the app name twice, once for each placeholder.
        permissionDescription.setText(HtmlCompat.fromHtml(getResources().getString(
                        R.string.gps_permission_allow_all_description, appName, appName), 0));
    }

    /**
     * Rewards wins when both program flags are true; with neither flag, the generic location
     * detail is used.
     */
    public int selectDetailsToDisplay() {
        return isRewardsProgram ? R.string.reward_location_permission_lockout_detail :
                isDiscountProgram ? R.string.discount_location_permission_lockout_detail : R.string.location_permission_detail;
    }
}
