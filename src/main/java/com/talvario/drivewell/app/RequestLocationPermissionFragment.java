/*
 * Shows a screen that explains why the app needs location access and leaves for the main tabs once
 * access exists. Each resume logs the screen and checks coarse and fine location; if both are
 * granted it switches to the tab fragment at once. Views, listeners and the analytics logger are
 * set up in onActivityCreated, which the fragment lifecycle runs before onResume, so onResume can
 * use the logger. A "why" link opens an explanatory dialog, and the continue button goes to the
 * tabs whatever the permission state is. A settings dialog guarded by a visibility flag can send
 * the user to this app's system settings page.
 */
package com.talvario.drivewell.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.FirebaseLogger;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

public class RequestLocationPermissionFragment extends DwFragment {
    public static final String TAG = "RequestLocationPermissionFragment";
    public TextView whyNeedPermission;
    public View mContinueButton;
    public FirebaseLogger mFirebaseAnalytics;

    /**
     * Guards displayAppSettings so only one settings dialog is open at a time; it is set before
     * the dialog is built and cleared only in the dialog's cancel listener.
     */
    public boolean isDialogVisible = false;

    /**
     * Its category is what onResume sends to the analytics logger on every resume.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.LOCATION_PERMISSION;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.gps_permission_fragment;
        mTitleResId = R.string.menu_gps_permission;
        mShowMenuManualRecord = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, including the return from the system settings screen, not just
        // the first display.
        mFirebaseAnalytics.logScreen(mActivity, SCREEN.getCategory());

        CLog.v(TAG, "onResume()");
        // Both location permissions granted: move on to the main tabs
        if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Because this check runs on every resume, permissions granted elsewhere while the
            // screen was hidden move the user on as soon as it comes back.
            mActivity.showFragment(TabFragment.class.getSimpleName());
        }
    }

    private void displayAppSettings() {
        if (!isDialogVisible) {
            // Set before building the dialog, so a second call arriving while it is shown does
            // nothing.
            isDialogVisible = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(getString(R.string.gps_permission_you_denied))
                    .setMessage(String.format(getString(R.string.gps_permission_you_denied_description),
                            getString(R.string.app_name)))
                    .setPositiveButton(getString(R.string.gps_permission_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package:" scheme plus this app's package name makes the
                            // details-settings action open this app's page rather than a generic
                            // list.
                            Uri uri = Uri.parse("package:" + mActivity.getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                            // Cancelling (not just dismissing) fires the OnCancelListener below,
                            // which clears isDialogVisible; back presses and outside taps cancel
                            // too, so each way out resets the flag.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            isDialogVisible = false;
                            dialogInterface.dismiss();
                        }
                    });
            builder.show();
        }
    }

    public static RequestLocationPermissionFragment newInstance() {
        RequestLocationPermissionFragment fragment = new RequestLocationPermissionFragment();
        CLog.v(TAG, "RequestLocationPermissionFragment newInstance");
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreate because it needs mActivity; onResume depends on it
        // being non-null.
        mFirebaseAnalytics = FirebaseLogger.newInstance(mActivity);

        whyNeedPermission = (TextView) mFragmentView.findViewById(R.id.gps_permission_why);
        whyNeedPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // The description string takes the app name as its format argument.
                builder.setTitle(getString(R.string.gps_permission_dialog_title))
                        .setMessage(String.format(getString(R.string.gps_permission_dialog_description),
                                getString(R.string.app_name)))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });
        mContinueButton = mFragmentView.findViewById(R.id.gps_permission_continue);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes to the tabs without checking permissions, so the user can skip granting
                // them.
                mActivity.showFragment(TabFragment.class.getSimpleName());
            }
        });
        mActivity.updateLocationPermissionRequestBalance(-2);
    }
}
