/*
 * A text view that shows the "tag is connected" message only when a delayed check finds it
 * applies. Each refresh() call posts a DisplayTask to the host's handler with a 500 ms delay. The
 * task reads the model's configuration and service manager and then sets the view's visibility.
 * mVisible remembers the last visibility applied so that only changes are logged.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.util.TagUtils;

public class TagConnectionStateTextView extends AppCompatTextView {

    public static final String TAG = "TagConnectionStateTextView";

    public final DwApp mActivity;
    /**
     * Starts as GONE and is used only to log changes; setVisibility runs on every pass whether or
     * not it changed.
     */
    public int mVisible = View.GONE;

    public TagConnectionStateTextView(Context context, AttributeSet attr) {
        super(context, attr, android.R.attr.textViewStyle);
        // The view must be inflated with a DwApp context, because any other context makes this
        // cast throw ClassCastException.
        mActivity = (DwApp) context;
        Spanned textStr = Html.fromHtml(context.getString(R.string.dashInfoTagIsConnected));
        setText(textStr);
    }

    public void refresh() {
        Runnable r = new DisplayTask();
        // Each call posts a separate task and nothing here removes earlier ones, so rapid calls
        // each run after their own 500 ms delay.
        mActivity.getHandler().postDelayed(r, 500);
    }

    class DisplayTask implements Runnable {
        @Override
        public void run() {
            // If the model or service manager is not ready, or the app is in the background, the
            // task returns without touching the view, so it keeps its last visibility.
            if (mActivity.getModel() == null || mActivity.getModel().getServiceManager() == null) {
                return;
            }
            if (!mActivity.isForeground()) {
                return;
            }
            // Shown only while the tag drive detector is active, scanning is possible and the tag is connected
            boolean v = mActivity.getModel().getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG;
            v = v && TagUtils.canBtScan(mActivity);
            v = v && mActivity.getModel().getServiceManager().isTagConnected();
            int vis = v ? View.VISIBLE : View.GONE;

            // Logs only on a change: going from GONE to VISIBLE logs once, and later passes that
            // stay VISIBLE log nothing.
            if (mVisible != vis) {
                Helpers.logInfo(Helpers.newBuilder("set visibility to "), vis == View.GONE ? "gone" : "visible", TAG);
                mVisible = vis;
            }
            setVisibility(vis);
            CLog.v(TAG, "refresh " + (vis == View.VISIBLE));
        }
    }


}
