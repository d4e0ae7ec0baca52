/*
 * Shows a full-screen lockout whose kind is an integer passed in the arguments; only the
 * background-restriction kind is handled. Each resume hides the action bar, logs the screen and
 * rebuilds the step list. If the restriction no longer applies, it sets the show-lockout
 * preference to true and moves to another fragment. The dismiss button sets that preference to
 * false and moves on. The fix button opens this app's system details settings, and the action bar
 * is shown again when the fragment is destroyed.
 */
package com.talvario.drivewell.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.helpers.Helpers;

import androidx.fragment.app.FragmentManager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

/**
 * Shows a dismissible lockout.
 * This can be configured to display a different lockout type by changing the lockout type.
 * When a different lockout type is added you have to add its case to the setupLockout method.
 */
public class DismissibleLockoutFragment extends DwFragment {
    public static final String TAG = "DismissibleLockoutFragment";
    public static final String EXTRA_LOCKOUT_TYPE = "lockout_type";
    /**
     * The only lockout type the switch statements below handle.
     */
    public static final int LOCKOUT_BACKGROUND_RESTRICTION = 0;

    public int lockoutType;

    public TextView detailsView;
    public TextView stepsView;
    public LinearLayout stepsLinearLayout;

    /**
     * Inflates one step row, fills its marker and text from string resources, and appends it to
     * the steps layout, so rows appear in call order.
     */
    private void addStep(int markerId, int stepId) {
        String stepMark = getString(markerId);
        String step = getString(stepId);
        ConstraintLayout constraintLayout = (ConstraintLayout)LayoutInflater.from(mActivity).inflate(R.layout.item_lockout_step,
                null);
        if (constraintLayout == null) {
            return;
        }
        ((android.widget.TextView) constraintLayout.findViewById(R.id.step_marker)).setText(stepMark);
        ((android.widget.TextView) constraintLayout.findViewById(R.id.step)).setText(step);
        stepsLinearLayout.addView(constraintLayout);
    }

    /**
     * The details text has the app name inserted into it, followed by three bullet steps in a
     * fixed order.
     */
    private void configureRestrictionLockout() {
        detailsView.setText(getString(R.string.bg_restriction_lockout_details, getString(R.string.app_name)));
        stepsView.setText(getString(R.string.restriction_lockout_steps));

        addStep(R.string.bullet_point, R.string.restriction_lockout_step_one);
        addStep(R.string.bullet_point, R.string.restriction_lockout_step_two);
        addStep(R.string.bullet_point, R.string.restriction_lockout_step_three);
    }

    /**
     * Maps the lockout type to its analytics screen; for any type without a case it logs an error
     * and logs no analytics.
     */
    private void logScreenAnalytics(boolean isShown) {
        AppAnalyticsScreenDw screen = null;

        switch (lockoutType) {
            case LOCKOUT_BACKGROUND_RESTRICTION:
                screen = AppAnalyticsScreenDw.RESTRICTION_LOCKOUT;
                break;
        }

        if (screen == null) {
            CLog.e(TAG, "Screen for analytics was null. Should not have happened", null);
            return;
        }

        analyticsLogger.logAnalytics(screen, isShown);
    }

    /**
     * The type goes into the arguments so that onCreate can read it back, including when the
     * system recreates the fragment.
     */
    public static DismissibleLockoutFragment newInstance(int lockoutType) {
        DismissibleLockoutFragment fragment = new DismissibleLockoutFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_LOCKOUT_TYPE, lockoutType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Picks the fragment to show on leaving: the entry just below the top of the back stack, or
     * "TabFragment" if the stack is empty, has one entry, has an unnamed top, or that entry is the
     * tab screen or this lockout. Example: names A, ProfileFragment, DismissibleLockoutFragment
     * give count 3; the top is at index 2 and the previous entry at index 1, so "ProfileFragment"
     * is returned.
     */
    private String selectFragmentToDisplay() {
        String tabFragment = "TabFragment";
        int numFragments = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        if (numFragments == 0) {
            return tabFragment;
        }

        FragmentManager.BackStackEntry topFragment = mActivity.getSupportFragmentManager().getBackStackEntryAt(numFragments - 1);
        String topTag = topFragment.getName();

        String previousTag = null;
        if (numFragments > 1) {
            FragmentManager.BackStackEntry nextFragment = mActivity.getSupportFragmentManager().getBackStackEntryAt(numFragments - 2);
            previousTag = nextFragment.getName();
        }

        return (topTag == null || previousTag == null || tabFragment.equalsIgnoreCase(previousTag)
                || DismissibleLockoutFragment.TAG.equalsIgnoreCase(previousTag)) ? tabFragment : previousTag;
    }

    private void setupLockout() {
        // setupLockout runs on every resume, so old rows are cleared first; without this the steps
        // would be appended again each time.
        stepsLinearLayout.removeAllViews();

        switch (lockoutType) {
            case LOCKOUT_BACKGROUND_RESTRICTION:
                //cancel any potential notification sent while showing this lockout
                NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(ServiceNotificationReceiver.RESTRICTION_NOTIFICATION_ID);

                // The lockout stays only while the restriction holds; otherwise the preference is
                // set back to true and the screen moves on.
                if (BatteryOptimizationUtils.isBackgroundRestricted(mActivity)) {
                    configureRestrictionLockout();
                } else {
                    Sp.get(mActivity).edit().putBoolean("PREF_SHOW_RESTRICTION_LOCKOUT", true).apply();
                    mActivity.showFragment(selectFragmentToDisplay());
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView title = mFragmentView.findViewById(R.id.title);
        title.setText(getString(R.string.lockout_title));
        title.setTypeface(Typeface.DEFAULT_BOLD);

        ImageButton dismissButton = mFragmentView.findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(v -> {
            // Set to false here, while setupLockout sets it to true when the restriction has
            // cleared.
            Sp.get(mActivity).edit().putBoolean("PREF_SHOW_RESTRICTION_LOCKOUT", false).apply();
            mActivity.showFragment(selectFragmentToDisplay());
        });

        Button fixButton = mFragmentView.findViewById(R.id.fix_button);
        fixButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI built from this app's package name makes the settings screen open
            // on this app's own details page.
            intent.setData(Uri.parse(Helpers.newBuilder("package:").append(mActivity.getPackageName()).toString()));
            startActivity(intent);
        });

        // Kept in fields for setupLockout, which runs in onResume after this method.
        detailsView = mFragmentView.findViewById(R.id.details);
        stepsView = mFragmentView.findViewById(R.id.steps);
        stepsLinearLayout = mFragmentView.findViewById(R.id.steps_layout);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_dismissible_lockout;
        mTitleResId = R.string.menu_lockout;

        // Requires the arguments set by newInstance; a Bundle missing the key gives 0, which is
        // LOCKOUT_BACKGROUND_RESTRICTION.
        lockoutType = getArguments().getInt(EXTRA_LOCKOUT_TYPE);
    }

    @Override
    public void onPause() {
        super.onPause();
        logScreenAnalytics(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is hidden while the lockout is shown and shown again in onDestroy.
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().hide();
        }

        logScreenAnalytics(true);
        setupLockout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The activity may be gone or finishing by now, so it and its action bar are checked
        // before the bar is shown again.
        if (mActivity != null && !mActivity.isDestroyed() && mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().show();
        }
    }
}
