/*
 * One step of the enable-tag flow with layout and title set in onCreate; tapping Continue asks the
 * hosting activity to show the fragment tagged "TabFragment".
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;

public class EnableTagV1InstallFragment extends DwFragment {

    public static String TAG = "EnableTagActivateFragment";

    public EnableTagV1InstallFragment() {
    }

    public static EnableTagV1InstallFragment newInstance(boolean isNavigationDisabled) {
        EnableTagV1InstallFragment fragment = new EnableTagV1InstallFragment();

        CLog.v(TAG, "EnableTagInstallFragment newInstance");
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFragmentView.findViewById(R.id.enableTagContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation here is by tag only, with no new fragment instance passed.
                mActivity.showFragment("TabFragment");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_install;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
