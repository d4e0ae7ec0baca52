/*
 * Screen shown when the company configuration could not be fetched, offering a retry or a way to
 * quit. A retry shows the loading indicator and disables the retry button until the fetch callback
 * fires. Success navigates to WelcomeFragment, while an error re-enables the button and shows a
 * dialog. Back and quit both finish the activity.
 */
package com.talvario.drivewell.app;

import android.text.Html;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ConfigType;

public class MobileConfigErrorScreenFragment extends DwRxFragment {
    public final static String TAG = "MobileConfigErrorScreenFragment";

    public static MobileConfigErrorScreenFragment newInstance() {
        return new MobileConfigErrorScreenFragment();
    }

    public MobileConfigErrorScreenFragment() {
        mTitleResId = R.string.mobile_config_screen_title;
        mLayoutResId = R.layout.fragment_mobile_config_error;
        mHasLoadingWidget = true;
    }


    @Override
    public void configureUI() {
        super.configureUI();
        mFragmentView.findViewById(R.id.but_retry_fetch_config).setOnClickListener(v -> onFetchAgain());

        TextView exitText = (TextView) mFragmentView.findViewById(R.id.but_cancel_fetch_config);
        exitText.setOnClickListener(v -> onCancelExit());
        // Html.fromHtml renders markup contained in the quit-link string resource.
        exitText.setText(Html.fromHtml(getString(R.string.mobile_config_screen_quit_link)));

        setLoadingDialogTitle(R.string.fetching_config_loading_label);
    }

    @Override
    public boolean onBackPressed() {
        mActivity.finish();
        // Returning true consumes the back press after finishing the activity.
        return true;
    }

    public void onCancelExit() {
        stopLoadingIndicator();
        mActivity.finish();
    }

    public void onError(Throwable e){
        stopLoadingIndicator();
        // Re-enabled so the user can try again after dismissing the dialog.
        mFragmentView.findViewById(R.id.but_retry_fetch_config).setEnabled(true);
        errorAcknowledgeDialog(getString(R.string.fetching_config_error_dialog_title),
                getString(R.string.fetching_config_error_message),
                getString(R.string.fetching_config_error_dialog_ok_btn));
    }

    public void onFetchAgain() {
        showLoadingIndicator();
        // Disabling the button prevents a second fetch from starting while one is pending.
        mFragmentView.findViewById(R.id.but_retry_fetch_config).setEnabled(false);
        DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG).fetchConfiguration(clientConfiguration -> onFetchSuccess(clientConfiguration), e -> onError(e));

    }

    public void onFetchSuccess(ClientConfiguration clientConfiguration) {
        stopLoadingIndicator();
        // When this resource flag is set, a deauthorization notice is shown before moving on.
        if (getResources().getBoolean(R.bool.authStateChangeWarning)){
            mActivity.showDialog(R.string.deauthorizedTitle, R.string.deauthorizedContent, false);
        }
        mActivity.showFragment("WelcomeFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The up arrow is hidden so this screen is left only by retrying or quitting.
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
