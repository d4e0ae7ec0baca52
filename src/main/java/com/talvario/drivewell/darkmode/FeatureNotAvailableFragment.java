/*
 * Shows a screen that DarkModeManager puts in place of VariableLeaderboardFragment in SEMILIVE
 * mode; onCreate only sets its layout and uses the app name as the title.
 */
package com.talvario.drivewell.darkmode;

import android.os.Bundle;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwFragment;

public class FeatureNotAvailableFragment extends DwFragment {

    public static final String TAG = "DarkFragment";

    public static FeatureNotAvailableFragment newInstance() {
        return new FeatureNotAvailableFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_feature_not_available;
        mTitleResId = R.string.app_name;
    }
}
