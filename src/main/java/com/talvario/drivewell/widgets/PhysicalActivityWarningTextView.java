/*
 * Shows a warning when the activity-recognition permission is missing, and on tap either asks for
 * that permission or opens the app's system settings page. refresh() checks the permission on the
 * shared thread pool, then on the UI thread sets the warning text and shows the view, or hides it.
 * The view's context must be a DwApp, because the constructor casts it and every later call goes
 * through that activity.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.PermissionUtils;

public class PhysicalActivityWarningTextView extends AppCompatTextView
        implements View.OnClickListener {
    public static final String TAG = "PhysicalActivityWarningTextView";

    public final DwApp mActivity;

    public PhysicalActivityWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);

        setOnClickListener(this);

        // The cast throws ClassCastException if the view is inflated with any context that is not
        // a DwApp.
        mActivity = (DwApp)context;
    }

    @Override
    public void onClick(View view) {
        CLog.v(TAG, "onClick");
        // Taps do nothing once the permission is already granted.
        if (!PermissionUtils.hasUserActivityPermissions(mActivity)) {

            // The dialog is shown only when the platform or the activity says a request may still
            // be made. Otherwise the user can only grant it from the settings page.
            if ( PermissionUtils.canRequestUserActivityPermissions( mActivity ) || mActivity.shouldRequestUserActivityPermissions() ) {
                // go directly to the permission dialog
                String[] permissions = new String[]{"android.permission.ACTIVITY_RECOGNITION"};
                // The result comes back to the activity's onRequestPermissionsResult under request
                // code 204.
                ActivityCompat.requestPermissions( mActivity, permissions, 204);
            }
            else {
                // send user to sys settings
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI naming this app makes the details-settings action open this
                // app's own page.
                Uri appPackage = Uri.fromParts("package", mActivity.getPackageName(), null);
                intent.setData(appPackage);
                mActivity.startActivity(intent);
            }
        }
    }

    public void refresh() {
        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts true, so the view is hidden unless the background check finds the permission
         * missing.
         */
        public boolean physicalActivityOK = true;

        @Override
        public Void doInBackground(Void... vr) {
            if (!PermissionUtils.hasUserActivityPermissions(mActivity)) {
                physicalActivityOK = false;
                return null;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // Results are dropped while the activity is not in the foreground, so the view keeps
            // whatever state it had before.
            if (!mActivity.isForeground()) return;
            if (!physicalActivityOK) {
                PhysicalActivityWarningTextView.this.setText(Html.fromHtml(mActivity.getString(R.string.physActivityPermissionWarning)));
                PhysicalActivityWarningTextView.this.setVisibility(VISIBLE);
            } else {
                PhysicalActivityWarningTextView.this.setVisibility(GONE);
            }
        }
    }
}
