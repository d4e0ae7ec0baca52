/*
 * Shows a warning that can be tapped to turn Bluetooth on, visible only when the tag drive
 * detector is active, both Bluetooth permissions are granted and Bluetooth is off. The text is set
 * once in the constructor; refresh later posts a delayed check that only switches visibility. A
 * click launches the system request to enable Bluetooth.
 */
package com.talvario.drivewell.widgets;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.util.TagUtils;

/**
 * Warn if BT is OFF and we're BTLE (only warn when BTLE is selected)
 */
public class BluetoothWarningTextView extends AppCompatTextView implements View.OnClickListener {

    public static final String TAG = "BTLETextView";
    public final DwApp mActivity;

    public BluetoothWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
        setOnClickListener(this);
        // The view must be inflated with a DwApp context, or this cast throws.
        mActivity = (DwApp) context;

        setText(Html.fromHtml(context.getString(R.string.dashBluetoothWarning)));

        CLog.v(TAG, "ctor");
    }

    @TargetApi(18)
    private void checkBt() {
        // Leaves visibility unchanged when the model or configuration is missing or the activity
        // is in the background.
        if (null == mActivity.getModel() || null == mActivity.getModel().getConfiguration()) return;
        if (!mActivity.isForeground()) return;

        // check 1: is BTLE selected
        DriveDetectorType driveDetector = mActivity.getModel().getConfiguration().getActiveDriveDetector();
        boolean isTag = (driveDetector == DriveDetectorType.TAG);

        // check 2: do we have adequate permissions
        boolean isPermitted =
                ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;

        // check 3: is BT enabled (only asked once the first two checks pass)
        int vis = (isTag && isPermitted && !TagUtils.isBtEnabled(mActivity)) ? View.VISIBLE : View.GONE;
        setVisibility(vis);
        CLog.v(TAG, "refresh " + (vis == View.VISIBLE));
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");

        // The enable request is launched on every click, whatever the current Bluetooth state.
        mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public void refresh() {
        // check after a one second delay
        mActivity.getHandler().postDelayed(new DisplayTask(), 1000);
    }

    class DisplayTask implements Runnable {
        @Override
        public void run() {
            checkBt();
        }
    }
}
