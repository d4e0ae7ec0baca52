package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.util.AppAnalyticsLogger;
import com.talvario.sdk.types.AppAnalyticsScreen;

/**
 * Base of the app's popup dialogs. Subclasses set POPUP_DISPLAY in onCreate; the popup is logged
 * as appeared while the dialog is resumed and as disappeared when it pauses. The host activity
 * must be a DwApp.
 */
public abstract class BaseDialog extends DialogFragment {

    public DwApp mActivity;
    public AppAnalyticsLogger analyticsLogger;
    public AppAnalyticsScreen POPUP_DISPLAY;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (DwApp) getActivity();
        analyticsLogger = mActivity.getAnalyticsLogger();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (POPUP_DISPLAY != null) {
            analyticsLogger.logAnalytics(POPUP_DISPLAY, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (POPUP_DISPLAY != null) {
            analyticsLogger.logAnalytics(POPUP_DISPLAY, false);
        }
    }

    /**
     * The dialog window's attributes with the width set to the given fraction of the screen width,
     * e.g. 0.8f for 80 %.
     */
    public WindowManager.LayoutParams getLayoutWidth(Dialog dialog, float widthFraction) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (int) (metrics.widthPixels * widthFraction);
        return layoutParams;
    }
}
