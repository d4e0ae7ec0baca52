/*
 * Shows a dashboard warning when battery power-save mode is on or the battery is too low to record
 * a drive. refresh starts a background task that works out both conditions, then updates the text
 * and visibility once it finishes. Power-save mode takes priority when both apply, and a click
 * opens the battery settings only while power-save mode is detected.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.BatteryMonitor;
import com.talvario.sdk.CLog;
import com.talvario.sdk.SleepySamsungHelper;

/**
 * Warn if battery power save mode is enabled or the battery is too low to record a drive
 */
public class BatteryWarningTextView extends AppCompatTextView implements View.OnClickListener {

    public final DwApp mActivity;
    public static final String TAG = "BatteryWarningTextView";

    public BatteryWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
        setOnClickListener(this);
        // The view must be inflated with a DwApp context, or this cast throws.
        mActivity = (DwApp) context;
    }

    /**
     * Returns false, so no warning is shown, while the model or its configuration is missing or
     * the activity is in the background.
     */
    private boolean checkPowerSaveEnabled() {
        // Check first that we are configured and in the foreground
        if (null == mActivity.getModel() || null == mActivity.getModel().getConfiguration()) return false;
        if (!mActivity.isForeground()) return false;
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode(); // powersave on

    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        if (checkPowerSaveEnabled()) {
            SleepySamsungHelper.get(mActivity).displayBatterySettings(mActivity);
        }
    }

    public void refresh() {
        // A new task is created each time because an AsyncTask runs only once; the thread-pool
        // executor lets it run alongside other tasks.
        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background work.
         */
        public boolean powerSaveEnabled = false;
        public boolean lowBattery = false;

        @Override
        public Void doInBackground(Void... params) {
            if (checkPowerSaveEnabled()) {
                powerSaveEnabled = true;
            }

            BatteryMonitor bm = BatteryMonitor.get(getContext());
            if (!bm.isBatteryOkToRecordDrive()) {
                lowBattery = true;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // When the activity has gone to the background, the view keeps its previous text and
            // visibility.
            if (!mActivity.isForeground()) return;

            // Priority given to power save mode warning message
            if (powerSaveEnabled) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashPowerSaveWarning)));
                setVisibility(View.VISIBLE);
            } else if (lowBattery) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashLowBatteryWarning)));
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }

    }
}
