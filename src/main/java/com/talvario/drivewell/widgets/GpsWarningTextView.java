/*
 * A text view that warns when location is unavailable and leads the user to a fix when tapped.
 * refresh starts RefreshTask on the thread pool. Its background step checks the location
 * permission and the network and GPS providers, and its UI step shows one warning or hides the
 * view. A tap opens app settings, requests the permission again, or opens location settings,
 * depending on the permission state.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.PermissionUtils;

public class GpsWarningTextView extends AppCompatTextView implements View.OnClickListener {
    public static final String TAG = "GpsWarningTextView";

    public final LocationManager mLocationManager;
    public final DwApp mActivity;

    public GpsWarningTextView(Context context, AttributeSet attr) {
        // The platform text view style is passed as the default style attribute.
        super(context, attr, android.R.attr.textViewStyle);
        setOnClickListener(this);
        // The context must be a DwApp, so this view can only be inflated inside that activity.
        mActivity = (DwApp) context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");

        if (!PermissionUtils.hasFullLocationPermissions(mActivity)) {
            // When neither check allows a permission request, the app details settings screen is
            // opened so the user can grant the permission there.
            if (!mActivity.shouldRequestLocationPermissions()
                    && !Utils.canRequestFullLocationPermissions(mActivity)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                intent.setData(uri);
                mActivity.startActivity(intent);
            } else {
                Utils.requestFullLocationPermissions(mActivity);
            }
        } else {
            // Once the permission is granted, the remaining warnings concern disabled providers,
            // so location settings are opened.
            mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each flag starts true and is only cleared by doInBackground.
         */
        public boolean gpsOK = true;
        public boolean netlocOK = true;
        public boolean gpsPermissionOK = true;
        /**
         * This is evaluated when the task is constructed, on the thread that calls refresh.
         */
        public boolean isAndroid11 = Utils.useAndroid11(mActivity);

        @Override
        public Void doInBackground(Void... voids) {
            // When useAndroid11 is true the permission is not checked, so the permission warning
            // never shows then.
            if (!isAndroid11 && !PermissionUtils.hasFullLocationPermissions(mActivity)) {
                gpsPermissionOK = false;
            }
            if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                netlocOK = false;
            }
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsOK = false;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // When the activity is not in the foreground the view is left as it was, keeping its
            // previous text and visibility.
            if (!mActivity.isForeground()) {
                return;
            }
            // Only the first failed check is shown: permission first, then GPS, then network
            // location. For example, with GPS and network both off, only the GPS warning appears.
            if (!gpsPermissionOK) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashGpsPermissionWarning)));
                setVisibility(View.VISIBLE);
            }
            else if (!gpsOK) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashGpsWarning)));
                setVisibility(View.VISIBLE);
            }
            else if (!netlocOK) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashNetLocWarning)));
                setVisibility(View.VISIBLE);
            }
            else {
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a warning if the location permission is missing or GPS or
     * NetworkLocation positioning isn't enabled, and hides it otherwise.
     */
    public void refresh() {
        // Each call starts a new task on the parallel thread pool. Overlapping refreshes can
        // finish in any order, and the last one to post sets the view.
        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
