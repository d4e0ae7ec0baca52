/*
 * Opens the tag-linking flow. Its continue button first checks that the network is available. It
 * then opens the nickname step, or, when resource flags turn off both nickname editing and
 * registration-as-nickname, the registration step with a null nickname. A help link opens the
 * email contact screen. With navigation disabled, two further exits can appear, both going to
 * TabFragment: a skip link allowed by a resource flag or the profile, and a bypass shown outside
 * release mode. With navigation disabled, back finishes the activity.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.sdk.CLog;

public class EnableTagV1StartFragment extends DwFragment {


    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    public static String TAG = EnableTagV1StartFragment.class.getSimpleName();

    public boolean mIsNavigationDisabled;

    /**
     * The flag is the only argument, and every later step of the flow receives it.
     */
    public static EnableTagV1StartFragment newInstance(boolean is_navigation_disabled) {
        EnableTagV1StartFragment fragment = new EnableTagV1StartFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, is_navigation_disabled);
        fragment.setArguments(args);
        CLog.v(TAG, "EnableTagStartFragment newInstance");
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);

        View continueButton = mFragmentView.findViewById(R.id.enableTagContinue);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each click rather than once, so a retry succeeds after connectivity
                // returns.
                if (!mModel.isNetworkAvailable())
                    mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, false);
                else {
                    boolean isVehicleNicknameEditable = getResources().getBoolean(R.bool.isVehicleNicknameEditable);
                    boolean enableTagUseRegistrationAsNickname = getResources().getBoolean(R.bool.enableTagUseRegistrationAsNickname);
                    // Either flag routes through the nickname step; only when both are false does
                    // the flow go to registration with no nickname.
                    if (isVehicleNicknameEditable || enableTagUseRegistrationAsNickname) {
                        mActivity.showFragment(EnableTagV1NicknameFragment.TAG,
                                EnableTagV1NicknameFragment.newInstance(mIsNavigationDisabled));
                    } else {
                        mActivity.showFragment(EnableTagV1RegistrationFragment.TAG,
                                EnableTagV1RegistrationFragment.newInstance(mIsNavigationDisabled, null));
                    }
                }
            }
        });

        TextView helpLink = (TextView) mFragmentView.findViewById(R.id.enableTagHelp);
        // Html.fromHtml lets the string resource carry markup, which is rendered in the TextView.
        helpLink.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedHelp)));
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ContactUsByEmailFragment",
                        ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
            }
        });

        // The resource flag alone is enough to show the link; the profile's allowTagLinkingSkip is
        // consulted only when mProfile is not null.
        if (mIsNavigationDisabled && (getResources().getBoolean(R.bool.enableTagCanBeSkipped) ||
                (mActivity.mProfile != null && mActivity.mProfile.allowTagLinkingSkip))) {
            // only display 'skip' when navigation is disabled and skipping is allowed
            TextView skipView = (TextView) mFragmentView.findViewById(R.id.enableTagSkip);
            skipView.setVisibility(View.VISIBLE);
            skipView.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedSkip)));
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the static in-memory DwApp.SKIP_ENABLE_TAG_PROMPT flag, unlike the
                    // bypass below, which writes a shared preference.
                    DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                    mActivity.showFragment("TabFragment");
                }
            });
        }

        // Checked independently of the block above, so both skip views can be visible at the same
        // time.
        if (mIsNavigationDisabled && !mConfig.isReleaseMode()) {
            // only display option to bypass tag linking outside release mode
            TextView skipView = (TextView) mFragmentView.findViewById(R.id.debugEnableTagSkip);
            skipView.setVisibility(View.VISIBLE);
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored as a shared preference under ENABLE_TAG_SKIPPED before switching to
                    // the tab screen.
                    putSharedPreference("ENABLE_TAG_SKIPPED", true, TAG);
                    mActivity.showFragment("TabFragment");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_start;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns true only after finishing the activity itself; false leaves the back press to the
     * caller's default handling.
     */
    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        if (mIsNavigationDisabled) {
            mActivity.finish();
            return true;
        }
        return false;
    }
}
